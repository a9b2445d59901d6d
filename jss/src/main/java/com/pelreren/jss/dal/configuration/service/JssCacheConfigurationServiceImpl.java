/*
 * Builds one effective cache configuration by merging a single database row with values read from
 * cache property files, then serves Ehcache and Memcached settings taken from it. Each public
 * getter goes through one of two lazily filled fields, one per cache type, which on first use run
 * the merge: read the row with id 0, read plain property values for the cache type named in the
 * property files, and overlay any property value that is set onto the row. When the row is absent
 * the plain property values are used instead, then the DBAPPLIED_-prefixed values, and if all are
 * absent a CacheConfigurationException is thrown. A blank unique id is always replaced by a random
 * UUID before the merged entity is cached. The two UniqueIdModifier fields are built lazily from
 * the cached entity's unique id.
 */
package com.pelreren.jss.dal.configuration.service;

import com.google.common.collect.Sets;
import com.pelreren.jss.dal.cache.UniqueIdModifier;
import com.pelreren.jss.dal.configuration.helper.CachePropertiesHelper;
import com.pelreren.jss.dal.entity.JssCacheConfigurationEntity;
import com.pelreren.jss.dal.entity.JssMemcachedEndpointEntity;
import com.pelreren.jss.dal.exception.CacheConfigurationException;
import com.pelreren.jss.dal.repository.JssCacheConfigurationRepository;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import net.spy.memcached.ClientMode;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.engine.jdbc.spi.SqlExceptionHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.stereotype.Service;

@Service
public class JssCacheConfigurationServiceImpl implements JssCacheConfigurationService {

  private static Logger logger = Logger.getLogger(JssCacheConfigurationServiceImpl.class);

  // The jssid for cache configuration is zero
  private static final int CACHE_CONFIG_DATABASE_ID = 0;

  /**
   * Passed with the merged unique id to the UniqueIdModifier built for Memcached names.
   */
  private static final String MEMCACHED_UNIQUE_ID_SEPARATOR = "::";
  /**
   * Passed with the merged unique id to the UniqueIdModifier built for Ehcache names.
   */
  private static final String EHCACHE_UNIQUE_ID_SEPARATOR = "_";

  // These property names should match the names in the cache.properties files exactly
  private static final String MEMCACHED_UNIQUE_ID_PROPERTY_NAME = "memcached.uniqueId";
  private static final String MEMCACHED_ELASTICACHE_PROPERTY_NAME = "memcached.aws.elasticache";
  /**
   * Used as a key prefix rather than an exact key, so every key that starts with it, such as
   * memcached.endpoints.1 and memcached.endpoints.2, contributes one endpoint.
   */
  private static final String MEMCACHED_ENDPOINTS_PROPERTY_NAME = "memcached.endpoints";
  private static final String MEMCACHED_TIME_TO_LIVE_PROPERTY_NAME = "memcached.timeToLiveSeconds";

  /**
   * Returned as is by getAllMemcachedPropertyNames, so every caller shares this one mutable set.
   */
  private static Set<String> ALL_MEMCACHED_PROPERTY_NAMES =
      Sets.newHashSet(
          MEMCACHED_UNIQUE_ID_PROPERTY_NAME,
          MEMCACHED_ELASTICACHE_PROPERTY_NAME,
          MEMCACHED_ENDPOINTS_PROPERTY_NAME,
          MEMCACHED_TIME_TO_LIVE_PROPERTY_NAME);

  // These property names should match the names in the cache.properties files exactly
  private static final String EHCACHE_TIME_TO_LIVE_PROPERTY_NAME = "ehcache.timeToLiveSeconds";
  private static final String EHCACHE_TIME_TO_IDLE_PROPERTY_NAME = "ehcache.timeToIdleSeconds";
  private static final String EHCACHE_MAX_BYTES_LOCAL_HEAP_PROPERTY_NAME =
      "ehcache.maxBytesLocalHeap";

  /**
   * Returned as is by getAllEhcachePropertyNames, so every caller shares this one mutable set.
   */
  private static Set<String> ALL_EHCACHE_PROPERTY_NAMES =
      Sets.newHashSet(
          EHCACHE_TIME_TO_LIVE_PROPERTY_NAME,
          EHCACHE_TIME_TO_IDLE_PROPERTY_NAME,
          EHCACHE_MAX_BYTES_LOCAL_HEAP_PROPERTY_NAME);

  /**
   * Returned by getValidCacheTypes; isEhcache and isMemcached match these names ignoring case and
   * surrounding spaces.
   */
  private static final Set<String> VALID_CACHE_TYPES = Sets.newHashSet("Ehcache", "Memcached");

