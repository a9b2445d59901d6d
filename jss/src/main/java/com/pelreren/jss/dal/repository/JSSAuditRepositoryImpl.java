/*
 * Batch operations for audit records; a record is new only when its id is null.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.JSSAuditEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

public class JSSAuditRepositoryImpl extends BatchRepositoryImpl<JSSAuditEntity>
{

    @Override
    protected boolean isNew(JSSAuditEntity jssAuditEntity)
    {
        return jssAuditEntity.getId() == null;
    }

}
