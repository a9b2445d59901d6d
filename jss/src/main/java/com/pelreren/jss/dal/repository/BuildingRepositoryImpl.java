/*
 * Custom half of BuildingRepository. It provides batch saves that run in a transaction and clear
 * the whole JSSCache, and a method that evicts a single name-based building key.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BuildingEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.transaction.annotation.Transactional;

@CacheConfig(cacheNames = "JSSCache")
public class BuildingRepositoryImpl extends BatchRepositoryImpl<BuildingEntity> implements CacheEvictable
{
    @Override
    protected boolean isNew(BuildingEntity buildingEntity)
    {
        // A building is new when it has not yet been given an id.
        return buildingEntity.getId() == null;
    }

    @CacheEvict(allEntries = true)
    @Transactional
    @Override
    public Collection<BuildingEntity> batchSave(Collection<BuildingEntity> buildingEntities)
    {
        return super.batchSave(buildingEntities);
    }

    /**
     * Spring's cache proxy evicts 'Building-' plus the encoded name around the empty body, so this
     * works only when called through the repository proxy, not from inside this class.
     */
    @CacheEvict(key = BuildingRepository.BUILDING_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0)")
    @Override
    public void evictCacheItem(String cacheItemName)
    {
        // This will actually use the above annotation to
        // evict the cache item. This is a little hack.
    }
}
