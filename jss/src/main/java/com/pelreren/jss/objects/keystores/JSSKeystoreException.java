/*
 * Checked exception for keystore failures, built from a message, an underlying cause, or both.
 */
package com.pelreren.jss.objects.keystores;

public class JSSKeystoreException extends Exception {

    public JSSKeystoreException(String message) {
        super(message);
    }

    public JSSKeystoreException(Throwable cause) {
        super(cause);
    }

    public JSSKeystoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
