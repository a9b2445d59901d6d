/*
 * Batch operations for hard drives; a drive counts as new only when its id is null.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.HardDriveEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

public class HardDriveRepositoryImpl extends BatchRepositoryImpl<HardDriveEntity>
{
    @Override
    protected boolean isNew(HardDriveEntity entity) {
        return entity.getId() == null;
    }
}
