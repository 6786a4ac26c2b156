/*
 * Unchecked exception that wraps failures to open, read or deserialize a license file.
 */
package com.talnolio.licensing;

public class LicenseFileException extends RuntimeException {

  public LicenseFileException(String message, Throwable cause) {
    super(message, cause);
  }

}
