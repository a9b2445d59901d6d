/*
 * Signals a memcached configuration problem as a narrower CacheConfigurationException, built from
 * a message and optionally the underlying cause.
 */
package com.pelreren.jss.dal.exception;

/**
 * Exception indicating a problem with memcached configuration.
 *
 */
@SuppressWarnings("unused")
public class MemcachedConfigurationException extends CacheConfigurationException {

    public MemcachedConfigurationException(String message) {
        super(message);
    }

    public MemcachedConfigurationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
