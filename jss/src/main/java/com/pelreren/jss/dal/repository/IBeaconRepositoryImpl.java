package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.IBeaconEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;

/**
 * Batch save for iBeacons, built on BatchRepositoryImpl.
 */
@CacheConfig(cacheNames = "JSSCache")
public class IBeaconRepositoryImpl extends BatchRepositoryImpl<IBeaconEntity>
{

    @Override
    protected boolean isNew(IBeaconEntity iBeaconEntity)
    {
        // New only when the id is null; an id of 0 counts as existing.
        return iBeaconEntity.getId() == null;
    }

    @Override
    @CacheEvict(allEntries = true)
    public Collection<IBeaconEntity> batchSave(Collection<IBeaconEntity> entities)
    {
        return super.batchSave(entities);
    }
}
