package com.pelreren.jss.security.certificateauthority.templates;

import java.security.PublicKey;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Base for rules that decide whether a certificate request's subject and key are acceptable for
 * one certificate type.
 */
public abstract class CertificateValidator {

	/**
	 * Check to see if the model is valid for this certificate type.
	 * @param subjectName X500Name
	 * @param publicKey
	 */
	public abstract boolean isValid(X500Name subjectName, PublicKey publicKey);
	
	/**
	 * Retrieve the type of certificate validator this is.  The value is used to determine which
	 * {@link CertificateValidator}(s) to use for a {@link CertificateTemplateType}
	 * @return {@link CertificateTemplateType} value .
	 */
	public abstract CertificateTemplateType getType();
	
}
