/*
 * Validates XRebel licenses against the XRebel public key, refusing dedicated licenses and
 * accepting only evaluation or managed ones, with a reason message on refusal.
 */
package com.talnolio.licensing.validation;

import com.talnolio.licensing.XRebelPublicKey;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class XRebelLicenseValidator extends LicenseValidator {

  public XRebelLicenseValidator(UserLicenseWrapper lic) {
    super(lic, XRebelPublicKey.getPublicKey());
  }

  @Override
  public boolean isAllowed() {
    // Dedicated is checked first, so a dedicated evaluation license gets this message.
    if (isDedicated(lic)) {
      invalidityErrorMessage = "Dedicated licenses are not allowed";
      return false;
    }
    if (!isEvaluation(lic) && !isManaged(lic)) {
      invalidityErrorMessage = "Only managed or trial licenses are allowed";
      return false;
    }
    return true;
  }

}
