/*
 * Turns an ActiveDirectoryEntity into an ActiveDirectory domain object. It first copies the fields
 * every directory binding has, then the Active Directory settings such as forest, the caching and
 * home flags, and the attribute mappings. A null entity gives null, and each other call builds a
 * new object. ActiveDirectoryToActiveDirectoryEntityTransformer is the inverse.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.ActiveDirectoryEntity;
import com.pelreren.jss.objects.directorybinding.ActiveDirectory;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class ActiveDirectoryEntityToActiveDirectoryTransformer implements Function<ActiveDirectoryEntity, ActiveDirectory> {
    @Nullable
    @Override
    public ActiveDirectory apply(@Nullable ActiveDirectoryEntity input) {
        if (input == null) {
            return null;
        }

        ActiveDirectory output = new ActiveDirectory();

        // A null id is not copied, so the domain object keeps its default ID; the reverse
        // transformer turns an ID of -1 back into null.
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
        output.setForest(input.getForest());
        output.setCacheLastUser(input.isCacheLastUser());
        output.setRequireConfirmation(input.isRequireConfirmation());
        // Here localHome is a boolean copied to a field of the same name, unlike the ADmitMac
        // mapping, where localHome feeds homeDirectoryType.
        output.setLocalHome(input.isLocalHome());
        output.setUseUNCPath(input.isUseUncPath());
        output.setMountStyle(input.getMountStyle());
        output.setDefaultShell(input.getDefaultShell());
        output.setMapUIDtoAttribute(input.getUid());
        output.setMapUserGIDtoAttribute(input.getUserGid());
        output.setMapGroupGIDtoAttribute(input.getGid());
        output.setMultipleDomains(input.isMultipleDomains());
        // The entity's preferredDomain corresponds to preferredDomainServer on the domain object.
        output.setPreferredDomainServer(input.getPreferredDomain());
        output.setAdminGroups(input.getAdminGroups());

        return output;
    }
}
