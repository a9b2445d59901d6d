package com.pelreren.jss.exceptions.security;

/**
 * A cryptographic error occured while trying to encrypt/decrypt data on the
 * server
 */
public class CryptographicException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public CryptographicException() {
        super();
    }

    /**
     * Provides message, cause and no-argument constructors so cipher errors can be wrapped in any
     * form.
     */
    public CryptographicException(String msg) {
        super(msg);
    }

    public CryptographicException(Throwable cause) {
        super(cause);
    }
}
