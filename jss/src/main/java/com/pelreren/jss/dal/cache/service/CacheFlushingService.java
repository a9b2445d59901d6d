/*
 * Declares a single operation that flushes all caches; implementations decide how.
 */
package com.pelreren.jss.dal.cache.service;

public interface CacheFlushingService {
  public void flushAllCache();
}
