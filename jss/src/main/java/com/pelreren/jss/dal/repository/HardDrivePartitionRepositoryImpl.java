/*
 * Batch operations for partitions; a partition is new only when its id is null.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.HardDrivePartitionEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

public class HardDrivePartitionRepositoryImpl extends BatchRepositoryImpl<HardDrivePartitionEntity>
{
	@Override
	protected boolean isNew(HardDrivePartitionEntity entity) {
		return entity.getId() == null;
	}
}
