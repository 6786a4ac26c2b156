/*
 * Decides whether a wrapped license may be used. isValid first verifies the wrapper's signature
 * with the key given at construction and, only when that passes, hands over to the subclass's
 * isAllowed. A failed signature leaves a fixed text in invalidityErrorMessage. The static helpers
 * read flags kept as strings in the license data.
 */
package com.talnolio.licensing.validation;

import java.security.PublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a license: its signature against the product's public key, then the product's own rules.
 */
public abstract class LicenseValidator {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final UserLicenseWrapper lic;

    private final PublicKey publicKey;

    protected String invalidityErrorMessage;

    public LicenseValidator(UserLicenseWrapper lic, PublicKey publicKey) {
        this.lic = lic;
        this.publicKey = publicKey;
    }

    public abstract boolean isAllowed();

    public boolean isValid() {
        // The signature check comes first, so within isValid the subclass rules are reached only
        // by licenses whose signature verifies.
        if (!lic.selfVerify(publicKey)) {
            invalidityErrorMessage = "The license signature is not valid.";
            return false;
        }
        return isAllowed();
    }

    static public boolean isEvaluation(UserLicenseWrapper lic) {
        // Boolean.valueOf gives true only for "true" in any letter case, so an absent key or any
        // other text reads as false.
        return Boolean.valueOf((String) lic.getData("evaluation"));
    }

    static public boolean isPerpetual(UserLicenseWrapper lic) {
        return Boolean.valueOf((String) lic.getData("perpetual"));
    }

    static public boolean isDedicated(UserLicenseWrapper lic) {
        return Boolean.valueOf((String) lic.getData("dedicated"));
    }

    static public boolean isManaged(UserLicenseWrapper lic) {
        return Boolean.valueOf((String) lic.getData("managed"));
    }
}
