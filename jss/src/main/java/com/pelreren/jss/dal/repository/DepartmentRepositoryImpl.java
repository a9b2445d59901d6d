/*
 * Custom part of DepartmentRepository that Spring Data binds through the Impl suffix. It provides
 * a transactional batch save that clears JSSCache and the eviction of one department name key.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DepartmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.transaction.annotation.Transactional;

@CacheConfig(cacheNames = "JSSCache")
public class DepartmentRepositoryImpl extends BatchRepositoryImpl<DepartmentEntity> implements CacheEvictable
{

    @Override
    protected boolean isNew(DepartmentEntity departmentEntity)
    {
        // A department counts as new exactly when its id is still null.
        return departmentEntity.getId() == null;
    }

    /**
     * The cache is cleared only after the method returns normally, so a batch that throws leaves
     * it unchanged.
     */
    @CacheEvict(allEntries = true)
    @Transactional
    @Override
    public Collection<DepartmentEntity> batchSave(Collection<DepartmentEntity> entities)
    {
        return super.batchSave(entities);
    }

    /**
     * Reuses DEPARTMENT_CACHE_PREFIX and the same encoding as findByName, so the evicted key is
     * the one a name lookup filled.
     */
    @CacheEvict(key = DepartmentRepository.DEPARTMENT_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0)")
    @Override
    public void evictCacheItem(String cacheItemName)
    {
        // This will actually use the above annotation to
        // evict the cache item. This is a little hack.
    }
}
