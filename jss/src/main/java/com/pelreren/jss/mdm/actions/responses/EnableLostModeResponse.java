/*
 * Produces the command that puts a mobile device into lost mode, copying the lost-mode message,
 * phone number and footnote from the device record into the Command dictionary. Like the disable
 * command, it queues a DeviceInformation request for the same device.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.Tuple;

import java.util.ArrayList;
import java.util.List;

public class EnableLostModeResponse extends MDMResponsePlistAction {

    public EnableLostModeResponse(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.EnableLostMode;
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDict = plist.getDict().getDict("Command");
        // The device must be a MobileDevice, since the lost-mode text is read from it; any other
        // AppleMDMCapable makes this cast throw ClassCastException.
        MobileDevice device = (MobileDevice) getDevice();
        // The values are read at build time, not at construction.
        commandDict.setString("Message", device.getLostMessage());
        commandDict.setString("PhoneNumber", device.getLostPhone());
        commandDict.setString("Footnote", device.getLostFootnote());
        return plist;
    }

    @Override
    public List<Tuple<MDMCommandRequest, AppleMDMCapable>> getAccompanyingCommandsDevices() {
        List<Tuple<MDMCommandRequest, AppleMDMCapable>> commands = new ArrayList<>();
        commands.add(new Tuple<>(new MDMCommandRequest(MDMCommand.DeviceInformation), getDevice()));
        return commands;
    }
}
