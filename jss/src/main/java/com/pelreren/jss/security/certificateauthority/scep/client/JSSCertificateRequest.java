package com.pelreren.jss.security.certificateauthority.scep.client;

/**
 * Who asked for a certificate and from where, recorded in the audit log when an external CA
 * issues it.
 */
public class JSSCertificateRequest {

	private final String origin;
	private final String requestor;

	/**
	 * Both values are stored as given; neither is checked for null.
	 */
	public JSSCertificateRequest(String origin, String requestor) {
		this.origin = origin;
		this.requestor = requestor;
	}

	public String getOrigin() {
		return origin;
	}

	public String getRequestor() {
		return requestor;
	}
}
