/*
 * Holds a schedule-OS-update-scan command record whose create, read, update and delete each go
 * through a new ScheduleOSUpdateScanCommandHelper, passing this object or its id with the acting
 * account. The ResultSet constructor rebuilds a stored row. The MDMCapableType constructor tags a
 * new command with MDMCommand.ScheduleOSUpdateScan.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ScheduleOSUpdateScanCommand extends AbstractCommand
{
    public ScheduleOSUpdateScanCommand()
    {
    }

    public ScheduleOSUpdateScanCommand(MDMCapableType mdmType)
    {
        super(MDMCommand.ScheduleOSUpdateScan, mdmType);
    }

    public ScheduleOSUpdateScanCommand(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    @Override
    protected void init()
    {
        // All four privilege names are empty strings for this command type.
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";

        humanReadableName = "Schedule OS Update Scan Command";
        humanReadableNamePlural = "Schedule OS Update Scan Commands";
    }


    @Override
    public boolean create(Account user)
    {
        return new ScheduleOSUpdateScanCommandHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Only this object's id goes to the helper, so its other fields play no part in what is
        // loaded.
        return new ScheduleOSUpdateScanCommandHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new ScheduleOSUpdateScanCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new ScheduleOSUpdateScanCommandHelper().delete(this, user);
    }
}
