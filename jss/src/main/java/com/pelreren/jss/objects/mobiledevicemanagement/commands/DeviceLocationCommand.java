/*
 * Device location command built on AbstractCommand, taking MDMCommand.DeviceLocation when created
 * for a device type. Create, read, update and delete each go through a new
 * DeviceLocationCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DeviceLocationCommand extends AbstractCommand
{
	public DeviceLocationCommand()
	{
	}

	public DeviceLocationCommand( MDMCapableType mdmType )
	{
		super( MDMCommand.DeviceLocation, mdmType );
	}

	/**
	 * Reads the shared command columns from the current row of rs.
	 */
	public DeviceLocationCommand( ResultSet rs ) throws SQLException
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
		humanReadableName = "Mobile Device Device Location Command";
		humanReadableNamePlural = "Mobile Device Device Location Commands";
	}

	public boolean create( Account user )
	{
		return new DeviceLocationCommandHelper().create( this, user );
	}

	public CRUDObject read( Account user )
	{
		// Looks up this command's ID through getId() and returns the loaded object typed as
		// CRUDObject.
		return new DeviceLocationCommandHelper().read( getId(), user );
	}

	public boolean update( Account user )
	{
		return new DeviceLocationCommandHelper().update( this, user );
	}

	public boolean delete( Account user )
	{
		return new DeviceLocationCommandHelper().delete( this, user );
	}

}
