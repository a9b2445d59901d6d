package com.pelreren.jss.dal.configuration.service;

/**
 * Single operation that copies the cache configuration in effect into the database when it differs
 * from the stored row.
 */
public interface JssCacheConfigurationSynchronizationService {

    /**
     * Synchronizes the cache configuration with the database
     *
     * @throws CacheConfigurationException if a cache configuration error occurs
     */
    void syncCacheConfiguration();

}
