package com.pelreren.jss.dal.configuration.service;

import com.pelreren.jss.dal.configuration.helper.CachePropertiesHelper;
import com.pelreren.jss.dal.entity.JssCacheConfigurationEntity;
import com.pelreren.jss.dal.exception.CacheConfigurationException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs the sync in a fixed order: resolve the configuration in use, override its type, save it if
 * it differs, then mark the properties as saved. Every failure leaves as a
 * CacheConfigurationException.
 */
@Service
public class JssCacheConfigurationSynchronizationServiceImpl implements JssCacheConfigurationSynchronizationService {

    @Autowired
    private JssCacheConfigurationService jssCacheConfigurationService;
    @Autowired
    private CachePropertiesHelper cachePropertiesHelper;

    /**
     * Synchronizes the cache configuration with the database
     *
     * @throws CacheConfigurationException if a cache configuration error occurs
     */
    @Override
    public void syncCacheConfiguration() {
        // Any failure before the mark step skips markPropertiesAsSavedToDatabase, so unsaved
        // properties stay unmarked.
        try {

            // cache type set in the property file that has not been applied to the database, if any
            String cacheTypeFromPropertyFile = jssCacheConfigurationService.getNonDatabaseAppliedCacheTypeFromPropertyFile();

            // get the config out of cache.properties that is being used
            JssCacheConfigurationEntity configBeingUsed = getJssCacheConfigurationBeingUsed();

            // if we have a cache type, we should use what it is instead of the one from our specific file
            if (StringUtils.isNotBlank(cacheTypeFromPropertyFile)) {
                // A non-blank pending type from the property file replaces the type on the
                // resolved configuration, so it is the one compared and saved.
                configBeingUsed.setCacheType(cacheTypeFromPropertyFile);
            }

            // The save only happens when the configuration differs from the stored row, so an
            // unchanged configuration is never written again.
            if (shouldSyncToDatabase(configBeingUsed)) {
                jssCacheConfigurationService.saveCacheConfigurationToDB(configBeingUsed);
            }

            // This runs whether or not a save happened, once the comparison has succeeded without
            // an exception.
            cachePropertiesHelper.markPropertiesAsSavedToDatabase();

        } catch (CacheConfigurationException e) {
            // Rethrown as is so it is not wrapped twice by the generic handler below.
            throw e;
        } catch (Exception e) {
            // any exception gets thrown as a cache configuration exception, specifying that there was an error trying to sync the configuration
            throw new CacheConfigurationException("There was an error syncing the cache configuration.", e);
        }
    }

    /**
     * Determines if the cache configuration should be synced to the database
     *
     * @param configBeingUsed cache configuration being used by the JSS, from cache.properties
     * @return true if the config should be synced/saved to the database, false otherwise
     */
    private boolean shouldSyncToDatabase(JssCacheConfigurationEntity configBeingUsed) {
        // A null row from the database never equals a non-null configuration, so an empty table
        // always triggers a save.
        JssCacheConfigurationEntity configFromDB = jssCacheConfigurationService.readCacheConfigurationFromDB();
        // Equality uses the entity's own equals. Fields left out of it never cause a resync.
        return configBeingUsed != null && ObjectUtils.notEqual(configBeingUsed, configFromDB);
    }

    /**
     * Returns the cache configuration being used by the jss from cache.properties
     *
     * @return cache configuration being used by the jss from cache.properties
     */
    private JssCacheConfigurationEntity getJssCacheConfigurationBeingUsed() {
        // Picks the configuration by the type currently configured. Ehcache is checked first, so
        // it wins if both checks were true.
        JssCacheConfigurationEntity jssCacheConfiguration;

        // This decision happens before the pending type override in syncCacheConfiguration. If the
        // pending type names a different cache, the type changes but the other settings stay from
        // this branch.
        if (jssCacheConfigurationService.isEhcache()) {
            jssCacheConfiguration = jssCacheConfigurationService.getEhcacheJssCacheConfigurationWithPropertyFileOverrides();
        } else if (jssCacheConfigurationService.isMemcached()) {
            jssCacheConfiguration = jssCacheConfigurationService.getMemcachedJssCacheConfigurationWithPropertyFileOverrides();
        } else {
            // invalid cache type, we cannot continue because we don't know what cache type to use
            String errorMessage = "The %s specified in the %s property file is invalid. The following cache types are valid: %s";
            // The valid types are listed in whatever order the returned set iterates.
            String validCacheTypes = StringUtils.join(jssCacheConfigurationService.getValidCacheTypes(), ", ");
            errorMessage = String.format(errorMessage, "cache.type", "dal/cache.properties", validCacheTypes);
            // A type that is neither Ehcache nor Memcached stops the sync, and nothing is saved or
            // marked.
            throw new CacheConfigurationException(errorMessage);
        }

        return jssCacheConfiguration;
    }


}
