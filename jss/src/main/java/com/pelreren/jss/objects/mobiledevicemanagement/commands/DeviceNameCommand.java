/*
 * Rename command that adds a device_name value to the shared command fields. The value is read
 * from the device_name column when built from a row, and DeviceNameCommandHelper writes it back to
 * that column on insert and update.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DeviceNameCommand extends AbstractCommand
{
	/**
	 * Starts as an empty string; the row constructor replaces it with null when the column is SQL
	 * NULL.
	 */
	private String deviceName = "";

	public DeviceNameCommand()
	{
	}

	public DeviceNameCommand( MDMCapableType mdmType )
	{
		super( MDMCommand.DeviceName, mdmType );
	}

	/**
	 * Lets super read the shared columns first, then takes device_name from the same current row.
	 */
	public DeviceNameCommand( ResultSet rs ) throws SQLException
	{
		super( rs );
		setDeviceName( rs.getString( "device_name" ) );
	}

	/**
	 * Chains to the type constructor so the command and type are set before the name is stored.
	 */
	public DeviceNameCommand( MDMCapableType mdmCapableType, String deviceName )
	{
		this( mdmCapableType );
		this.deviceName = deviceName;
	}

	@Override
	protected void init()
	{
		privilegeCreate = "";
		privilegeRead = "";
		privilegeUpdate = "";
		privilegeDelete = "";
		humanReadableName = "Mobile Device Name Command";
		humanReadableNamePlural = "Mobile Device Name Commands";
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void setDeviceName( String deviceName )
	{
		this.deviceName = deviceName;
	}

	public int getObjectID()
	{
		return ObjectConstants.TYPE_DEVICE_NAME_COMMAND;
	}

	public boolean create( Account user )
	{
		return new DeviceNameCommandHelper().create( this, user );
	}

	public DeviceNameCommand read( Account user )
	{
		// Reads by getID() and returns the helper's result typed as DeviceNameCommand.
		return new DeviceNameCommandHelper().read( this.getID(), user );
	}

	public boolean update( Account user )
	{
		return new DeviceNameCommandHelper().update( this, user );
	}

	public boolean delete( Account user )
	{
		return new DeviceNameCommandHelper().delete( this, user );
	}

}
