/*
 * Defines the schedule OS update MDM command with empty privilege names. Both constructors set the
 * ScheduleOSUpdate kind, and create hands the command to ScheduleOSUpdateCommandHelper, which
 * queues it.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.user.Account;

public class ScheduleOSUpdateCommand extends MobileDeviceManagementCommand {

    public ScheduleOSUpdateCommand() {
        setCommand(MDMCommand.ScheduleOSUpdate);
    }

    public ScheduleOSUpdateCommand(MDMCapableType mdmType) {
        super(mdmType);
        // The kind is set after the parent constructor runs, so this instance always holds
        // ScheduleOSUpdate.
        setCommand(MDMCommand.ScheduleOSUpdate);
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Schedule OS Update Command";
        humanReadableNamePlural = "Schedule OS Update Commands";
    }

    @Override
    public boolean create(Account user) {
        // Passes the user along with the command; the helper's own override takes only the
        // command.
        return new ScheduleOSUpdateCommandHelper().create(this, user);
    }

    public void setOsUpdateProcessManagerId(int osUpdateProcessManagerId){
        // the OS update process manager id is stored in the ProfileID field
        setProfileID(osUpdateProcessManagerId);
    }
}
