/*
 * Builds a RemoveProvisioningProfile MDM command from an identifier given at construction, writing
 * it into the Command dict. A ProvisioningProfileList request accompanies the command, asking the
 * device for its provisioning profiles.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

public class RemoveProvisioningProfile extends MDMResponsePlistAction {

    private String profileIdentifier;

    public RemoveProvisioningProfile(String commandUUID, AppleMDMCapable device, String profileIdentifier) {
        super(commandUUID, device);
        this.profileIdentifier = profileIdentifier;
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        // The identifier goes under the key UUID, not Identifier as RemoveApplication and
        // RemoveProfile use, so renaming the key changes what the device receives.
        commandDictionary.setString("UUID", profileIdentifier);
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.RemoveProvisioningProfile;
    }

    @Override
    public MDMCommandRequest[] getAccompanyingCommands() {
        return new MDMCommandRequest[] {
            new MDMCommandRequest(MDMCommand.ProvisioningProfileList)
        };
    }
}
