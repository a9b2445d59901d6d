package com.pelreren.jss.dal.exception;

/**
 * Exception indicating a problem with the Ehcache configuration.
 *
 */
public class EhcacheConfigurationException extends CacheConfigurationException {

    /**
     * Handlers that catch CacheConfigurationException also receive this exception.
     */
    public EhcacheConfigurationException(String message) {
        super(message);
    }

    public EhcacheConfigurationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
