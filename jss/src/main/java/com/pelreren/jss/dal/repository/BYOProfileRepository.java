/*
 * Spring Data JPA repository for BYO profiles keyed by Integer, adding Spring cache behaviour to
 * the inherited CRUD methods in the JSSCache that every repository here shares. findOne is cached
 * under 'BYOProfile-' plus the id. save and saveAndFlush put their result under that key and the
 * single deletes evict it, so for id 3 each of them touches 'BYOProfile-3'. Saves and deletes of
 * several entities, deleteAll and batchSave all clear the entire shared cache. Listing and paging
 * methods read straight from the database.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BYOProfileEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.Collection;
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
public interface BYOProfileRepository extends JpaRepository<BYOProfileEntity, Integer>, BatchRepository<BYOProfileEntity>
{
    @Override
    @Cacheable(key = "'BYOProfile-'+#a0")
    BYOProfileEntity findOne(Integer objectID);

    @Override
    List<BYOProfileEntity> findAll();

    List<BYOProfileEntity> findAll(Iterable<Integer> ids);

    Page<BYOProfileEntity> findAll(Pageable pageable);

    List<BYOProfileEntity> findAll(Sort sort);

    @Override
    @CachePut(key = "'BYOProfile-'+#a0.id")
    <S extends BYOProfileEntity> S save(S s);

    @Override
    @CacheEvict(allEntries = true )
    <S extends BYOProfileEntity> List<S> save(Iterable<S> iterable);


    @Override
    @CachePut(key = "'BYOProfile-'+#a0.id")
    <S extends BYOProfileEntity> S saveAndFlush(S s);

    @Override
    @CacheEvict(key = "'BYOProfile-'+#a0")
    void delete(Integer configurationEntityId);

    @Override
    @CacheEvict(key = "'BYOProfile-'+#a0.id")
    void delete(BYOProfileEntity configurationEntity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends BYOProfileEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @Override
    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<BYOProfileEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Only the all-entries eviction is declared here; the body lives in BYOProfileRepositoryImpl.
     */
    @Override
    @CacheEvict(allEntries = true)
    Collection<BYOProfileEntity> batchSave(Collection<BYOProfileEntity> entities);
}
