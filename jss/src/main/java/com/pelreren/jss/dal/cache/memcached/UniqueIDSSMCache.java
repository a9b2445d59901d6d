package com.pelreren.jss.dal.cache.memcached;

import com.google.code.ssm.Cache;
import com.google.code.ssm.aop.support.PertinentNegativeNull;
import com.google.code.ssm.providers.CacheException;
import com.google.code.ssm.spring.SSMCache;
import com.pelreren.jss.dal.cache.UniqueIdModifier;
import com.pelreren.jss.dal.configuration.helper.MemcachedConnectionHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.springframework.cache.support.SimpleValueWrapper;

/**
 * Spring SSMCache extension which prepends a unique ID to all cache keys.
 * Note that the methods we override in this implementation mirror the exact signatures of the methods in
 * SSMCache.
 */
public class UniqueIDSSMCache extends SSMCache {

  private static Logger logger = Logger.getLogger(UniqueIDSSMCache.class);

  /**
   * The MemcachedConnectionHelper reference
   */
  private MemcachedConnectionHelper connectionHelper;

  /**
   * Modifies cache keys by prepending unique ID in cache to a string.
   */
  private UniqueIdModifier uniqueIdPrepender;

  /**
   * Actual cache object that maintains/shares connection
   */
  private Cache cache;

  /**
   * Expiration time for cached objects
   */
  private int expiration;

  /**
   * Error message
   */
  private static final String GENERIC_ERROR_MESSAGE = "An error has occurred for cache %s and key %s: %s";

  /* (non-Javadoc)
   * @see org.springframework.cache.Cache#evict(java.lang.Object)
   */
  @Override
  public void evict(Object key) {
    // evict and putIfAbsent must use the same prefixed key as put and get, or they would touch
    // different entries.
    super.evict(prependUniqueId(key));
  }

  /* (non-Javadoc)
   * @see org.springframework.cache.Cache#putIfAbsent(java.lang.Object, java.lang.Object)
   */
  @Override
  public ValueWrapper putIfAbsent(Object key, Object value) {
    return super.putIfAbsent(prependUniqueId(key), value);
  }

  /**
   * Constructor
   *
   * @param cache             the memcached cache to be used for storage
   * @param expiration        expiration time for cached objects
   * @param uniqueIdPrepender prepends strings with unique identifier
   */
  public UniqueIDSSMCache(Cache cache, int expiration, UniqueIdModifier uniqueIdPrepender) {
    // The third argument tells SSMCache to allow null values, which put stores as
    // PertinentNegativeNull.
    super(cache, expiration, true);
    this.cache = cache;
    this.uniqueIdPrepender = uniqueIdPrepender;
    this.expiration = expiration;
  }

