/*
 * Checked exception carrying a PatchSecurityError; the constructor replaces the UNKNOWN default
 * with its argument.
 */
package com.pelreren.jss.patch.security;

public class PatchSecurityException extends Exception  {

	private PatchSecurityError error = PatchSecurityError.UNKNOWN;
	
	public PatchSecurityException(PatchSecurityError error) {
		this.error = error;
	}
	
	public PatchSecurityError getError() {
		return error;
	}

}
