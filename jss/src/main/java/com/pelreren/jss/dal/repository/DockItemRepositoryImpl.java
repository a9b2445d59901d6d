package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DockItemEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.transaction.annotation.Transactional;

/**
 * Batch save for dock items, built on BatchRepositoryImpl.
 */
@CacheConfig(cacheNames="JSSCache")
public class DockItemRepositoryImpl extends BatchRepositoryImpl<DockItemEntity>
{


    @Override
    protected boolean isNew(DockItemEntity dockItemEntity)
    {
        // A dock item is new only when its id is null; an id of 0 counts as existing.
        return dockItemEntity.getId() == null;
    }

    @Override
    @CacheEvict(allEntries = true)
    @Transactional
    public Collection<DockItemEntity> batchSave(Collection<DockItemEntity> entities)
    {
        return super.batchSave(entities);
    }
}
