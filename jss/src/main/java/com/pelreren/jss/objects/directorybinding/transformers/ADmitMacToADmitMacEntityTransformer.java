/*
 * Builds a new ADmitMacEntity from an ADmitMac domain object for storage, renaming each field to
 * the entity's name for it. A null input gives null, and each other call returns a new entity with
 * no shared state. It mirrors ADmitMacEntityToADmitMacTransformer, and the two must keep identical
 * pairings or values will land in the wrong column after a round trip.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.ADmitMacEntity;
import com.pelreren.jss.objects.directorybinding.ADmitMac;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class ADmitMacToADmitMacEntityTransformer implements Function<ADmitMac, ADmitMacEntity> {
    @Nullable
    @Override
    public ADmitMacEntity apply(@Nullable ADmitMac input) {
        if (input == null) {
            return null;
        }

        ADmitMacEntity output = new ADmitMacEntity();

        // An ID of -1 is stored as a null entity id; any other value is kept. For example, -1
        // gives null, while 12 or 0 is stored as 12 or 0.
        int directoryId = input.getID();
        output.setId(directoryId == -1 ? null : directoryId);

        output.setType(input.getType());
        output.setName(input.getName());
        output.setComputerOu(input.getOu());
        output.setDomain(input.getDomain());
        output.setPriority(input.getPriority());
        output.setUsername(input.getUsername());
        output.setPassword(input.getPassword());
        output.setRequireConfirmation(input.isRequireConfirmation());
        // homeDirectoryType goes into the entity's localHome field, matching the reverse mapping.
        output.setLocalHome(input.getHomeDirectoryType());
        output.setMountStyle(input.getMountStyle());
        output.setDefaultShell(input.getDefaultShell());
        output.setMountNetworkHome(input.isMountNetworkHome());
        output.setPlaceHomeFolders(input.getPlaceHomeFolders());
        // The three Map...toAttribute values go to uid, userGid and gid in exactly this pairing;
        // swapping two would silently exchange their stored values.
        output.setUid(input.getMapUIDtoAttribute());
        output.setUserGid(input.getMapUserGIDtoAttribute());
        output.setGid(input.getMapGroupGIDtoAttribute());
        output.setAdminGroups(input.getAdminGroup());
        output.setHomeDirectory(input.getMapHomeDirectoryToAttribute());
        output.setCachedCredentials(input.getCachedCredentials());
        output.setAddUserToLocal(input.isAddUserToLocal());
        output.setUsersOu(input.getUsersOU());
        output.setGroupsOu(input.getGroupsOU());
        output.setPrintersOu(input.getPrintersOU());
        output.setSharedFoldersOu(input.getSharedFoldersOU());

        return output;
    }
}
