/*
 * Builds the DeviceLocation command for a device. It carries no parameters, so buildPlist returns
 * the inherited template directly and getRequestType names the command type.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

public class DeviceLocationResponse extends MDMResponsePlistAction {

    public DeviceLocationResponse(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.DeviceLocation;
    }

    @Override
    public Plist buildPlist() {
        return createPlistTemplate();
    }
}
