/*
 * Converts a persisted software-update entity into the domain object by copying each field across,
 * and serves as the Guava function that the helper applies when reading rows from the repository.
 * A null entity yields null.
 */
package com.pelreren.jss.objects.computer.softwareupdate;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.SoftwareUpdateEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class SoftwareUpdateEntityToSoftwareUpdateTransformer implements Function<SoftwareUpdateEntity, SoftwareUpdate> {

  @Nullable
  @Override
  public SoftwareUpdate apply(SoftwareUpdateEntity entity) {

    if (entity == null) {
      return null;
    }

    SoftwareUpdate object = new SoftwareUpdate();

    // A null entity id (an unsaved row) is not copied, so the object keeps whatever id a new
    // SoftwareUpdate starts with, rather than having it overwritten with null.
    Integer id = entity.getId();
    if (id != null) {
      object.setId(id);
    }
    object.setComputerId(entity.getComputerId());
    object.setName(entity.getName());
    object.setDisplayName(entity.getDisplayName());
    object.setVersion(entity.getVersion());
    object.setRecommended(entity.getRecommended());
    object.setRestartRequired(entity.getRestartRequired());
    return object;
  }
}
