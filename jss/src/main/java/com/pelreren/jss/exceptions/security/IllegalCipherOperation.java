/*
 * Cryptographic exception for a disallowed cipher operation, taking an optional message and giving
 * a fixed title.
 */
package com.pelreren.jss.exceptions.security;

public class IllegalCipherOperation extends CryptographicException {
    private static final long serialVersionUID = 1L;

    public IllegalCipherOperation() {
        super();
    }

    public IllegalCipherOperation(String msg) {
        super(msg);
    }

    @Override
    public String getLocalizedTitle() {
        return "Illegal cryptographic operation";
    }

}
