/*
 * Validates JRebel licenses against the JRebel public key. It accepts enterprise licenses, or
 * evaluation licenses that carry an override flag, and refuses any that are perpetual or
 * dedicated, storing a reason message and logging the flags.
 */
package com.talnolio.licensing.validation;

import com.talnolio.licensing.JRebelPublicKey;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class JRebelLicenseValidator extends LicenseValidator {

	public JRebelLicenseValidator(UserLicenseWrapper lic) {
		super(lic, JRebelPublicKey.getPublicKey());
	}

	@Override
    public boolean isAllowed() {
		boolean enterprise = isEnterprise(lic);
		boolean evaluation = isEvaluation(lic);
		boolean perpetual = isPerpetual(lic);
		boolean dedicated = isDedicated(lic);
		// Flags are stored as strings, and Boolean.valueOf gives false for null or anything but
		// "true" in any case, so a missing override counts as false.
		boolean override = Boolean.valueOf((String) lic.getData("override"));
		
		// Example: a commercial license with no limited entry counts as enterprise and passes the
		// first test, but it is still refused if it is perpetual or dedicated.
		if ( (!enterprise && !(evaluation && override)) || perpetual || dedicated) { 
			invalidityErrorMessage = "Only enterprise and evaluation licenses with fixed validity period can be managed by License Server.";
			log.info("Checked license was of invalid type (enterprise = {}, evaluation = {}, override = {}, perpetual = {}, uid = {})", 
				new Object[]{enterprise, evaluation, override, perpetual, lic.getData("uid")});
			return false;
		}
		return true;
	}

	static public boolean isEnterprise(UserLicenseWrapper lic) {
	    boolean commercial = Boolean.valueOf((String) lic.getData("commercial"));
	    boolean enterprise = Boolean.valueOf((String) lic.getData("enterprise"));
	    // Any value under limited counts, even "false"; only a missing key leaves the license
	    // unlimited.
	    boolean limited = lic.getData("limited") != null;
	    return (commercial && !limited) || enterprise;
    }

}
