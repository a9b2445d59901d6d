/*
 * Builds the DeviceConfigured command for a device. buildPlist takes the inherited template and
 * writes the literal "DeviceConfigured" as the RequestType string in the Command dictionary. This
 * is the same name that getRequestType returns as an enum value.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

public class DeviceConfiguredResponse extends MDMResponsePlistAction {

    public DeviceConfiguredResponse(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        commandDictionary.setString("RequestType", "DeviceConfigured");
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.DeviceConfigured;
    }
}
