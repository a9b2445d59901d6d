/*
 * Models a command that asks a target for its available OS updates. It relies on AbstractCommand
 * for its fields and on AvailableOsUpdatesCommandHelper for storage, building a new helper for
 * each CRUD call. It overrides the object type constant and chooses the privilege that governs it
 * from the target type.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Represents an AVAILABLE OS UPDATES command.
 */
public class AvailableOsUpdatesCommand extends AbstractCommand
{
    public AvailableOsUpdatesCommand()
    {
        super();
    }

    public AvailableOsUpdatesCommand(MDMCapableType mdmType)
    {
        // Only the target type varies. The base constructor fixes the command enum to
        // AvailableOSUpdates and assigns a fresh random UUID.
        super(MDMCommand.AvailableOSUpdates, mdmType);
    }

    public AvailableOsUpdatesCommand(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    @Override
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Mobile Device Check For Available Updates Command";
        humanReadableNamePlural = "Mobile Device Check For Available Updates Commands";
    }

    @Override
    public boolean create(Account user)
    {
        return new AvailableOsUpdatesCommandHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // getId and getID read the same field, so this loads the row this command was stored
        // under. The result is a new object, or null when no row matches.
        return new AvailableOsUpdatesCommandHelper().read(getId(), user);
    }

    @Override
    public boolean update(Account user) {
        return new AvailableOsUpdatesCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new AvailableOsUpdatesCommandHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // Replaces the base class's generic MDM command constant with one specific to this
        // command.
        return ObjectConstants.TYPE_AVAILABLE_OS_UPDATES_COMMAND;
    }

    @Override
    public Privilege getPrivilege()
    {
        // iPhone targets need the mobile device OS updates privilege and Computer targets need the
        // computer one. Any other type, including Android and User, gets null, as does the base
        // class.
        if (getMdmType() == MDMCapableType.iPhone)
        {
            return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_OS_UPDATES;
        } else if (getMdmType() == MDMCapableType.Computer)
        {
            return PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_OS_UPDATES;
        } else
        {
            return null;
        }
    }
}
