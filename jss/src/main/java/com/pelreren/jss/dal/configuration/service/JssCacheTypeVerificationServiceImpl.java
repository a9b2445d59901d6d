package com.pelreren.jss.dal.configuration.service;

import com.pelreren.jss.dal.entity.JssCacheConfigurationEntity;
import com.pelreren.jss.dal.exception.CacheConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Rejects a mismatch between the applied type in the property file and the database. The check is
 * skipped while a pending type exists, because the next sync will change the database anyway.
 */
@Service
public class JssCacheTypeVerificationServiceImpl implements JssCacheTypeVerificationService {

    @Autowired
    private JssCacheConfigurationService jssCacheConfigurationService;

    /**
     * Verifies that, when no non-database-applied cache type is set in the property file,
     * the database-applied cache type in the property file matches the cache type in the database
     *
     * @throws CacheConfigurationException if the cache type verification fails
     */
    @Override
    public void verifyCacheType() {
        // if a non-database-applied cache type is specified in cache.properties, nothing is checked.
        // otherwise the database-applied cache type from the file must match the db.
        String nonDBAppliedCacheType = jssCacheConfigurationService.getNonDatabaseAppliedCacheTypeFromPropertyFile();
        // Only null skips the check here. A blank but non-null pending type still runs it, unlike
        // the isNotBlank test in the sync.
        if (nonDBAppliedCacheType == null) {
            String dbAppliedCacheType = jssCacheConfigurationService.getDatabaseAppliedCacheTypeFromPropertyFile();
            JssCacheConfigurationEntity configFromDB = jssCacheConfigurationService.readCacheConfigurationFromDB();
            String cacheTypeFromDatabase = null;

            // A missing row is treated the same as a row with no cache type.
            if (configFromDB != null) {
                cacheTypeFromDatabase = configFromDB.getCacheType();
            }

            // only runs if a cache type cannot be obtained from the property file
            if (!isValidCacheType(dbAppliedCacheType, cacheTypeFromDatabase)) {
                // The placeholders are filled with the literal property name and file path.
                String errorMessage = "Cache type is out of sync. Make sure the value for %s in the %s file matches the value in the database.";
                errorMessage = String.format(errorMessage, "cache.type", "dal/cache.properties");
                throw new CacheConfigurationException(errorMessage);
            }
        }
    }

    /**
     * Accepts when both values are non-blank and equal ignoring case, for example "EHCACHE" and
     * "ehcache". Also accepts when the database has a blank type and the file has one. Rejects
     * whenever the file value is blank.
     */
    private boolean isValidCacheType(String dbAppliedCacheTypeFromPropertyFile, String cacheTypeFromDatabase) {
        // normal, expected case
        boolean normalCase = StringUtils.isNotBlank(cacheTypeFromDatabase)
                && StringUtils.isNotBlank(dbAppliedCacheTypeFromPropertyFile)
                && StringUtils.equalsIgnoreCase(cacheTypeFromDatabase, dbAppliedCacheTypeFromPropertyFile);

        // no cache type stored in the database
        boolean oldDbCase = StringUtils.isBlank(cacheTypeFromDatabase) && StringUtils.isNotBlank(dbAppliedCacheTypeFromPropertyFile);

        return normalCase || oldDbCase;
    }


}
