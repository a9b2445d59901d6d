/*
 * Produces the EraseDevice command; the passcode given at construction is written as the PIN key
 * only when the target is a computer.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

public class EraseDeviceResponse  extends MDMResponsePlistAction {

    private String passcode = null;

    public EraseDeviceResponse(String commandUUID, AppleMDMCapable device, String passcode) {
        super(commandUUID, device);
        this.passcode = passcode;
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        // For every other device type the passcode is ignored and the template goes out unchanged,
        // e.g. an IOS device gets no PIN key.
        if (getDevice().getManageableType() == DeviceType.COMPUTER) {
            plist.getDict().getDict("Command").setString("PIN", passcode);
        }
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.EraseDevice;
    }
}
