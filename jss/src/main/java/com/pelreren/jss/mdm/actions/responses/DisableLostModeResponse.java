/*
 * Produces the command that takes a mobile device out of lost mode; its plist is the bare template
 * with no extra keys. A DeviceInformation request for the same device is queued alongside it.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.Tuple;

import java.util.ArrayList;
import java.util.List;

public class DisableLostModeResponse extends MDMResponsePlistAction {

    public DisableLostModeResponse(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.DisableLostMode;
    }

    @Override
    public Plist buildPlist() {
        return createPlistTemplate();
    }

    @Override
    public List<Tuple<MDMCommandRequest, AppleMDMCapable>> getAccompanyingCommandsDevices() {
        List<Tuple<MDMCommandRequest, AppleMDMCapable>> commands = new ArrayList<>();
        // The request targets the same device returned by getDevice, so a DeviceInformation query
        // follows the disable command for that device.
        commands.add(new Tuple<>(new MDMCommandRequest(MDMCommand.DeviceInformation), getDevice()));
        return commands;
    }
}
