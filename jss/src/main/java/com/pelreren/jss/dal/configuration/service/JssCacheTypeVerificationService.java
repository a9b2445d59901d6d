package com.pelreren.jss.dal.configuration.service;

/**
 * Startup check that the cache type recorded as applied agrees with the database.
 */
public interface JssCacheTypeVerificationService {

    /**
     * Verifies that, when no non-database-applied cache type is set in the property file,
     * the database-applied cache type in the property file matches the cache type in the database
     *
     * @throws CacheConfigurationException if the cache type verification fails
     */
    void verifyCacheType();

}
