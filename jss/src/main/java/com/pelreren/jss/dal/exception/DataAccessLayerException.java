package com.pelreren.jss.dal.exception;

/**
 * Exception indicating a failure in the data access layer.
 *
 */
public class DataAccessLayerException extends RuntimeException {

    /**
     * Unchecked; DataSource catches it together with SQLException in its helpers.
     */
    public DataAccessLayerException(String message) {
        super(message);
    }

    public DataAccessLayerException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
