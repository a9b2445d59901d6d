/*
 * Batch save for printers. A printer with a null id is persisted and any other printer is merged.
 * Every call clears all of JSSCache, so no single cached printer outlives the save.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.PrinterEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;

@CacheConfig(cacheNames = "JSSCache")
public class PrinterRepositoryImpl extends BatchRepositoryImpl<PrinterEntity> {

    @Override
    protected boolean isNew(PrinterEntity printer) {
        return printer.getId() == null;
    }

    @Override
    @CacheEvict(allEntries = true)
    public Collection<PrinterEntity> batchSave(Collection<PrinterEntity> printerEntities) {
        return super.batchSave(printerEntities);
    }
}
