/*
 * Builds a RunningServiceEntity from a RunningService domain object, the reverse of the
 * entity-to-object transformer, copying ID, computer ID and service name; null maps to null.
 */
package com.pelreren.jss.objects.computer.runningservice;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.RunningServiceEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class RunningServiceToRunningServiceEntityTransformer implements Function<RunningService, RunningServiceEntity> {

    @Nullable
    @Override
    public RunningServiceEntity apply(RunningService object) {
        if(object == null) {
            return null;
        }

        RunningServiceEntity entity = new RunningServiceEntity();

        final Integer id = object.getId();
        // An ID of -1 is written as a null entity ID.
        entity.setId(id == -1 ? null : id);
        entity.setComputerId(object.getComputerId());
        entity.setServiceName(object.getServiceName());

        return entity;
    }
}
