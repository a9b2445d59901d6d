/*
 * Command that disables lost mode, taking MDMCommand.DisableLostMode when built for a device type.
 * Each CRUD call is handed to a new DisableLostModeCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DisableLostModeCommand extends AbstractCommand
{
	public DisableLostModeCommand()
	{
	}

	public DisableLostModeCommand( MDMCapableType mdmType )
	{
		super( MDMCommand.DisableLostMode, mdmType );
	}

	/**
	 * Reads the shared command columns from the current row of rs.
	 */
	public DisableLostModeCommand( ResultSet rs ) throws SQLException
	{
		super( rs );
	}

	@Override
	protected void init()
	{
		// Privileges are empty strings; the display names are what set this type apart.
		privilegeCreate = "";
		privilegeRead = "";
		privilegeUpdate = "";
		privilegeDelete = "";
		humanReadableName = "Mobile Device Disable Lost Mode Command";
		humanReadableNamePlural = "Mobile Device Disable Lost Mode Commands";
	}

	public boolean create( Account user )
	{
		return new DisableLostModeCommandHelper().create( this, user );
	}

	public CRUDObject read( Account user )
	{
		// Looks up this command's ID through getId() and returns the loaded object typed as
		// CRUDObject.
		return new DisableLostModeCommandHelper().read( getId(), user );
	}

	public boolean update( Account user )
	{
		return new DisableLostModeCommandHelper().update( this, user );
	}

	public boolean delete( Account user )
	{
		return new DisableLostModeCommandHelper().delete( this, user );
	}
}
