/*
 * Spring Data JPA repository for buildings keyed by Integer that caches each building in the
 * shared JSSCache under two keys: 'Building-' plus the id, and 'Building-' plus the name passed
 * through CacheUtils.cacheKeyEncode. findOne and findByName read those keys, save and saveAndFlush
 * write both, and delete by entity evicts both, while bulk operations and delete by id clear the
 * whole cache. Because save writes only the current name key, a rename leaves the old name's entry
 * in place until evictCacheItem from CacheEvictable is called with the old name.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BuildingEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface BuildingRepository extends JpaRepository<BuildingEntity, Integer>, BatchRepository<BuildingEntity>, CacheEvictable
{
    /**
     * This is a quoted SpEL string literal, and each key expression appends '+#a0' or an encoded
     * name to it, so the quotes must stay.
     */
    String BUILDING_CACHE_PREFIX = "'Building-'";

    @Override
    @Cacheable(key = BUILDING_CACHE_PREFIX + "+#a0")
    BuildingEntity findOne(Integer objectID);

    /**
     * This must encode the name exactly as save, saveAndFlush and delete do; otherwise the name
     * key written there is never found here.
     */
    @Cacheable(key = BUILDING_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0)")
    BuildingEntity findByName(String name);

    @Override
    List<BuildingEntity> findAll();

    List<BuildingEntity> findAll(Iterable<Integer> ids);

    List<BuildingEntity> findAll(Sort sort);

    Page<BuildingEntity> findAll(Pageable pageable);

    @Override
    @Caching(put = {
            @CachePut(key = BUILDING_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = BUILDING_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0.name)")
            })
    <S extends BuildingEntity> S save(S s);

    @Override
    @CacheEvict(allEntries = true )
    <S extends BuildingEntity> List<S> save(Iterable<S> iterable);


    @Override
    @Caching(put = {
            @CachePut(key = BUILDING_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = BUILDING_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0.name)")
            })
    <S extends BuildingEntity> S saveAndFlush(S s);


    /**
     * Needs an entity carrying its cached name; if the name changed after caching, the old name
     * key is not the one evicted.
     */
    @Override
    @Caching(evict = {
            @CacheEvict(key = BUILDING_CACHE_PREFIX + "+#a0.id"),
            @CacheEvict(key = BUILDING_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0.name)")
            })
    void delete(BuildingEntity configurationEntity);

    /**
     * Delete by id cannot know the name key, so all entries are cleared.
     */
    @Override
    @CacheEvict(allEntries = true)
    void delete(Integer objectID);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends BuildingEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @Override
    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<BuildingEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAllInBatch();
}
