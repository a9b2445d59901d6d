/*
 * Lets the shared batch save persist services whose id is still null and merge any service that
 * already has one.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.RunningServiceEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

public class RunningServiceRepositoryImpl extends BatchRepositoryImpl<RunningServiceEntity> {

    @Override
    protected boolean isNew(RunningServiceEntity runningServiceEntity) {
        return runningServiceEntity.getId() == null;
    }
}
