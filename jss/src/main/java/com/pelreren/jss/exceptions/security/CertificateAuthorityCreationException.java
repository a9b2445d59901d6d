/*
 * Exception for a failed certificate authority build, made with or without a wrapped cause; the
 * title is fixed either way, so any detail comes from the cause.
 */
package com.pelreren.jss.exceptions.security;

import com.pelreren.jss.exceptions.JSSException;

public class CertificateAuthorityCreationException extends JSSException {

    private static final long serialVersionUID = 1L;

    public CertificateAuthorityCreationException(Throwable cause) {
        super(cause);
    }

    public CertificateAuthorityCreationException() {
        super();
    }

    @Override
    public String getLocalizedTitle() {
        return "There was an error creating the certificate authority";
    }

}
