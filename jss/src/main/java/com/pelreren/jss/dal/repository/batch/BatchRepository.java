/*
 * Contract for saving a collection at once and returning the saved entities.
 */
package com.pelreren.jss.dal.repository.batch;

import java.util.Collection;

public interface BatchRepository<T> {

    Collection<T> batchSave(Collection<T> entities);
}
