/*
 * Copies an ActiveDirectory domain object into a new ActiveDirectoryEntity for storage. It renames
 * fields such as ou to computerOu and the Map...toAttribute values to uid, userGid and gid. A null
 * input gives null, and no state is kept between calls. The pairings mirror
 * ActiveDirectoryEntityToActiveDirectoryTransformer.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.ActiveDirectoryEntity;
import com.pelreren.jss.objects.directorybinding.ActiveDirectory;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class ActiveDirectoryToActiveDirectoryEntityTransformer implements Function<ActiveDirectory, ActiveDirectoryEntity> {
    @Nullable
    @Override
    public ActiveDirectoryEntity apply(@Nullable ActiveDirectory input) {
        if (input == null) {
            return null;
        }

        ActiveDirectoryEntity output = new ActiveDirectoryEntity();

        // An ID of -1 becomes a null entity id; any other value, e.g. 7, is stored as 7.
        Integer directoryId = input.getID();
        output.setId(directoryId == -1 ? null : directoryId);

        output.setType(input.getType());
        output.setName(input.getName());
        output.setComputerOu(input.getOu());
        output.setDomain(input.getDomain());
        output.setPriority(input.getPriority());
        output.setUsername(input.getUsername());
        output.setPassword(input.getPassword());
        output.setForest(input.getForest());
        output.setCacheLastUser(input.isCacheLastUser());
        output.setRequireConfirmation(input.isRequireConfirmation());
        output.setLocalHome(input.isLocalHome());
        // Only the casing differs here (useUNCPath against useUncPath), so the getter and setter
        // must be kept paired by hand.
        output.setUseUncPath(input.isUseUNCPath());
        output.setMountStyle(input.getMountStyle());
        output.setDefaultShell(input.getDefaultShell());
        output.setUid(input.getMapUIDtoAttribute());
        output.setUserGid(input.getMapUserGIDtoAttribute());
        output.setGid(input.getMapGroupGIDtoAttribute());
        output.setMultipleDomains(input.isMultipleDomains());
        // preferredDomainServer is stored under the entity's preferredDomain field.
        output.setPreferredDomain(input.getPreferredDomainServer());
        output.setAdminGroups(input.getAdminGroups());

        return output;
    }
}
