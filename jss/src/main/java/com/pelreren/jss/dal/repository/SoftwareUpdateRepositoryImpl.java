/*
 * Lets the shared batch save persist updates whose id is still null and merge any update that
 * already has one.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.SoftwareUpdateEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

public class SoftwareUpdateRepositoryImpl extends BatchRepositoryImpl<SoftwareUpdateEntity> {
    @Override
    protected boolean isNew(SoftwareUpdateEntity softwareUpdateEntity) {
        return softwareUpdateEntity.getId() == null;
    }
}