  /**
   * Used when an endpoint gives only a host name or a port that does not parse as an int.
   */
  private static final int DEFAULT_MEMCACHED_ENDPOINT_PORT = 11211;

  // cache value to prevent making a repeated attempt to read the config file when cache type is
  // ehcache
  private JssCacheConfigurationEntity ehcacheJssCacheConfiguration;

  // cache value to prevent making a repeated attempt to read the config file when cache type is
  // memcached
  private JssCacheConfigurationEntity memcachedJssCacheConfiguration;

  /**
   * Built on first call to getMemcachedUniqueIdPrepender and kept for the life of this instance.
   */
  private UniqueIdModifier memcachedUniqueIdPrepender;

  /**
   * Built on first call to getEhcacheUniqueIdAppender and kept for the life of this instance.
   */
  private UniqueIdModifier ehcacheUniqueIdAppender;

  @Autowired private JssCacheConfigurationRepository jssCacheConfigurationRepository;

  @Autowired private CachePropertiesHelper cachePropertiesHelper;

  @Override
  public JssCacheConfigurationEntity readCacheConfigurationFromDB() {
    // The configuration lives in one row with the fixed id 0; a null result is treated by the
    // merge as no database configuration.
    return jssCacheConfigurationRepository.findOne(CACHE_CONFIG_DATABASE_ID);
  }

  @Override
  public JssCacheConfigurationEntity saveCacheConfigurationToDB(
      JssCacheConfigurationEntity jssCacheConfigurationEntity) {
    // Overwrites any id the caller set, so a save always writes the single row that
    // readCacheConfigurationFromDB reads.
    jssCacheConfigurationEntity.setId(CACHE_CONFIG_DATABASE_ID);
    return jssCacheConfigurationRepository.save(jssCacheConfigurationEntity);
  }

  @Override
  public Integer getEhcacheTimeToIdleSeconds() {
    // The first call to any Ehcache getter runs the merge; later calls reuse the cached entity, so
    // database or file changes made afterwards are not seen.
    return getEhcacheJssCacheConfigurationWithPropertyFileOverrides().getTimeToIdleSeconds();
  }

  @Override
  public Integer getEhcacheTimeToLiveSeconds() {
    return getEhcacheJssCacheConfigurationWithPropertyFileOverrides().getTimeToLiveSeconds();
  }

  @Override
  public String getEhcacheMaxBytesLocalHeap() {
    return getEhcacheJssCacheConfigurationWithPropertyFileOverrides().getEhcacheMaxBytesLocalHeap();
  }

  @Override
  public String getEhacheManagerNameAppended(String defaultName) {
    // Uses the lazily built appender, so the first call here can trigger the merge.
    return getEhcacheUniqueIdAppender().appendUniqueId(defaultName);
  }

  @Override
  public UniqueIdModifier getEhcacheUniqueIdAppender() {
    // Filled once; the unique id is always non-blank at this point because the merge generates one
    // when none is configured.
    if (ehcacheUniqueIdAppender == null) {
      JssCacheConfigurationEntity jssCacheConfiguration =
          getEhcacheJssCacheConfigurationWithPropertyFileOverrides();
      String uniqueId = jssCacheConfiguration.getCacheUniqueId();
      ehcacheUniqueIdAppender = new UniqueIdModifier(uniqueId, EHCACHE_UNIQUE_ID_SEPARATOR);
    }
    return ehcacheUniqueIdAppender;
  }

  @Override
  public UniqueIdModifier getMemcachedUniqueIdPrepender() {
    // Uses the Memcached cached entity, not the Ehcache one, so the id comes from that type's
    // merge call.
    if (memcachedUniqueIdPrepender == null) {
      JssCacheConfigurationEntity jssCacheConfiguration =
          getMemcachedJssCacheConfigurationWithPropertyFileOverrides();
      String uniqueId = jssCacheConfiguration.getCacheUniqueId();
      memcachedUniqueIdPrepender = new UniqueIdModifier(uniqueId, MEMCACHED_UNIQUE_ID_SEPARATOR);
    }
    return memcachedUniqueIdPrepender;
  }

  @Override
  public ClientMode getMemcachedClientMode() {
    // BooleanUtils maps a null Boolean to false, so an unset elasticache flag gives
    // ClientMode.Static.
    boolean isElasticache = BooleanUtils.toBoolean(getElasticache());
    return isElasticache ? ClientMode.Dynamic : ClientMode.Static;
  }

  @Override
  public Boolean getElasticache() {
    return getMemcachedJssCacheConfigurationWithPropertyFileOverrides().getElasticache();
  }

