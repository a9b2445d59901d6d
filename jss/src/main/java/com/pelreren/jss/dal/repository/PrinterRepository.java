/*
 * Printer repository whose writes keep JSSCache in step with the database. A lookup by id is
 * cached under a key such as Printer-5, a single save overwrites that entry with the returned
 * entity, and a single delete drops it. Every bulk save or bulk delete clears the whole cache
 * instead of individual keys. Lookups by name and the list and page reads carry no cache
 * annotation, so they always query the database.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.PrinterEntity;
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
public interface PrinterRepository extends JpaRepository<PrinterEntity, Integer>,BatchRepository<PrinterEntity> {

    @Cacheable(key = "'Printer-'+#a0")
    PrinterEntity findOne(Integer id);

    PrinterEntity findByName(String name);

    @Override
    List<PrinterEntity> findAll();

    List<PrinterEntity> findAll(Iterable<Integer> iterable);

    List<PrinterEntity> findAll(Sort sort);

    Page<PrinterEntity> findAll(Pageable pageable);

    @CachePut(key = "'Printer-'+#a0.id")
    <S extends PrinterEntity> S save(S entity);

    @Override
    @CacheEvict(allEntries = true)
    <S extends PrinterEntity> List<S> save(Iterable<S> iterable);

    @CachePut(key = "'Printer-'+#a0.id")
    <S extends PrinterEntity> S saveAndFlush(S s);

    /**
     * Evicts only the entry for this id, so other cached printers stay in place.
     */
    @CacheEvict(key = "'Printer-'+#a0")
    void delete(Integer id);

    @CacheEvict(key = "'Printer-'+#a0.id")
    void delete(PrinterEntity entity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends PrinterEntity> iterable);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<PrinterEntity> iterable);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * This declaration adds whole-cache eviction to the batch save, which PrinterRepositoryImpl
     * performs by persisting or merging each printer and flushing every batch.
     */
    @Override
    @CacheEvict(allEntries = true)
    Collection<PrinterEntity> batchSave(Collection<PrinterEntity> printerEntities);
}
