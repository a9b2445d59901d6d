package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Maximum-resident-users command (a Settings command of shared iPads), queued for a device by the
 * mobile prestage.
 */
public class MaximumResidentUsersCommand extends MobileDeviceManagementCommand {

    public MaximumResidentUsersCommand() {
        // The constructor takes only the device type, so the command is set afterwards and the
        // type is always iPhone.
        super(MDMCapableType.iPhone);
        setCommand(MDMCommand.MaximumResidentUsers);
    }
}
