/*
 * Batch-save code joined to BYOProfileRepository by Spring Data's Impl suffix; it delegates to
 * BatchRepositoryImpl and clears JSSCache once the save returns.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BYOProfileEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;

@CacheConfig(cacheNames = "JSSCache")
public class BYOProfileRepositoryImpl extends BatchRepositoryImpl<BYOProfileEntity>
{

    @Override
    protected boolean isNew(BYOProfileEntity byoProfileEntity)
    {
        // A null id is the only test for a profile that has not been stored yet.
        return byoProfileEntity.getId() == null;
    }

    @CacheEvict(allEntries = true)
    @Override
    public Collection<BYOProfileEntity> batchSave(Collection<BYOProfileEntity> byoProfileEntities)
    {
        return super.batchSave(byoProfileEntities);
    }
}
