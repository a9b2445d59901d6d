/*
 * Defines the profile list MDM command. It copies its privileges from a DeviceInformationCommand
 * and hands each CRUD call to a new ProfileListCommandHelper. getCommandValidAfter returns the
 * current time on every call, so the command is valid as soon as it is asked.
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

public class ProfileListCommand extends AbstractCommand {

    public ProfileListCommand() {
    }

    public ProfileListCommand(MDMCapableType mdmType) {
        super(MDMCommand.ProfileList, mdmType);
    }

    public ProfileListCommand(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected void init() {
        //Uses the same privileges as the DeviceInformationCommand
        setInheritPrivilegesFromObject(new DeviceInformationCommand());
        // These are the device information request display names, so this command is shown under
        // that wording.
        humanReadableName = "Mobile Device Information Request Command";
        humanReadableNamePlural = "Mobile Device Information Request Commands";
    }

    @Override
    public boolean create(Account user) {
        return new ProfileListCommandHelper().create(this, user);
    }

    @Override
    public ProfileListCommand read(Account user) {
        // The covariant return type gives callers a ProfileListCommand without a cast.
        return new ProfileListCommandHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new ProfileListCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new ProfileListCommandHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        // Reports the profile list type constant instead of the parent's value.
        return ObjectConstants.TYPE_PROFILE_LIST_COMMAND;
    }

    @Override
    public GregorianCalendar getCommandValidAfter() {
        // Built from DateUtils.now() on each call, so two calls made a second apart return
        // different times.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }

}
