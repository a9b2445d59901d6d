package com.pelreren.jss.core.exception;

/**
 * An unexpected failure of the system (database, parsing, ...) rather than of the caller's input.
 */
public class SystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SystemException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace travels inside this unchecked exception.
     */
    public SystemException(Throwable cause) {
        super(cause);
    }
}
