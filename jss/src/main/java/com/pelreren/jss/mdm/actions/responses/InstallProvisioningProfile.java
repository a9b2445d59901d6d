/*
 * Builds the MDM response that installs a provisioning profile: the profile contents are captured
 * once at construction and sent as data under the Command dictionary's ProvisioningProfile key.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

public class InstallProvisioningProfile extends MDMResponsePlistAction {
    private byte[] payload;

    public InstallProvisioningProfile(String commandUUID, AppleMDMCapable device, ProvisioningProfile profile) {
        super(commandUUID, device);
        this.payload = profile.getProfileContents();
    }

    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        commandDictionary.setData("ProvisioningProfile", payload);
        return plist;
    }

    public MDMCommand getRequestType() {
        return MDMCommand.InstallProvisioningProfile;
    }

    @Override
    public MDMCommandRequest[] getAccompanyingCommands() {
        // Each install queues a ProvisioningProfileList request afterwards, in place of whatever
        // the superclass would add.
        return new MDMCommandRequest[]{new MDMCommandRequest(MDMCommand.ProvisioningProfileList)};
    }
}
