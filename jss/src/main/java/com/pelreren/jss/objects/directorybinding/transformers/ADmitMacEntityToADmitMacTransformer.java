/*
 * Converts a stored ADmitMac entity into the ADmitMac domain object by copying each setting across
 * one field at a time. A null input gives null. Any other input gets a new ADmitMac on every call,
 * so calls share no state. ADmitMacToADmitMacEntityTransformer does the reverse with the same
 * field pairings, so a field added here needs adding there too.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.ADmitMacEntity;
import com.pelreren.jss.objects.directorybinding.ADmitMac;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class ADmitMacEntityToADmitMacTransformer implements Function<ADmitMacEntity, ADmitMac> {
    @Nullable
    @Override
    public ADmitMac apply(@Nullable ADmitMacEntity input) {
        // The Guava Function contract allows a null argument, and passing it straight through lets
        // callers map an optional entity without checking first.
        if (input == null) {
            return null;
        }

        ADmitMac output = new ADmitMac();

        // The entity id is a nullable Integer. When it is null, setID is skipped and the domain
        // object keeps its own default ID instead of receiving null.
        Integer directoryId = input.getId();
        if (directoryId != null) {
            output.setID(directoryId);
        }

        // Several names differ between the classes: computerOu goes to ou, localHome to
        // homeDirectoryType, uid, userGid and gid to the three Map...toAttribute fields, and
        // adminGroups to adminGroup.
        output.setType(input.getType());
        output.setName(input.getName());
        output.setOu(input.getComputerOu());
        output.setDomain(input.getDomain());
        output.setPriority(input.getPriority());
        output.setUsername(input.getUsername());
        output.setPassword(input.getPassword());
        output.setRequireConfirmation(input.isRequireConfirmation());
        output.setHomeDirectoryType(input.getLocalHome());
        output.setMountStyle(input.getMountStyle());
        output.setDefaultShell(input.getDefaultShell());
        output.setMountNetworkHome(input.isMountNetworkHome());
        output.setPlaceHomeFolders(input.getPlaceHomeFolders());
        output.setMapUIDtoAttribute(input.getUid());
        output.setMapUserGIDtoAttribute(input.getUserGid());
        output.setMapGroupGIDtoAttribute(input.getGid());
        output.setAdminGroup(input.getAdminGroups());
        output.setMapHomeDirectoryToAttribute(input.getHomeDirectory());
        output.setCachedCredentials(input.getCachedCredentials());
        output.setAddUserToLocal(input.isAddUserToLocal());
        output.setUsersOU(input.getUsersOu());
        output.setGroupsOU(input.getGroupsOu());
        output.setPrintersOU(input.getPrintersOu());
        output.setSharedFoldersOU(input.getSharedFoldersOu());

        return output;
    }
}
