/*
 * Checks which license data maps each validator accepts, using licenses built by wrap from key and
 * string-value pairs. jrebel and xrebel return null for an allowed license and the validator's
 * invalidityErrorMessage otherwise. Each assertion therefore pairs a data map with its expected
 * outcome. A last test covers the code, name and lease-duration mapping of LicenseType.
 */
package com.talnolio.licensing.validation;

import static com.talnolio.licensing.validation.UserLicenseWrapperTest.wrap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.licensing.LicenseType;

import org.junit.Test;

/**
 * The rules of the two validators, and their signature check, which refuses every license.
 */
public class LicenseValidatorTest {

    static final String JREBEL_REFUSAL = "Only enterprise and evaluation licenses with fixed validity period can be managed by License Server.";

    static String jrebel(String... data) {
        JRebelLicenseValidator validator = new JRebelLicenseValidator(wrap(data));
        return validator.isAllowed() ? null : validator.invalidityErrorMessage;
    }

    static String xrebel(String... data) {
        XRebelLicenseValidator validator = new XRebelLicenseValidator(wrap(data));
        return validator.isAllowed() ? null : validator.invalidityErrorMessage;
    }

    @Test
    public void jrebelAllowsEnterpriseAndOverriddenEvaluationsWithAFixedPeriod() {
        assertNull(jrebel("enterprise", "true"));
        // commercial passes like enterprise unless limited is set, and evaluation needs override.
        // perpetual or dedicated refuses even an enterprise license.
        assertNull(jrebel("commercial", "true"));
        assertNull(jrebel("evaluation", "true", "override", "true"));
        assertEquals(JREBEL_REFUSAL, jrebel("commercial", "true", "limited", "5"));
        assertEquals(JREBEL_REFUSAL, jrebel("evaluation", "true"));
        assertEquals(JREBEL_REFUSAL, jrebel("enterprise", "true", "perpetual", "true"));
        assertEquals(JREBEL_REFUSAL, jrebel("enterprise", "true", "dedicated", "true"));
        // isEnterprise is true for an enterprise license that also sets limited, and false when
        // commercial is "false".
        assertTrue(JRebelLicenseValidator.isEnterprise(wrap("enterprise", "true", "limited", "5")));
        assertFalse(JRebelLicenseValidator.isEnterprise(wrap("commercial", "false")));
    }

    @Test
    public void xrebelAllowsManagedAndTrialLicensesThatAreNotDedicated() {
        assertNull(xrebel("managed", "true"));
        assertNull(xrebel("evaluation", "true"));
        // A dedicated managed license gets the dedicated message, while an enterprise license gets
        // the type message.
        assertEquals("Dedicated licenses are not allowed", xrebel("managed", "true", "dedicated", "true"));
        assertEquals("Only managed or trial licenses are allowed", xrebel("enterprise", "true"));
    }

    @Test
    public void theSignatureCheckRefusesEveryLicense() {
        // These licenses come from wrap, signed with the test's own key pair. isValid fails and
        // sets the signature message.
        JRebelLicenseValidator jrebel = new JRebelLicenseValidator(wrap("enterprise", "true"));
        assertFalse(jrebel.isValid());
        assertEquals("The license signature is not valid.", jrebel.invalidityErrorMessage);
        assertFalse(new XRebelLicenseValidator(wrap("managed", "true")).isValid());
    }

    @Test
    public void licenseTypesMapCodesNamesAndDurations() {
        assertEquals(LicenseType.LS_MANAGED, LicenseType.fromCode(1));
        // An unknown name falls back to code 0, while "evaluation" maps to the managed type.
        assertEquals(Integer.valueOf(0), LicenseType.fromName("anything").getCode());
        assertEquals(LicenseType.LS_MANAGED, LicenseType.fromName("evaluation"));
        assertEquals("floating", LicenseType.LS_FLOATING.getName());
        // Lease durations differ, 60 for managed and 1 for floating, and getCodes holds exactly
        // two entries.
        assertEquals(Integer.valueOf(60), LicenseType.LS_MANAGED.getLeaseDuration());
        assertEquals(Integer.valueOf(1), LicenseType.LS_FLOATING.getLeaseDuration());
        assertEquals(2, LicenseType.getCodes().size());
    }
}
