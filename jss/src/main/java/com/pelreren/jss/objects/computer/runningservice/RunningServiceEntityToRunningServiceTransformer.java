/*
 * Builds a RunningService domain object from a RunningServiceEntity by copying its ID, computer ID
 * and service name; a null entity gives null.
 */
package com.pelreren.jss.objects.computer.runningservice;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.RunningServiceEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class RunningServiceEntityToRunningServiceTransformer implements Function<RunningServiceEntity, RunningService> {

    @Nullable
    @Override
    public RunningService apply(RunningServiceEntity entity) {
        if(entity == null) {
            return null;
        }

        RunningService object = new RunningService();

        final Integer id = entity.getId();
        // A null entity ID is skipped, leaving the object's starting ID in place.
        if(id != null) {
            object.setId(id);
        }

        object.setComputerId(entity.getComputerId());
        object.setServiceName(entity.getServiceName());

        return object;
    }
}
