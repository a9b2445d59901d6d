/*
 * Batch save for directory bindings, built on BatchRepositoryImpl.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DirectoryBindingEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.transaction.annotation.Transactional;

@CacheConfig(cacheNames = "JSSCache")
public class DirectoryBindingRepositoryImpl<T extends DirectoryBindingEntity> extends BatchRepositoryImpl<T>
{

    @Override
    protected boolean isNew(T entity)
    {
        // New only when the id is null; an id of 0 counts as existing.
        return entity.getId() == null;
    }

    @Override
    @CacheEvict(allEntries = true)
    @Transactional
    public Collection<T> batchSave(Collection<T> entities)
    {
        return super.batchSave(entities);
    }
}