  @Override
  public String getEnabledMemcachedEndpointsCommaSeparated() {
    // A TreeSet sorts and removes duplicate host:port strings so the output order is stable; for
    // example endpoints b with port 11211 and a with port 11212 give "a:11212,b:11211". No enabled
    // endpoints gives an empty string.
    Set<String> enabledEndpoints = Sets.newTreeSet();
    for (JssMemcachedEndpointEntity endpoint : this.getEnabledMemcachedEndpoints()) {
      enabledEndpoints.add(this.fullEndpoint(endpoint));
    }

    return StringUtils.join(enabledEndpoints, ",");
  }

  private String fullEndpoint(JssMemcachedEndpointEntity endpoint) {
    // Produces the host:port form used in the comma-separated list, for example "cache1:11211".
    return endpoint.getHostName() + ":" + endpoint.getPort();
  }

  @Override
  public Set<JssMemcachedEndpointEntity> getEnabledMemcachedEndpoints() {
    // Reads the merged endpoints, in which property-file endpoints have replaced enabled database
    // endpoints when the file defines any.
    Set<JssMemcachedEndpointEntity> allJssMemcachedEndpointEntities =
        getMemcachedJssCacheConfigurationWithPropertyFileOverrides()
            .getJssMemcachedEndpointEntities();
    // A new set is returned; the endpoint entities in it are the same objects held by the cached
    // configuration.
    Set<JssMemcachedEndpointEntity> enabledEndpoints = Sets.newHashSet();
    for (JssMemcachedEndpointEntity endpoint : allJssMemcachedEndpointEntities) {
      if (endpoint.isEnabled()) {
        enabledEndpoints.add(endpoint);
      }
    }

    return enabledEndpoints;
  }

  @Override
  public Integer getMemcachedTimeToLiveSeconds() {
    return getMemcachedJssCacheConfigurationWithPropertyFileOverrides().getTimeToLiveSeconds();
  }

  @Override
  public JssCacheConfigurationEntity getEhcacheJssCacheConfigurationWithPropertyFileOverrides() {
    // Filled once per instance; the merge reads property values for the cache type named in the
    // files, not necessarily Ehcache.
    if (ehcacheJssCacheConfiguration == null) {
      ehcacheJssCacheConfiguration = getJssCacheConfigurationWithPropertyFileOverrides();
    }
    return ehcacheJssCacheConfiguration;
  }

  /**
   * @return If the cache.properties file does not contain a memcached.uniqueId, a uniqueId will be
   *     generated.
   */
  @Override
  public JssCacheConfigurationEntity getMemcachedJssCacheConfigurationWithPropertyFileOverrides() {
    // Filled by its own call to the merge, separate from the Ehcache field, and then kept for the
    // life of this instance.
    if (memcachedJssCacheConfiguration == null) {
      memcachedJssCacheConfiguration = getJssCacheConfigurationWithPropertyFileOverrides();
    }
    return memcachedJssCacheConfiguration;
  }

  /**
   * @return If neither the database nor the cache.properties file contains a uniqueId, a uniqueId
   *     will be generated.
   */
  private JssCacheConfigurationEntity getJssCacheConfigurationWithPropertyFileOverrides() {
    // A missing table yields null here instead of an exception, so startup can fall back to the
    // property files.
    JssCacheConfigurationEntity jssCacheConfiguration =
        getCacheConfigurationFromDatabaseIfTablesExist();
    // Read even when the row exists, because its set values override the database values below.
    JssCacheConfigurationEntity jssCacheConfigurationFromPropertyFile =
        getCacheConfigurationEntityFromPropertyFile();
    // Fallback order when there is no row: plain property values first, then DBAPPLIED_ values,
    // then failure.
    if (jssCacheConfiguration == null) {
      String message =
          "No cache configuration was found in the database. "
              + "Continuing with configuration defined in the cache configuration property files.";
      logger.info(message);
      jssCacheConfiguration = jssCacheConfigurationFromPropertyFile;
      if (jssCacheConfiguration == null) {
        // DBAPPLIED_ keys are consulted only when both the database and the plain property keys
        // supply nothing.
        jssCacheConfiguration = getDbAppliedCacheConfigurationEntityFromPropertyFile();
        if (jssCacheConfiguration == null) {
          String errorMessage =
              "There was no cache configuration defined in either the "
                  + "database or the cache configuration property files.";
          throw new CacheConfigurationException(errorMessage);
        }
      }
    } else {
      // Each replace step changes a field only when the file value is non-null, or for endpoints
      // non-empty, so unset file values keep the database values.
      if (jssCacheConfigurationFromPropertyFile != null) {
        // Property file values should override database values
        replaceTimeToLive(jssCacheConfiguration, jssCacheConfigurationFromPropertyFile);
        replaceTimeToIdle(jssCacheConfiguration, jssCacheConfigurationFromPropertyFile);
        replaceEhcacheMaxBytesLocalHeap(jssCacheConfiguration, jssCacheConfigurationFromPropertyFile);
        replaceCacheUniqueId(jssCacheConfiguration, jssCacheConfigurationFromPropertyFile);
        replaceElasticache(jssCacheConfiguration, jssCacheConfigurationFromPropertyFile);
        replaceEnabledMemcachedEndpoints(jssCacheConfiguration, jssCacheConfigurationFromPropertyFile);
      }
    }
    // Runs on every path, including an entity built only from property files, so callers can rely
    // on a non-blank unique id.
    generateUniqueId(jssCacheConfiguration);
    return jssCacheConfiguration;
  }

