/*
 * Copies a CentrifyEntity into a new Centrify domain object: the shared binding fields first, then
 * workstation mode, overwrite, PAM update, zone and preferred server. A null entity gives null.
 * CentrifyToCentrifyEntityTransformer reverses the mapping with the same pairings.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.CentrifyEntity;
import com.pelreren.jss.objects.directorybinding.Centrify;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class CentrifyEntityToCentrifyTransformer implements Function<CentrifyEntity, Centrify> {
    @Nullable
    @Override
    public Centrify apply(@Nullable CentrifyEntity input) {
        if (input == null) {
            return null;
        }

        Centrify output = new Centrify();

        // A null id leaves the domain object's default ID untouched; the reverse transformer maps
        // -1 to null.
        Integer directoryId = input.getId();
        if (directoryId != null) {
            output.setID(directoryId);
        }

        output.setType(input.getType());
        output.setName(input.getName());
        output.setOu(input.getComputerOu());
        output.setDomain(input.getDomain());
        output.setPriority(input.getPriority());
        output.setUsername(input.getUsername());
        output.setPassword(input.getPassword());
        output.setWorkstationMode(input.isWorkstationMode());
        // The entity's overwriteExisting and updatePam become overwrite and updatePAM on the
        // domain object.
        output.setOverwrite(input.isOverwriteExisting());
        output.setUpdatePAM(input.isUpdatePam());
        output.setZone(input.getZone());
        output.setPreferredDomainServer(input.getPreferredDomainServer());

        return output;
    }
}
