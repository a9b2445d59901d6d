/*
 * Builds a BYOProfileConfiguration from a stored entity, or returns null for a null entity.
 */
package com.pelreren.jss.objects.byoprofileconfiguration;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.BYOProfileConfigurationEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class BYOProfileConfigurationEntityToBYOProfileConfigurationTransformer
        implements Function<BYOProfileConfigurationEntity,BYOProfileConfiguration>{

    @Override
    @Nullable
    public BYOProfileConfiguration apply(BYOProfileConfigurationEntity byoProfileConfigurationEntity) {
        if (byoProfileConfigurationEntity == null) {
            return null;
        }

        BYOProfileConfiguration byoProfileConfiguration = new BYOProfileConfiguration();
        Integer id = byoProfileConfigurationEntity.getId();
        // A null entity ID leaves the object's default of -1 in place. name is not set here, so
        // objects built this way have a null name.
        if (id != null){
            byoProfileConfiguration.setID(id);
        }
        byoProfileConfiguration.setData(byoProfileConfigurationEntity.getData());
        byoProfileConfiguration.setDeleted(byoProfileConfigurationEntity.isDeleted());
        byoProfileConfiguration.setPayloadId(byoProfileConfigurationEntity.getPayloadId());
        byoProfileConfiguration.setPayloadUUID(byoProfileConfigurationEntity.getPayloadUUID());

        return byoProfileConfiguration;
    }
}
