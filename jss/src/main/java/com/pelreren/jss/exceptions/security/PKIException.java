/*
 * Security exception that only wraps the cause of a PKI failure.
 */
package com.pelreren.jss.exceptions.security;

public class PKIException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public PKIException(Throwable cause) {
        super(cause);
    }

}
