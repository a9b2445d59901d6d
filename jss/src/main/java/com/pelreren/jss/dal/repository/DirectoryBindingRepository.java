/*
 * Spring Data JPA repository for directory binding entities, sharing the JSSCache with other
 * repositories. A lookup by id is cached under a key such as "DirectoryBinding-5". A single save
 * puts the returned entity back under that key, and a single delete removes it. Bulk saves and
 * deletes clear every JSSCache entry, including those stored by other repositories.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DirectoryBindingEntity;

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
public interface DirectoryBindingRepository<T extends DirectoryBindingEntity> extends JpaRepository<T, Integer>
{

    @Override
    @Cacheable(key="'DirectoryBinding-'+#a0")
    T findOne(Integer id);

    /**
     * Derived query that throws if several bindings share the name, whereas findTop1ByName returns
     * the first match.
     */
    T findByName(String name);

    T findTop1ByName(String name);

    @Override
    List<T> findAll();

    List<T> findAll(Iterable<Integer> ids);

    @Override
    List<T> findAll(Sort sort);

    @Override
    Page<T> findAll(Pageable pageable);

    @Override
    @CachePut(key="'DirectoryBinding-'+#a0.id")
    <S extends T> S save(S entity);

    @Override
    @CacheEvict(allEntries = true)
    <S extends T> List<S> save(Iterable<S> entities);

    @Override
    @CachePut(key="'DirectoryBinding-'+#a0.id")
    <S extends T> S saveAndFlush(S entity);

    @Override
    @CacheEvict(key="'DirectoryBinding-'+#a0")
    void delete(Integer id);

    @Override
    @CacheEvict(key="'DirectoryBinding-'+#a0.id")
    void delete(T entity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends T> entities);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<T> entities);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Each row is [type, Long count]; types with no bindings produce no row.
     */
    @Query("SELECT dbe.type, COUNT(dbe) FROM DirectoryBindingEntity dbe GROUP BY dbe.type")
    List<Object[]> findFrequencyDistributionMetrics();
}
