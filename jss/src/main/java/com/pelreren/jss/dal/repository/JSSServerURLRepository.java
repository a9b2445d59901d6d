/*
 * Spring Data JPA repository for server URLs in the shared JSSCache. findOne caches under
 * "JSSServerURL-" plus the id, single saves refresh that key, and single deletes evict it. Bulk
 * saves and deletes clear every JSSCache entry. Reads other than findOne go to the database.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.JSSServerURLEntity;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface JSSServerURLRepository extends JpaRepository<JSSServerURLEntity, Integer>
{

    @Override
    @Cacheable(key="'JSSServerURL-'+#a0")
    JSSServerURLEntity findOne(Integer id);

    @Override
    @CacheEvict(allEntries = true)
    <S extends JSSServerURLEntity> List<S> save(Iterable<S> entities);

    @Override
    @CachePut(key="'JSSServerURL-'+#a0.id")
    <S extends JSSServerURLEntity> S saveAndFlush(S entity);

    @Override
    @CachePut(key="'JSSServerURL-'+#a0.id")
    <S extends JSSServerURLEntity> S save(S entity);

    @Override
    @CacheEvict(key="'JSSServerURL-'+#a0")
    void delete(Integer id);

    @Override
    @CacheEvict(key = "'JSSServerURL-'+#a0.id")
    void delete(JSSServerURLEntity entity);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends JSSServerURLEntity> entities);

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<JSSServerURLEntity> entities);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Looks up by id without a cache annotation, so unlike findOne it always reads the database,
     * and it returns null when no row matches.
     */
    JSSServerURLEntity findTop1ById(Integer id);
}
