/*
 * Keeps the stored software updates for computers in step with the domain objects by moving
 * between the repository's entities and SoftwareUpdate through the two transformer beans. Reads
 * map entities to objects, and writes map objects back to entities before they reach the
 * repository. The sync method loads a computer's current rows, works out the difference against
 * the computer's in-memory list, deletes the stale rows and then batch-inserts the new ones.
 */
package com.pelreren.jss.objects.computer.softwareupdate;

import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.SoftwareUpdateEntity;
import com.pelreren.jss.dal.repository.SoftwareUpdateRepository;
import com.pelreren.jss.objects.computer.Computer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SoftwareUpdateHelper {

  private static Logger logger = Logger.getLogger(SoftwareUpdateHelper.class);

  @Autowired
  private SoftwareUpdateEntityToSoftwareUpdateTransformer entityToObjectTransformer;

  @Autowired
  private SoftwareUpdateToSoftwareUpdateEntityTransformer objectToEntityTransformer;

  @Autowired
  private SoftwareUpdateRepository repository;

  public List<SoftwareUpdate> getAllSoftwareUpdates() {
    List<SoftwareUpdateEntity> entityList = repository.findAll();
    // Collections2.transform returns a lazy view that calls the transformer on every access, so
    // copying it into an ArrayList converts each entity exactly once and gives callers a mutable
    // list.
    Collection<SoftwareUpdate> objectList = Collections2.transform(entityList, entityToObjectTransformer);
    return new ArrayList<>(objectList);
  }

  public List<SoftwareUpdate> getSoftwareUpdatesByComputerIdOrderByName(Integer computerId) {
    List<SoftwareUpdateEntity> entityList = repository.findAllByComputerIdOrderByName(computerId);
    Collection<SoftwareUpdate> objectList = Collections2.transform(entityList, entityToObjectTransformer);
    return new ArrayList<>(objectList);
  }

  public void deleteByComputerId(Integer computerId) {
    repository.deleteByComputerId(computerId);
  }

  public void delete(List<SoftwareUpdate> softwareUpdates) {
    Iterable<SoftwareUpdateEntity> entities = Collections2.transform(softwareUpdates, objectToEntityTransformer);
    repository.delete(entities);
  }

  public void updateSoftwareUpdates(Computer computer) {
    int computerId = computer.getID();
    List<SoftwareUpdate> softwareUpdatesInComputerRecord = computer.getSoftwareUpdates();
    List<SoftwareUpdate> softwareUpdatesInDb = getSoftwareUpdatesByComputerIdOrderByName(computerId);

    // The differences rely on SoftwareUpdate equality: an update found in both lists is left
    // untouched, for example record {A,B} against db {B,C} inserts A and deletes C.
    List<SoftwareUpdate> softwareUpdatesToInsert = new ArrayList<>(softwareUpdatesInComputerRecord);
    softwareUpdatesToInsert.removeAll(softwareUpdatesInDb);

    List<SoftwareUpdate> softwareUpdatesToDelete = new ArrayList<>(softwareUpdatesInDb);
    softwareUpdatesToDelete.removeAll(softwareUpdatesInComputerRecord);

    logTrace("Deleting %s software update(s) with computerId: %s", softwareUpdatesToDelete.size(), computerId);
    // The delete runs before the insert, so rows that are no longer in the record are gone before
    // the new rows are saved.
    delete(softwareUpdatesToDelete);

    logTrace("Inserting %s software update(s) with computerId: %s", softwareUpdatesToInsert.size(), computerId);

    batchSave(softwareUpdatesToInsert);
  }

  public Collection<SoftwareUpdate> batchSave(@Nonnull Collection<SoftwareUpdate> softwareUpdates) {
    // The entities are a lazy view, so the repository triggers the conversion as it iterates.
    final Collection<SoftwareUpdateEntity> entities = Collections2.transform(softwareUpdates, objectToEntityTransformer);
    final Collection<SoftwareUpdateEntity> savedUpdates = repository.batchSave(entities);
    // The returned collection is also a lazy view: each iteration converts the saved entities
    // again and yields new SoftwareUpdate instances.
    return Collections2.transform(savedUpdates, entityToObjectTransformer);
  }

  public long getTotalNumberOfSoftwareUpdates() {
    return repository.count();
  }

  private void logTrace(String format, Object... args) {
    // Checking the level first skips the String.format work when trace logging is off.
    if (logger.isTraceEnabled()) {
      logger.trace(String.format(format, args));
    }
  }
}
