/*
 * Builds the DeviceLock command from values copied out of the stored MDM command at construction
 * time. buildPlist adds keys based on the device's manageable type. Computers get the passcode as
 * PIN with no blank check, while iOS devices get Message and PhoneNumber only when those values
 * are not blank. Every other device type gets the bare template.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.StringUtils;

public class DeviceLock extends MDMResponsePlistAction {

    private String passcode = null;
    private String lockMessage = null;
    private String phoneNumber = null;

    public DeviceLock(String commandUUID, AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {
        super(commandUUID, device);
        this.passcode = mdmc.getPasscode();
        this.lockMessage = mdmc.getLockMessage();
        this.phoneNumber = mdmc.getPhoneNumber();
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        if (getDevice().getManageableType() == DeviceType.COMPUTER) {
            // PIN is set for every computer without checking the passcode first.
            plist.getDict().getDict("Command").setString("PIN", passcode);
        }
        if (getDevice().getManageableType() == DeviceType.IOS && StringUtils.isNotBlank(lockMessage)) {
            plist.getDict().getDict("Command").setString("Message", lockMessage);
        }
        if (getDevice().getManageableType() == DeviceType.IOS && StringUtils.isNotBlank(phoneNumber)) {
            plist.getDict().getDict("Command").setString("PhoneNumber", phoneNumber);
        }
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.DeviceLock;
    }
}
