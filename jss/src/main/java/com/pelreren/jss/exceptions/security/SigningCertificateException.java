/*
 * Security exception carrying a message about a signing certificate problem.
 */
package com.pelreren.jss.exceptions.security;

public class SigningCertificateException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public SigningCertificateException(String msg) {
        super(msg);
    }

}
