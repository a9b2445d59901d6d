/*
 * Spring Data JPA repository for file attachments with batch operations, cached in the shared
 * JSSCache. findOne caches by id, single saves overwrite that key with the returned entity, and
 * single deletes evict it. Bulk saves and deletes clear the whole cache, entries of other
 * repositories included. The plain list and page reads always go to the database.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.FileAttachmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface FileAttachmentRepository extends JpaRepository<FileAttachmentEntity, Integer>, BatchRepository<FileAttachmentEntity>
{
    @Override
    @Cacheable(key="'FileAttachment-'+#a0")
    FileAttachmentEntity findOne(Integer integer);

    @Override
    List<FileAttachmentEntity> findAll();

    @Override
    List<FileAttachmentEntity> findAll(Sort sort);

    List<FileAttachmentEntity> findAll(Iterable<Integer> ids);

    @Override
    Page<FileAttachmentEntity> findAll(Pageable pageable);

    @Override
    @CachePut(key="'FileAttachment-'+#a0.id")
    <S extends FileAttachmentEntity> S save(S entity);

    @Override
    @CacheEvict(allEntries = true)
    <S extends FileAttachmentEntity> List<S> save(Iterable<S> entities);

    @Override
    @CachePut(key="'FileAttachment-'+#a0.id")
    <S extends FileAttachmentEntity> S saveAndFlush(S entity);

    @Override
    @CacheEvict(key="'FileAttachment-'+#a0")
    void delete(Integer id);

    @Override
    @CacheEvict(key = "'FileAttachment-'+#a0.id")
    void delete(FileAttachmentEntity entity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends FileAttachmentEntity> entities);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<FileAttachmentEntity> entities);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Counts AttachmentAssignmentEntity rows, not FileAttachmentEntity rows, grouped by
     * objectType; each row is [objectType, Long count].
     */
    @Query("SELECT a.objectType, COUNT(a) FROM AttachmentAssignmentEntity a GROUP BY a.objectType")
    List<Object[]> findFrequencyDistributionMetrics();
}
