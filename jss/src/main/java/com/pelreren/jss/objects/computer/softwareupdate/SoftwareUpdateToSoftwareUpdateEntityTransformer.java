/*
 * Converts a SoftwareUpdate domain object into a repository entity for the helper's delete and
 * batch-save paths, copying every field and turning the -1 id into a null entity id. A null object
 * yields null.
 */
package com.pelreren.jss.objects.computer.softwareupdate;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.SoftwareUpdateEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class SoftwareUpdateToSoftwareUpdateEntityTransformer implements Function<SoftwareUpdate, SoftwareUpdateEntity> {

  @Nullable
  @Override
  public SoftwareUpdateEntity apply(SoftwareUpdate object) {

    if (object == null) {
      return null;
    }

    SoftwareUpdateEntity entity = new SoftwareUpdateEntity();

    Integer id = object.getId();
    // An id of -1 marks an object that has not been saved yet and becomes null, so the repository
    // treats it as a new row; any other id is copied as it is. The comparison unboxes id, so it
    // must not be null.
    entity.setId((id == -1) ? null : id);
    entity.setComputerId(object.getComputerId());
    entity.setName(object.getName());
    entity.setDisplayName(object.getDisplayName());
    entity.setVersion(object.getVersion());
    entity.setRecommended(object.getRecommended());
    entity.setRestartRequired(object.getRestartRequired());
    return entity;
  }
}