  private void generateUniqueId(JssCacheConfigurationEntity cacheConfiguration) {
    // isBlank counts null, empty and whitespace-only ids as missing, so a blank id from the file
    // is also replaced by a UUID.
    if (StringUtils.isBlank(cacheConfiguration.getCacheUniqueId())) {
      String uuid = UUID.randomUUID().toString();
      cacheConfiguration.setCacheUniqueId(uuid);
    }
  }

  private void replaceTimeToIdle(
      JssCacheConfigurationEntity configBeingUsed,
      JssCacheConfigurationEntity configFromPropertyFiles) {
    Integer timeToIdleSecondsFromPropertyFile = configFromPropertyFiles.getTimeToIdleSeconds();
    // A null from the file means the key is absent, so the database value stays.
    if (timeToIdleSecondsFromPropertyFile != null) {
      configBeingUsed.setTimeToIdleSeconds(timeToIdleSecondsFromPropertyFile);
    }
  }

  private void replaceEhcacheMaxBytesLocalHeap(
      final JssCacheConfigurationEntity configBeingUsed,
      final JssCacheConfigurationEntity configFromPropertyFiles) {
    final String ehcacheMaxBytesLocalHeapFromPropertyFile = configFromPropertyFiles.getEhcacheMaxBytesLocalHeap();
    // Only a null value leaves the database heap size unchanged.
    if (ehcacheMaxBytesLocalHeapFromPropertyFile != null) {
      configBeingUsed.setEhcacheMaxBytesLocalHeap(ehcacheMaxBytesLocalHeapFromPropertyFile);
    }
  }

  private void replaceEnabledMemcachedEndpoints(
      final JssCacheConfigurationEntity configBeingUsed,
      final JssCacheConfigurationEntity configFromPropertyFile) {
    Set<JssMemcachedEndpointEntity> memcachedEndpointsFromPropertyFile =
        configFromPropertyFile.getJssMemcachedEndpointEntities();
    // An empty file set means no endpoints were configured, and the database endpoints stay
    // untouched.
    if (!memcachedEndpointsFromPropertyFile.isEmpty()) {
      Set<JssMemcachedEndpointEntity> memcachedEndpointsInDatabase =
          configBeingUsed.getJssMemcachedEndpointEntities();
      Set<JssMemcachedEndpointEntity> newMemcachedEndpoints = new HashSet<>();
      // Disabled database endpoints are kept and enabled ones are dropped in favour of the file's
      // endpoints; for example database {a enabled, b disabled} with file {c} becomes {b, c}.
      for (JssMemcachedEndpointEntity endpoint : memcachedEndpointsInDatabase) {
        if (!endpoint.isEnabled()) {
          newMemcachedEndpoints.add(endpoint);
        }
      }
      // File endpoints are always enabled by parseMemcachedEndpoint, so after this step the
      // enabled set is exactly the file's set.
      newMemcachedEndpoints.addAll(memcachedEndpointsFromPropertyFile);
      configBeingUsed.setJssMemcachedEndpointEntities(newMemcachedEndpoints);
    }
  }

  private void replaceCacheUniqueId(
      JssCacheConfigurationEntity configBeingUsed,
      JssCacheConfigurationEntity configFromPropertyFiles) {
    String cacheUniqueIdFromPropertyFile = configFromPropertyFiles.getCacheUniqueId();
    // A null check only; a blank id that gets through is replaced later by generateUniqueId.
    if (cacheUniqueIdFromPropertyFile != null) {
      configBeingUsed.setCacheUniqueId(cacheUniqueIdFromPropertyFile);
    }
  }

  private void replaceElasticache(
      final JssCacheConfigurationEntity configBeingUsed,
      final JssCacheConfigurationEntity configFromPropertyFiles) {
    Boolean elasticacheFromPropertyFile = configFromPropertyFiles.getElasticache();
    // Only a value present in the file overrides; BooleanUtils has already turned any present text
    // into true or false.
    if (elasticacheFromPropertyFile != null) {
      configBeingUsed.setElasticache(elasticacheFromPropertyFile);
    }
  }

