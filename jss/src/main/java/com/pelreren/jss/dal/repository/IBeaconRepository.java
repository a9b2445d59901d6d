/*
 * Spring Data JPA repository for iBeacons with batch operations, cached in the shared JSSCache.
 * findOne stores results under "IBeacon-" plus the id, single saves replace that entry with the
 * returned entity, and single deletes remove it. Every bulk save or delete clears the whole cache,
 * not only iBeacon keys. Name, list and page lookups are not cached.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.IBeaconEntity;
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
public interface IBeaconRepository extends JpaRepository<IBeaconEntity, Integer>, BatchRepository<IBeaconEntity>
{

    @Override
    @Cacheable(key = "'IBeacon-'+#a0")
    IBeaconEntity findOne(Integer id);

    /**
     * Derived query returning one beacon; several matches with that name raise an exception.
     */
    IBeaconEntity findByName(String name);

    @Override
    List<IBeaconEntity> findAll();

    List<IBeaconEntity> findAll(Iterable<Integer> ids);

    @Override
    List<IBeaconEntity> findAll(Sort sort);

    @Override
    Page<IBeaconEntity> findAll(Pageable pageable);

    @Override
    @CachePut(key = "'IBeacon-'+#a0.id")
    <S extends IBeaconEntity> S save(S entity);

    @Override
    @CacheEvict(allEntries = true)
    <S extends IBeaconEntity> List<S> save(Iterable<S> entities);

    @Override
    @CachePut(key = "'IBeacon-'+#a0.id")
    <S extends IBeaconEntity> S saveAndFlush(S entity);

    @Override
    @CacheEvict(key = "'IBeacon-'+#a0")
    void delete(Integer id);

    @Override
    @CacheEvict(key = "'IBeacon-'+#a0.id")
    void delete(IBeaconEntity entity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends IBeaconEntity> entities);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<IBeaconEntity> entities);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

}
