package com.pelreren.jss.dal.configuration.service;

import com.pelreren.jss.dal.cache.UniqueIdModifier;
import com.pelreren.jss.dal.entity.JssCacheConfigurationEntity;
import com.pelreren.jss.dal.entity.JssMemcachedEndpointEntity;

import java.util.Set;

import net.spy.memcached.ClientMode;

/**
 * Contract for reading and writing the cache configuration, combining the row stored in the
 * database with values from the cache property file. Ehcache and Memcached each have their own
 * getters. The property file can hold two cache types: one not yet applied to the database and one
 * already applied. Callers ask isEhcache and isMemcached before picking the matching
 * WithPropertyFileOverrides getter.
 */
public interface JssCacheConfigurationService {

    /**
     * Returns a cache configuration read from the database
     * If there is no cache configuration, returns null
     *
     * @return the cache configuration read from the database, null if there is no cache configuration
     */
    JssCacheConfigurationEntity readCacheConfigurationFromDB();

    /**
     * Saves the cache configuration to the database
     *
     * @param jssCacheConfigurationEntity the cache configuration to save
     * @return the saved cache configuration
     */
    JssCacheConfigurationEntity saveCacheConfigurationToDB(JssCacheConfigurationEntity jssCacheConfigurationEntity);

    /**
     * Returns the Ehcache time-to-idle value, in seconds
     *
     * @return the Ehcache time-to-idle in seconds
     */
    Integer getEhcacheTimeToIdleSeconds();

    /**
     * Returns the Ehcache time-to-live value, in seconds
     *
     * @return the Ehcache time-to-live in seconds
     */
    Integer getEhcacheTimeToLiveSeconds();

    /**
     * Returns the Ehcache max bytes local heap setting
     *
     * @return the Ehcache max bytes local heap setting
     */
    String getEhcacheMaxBytesLocalHeap();

    /**
     * Returns the computed Ehcache manager name for the specified context
     *
     * @param context data source context to use in the ehcache name
     * @return the computed ehcache name for the specified context
     */
    String getEhacheManagerNameAppended(String context);

    /**
     * Returns the UniqueIdModifier that appends a unique id for Ehcache.
     *
     * @return ehcache uniqueIdModifier
     */
    UniqueIdModifier getEhcacheUniqueIdAppender();

    /**
     * Returns the UniqueIdModifier that prepends a unique id for Memcached.
     *
     * @return memcached UniqueIdModifier
     */
    UniqueIdModifier getMemcachedUniqueIdPrepender();

    /**
     * Returns the memcached client mode.
     *
     * @return ClientMode
     */
    ClientMode getMemcachedClientMode();

    /**
     * Returns whether elasticache is used
     *
     * @return whether elasticache is used
     */
    Boolean getElasticache();

    /**
     * Returns the enabled memcached endpoints as a comma separated list.
     *
     * @return comma separated list of enabled memcached endpoints
     */
    String getEnabledMemcachedEndpointsCommaSeparated();

    /**
     * Returns the enabled memcached endpoints as a set.
     *
     * @return set of enabled memcached endpoints
     */
    Set<JssMemcachedEndpointEntity> getEnabledMemcachedEndpoints();

    /**
     * Returns the time-to-live value for memcached, in seconds
     *
     * @return the memcached ttl
     */
    Integer getMemcachedTimeToLiveSeconds();

    /**
     * Returns an Ehcache JssCacheConfiguration with the property file overrides applied.
     *
     * @return the ehcache cache configuration
     */
    JssCacheConfigurationEntity getEhcacheJssCacheConfigurationWithPropertyFileOverrides();

    /**
     * Returns a Memcached JssCacheConfiguration with the property file overrides applied.
     *
     * @return the memcached cache configuration
     */
    JssCacheConfigurationEntity getMemcachedJssCacheConfigurationWithPropertyFileOverrides();

    /**
     * Returns true if the configured cache type is Ehcache
     *
     * @return true if the configured cache type is Ehcache, false otherwise
     */
    boolean isEhcache();

    /**
     * Returns true if the configured cache type is Memcached
     *
     * @return true if the configured cache type is Memcached, false otherwise
     */
    boolean isMemcached();

    /**
     * Reads the cache type from the property file that has not been applied to the database.
     *
     * @return the cache type, null if it is not set
     */
    String getNonDatabaseAppliedCacheTypeFromPropertyFile();

    /**
     * Reads the cache type from the property file that has been applied to the database.
     *
     * @return the database applied cache type
     */
    String getDatabaseAppliedCacheTypeFromPropertyFile();

    /**
     * Returns a set of valid cache types.
     *
     * @return a set of valid cache types
     */
    Set<String> getValidCacheTypes();

    /**
     * Returns all of the property names used by an EhCache configuration.
     *
     * @return the set of properties for EhCache configuration.
     */
    Set<String> getAllEhcachePropertyNames();

    /**
     * Returns all of the property names used by a Memcached configuration.
     *
     * @return the set of properties for Memcached configuration.
     */
    Set<String> getAllMemcachedPropertyNames();
}