  private void replaceTimeToLive(
      JssCacheConfigurationEntity configBeingUsed,
      JssCacheConfigurationEntity configFromPropertyFiles) {
    Integer timeToLiveSecondsFromPropertyFile = configFromPropertyFiles.getTimeToLiveSeconds();
    // A null from the file means the key is absent, so the database value stays.
    if (timeToLiveSecondsFromPropertyFile != null) {
      configBeingUsed.setTimeToLiveSeconds(timeToLiveSecondsFromPropertyFile);
    }
  }

  private JssCacheConfigurationEntity getEhcacheConfigurationFromPropertyFile(
      final boolean getDbAppliedValues) {
    PropertiesConfiguration config = cachePropertiesHelper.getEhcacheProperties();
    String maxBytesLocalHeap;
    Integer timeToIdle;
    Integer timeToLive;
    // The flag picks the DBAPPLIED_-prefixed keys; a non-numeric time value in either set throws
    // CacheConfigurationException from convertToInteger.
    if (getDbAppliedValues) {
      maxBytesLocalHeap = getEhcacheDbAppliedMaxBytesLocalHeapFromPropertyFile(config);
      timeToIdle = getEhcacheDbAppliedTimeToIdleSecondsFromPropertyFile(config);
      timeToLive = getEhcacheDbAppliedTimeToLiveSecondsFromPropertyFile(config);
    } else {
      maxBytesLocalHeap = getEhcacheMaxBytesLocalHeapFromPropertyFile(config);
      timeToIdle = getEhcacheTimeToIdleSecondsFromPropertyFile(config);
      timeToLive = getEhcacheTimeToLiveSecondsFromPropertyFile(config);
    }
    JssCacheConfigurationEntity jssCacheConfiguration = null;
    // Returning null when all three are absent lets the caller fall through to the next source in
    // the merge.
    if (maxBytesLocalHeap != null || timeToIdle != null || timeToLive != null) {
      jssCacheConfiguration = new JssCacheConfigurationEntity();
      jssCacheConfiguration.setEhcacheMaxBytesLocalHeap(maxBytesLocalHeap);
      jssCacheConfiguration.setTimeToIdleSeconds(timeToIdle);
      jssCacheConfiguration.setTimeToLiveSeconds(timeToLive);
    }
    return jssCacheConfiguration;
  }

  private JssCacheConfigurationEntity getMemcachedConfigurationFromPropertyFile(
      final boolean getDbAppliedValues) {
    // Reads the Memcached properties regardless of the flag; only the key names change with it.
    PropertiesConfiguration config = cachePropertiesHelper.getMemcachedProperties();
    String uniqueId;
    Integer timeToLive;
    Boolean elasticache;
    Set<JssMemcachedEndpointEntity> endpoints;
    if (getDbAppliedValues) {
      uniqueId = getMemcachedDbAppliedUniqueIdFromPropertyFile(config);
      timeToLive = getMemcachedDbAppliedTimeToLiveSecondsFromPropertyFile(config);
      elasticache = getDbAppliedElasticacheFromPropertyFile(config);
      endpoints = getMemcachedDbAppliedEndpointsFromPropertyFile(config);
    } else {
      uniqueId = getMemcachedUniqueIdFromPropertyFile(config);
      timeToLive = getMemcachedTimeToLiveSecondsFromPropertyFile(config);
      elasticache = getElasticacheFromPropertyFile(config);
      endpoints = getMemcachedEndpointsFromPropertyFile(config);
    }
    JssCacheConfigurationEntity jssCacheConfiguration = null;
    // The endpoint set is never null because the prefix scan always returns a new set, so isEmpty
    // is safe here.
    if (uniqueId != null
        || timeToLive != null
        || elasticache != null
        || !endpoints.isEmpty()) {
      jssCacheConfiguration = new JssCacheConfigurationEntity();
      jssCacheConfiguration.setCacheUniqueId(uniqueId);
      jssCacheConfiguration.setTimeToLiveSeconds(timeToLive);
      jssCacheConfiguration.setElasticache(elasticache);
      jssCacheConfiguration.setJssMemcachedEndpointEntities(endpoints);
    }
    return jssCacheConfiguration;
  }

  private JssCacheConfigurationEntity getCacheConfigurationEntityFromPropertyFile() {
    return getCacheConfigurationEntityFromPropertyFileDbAppliedOrNot(false);
  }

  private JssCacheConfigurationEntity getDbAppliedCacheConfigurationEntityFromPropertyFile() {
    return getCacheConfigurationEntityFromPropertyFileDbAppliedOrNot(true);
  }

