/*
 * Enumerates the certificate kinds. Each constant pairs a stable integer code with the shared
 * template instance that builds that kind, a user-creatable flag and a display name.
 * getTypeForValue maps a stored integer back to its constant by scanning values() in order.
 */
package com.pelreren.jss.security.certificateauthority.templates;

public enum CertificateTemplateType {
	CA_CERTIFICATE(0, JAMFCertificateTemplate.CA_CERTIFICATE, false, "CA Certificate"),
	CLIENT_CERTIFICATE(1, JAMFCertificateTemplate.CLIENT_CERTIFICATE, true, "Client Certificate"),
	SIGNING_CERTIFICATE(2, JAMFCertificateTemplate.SIGNING_CERTIFICATE, false, "Signing Certificate"),
	WEB_SERVER_CERTIFICATE(3, JAMFCertificateTemplate.WEB_SERVER_CERTIFICATE, true, "Web Server Certificate"),
	SUPERVISION_IDENTITY_CERTIFICATE(4, JAMFCertificateTemplate.SUPERVISION_IDENTITY_CERTIFICATE, false, "Supervision Identity Certificate"),
	APPLE_EDUCATION_CERTIFICATE(5, JAMFCertificateTemplate.EDUCATION_IDENTITY_CERTIFICATE, false, "Apple Education Certificate"),
	SSO_CERTIFICATE(6, JAMFCertificateTemplate.SSO_CERTIFICATE, true, "SSO Certificate");

	private int value;
	private JAMFCertificateTemplate template;
	private boolean isUserCreatable;
	private String humanReadableName;
	private CertificateTemplateType(int value, JAMFCertificateTemplate template, boolean userCreatable, String humanReadableName) {
		this.value = value;
		this.template = template;
		this.isUserCreatable = userCreatable;
		this.humanReadableName = humanReadableName;
	}
	
	public int getValue() {
		return value;
	}
	public JAMFCertificateTemplate getTemplate() {
		return template;
	}
	/**
	 * Returns null when no constant carries the code, for example 7 or -1, so callers must check
	 * the result before using it; codes 0 to 6 are each used once, so the first match is the only
	 * one.
	 */
	public static CertificateTemplateType getTypeForValue(int value) {
		for(CertificateTemplateType type: values()) {
			if(type.value == value) {
				return type;
			}
		}
		return null;
	}
	public boolean isUserCreatable() {
		return isUserCreatable;
	}
	public String getHumanReadableName() {
		return this.humanReadableName;
	}
	
}
