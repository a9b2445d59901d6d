/*
 * A command that asks a device for its managed application list. It stores no data of its own
 * beyond the base command. It takes its privileges from a DeviceInformationCommand and sends each
 * CRUD call through a new ManagedApplicationListCommandHelper.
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

public class ManagedApplicationListCommand extends AbstractCommand
{



    /**
     * ManagedApplicationListCommandHelper uses this constructor to build the template instance it
     * hands to its base class.
     */
    public ManagedApplicationListCommand() {
        //for inherited methods. Should not be called by user
    }

    public ManagedApplicationListCommand(MDMCapableType mdmType)
    {
        super(MDMCommand.ManagedApplicationList, mdmType);
    }

    public ManagedApplicationListCommand(ResultSet rs) throws SQLException
    {
        // Only base command columns are read, because this class has no fields of its own to load.
        super(rs);
    }

    @Override
    protected void init() {
        // Privileges are taken from a new DeviceInformationCommand instead of being set here, so a
        // change to that class's privileges affects this command too.
        setInheritPrivilegesFromObject(new DeviceInformationCommand());
        humanReadableName       = "Mobile Device Information Request Command";
        humanReadableNamePlural = "Mobile Device Information Request Commands";
    }

    @Override
    public boolean create(Account user)
    {
        return (new ManagedApplicationListCommandHelper()).create(this, user);
    }

    @Override
    public ManagedApplicationListCommand read(Account user)
    {
        return (new ManagedApplicationListCommandHelper()).read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return (new ManagedApplicationListCommandHelper()).update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return (new ManagedApplicationListCommandHelper()).delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_MANAGED_APPLICATION_LIST_COMMAND;
    }


    @Override
    public GregorianCalendar getCommandValidAfter() {
        // The command is valid from the moment of each call.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }
}
