/*
 * Spring Data JPA repository for departments keyed by Integer, caching each one in the shared
 * JSSCache under an id key and a name key, both starting 'Department-'. The name key passes the
 * name through CacheUtils.cacheKeyEncode. Lookups by id or name use those entries, single saves
 * refresh both, and deleting an entity evicts both, while any bulk change or delete by id empties
 * the whole cache. After a rename, the old name key still holds the previous entity until
 * evictCacheItem removes it. Ordered and paged listings always query the database.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DepartmentEntity;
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
public interface DepartmentRepository extends JpaRepository<DepartmentEntity, Integer>, BatchRepository<DepartmentEntity>, CacheEvictable
{
    /**
     * Kept in single quotes as a SpEL literal; DepartmentRepositoryImpl reuses it, so its eviction
     * key matches the keys built here.
     */
    String DEPARTMENT_CACHE_PREFIX = "'Department-'";

    @Override
    @Cacheable(key = DEPARTMENT_CACHE_PREFIX + "+#a0")
    DepartmentEntity findOne(Integer objectID);

    @Cacheable(key = DEPARTMENT_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0)")
    DepartmentEntity findByName(String name);

    @Override
    List<DepartmentEntity> findAll();

    List<DepartmentEntity> findAll(Iterable<Integer> ids);

    List<DepartmentEntity> findAll(Sort sort);

    Page<DepartmentEntity> findAll(Pageable pageable);

    /**
     * Find all the departments in the DB ordered by name.
     * @return Returns a list of DepartmentEntities ordered by name.
     */
    List<DepartmentEntity> findAllByOrderByNameAsc();

    /**
     * Example: saving id 4 named Sales writes 'Department-4' and 'Department-' plus the encoded
     * Sales, both holding the returned entity.
     */
    @Override
    @Caching(put = {
            @CachePut(key = DEPARTMENT_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = DEPARTMENT_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0.name)")
            })
    <S extends DepartmentEntity> S save(S s);

    @Override
    @CacheEvict(allEntries = true )
    <S extends DepartmentEntity> List<S> save(Iterable<S> iterable);

    @Override
    @Caching(put = {
            @CachePut(key = DEPARTMENT_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = DEPARTMENT_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0.name)")
            })
    <S extends DepartmentEntity> S saveAndFlush(S s);


    @Override
    @Caching(evict = {
            @CacheEvict(key = DEPARTMENT_CACHE_PREFIX + "+#a0.id"),
            @CacheEvict(key = DEPARTMENT_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0.name)")
            })
    void delete(DepartmentEntity configurationEntity);

    /**
     * Delete by id cannot know the name key, so all entries are cleared.
     */
    @Override
    @CacheEvict(allEntries = true)
    void delete(Integer objectID);

    /**
     * Clears the whole shared cache, including entries of other repositories that use JSSCache.
     */
    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends DepartmentEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAll();

    @Override
    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<DepartmentEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    void deleteAllInBatch();
}
