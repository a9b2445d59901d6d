package com.pelreren.jss.dal.exception;

/**
 * Exception indicating that the database connection could not be configured.
 *
 */
public class DatabaseConfigurationException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers that do not declare it.
     */
    public DatabaseConfigurationException(String message) {
        super(message);
    }

    public DatabaseConfigurationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
