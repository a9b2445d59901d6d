/*
 * Spring Data JPA repository for BYO profile configurations keyed by Integer, whose single-entity
 * reads, saves and deletes are cached in the shared JSSCache under 'BYOProfileConfiguration-' plus
 * the id. save and saveAndFlush store the returned entity under that key, so a later findOne with
 * the same id returns it without a query, and delete by id or by entity evicts it. Any
 * multi-entity write or delete, including batchSave, clears the whole JSSCache, which other
 * repositories share. The findAll overloads are never cached.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BYOProfileConfigurationEntity;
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

@CacheConfig(cacheNames = "JSSCache")
public interface BYOProfileConfigurationRepository extends JpaRepository<BYOProfileConfigurationEntity, Integer>, BatchRepository<BYOProfileConfigurationEntity>
{
    @Override
    @Cacheable(key = "'BYOProfileConfiguration-'+#a0")
    BYOProfileConfigurationEntity findOne(Integer objectID);

    @Override
    List<BYOProfileConfigurationEntity> findAll();

    List<BYOProfileConfigurationEntity> findAll(Iterable<Integer> ids);

    Page<BYOProfileConfigurationEntity> findAll(Pageable pageable);

    List<BYOProfileConfigurationEntity> findAll(Sort sort);

    @Override
    @CachePut(key = "'BYOProfileConfiguration-'+#a0.id")
    <S extends BYOProfileConfigurationEntity> S save(S s);

    @Override
    @CacheEvict(allEntries = true )
    <S extends BYOProfileConfigurationEntity> List<S> save(Iterable<S> iterable);


    @Override
    @CachePut(key = "'BYOProfileConfiguration-'+#a0.id")
    <S extends BYOProfileConfigurationEntity> S saveAndFlush(S s);

    /**
     * Example: delete(12) evicts 'BYOProfileConfiguration-12', the same key that findOne(12)
     * fills.
     */
    @Override
    @CacheEvict(key = "'BYOProfileConfiguration-'+#a0")
    void delete(Integer configurationEntityId);

    @Override
    @CacheEvict(key = "'BYOProfileConfiguration-'+#a0.id")
    void delete(BYOProfileConfigurationEntity configurationEntity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends BYOProfileConfigurationEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @Override
    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<BYOProfileConfigurationEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * The batch save itself is implemented in BYOProfileConfigurationRepositoryImpl, which carries
     * the same all-entries eviction.
     */
    @Override
    @CacheEvict(allEntries = true)
    Collection<BYOProfileConfigurationEntity> batchSave(Collection<BYOProfileConfigurationEntity> entities);
}
