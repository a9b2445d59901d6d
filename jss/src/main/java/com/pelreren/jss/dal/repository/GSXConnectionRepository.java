/*
 * Spring Data JPA repository for GSX connections whose only cached read is findOne, keyed
 * "GSXConnection-" plus the id. The findAll variants come from JpaRepository without cache
 * annotations, so they always query the database. Single saves refresh the id's key and single
 * deletes evict it.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.GSXConnectionEntity;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface GSXConnectionRepository extends JpaRepository<GSXConnectionEntity, Integer>
{

    @Override
    @Cacheable(key="'GSXConnection-'+#a0")
    GSXConnectionEntity findOne(Integer id);

    /**
     * Bulk saves update no per-id keys; they clear the whole JSSCache, entries of other
     * repositories included.
     */
    @Override
    @CacheEvict(allEntries = true)
    <S extends GSXConnectionEntity> List<S> save(Iterable<S> entities);

    @Override
    @CachePut(key="'GSXConnection-'+#a0.id")
    <S extends GSXConnectionEntity> S saveAndFlush(S entity);

    @Override
    @CachePut(key="'GSXConnection-'+#a0.id")
    <S extends GSXConnectionEntity> S save(S entity);

    @Override
    @CacheEvict(key="'GSXConnection-'+#a0")
    void delete(Integer id);

    @Override
    @CacheEvict(key = "'GSXConnection-'+#a0.id")
    void delete(GSXConnectionEntity entity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends GSXConnectionEntity> entities);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<GSXConnectionEntity> entities);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();
}
