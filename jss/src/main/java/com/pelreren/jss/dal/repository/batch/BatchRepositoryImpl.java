package com.pelreren.jss.dal.repository.batch;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is the abstract implementation of BatchRepository interface that other repositories can extend.
 * It supports batch insertion of entity objects to hibernate database.
 */

public abstract class BatchRepositoryImpl<T> implements BatchRepository<T> {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Must be positive; zero makes the modulo below throw ArithmeticException.
     */
    @Value("${hibernate.jdbc.batch_size}")
    private int batchSize;

    @Override
    @Transactional
    public Collection<T> batchSave(Collection<T> entities) {
        // Merged entities are copies, so callers must use the returned collection.
        Collection<T> savedEntities = new ArrayList<T>(entities.size());
        int count = 0;
        for (T entity : entities) {
            entity = persistOrMerge(entity);
            savedEntities.add(entity);
            count++;
            // Flush and clear the persistence context after every full batch
            if ( count % batchSize == 0 ) {
                entityManager.flush();
                // Clearing detaches earlier entities, keeping memory bounded but making returned
                // ones from past batches detached.
                entityManager.clear();
            }
        }
        return savedEntities;
    }

    private T persistOrMerge(T entity){
        if (isNew(entity)){
            entityManager.persist(entity);
        }else {
            // Merge returns a managed copy; the argument stays detached.
            entity = entityManager.merge(entity);
        }
        return entity;
    }

    /**
     * Decides persist versus merge; persisting an entity that has an id can fail as detached.
     */
    protected abstract boolean isNew(T entity);
}