  /**
   * Picks the reader from the cache type in the files; when the type is neither Ehcache nor
   * Memcached the result is null.
   */
  private JssCacheConfigurationEntity getCacheConfigurationEntityFromPropertyFileDbAppliedOrNot(
      final boolean getDbApplied) {
    JssCacheConfigurationEntity jssCacheConfiguration = null;
    String cacheType = "";
    if (isEhcache()) {
      jssCacheConfiguration = getEhcacheConfigurationFromPropertyFile(getDbApplied);
      // The cache type is stored in lower case, "ehcache" or "memcached".
      cacheType = "Ehcache".toLowerCase();
    } else if (isMemcached()) {
      jssCacheConfiguration = getMemcachedConfigurationFromPropertyFile(getDbApplied);
      cacheType = "Memcached".toLowerCase();
    }
    // Skipped when the reader found no values, keeping the null that tells the merge to try the
    // next source.
    if (jssCacheConfiguration != null) {
      jssCacheConfiguration.setCacheType(cacheType);
    }
    return jssCacheConfiguration;
  }

  private Set<JssMemcachedEndpointEntity> getMemcachedEndpointsFromPropertyFile(
      final PropertiesConfiguration config) {
    // With an empty prefix, keys such as DBAPPLIED_memcached.endpoints.1 do not match, so the
    // plain and DBAPPLIED_ endpoints stay separate.
    return getMemcachedEndpointsFromPropertyFileWithPrefix(config, "");
  }

  private Set<JssMemcachedEndpointEntity> getMemcachedDbAppliedEndpointsFromPropertyFile(
      final PropertiesConfiguration config) {
    return getMemcachedEndpointsFromPropertyFileWithPrefix(config, "DBAPPLIED_");
  }

  private Set<JssMemcachedEndpointEntity> getMemcachedEndpointsFromPropertyFileWithPrefix(
      PropertiesConfiguration config, String prefix) {
    Set<JssMemcachedEndpointEntity> endpoints = new HashSet<>();
    // Every key in the configuration is scanned; the iteration order does not matter because
    // results go into a set.
    Iterator<String> keyIterator = config.getKeys();
    while (keyIterator.hasNext()) {
      String key = keyIterator.next();
      if (key.startsWith(prefix + MEMCACHED_ENDPOINTS_PROPERTY_NAME)) {
        String value = cachePropertiesHelper.getConfigurationValue(config, key);
        // Values that cannot be parsed give null, are logged by the parser and are left out.
        JssMemcachedEndpointEntity endpointEntity = parseMemcachedEndpoint(value);
        if (endpointEntity != null) {
          endpoints.add(endpointEntity);
        }
      }
    }
    return endpoints;
  }

  private JssMemcachedEndpointEntity parseMemcachedEndpoint(String memcachedEndpoint) {
    // endpoint is a host name, optionally followed by a colon and a port
    String[] hostNameAndPort = StringUtils.split(memcachedEndpoint, ":");
    JssMemcachedEndpointEntity jssMemcachedEndpoint = null;
    // One token means host only, two mean host and port; three or more, such as "a:b:c", are
    // rejected with a warning.
    if (hostNameAndPort.length >= 1 && hostNameAndPort.length <= 2) {
      String hostName = hostNameAndPort[0];
      int port = DEFAULT_MEMCACHED_ENDPOINT_PORT;
      if (hostNameAndPort.length > 1) {
        String portStr = StringUtils.trimToEmpty(hostNameAndPort[1]);
        try {
          // A non-numeric port keeps the default; for example "cache1:abc" becomes cache1 on port
          // 11211 with a warning.
          port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
          String warnMessage =
              "There was a problem parsing the port specified on the "
                  + "memcached endpoint. Using port %s.";
          logger.warn(String.format(warnMessage, port));
        }
      }
      jssMemcachedEndpoint = new JssMemcachedEndpointEntity();
      jssMemcachedEndpoint.setHostName(hostName);
      jssMemcachedEndpoint.setPort(port);
      // Every endpoint from a property file starts enabled, which replaceEnabledMemcachedEndpoints
      // relies on.
      jssMemcachedEndpoint.setEnabled(true);
    } else {
      String warnMessage =
          "There was a problem parsing the memcached "
              + "endpoint specified in the property file: %s";
      logger.warn(String.format(warnMessage, memcachedEndpoint));
    }

    return jssMemcachedEndpoint;
  }

