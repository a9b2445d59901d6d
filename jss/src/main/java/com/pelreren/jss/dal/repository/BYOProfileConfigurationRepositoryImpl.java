/*
 * Batch-save code that Spring Data pairs with BYOProfileConfigurationRepository through the Impl
 * suffix; it delegates to BatchRepositoryImpl.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BYOProfileConfigurationEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;

@CacheConfig(cacheNames = "JSSCache")
public class BYOProfileConfigurationRepositoryImpl extends BatchRepositoryImpl<BYOProfileConfigurationEntity>
{

    @Override
    protected boolean isNew(BYOProfileConfigurationEntity byoProfileConfigurationEntity)
    {
        // An entity counts as new exactly when it has no id yet.
        return byoProfileConfigurationEntity.getId() == null;
    }

    /**
     * The eviction runs only after the call returns normally, so a batch that throws leaves
     * JSSCache as it was.
     */
    @CacheEvict(allEntries = true)
    @Override
    public Collection<BYOProfileConfigurationEntity> batchSave(Collection<BYOProfileConfigurationEntity> byoProfileConfigurationEntiies)
    {
        return super.batchSave(byoProfileConfigurationEntiies);
    }
}
