/*
 * Defines the remove profile MDM command directly on MobileDeviceManagementCommand. Both
 * constructors set the RemoveProfile kind, and create queues the command through
 * RemoveProfileCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.user.Account;

public class RemoveProfileCommand extends MobileDeviceManagementCommand {

    public RemoveProfileCommand(MDMCapableType mdmType) {
        super(mdmType);
        // The kind is set after the parent constructor runs, so RemoveProfile is what this
        // instance holds.
        setCommand(MDMCommand.RemoveProfile);
    }

    public RemoveProfileCommand() {
        setCommand(MDMCommand.RemoveProfile);
    }

    @Override
    public boolean create(Account user) {
        // The user argument is not passed on; the helper's create takes only the command.
        return new RemoveProfileCommandHelper().create(this);
    }
}