  private JssCacheConfigurationEntity getCacheConfigurationFromDatabaseIfTablesExist() {
    /*
     * When an exception is thrown about a column or table not existing it completely pollutes the
     * log. Hide noisy exception logs by changing logging level to OFF temporarily.
     */
    Logger sqlExceptionHelperLogger = Logger.getLogger(SqlExceptionHelper.class);
    // The previous level is saved so it can be put back after the query; it can be null when the
    // logger inherits its level.
    Level originalLogLevel = sqlExceptionHelperLogger.getLevel();
    sqlExceptionHelperLogger.setLevel(Level.OFF);
    JssCacheConfigurationEntity jssCacheConfigurationEntity = null;
    try {
      // A missing table or column surfaces as InvalidDataAccessResourceUsageException and is
      // treated like an absent row.
      jssCacheConfigurationEntity = readCacheConfigurationFromDB();
    } catch (InvalidDataAccessResourceUsageException e) {
      logger.warn("One of the cache configuration tables does not exist.");
    }
    // Restores the saved level so SQL exception logging is suppressed only around this one read.
    sqlExceptionHelperLogger.setLevel(originalLogLevel);
    return jssCacheConfigurationEntity;
  }

  @Override
  public boolean isEhcache() {
    // Recomputed from the property files on every call; unlike the configuration entities it is
    // not cached.
    return isEhcache(getCacheTypeFromPropertyFile());
  }

  private boolean isEhcache(String cacheType) {
    // Trims and ignores case, so " EHCACHE " matches while null or blank never does.
    return StringUtils.equalsIgnoreCase("Ehcache", StringUtils.trimToEmpty(cacheType));
  }

  @Override
  public boolean isMemcached() {
    return isMemcached(getCacheTypeFromPropertyFile());
  }

  private boolean isMemcached(String cacheType) {
    return StringUtils.equalsIgnoreCase("Memcached", StringUtils.trimToEmpty(cacheType));
  }

  /** @return the cacheType from cache.properties file, regardless of whether or not it is valid */
  private String getCacheTypeFromPropertyFile() {
    // The plain cache.type wins; DBAPPLIED_cache.type is used only when the plain value is blank
    // or absent.
    String cacheType = getNonDatabaseAppliedCacheTypeFromPropertyFile();
    if (StringUtils.isBlank(cacheType)) {
      cacheType = getDatabaseAppliedCacheTypeFromPropertyFile();
    }
    return cacheType;
  }

  @Override
  public String getNonDatabaseAppliedCacheTypeFromPropertyFile() {
    PropertiesConfiguration config = cachePropertiesHelper.getCacheProperties();
    // Both cache-type keys are read from the general cache properties, not the per-type Ehcache or
    // Memcached properties.
    return cachePropertiesHelper.getConfigurationValue(config, "cache.type");
  }

  @Override
  public String getDatabaseAppliedCacheTypeFromPropertyFile() {
    PropertiesConfiguration config = cachePropertiesHelper.getCacheProperties();
    return cachePropertiesHelper.getConfigurationValue(config, "DBAPPLIED_cache.type");
  }

  private Integer getEhcacheTimeToLiveSecondsFromPropertyFile(PropertiesConfiguration config) {
    String timeToLive =
        cachePropertiesHelper.getConfigurationValue(config, EHCACHE_TIME_TO_LIVE_PROPERTY_NAME);
    String errorMessage = String.format("Unable to parse %s property.", EHCACHE_TIME_TO_LIVE_PROPERTY_NAME);
    // An absent key gives null; a value that is not an integer throws CacheConfigurationException
    // naming this property.
    return convertToInteger(timeToLive, errorMessage);
  }

  private Integer getEhcacheTimeToIdleSecondsFromPropertyFile(PropertiesConfiguration config) {
    String timeToIdle =
        cachePropertiesHelper.getConfigurationValue(config, EHCACHE_TIME_TO_IDLE_PROPERTY_NAME);
    String errorMessage = String.format("Unable to parse %s property.", EHCACHE_TIME_TO_IDLE_PROPERTY_NAME);
    return convertToInteger(timeToIdle, errorMessage);
  }

  private String getEhcacheMaxBytesLocalHeapFromPropertyFile(PropertiesConfiguration config) {
    return cachePropertiesHelper.getConfigurationValue(config, EHCACHE_MAX_BYTES_LOCAL_HEAP_PROPERTY_NAME);
  }

  private Integer getMemcachedTimeToLiveSecondsFromPropertyFile(PropertiesConfiguration config) {
    String timeToLive =
        cachePropertiesHelper.getConfigurationValue(config, MEMCACHED_TIME_TO_LIVE_PROPERTY_NAME);
    String errorMessage =
        String.format("Unable to parse %s property.", MEMCACHED_TIME_TO_LIVE_PROPERTY_NAME);
    return convertToInteger(timeToLive, errorMessage);
  }

  private String getMemcachedUniqueIdFromPropertyFile(PropertiesConfiguration config) {
    return cachePropertiesHelper.getConfigurationValue(config, MEMCACHED_UNIQUE_ID_PROPERTY_NAME);
  }

