/*
 * Represents an inventory update command record whose CRUD calls go through a new
 * UpdateInventoryCommandHelper each time. Its object type is TYPE_UPDATE_INVENTORY_COMMAND, and
 * its valid-after time is the current time on each call. Its privilege names are empty strings,
 * and getPrivilege returns the mobile device inventory request privilege only when the MDM type is
 * iPhone.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class UpdateInventoryCommand extends AbstractCommand
{
    public UpdateInventoryCommand()
    {
    }

    public UpdateInventoryCommand(MDMCapableType mdmType)
    {
        super(MDMCommand.UpdateInventory, mdmType);
    }

    public UpdateInventoryCommand(ResultSet rs) throws SQLException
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

        humanReadableName = "Mobile Device Inventory Update Command";
        humanReadableNamePlural = "Mobile Device Inventory Update Commands";
    }

    @Override
    public boolean create( Account user )
    {
        return new UpdateInventoryCommandHelper().create( this, user );
    }

    @Override
    public UpdateInventoryCommand read( Account user )
    {
        // Declared to return UpdateInventoryCommand, so callers get the concrete type; only this
        // object's id is handed to the helper.
        return new UpdateInventoryCommandHelper().read( getID(), user );
    }

    @Override
    public boolean update( Account user )
    {
        return new UpdateInventoryCommandHelper().update( this, user );
    }

    @Override
    public boolean delete( Account user )
    {
        return new UpdateInventoryCommandHelper().delete( this, user );
    }

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_UPDATE_INVENTORY_COMMAND;
	}
	
	@Override
	public Privilege getPrivilege()
	{
		// Any type other than iPhone, Computer included, yields null.
		if( getMdmType() == MDMCapableType.iPhone )
		{
			return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_INVENTORY_REQUEST;
		}
		
		return null;
	}
	
	@Override
	public GregorianCalendar getCommandValidAfter()
	{
		// Built from DateUtils.now() each time, so the value is not fixed when the command is
		// created.
		return DateUtils.getGCFromEpoch( DateUtils.now() );
	}
}
