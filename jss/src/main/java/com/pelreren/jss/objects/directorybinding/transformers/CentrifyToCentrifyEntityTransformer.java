/*
 * Builds a new CentrifyEntity from a Centrify domain object by copying each field and renaming it
 * to the entity's name. A null input gives null. The field pairings mirror
 * CentrifyEntityToCentrifyTransformer, so the two must change together.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.CentrifyEntity;
import com.pelreren.jss.objects.directorybinding.Centrify;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class CentrifyToCentrifyEntityTransformer implements Function<Centrify, CentrifyEntity> {
    @Nullable
    @Override
    public CentrifyEntity apply(@Nullable Centrify input) {
        if (input == null) {
            return null;
        }

        CentrifyEntity output = new CentrifyEntity();

        // An ID of -1 is stored as a null id; any other value is kept as is. For example, 3 gives
        // 3.
        int directoryId = input.getID();
        output.setId(directoryId == -1 ? null : directoryId);

        output.setType(input.getType());
        output.setName(input.getName());
        output.setComputerOu(input.getOu());
        output.setDomain(input.getDomain());
        output.setPriority(input.getPriority());
        output.setUsername(input.getUsername());
        output.setPassword(input.getPassword());
        output.setWorkstationMode(input.isWorkstationMode());
        // overwrite and updatePAM are stored as overwriteExisting and updatePam.
        output.setOverwriteExisting(input.isOverwrite());
        output.setUpdatePam(input.isUpdatePAM());
        output.setZone(input.getZone());
        output.setPreferredDomainServer(input.getPreferredDomainServer());

        return output;
    }
}