  private Boolean getElasticacheFromPropertyFile(PropertiesConfiguration config) {
    String elasticacheStr =
        cachePropertiesHelper.getConfigurationValue(config, MEMCACHED_ELASTICACHE_PROPERTY_NAME);
    Boolean elasticache = null;
    if (elasticacheStr != null) {
      // BooleanUtils turns "true", "yes" and "on" in any case into true and any other present text
      // into false; an absent key stays null.
      elasticache = BooleanUtils.toBoolean(elasticacheStr);
    }
    return elasticache;
  }

  private Integer getEhcacheDbAppliedTimeToLiveSecondsFromPropertyFile(
      PropertiesConfiguration config) {
    // The DBAPPLIED_ variant reads the same property name with the prefix, for example
    // DBAPPLIED_ehcache.timeToLiveSeconds.
    String propertyName = "DBAPPLIED_" + EHCACHE_TIME_TO_LIVE_PROPERTY_NAME;
    String timeToLive = cachePropertiesHelper.getConfigurationValue(config, propertyName);
    String errorMessage = String.format("Unable to parse %s property.", propertyName);
    return convertToInteger(timeToLive, errorMessage);
  }

  private Integer getEhcacheDbAppliedTimeToIdleSecondsFromPropertyFile(
      PropertiesConfiguration config) {
    String propertyName = "DBAPPLIED_" + EHCACHE_TIME_TO_IDLE_PROPERTY_NAME;
    String timeToIdle = cachePropertiesHelper.getConfigurationValue(config, propertyName);
    String errorMessage = String.format("Unable to parse %s property.", propertyName);
    return convertToInteger(timeToIdle, errorMessage);
  }

  private String getEhcacheDbAppliedMaxBytesLocalHeapFromPropertyFile(
      final PropertiesConfiguration config) {
    // Returned unparsed; the heap size stays a string all the way through the merge.
    final String propertyName = "DBAPPLIED_" + EHCACHE_MAX_BYTES_LOCAL_HEAP_PROPERTY_NAME;
    return cachePropertiesHelper.getConfigurationValue(config, propertyName);
  }

  private Integer getMemcachedDbAppliedTimeToLiveSecondsFromPropertyFile(
      PropertiesConfiguration config) {
    String propertyName = "DBAPPLIED_" + MEMCACHED_TIME_TO_LIVE_PROPERTY_NAME;
    String timeToLive = cachePropertiesHelper.getConfigurationValue(config, propertyName);
    String errorMessage = String.format("Unable to parse %s property.", propertyName);
    return convertToInteger(timeToLive, errorMessage);
  }

  private String getMemcachedDbAppliedUniqueIdFromPropertyFile(PropertiesConfiguration config) {
    // Same prefixing rule as the other DBAPPLIED_ readers, here for the Memcached unique id.
    String propertyName = "DBAPPLIED_" + MEMCACHED_UNIQUE_ID_PROPERTY_NAME;
    return cachePropertiesHelper.getConfigurationValue(config, propertyName);
  }

  private Boolean getDbAppliedElasticacheFromPropertyFile(PropertiesConfiguration config) {
    String propertyName = "DBAPPLIED_" + MEMCACHED_ELASTICACHE_PROPERTY_NAME;
    String elasticacheStr = cachePropertiesHelper.getConfigurationValue(config, propertyName);
    Boolean elasticache = null;
    if (elasticacheStr != null) {
      // Same conversion as the plain elasticache reader, so an absent key stays null and cannot
      // override anything.
      elasticache = BooleanUtils.toBoolean(elasticacheStr);
    }
    return elasticache;
  }

  /**
   * Null in gives null out, meaning the key is absent; text that Integer.parseInt rejects, such as
   * "60s", fails hard instead of being ignored.
   */
  private Integer convertToInteger(String integerStr, String errorMessage) {
    Integer converted = null;
    if (integerStr != null) {
      try {
        converted = Integer.parseInt(integerStr);
      } catch (NumberFormatException e) {
        // Fails the whole merge, unlike a bad endpoint port, which only logs a warning and falls
        // back to the default.
        throw new CacheConfigurationException(errorMessage);
      }
    }
    return converted;
  }

  @Override
  public Set<String> getValidCacheTypes() {
    // Returned as is, so callers share this one mutable set.
    return VALID_CACHE_TYPES;
  }

  @Override
  public Set<String> getAllEhcachePropertyNames() {
    return ALL_EHCACHE_PROPERTY_NAMES;
  }

  @Override
  public Set<String> getAllMemcachedPropertyNames() {
    return ALL_MEMCACHED_PROPERTY_NAMES;
  }
}
