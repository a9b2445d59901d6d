/*
 * Defines the provisioning profile list MDM command. It takes its privileges from a
 * DeviceInformationCommand and sends each CRUD call to a new ProvisioningProfileListCommandHelper.
 * getCommandValidAfter returns the current time on each call, so the command is valid from the
 * moment it is asked.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class ProvisioningProfileListCommand extends AbstractCommand {

    public ProvisioningProfileListCommand() {
    }

    public ProvisioningProfileListCommand(MDMCapableType mdmType) {
        super(MDMCommand.ProvisioningProfileList, mdmType);
    }

    public ProvisioningProfileListCommand(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected void init() {
        //Uses the same privileges as the DeviceInformationCommand
        setInheritPrivilegesFromObject(new DeviceInformationCommand());
        // These are the device information request display names, so this command is listed under
        // that wording rather than its own.
        humanReadableName = "Mobile Device Information Request Command";
        humanReadableNamePlural = "Mobile Device Information Request Commands";
    }

    @Override
    public boolean create(Account user) {
        return new ProvisioningProfileListCommandHelper().create(this, user);
    }

    @Override
    public ProvisioningProfileListCommand read(Account user) {
        // The covariant return type lets callers get a ProvisioningProfileListCommand without a
        // cast.
        return new ProvisioningProfileListCommandHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new ProvisioningProfileListCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new ProvisioningProfileListCommandHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        // Reports the provisioning profile list type constant in place of the parent's value.
        return ObjectConstants.TYPE_PROVISIONING_PROFILE_LIST_COMMAND;
    }

    @Override
    public GregorianCalendar getCommandValidAfter() {
        // Taken from DateUtils.now() on each call rather than stored, so the value moves forward
        // with every call.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }

}
