package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.FileAttachmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;

/**
 * Batch save for file attachments, built on BatchRepositoryImpl.
 */
@CacheConfig(cacheNames = "JSSCache")
public class FileAttachmentRepositoryImpl extends BatchRepositoryImpl<FileAttachmentEntity>
{
    @Override
    protected boolean isNew(FileAttachmentEntity attachmentEntity)
    {
        // New only when the id is null; an id of 0 counts as existing.
        return attachmentEntity.getId() == null;
    }

    @Override
    @CacheEvict(allEntries = true)
    public Collection<FileAttachmentEntity> batchSave(Collection<FileAttachmentEntity> entities)
    {
        return super.batchSave(entities);
    }
}