  @Override
  public void put(Object key, Object value) {

    // Null is returned only for a null key, so the else branch covers that case alone.
    String cacheKey = prependUniqueId(key);
    if (cacheKey != null) {
      // Named for timeouts but set on any failure caught below; every one triggers the
      // endpoint-failure notice.
      boolean isCacheTimeout = false;
      try {
        if (logger.isTraceEnabled()) {
          logger.trace(String.format("Put '%s' under key %s to cache %s.", value, cacheKey, getName()));
        }
        Object storeValue = toStoreValue(value);
        // Writes straight to the underlying cache with this class's expiration, so the key used is
        // the prefixed one.
        cache.set(cacheKey, expiration, storeValue, null);
      } catch (TimeoutException e) {  //unsuccessful cache attempt
        isCacheTimeout = true;
        logCacheError(cacheKey, e);
      } catch (CacheException e) {  //unsuccessful cache attempt
        isCacheTimeout = true;
        logCacheError(cacheKey, e);
      } catch (CancellationException e) {  //unsuccessful cache attempt
        isCacheTimeout = true;
        logCacheError(cacheKey, e);
      } catch (RuntimeException e) {   //unsuccessful cache attempt
        isCacheTimeout = true;
        logCacheError(cacheKey, e);
      }
      if (isCacheTimeout) {
        getMemcachedConnectionHelper().sendMemcachedEndpointWithExceptionFailureNotification();
      }
    } else {
      logger.error(String.format("Cannot put to cache %s because key is null.", cache.getName()));
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T get(Object key, Class<T> type) {
    String cacheKey = prependUniqueId(key);
    Object value = getValue(cacheKey);

    // A missing entry and a cached null both return null here, so callers cannot tell them apart.
    if (value == null) {

      if (logger.isTraceEnabled()) {
        logger.trace(String.format("Cache miss. Get by key %s and type %s from cache %s.", cacheKey, type, cache.getName()));
      }
      return null;
    } else if (value instanceof PertinentNegativeNull) {
      if (logger.isTraceEnabled()) {
        logger.trace(String.format("Cache miss. Get by key %s from cache %s.", cacheKey, cache.getName()));
      }
      return null;
    } else if (type != null && !type.isInstance(value)) {
      String msg = String.format("Cached value is not of required type [%s]: %s.", type.getName(), value);
      logger.error(msg, new IllegalStateException(msg));
      return null;
    }
    if (logger.isTraceEnabled()) {
      logger.trace(String.format("Cache hit. Get by key %s and type %s  from cache %s value '%s'.", cacheKey, type, cache.getName(), value));
    }
    return (T) value;
  }

  @Override
  public ValueWrapper get(Object key) {
    String cacheKey = prependUniqueId(key);
    Object value = getValue(cacheKey);

    if (value == null) {
      if (logger.isTraceEnabled()) {
        logger.trace(String.format("Cache miss. Get by key %s from cache %s.", cacheKey, cache.getName()));
      }
      return null;
    } else {
      if (logger.isTraceEnabled()) {
        logger.trace(String.format("Cache hit. Get by key %s from cache %s value '%s'.", cacheKey, cache.getName(), value));
      }
    }

    // A stored null comes back as a wrapper holding null, unlike a true miss, which returns null
    // itself.
    return value instanceof PertinentNegativeNull ? new SimpleValueWrapper(null) : new SimpleValueWrapper(value);
  }

  /**
   * A special getter to the cache internals that prepends the unique ID
   * to all strings before they are sent to the actual cache.
   *
   * @param key the cache key
   * @return the cache key with the unique cache ID and its separator prepended, or null if the key is null
   */
  protected String prependUniqueId(Object key) {
    if (key == null) {
      return null;
    }
    String keyWithPrependedUniqueId = uniqueIdPrepender.prependUniqueId(key.toString());
    if (logger.isTraceEnabled()) {
      logger.trace(String.format("Cache key with prepended unique ID: %s", keyWithPrependedUniqueId));
    }
    return keyWithPrependedUniqueId;
  }

  /**
   * Returns null on a miss, a null key, or any cache error, after notifying on errors.
   */
  private Object getValue(Object key) {
    if (key == null) {
      return null;
    }
    String cacheKey = key.toString();
    boolean isCacheTimeout = false;
    Object value = null;
    try {
      value = cache.get(cacheKey, null);
    } catch (TimeoutException e) { // empty return value
      isCacheTimeout = true;
      logCacheError(cacheKey, e);
    } catch (CacheException e) { // empty return value
      isCacheTimeout = true;
      logCacheError(cacheKey, e);
    } catch (RuntimeException e) { // empty response
      isCacheTimeout = true;
      logCacheError(cacheKey, e);
    }
    if (isCacheTimeout) {
      getMemcachedConnectionHelper().sendMemcachedEndpointWithExceptionFailureNotification();
    }
    return value;
  }

  private void logCacheError(String cacheKey, Exception e) {
    logger.error(String.format(GENERIC_ERROR_MESSAGE, getName(), cacheKey, e.getMessage()));
  }

  private Object toStoreValue(Object userValue) {
    Object storeValue = userValue;
    // Null is swapped for a marker object so a cached null can be told apart from a missing entry
    // on read.
    if (storeValue == null) {
      storeValue = PertinentNegativeNull.NULL;
    }
    return storeValue;
  }

  /**
   * Special getter that lazily instantiates the connection helper
   * Note: this getter will do the instantiating from the spring context if it hasn't been instantiated.
   *
   * @return the memcachedConnectionHelper
   */
  private MemcachedConnectionHelper getMemcachedConnectionHelper () {
    // Looked up lazily; fields set only in the constructor do not include the helper.
    if (connectionHelper == null) {
      connectionHelper = SpringBridge.beans().getMemcachedConnectionHelper();
    }
    return connectionHelper;
  }

}
