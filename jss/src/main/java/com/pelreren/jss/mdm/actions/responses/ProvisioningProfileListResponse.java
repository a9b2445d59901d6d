/*
 * Builds a ProvisioningProfileList MDM command, which takes no parameters, so buildPlist returns
 * the parent's plist template untouched. getRequestType ties the action to
 * ProvisioningProfileList.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

public class ProvisioningProfileListResponse extends MDMResponsePlistAction {

    public ProvisioningProfileListResponse(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.ProvisioningProfileList;
    }
}
