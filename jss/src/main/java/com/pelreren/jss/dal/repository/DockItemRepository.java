/*
 * Spring Data JPA repository for dock items with batch operations, cached in the shared JSSCache.
 * Id lookups are cached under "DockItem-" plus the id. Single saves refresh that key and single
 * deletes evict it. Bulk saves and deletes, including deleteAllInBatch, clear every JSSCache
 * entry, even those of other entity types. The list and page reads are not cached.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DockItemEntity;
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
public interface DockItemRepository extends JpaRepository<DockItemEntity, Integer>, BatchRepository<DockItemEntity>
{

    /**
     * Holds a SpEL string literal with its own quotes, so DOCK_ITEM_CACHE_PREFIX+"+#a0" becomes
     * 'DockItem-'+#a0, and findOne(7) is cached under "DockItem-7".
     */
    public static final String DOCK_ITEM_CACHE_PREFIX = "'DockItem-'";

    @Override
    @Cacheable(key=DOCK_ITEM_CACHE_PREFIX+"+#a0")
    DockItemEntity findOne(Integer id);

    /**
     * Derived query returning one item; more than one item with that name raises an exception.
     */
    DockItemEntity findByName(String name);

    @Override
    List<DockItemEntity> findAll();

    List<DockItemEntity> findAll(Iterable<Integer> ids);

    @Override
    List<DockItemEntity> findAll(Sort sort);

    @Override
    Page<DockItemEntity> findAll(Pageable pageable);

    @Override
    @CachePut(key = DOCK_ITEM_CACHE_PREFIX+"+#a0.id")
    <S extends DockItemEntity> S save(S entity);

    @Override
    @CacheEvict(allEntries = true)
    <S extends DockItemEntity> List<S> save(Iterable<S> entities);

    @Override
    @CachePut(key = DOCK_ITEM_CACHE_PREFIX+"+#a0.id")
    <S extends DockItemEntity> S saveAndFlush(S entity);

    @Override
    @CacheEvict(key = DOCK_ITEM_CACHE_PREFIX+"+#a0")
    void delete(Integer id);

    @Override
    @CacheEvict(key = DOCK_ITEM_CACHE_PREFIX+"+#a0.id")
    void delete(DockItemEntity entity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends DockItemEntity> entities);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<DockItemEntity> entities);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Each row holds a type and its Long count; types with no items produce no row.
     */
    @Query("SELECT d.type, COUNT(d) FROM DockItemEntity d GROUP BY d.type")
    List<Object[]> findFrequencyDistributionMetrics();
}
