package com.pelreren.jss.dal.repository;

/**
 * Interface for specifying that an additional cache item should be evicted.
 *
 */
public interface CacheEvictable
{
    /**
     * Removes one cache entry chosen by a caller-supplied key, beyond what the save and delete
     * annotations evict.
     */
    void evictCacheItem(String customCacheKey);
}
