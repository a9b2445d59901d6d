/*
 * Accepts a certificate request when the first common name in its subject matches a regular
 * expression tied to one certificate type. The X500Name overload pulls out that name as a string
 * and hands it to the String overload.
 */
package com.pelreren.jss.security.certificateauthority.templates;

import java.security.PublicKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class CommonNameValidator extends CertificateValidator {
	private static final Logger jamfLog = Logger.getLogger(CommonNameValidator.class);
	private String regex;
	private CertificateTemplateType type;
	
	public CommonNameValidator(CertificateTemplateType type, String regex) {
		this.regex = regex;
		this.type = type;
	}
	public String getRegex() {
		return regex;
	}
	
	@Override
	public CertificateTemplateType getType() {
		return type;
	}

	@Override
	public boolean isValid(X500Name subjectName, PublicKey publicKey) {
		// Any failure is logged and reported as invalid rather than thrown, for example a subject
		// with no CN (index 0 of an empty array) or a malformed regex.
		try {
			RDN cn = subjectName.getRDNs(BCStyle.CN)[0];
			return isValid(IETFUtils.valueToString(cn.getFirst().getValue()));
		} catch (Exception e) {
			jamfLog.warn("Unable to validate certificate name: "  + subjectName);
			return false;
		}
	}
	/**
	 * matches() needs the whole name to fit, so the regex "host" rejects "host.example"; the
	 * pattern is compiled again on every call.
	 */
	public boolean isValid(String cn) throws PatternSyntaxException {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(cn);
		return matcher.matches();
	}
	
	@Override
	public String toString() {
		return "Common Name Validator: " + regex;
	}
}
