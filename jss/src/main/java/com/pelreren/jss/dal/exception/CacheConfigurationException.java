package com.pelreren.jss.dal.exception;

/**
 * Exception indicating a problem with the cache configuration.
 *
 */
public class CacheConfigurationException extends RuntimeException {

    /**
     * Unchecked, so methods need not declare it; EhcacheConfigurationException is a subtype.
     */
    public CacheConfigurationException(String message) {
        super(message);
    }

    public CacheConfigurationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
