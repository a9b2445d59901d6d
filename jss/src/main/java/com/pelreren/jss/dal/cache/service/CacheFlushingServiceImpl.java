/*
 * Empties every cache known to the autowired Spring CacheManager, then logs at debug level.
 */
package com.pelreren.jss.dal.cache.service;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

/**
 * Cache Flushing Service Implementation
 */
@Service
public class CacheFlushingServiceImpl implements CacheFlushingService{

  private static final Logger logger = Logger.getLogger(CacheFlushingServiceImpl.class);

  @Autowired
  private CacheManager cacheManager;

  /* (non-Javadoc)
   * @see com.pelreren.jss.dal.cache.service.CacheFlushingService#flushAllCache()
   */
  @Override
  public void flushAllCache() {
    for (String cacheName :  cacheManager.getCacheNames()) {
      // Each name comes from the manager itself. clear removes all entries but leaves the cache
      // registered.
      cacheManager.getCache(cacheName).clear();
    }
    logger.debug("Cache flushed.");
  }

}
