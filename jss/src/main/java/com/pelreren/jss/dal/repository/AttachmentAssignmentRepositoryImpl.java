/*
 * Custom batch-save code that Spring Data pairs with AttachmentAssignmentRepository through the
 * Impl suffix. It supplies the new-entity test and clears the shared JSSCache after each batch
 * save.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.AttachmentAssignmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;

@CacheConfig(cacheNames = "JSSCache")
public class AttachmentAssignmentRepositoryImpl extends BatchRepositoryImpl<AttachmentAssignmentEntity>
{
    @Override
    protected boolean isNew(AttachmentAssignmentEntity attachmentAssignmentEntity)
    {
        // Asks the entity's own isNew rather than testing for a null id.
        return attachmentAssignmentEntity.isNew();
    }

    @CacheEvict(allEntries = true)
    @Override
    public Collection<AttachmentAssignmentEntity> batchSave(Collection<AttachmentAssignmentEntity> entities)
    {
        return super.batchSave(entities);
    }
}
