package com.talnolio.licensing;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class LicenseFileException extends RuntimeException {

  public LicenseFileException(String message, Throwable cause) {
    super(message, cause);
  }

}
