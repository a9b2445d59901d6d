/*
 * Lists the kinds of failure that the patch security checks report, each pairing a code string
 * with a fixed English message. Both fields have setters, and each enum constant is a single
 * shared instance, so a change made through them is seen by every later use of that constant.
 */
package com.pelreren.jss.patch.security;

public enum PatchSecurityError {

	UNKNOWN("PATCH_SECURITY_UNKNOWN", "There was an error downloading the patch file"),
	CHAIN_INVALID("PATCH_SECURITY_CHAIN_INVALID", "The certificate chain could not be validated to a trusted root CA"),
	CHAIN_ERROR("PATCH_SECURITY_CHAIN_ERROR", "The certificate chain is corrupted or is not in a supported format"),
	ORGANIZATION_INVALID("PATCH_SECURITY_ORG_INVALID", "The certificate's signing organization could not be validated to Example Vendor, Inc."),
	NOT_SIGNED("PATCH_SECURITY_NOT_SIGNED", "The downloaded patch file has not been signed, current security settings prevent unsigned messages");
	
	private String localizedCode;
	private String hardErrorMsg;
	
	PatchSecurityError(String localizedCode, String hardErrorMsg) {
		this.localizedCode = localizedCode;
		this.hardErrorMsg = hardErrorMsg;
	}

	public String getLocalizedCode() {
		return localizedCode;
	}

	public void setLocalizedCode(String localizedCode) {
		this.localizedCode = localizedCode;
	}
	
	public String getHardErrorMsg() {
		return hardErrorMsg;
	}

	public void setHardErrorMsg(String hardErrorMsg) {
		this.hardErrorMsg = hardErrorMsg;
	}
	
}
