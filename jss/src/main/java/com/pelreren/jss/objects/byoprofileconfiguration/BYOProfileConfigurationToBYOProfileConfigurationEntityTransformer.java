/*
 * Converts a BYOProfileConfiguration into a BYOProfileConfigurationEntity. It is a Spring
 * component and a Guava Function, so it can be injected and passed to collection transforms. A
 * null input gives a null result.
 */
package com.pelreren.jss.objects.byoprofileconfiguration;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.BYOProfileConfigurationEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class BYOProfileConfigurationToBYOProfileConfigurationEntityTransformer implements Function<BYOProfileConfiguration, BYOProfileConfigurationEntity> {

    @Override
    @Nullable
    public BYOProfileConfigurationEntity apply(BYOProfileConfiguration byoProfileConfiguration) {
        if (byoProfileConfiguration == null)
            return null;

        Integer id = byoProfileConfiguration.getID();

        // An ID of -1 is passed on to the entity as null
        if (id == -1)
            id = null;

        byte[] data = byoProfileConfiguration.getData();
        boolean deleted = byoProfileConfiguration.isDeleted();
        String payloadId = byoProfileConfiguration.getPayloadId();
        String payloadUUID = byoProfileConfiguration.getPayloadUUID();

        // The arguments follow the entity constructor's order: id, data, deleted, payloadId,
        // payloadUUID. The two String arguments are adjacent, so swapping them would still
        // compile.
        return new BYOProfileConfigurationEntity(id, data, deleted, payloadId, payloadUUID);
    }

}
