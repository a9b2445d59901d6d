/*
 * Unchecked wrapper that keeps its cause, for certificate-issuer setup failures.
 */
package com.pelreren.jss.sso.saml;

public class SSOCertificateIssuerException extends RuntimeException {
    public SSOCertificateIssuerException(Exception e) {
        super(e);
    }
}
