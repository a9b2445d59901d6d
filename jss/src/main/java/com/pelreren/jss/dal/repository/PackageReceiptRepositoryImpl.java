/*
 * Lets the shared batch save persist receipts whose id is still null and merge any receipt that
 * already has one.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.PackageReceiptEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

public class PackageReceiptRepositoryImpl extends BatchRepositoryImpl<PackageReceiptEntity> {

    @Override
    protected boolean isNew(PackageReceiptEntity packageReceiptEntity) {
        return packageReceiptEntity.getId() == null;
    }
}
