/*
 * Spring Data JPA repository for attachment assignments keyed by Integer, with Spring cache
 * annotations added to the inherited CRUD methods against the shared JSSCache. Single-entity
 * reads, saves and deletes use the key 'AttachmentAssignment-' plus the id, so findOne(7) is
 * served from the entry that save stored for id 7. Bulk writes and deletes clear the whole
 * JSSCache, which every repository here names, not only this type's entries. The findAll variants
 * carry no cache annotation and always query the database.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.AttachmentAssignmentEntity;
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
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface AttachmentAssignmentRepository extends JpaRepository<AttachmentAssignmentEntity, Integer>, BatchRepository<AttachmentAssignmentEntity>
{
    @Override
    @Cacheable(key = "'AttachmentAssignment-'+#a0")
    AttachmentAssignmentEntity findOne(Integer objectID);

    @Override
    List<AttachmentAssignmentEntity> findAll();

    List<AttachmentAssignmentEntity> findAll(Sort sort);

    List<AttachmentAssignmentEntity> findAll(Iterable<Integer> ids);

    Page<AttachmentAssignmentEntity> findAll(Pageable pageable);

    @Override
    @CachePut(key = "'AttachmentAssignment-'+#a0.id")
    <S extends AttachmentAssignmentEntity> S save(S s);

    /**
     * One key expression cannot name every element of the iterable, so the entire shared cache is
     * cleared instead.
     */
    @Override
    @CacheEvict(allEntries = true )
    <S extends AttachmentAssignmentEntity> List<S> save(Iterable<S> iterable);


    @Override
    @CachePut(key = "'AttachmentAssignment-'+#a0.id")
    <S extends AttachmentAssignmentEntity> S saveAndFlush(S s);

    @Override
    @CacheEvict(key = "'AttachmentAssignment-'+#a0")
    void delete(Integer configurationEntityId);

    @Override
    @CacheEvict(key = "'AttachmentAssignment-'+#a0.id")
    void delete(AttachmentAssignmentEntity configurationEntity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends AttachmentAssignmentEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @Override
    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<AttachmentAssignmentEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAllInBatch();
}
