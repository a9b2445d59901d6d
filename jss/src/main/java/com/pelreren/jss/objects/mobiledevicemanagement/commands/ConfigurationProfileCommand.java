/*
 * Configuration profile install command: a command row that reuses AbstractCommand's fields, takes
 * MDMCommand.InstallProfile when built for a device type, and hands each CRUD call to a new
 * ConfigurationProfileCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ConfigurationProfileCommand extends AbstractCommand
{
	/**
	 * Builds the command from the row the cursor of rs currently points at; the caller positions
	 * the cursor.
	 */
	public ConfigurationProfileCommand( ResultSet rs ) throws SQLException
	{
		super( rs );
	}

	public ConfigurationProfileCommand( MDMCapableType mdmType )
	{
		super( MDMCommand.InstallProfile, mdmType );
	}

	/**
	 * No-argument form, used by ConfigurationProfileCommandHelper as its template instance.
	 */
	public ConfigurationProfileCommand()
	{
		
	}

	@Override
	protected void init()
	{
		// Privilege strings are left empty; the human-readable names are the values that set this
		// type apart.
		privilegeCreate = "";
		privilegeRead = "";
		privilegeUpdate = "";
		privilegeDelete = "";
		humanReadableName = "Mobile Device Configuration Profile Command";
		humanReadableNamePlural = "Mobile Device Configuration Profile Commands";
	}

	public boolean create( Account user )
	{
		return new ConfigurationProfileCommandHelper().create( this, user );
	}

	public CRUDObject read( Account user )
	{
		// Returns whatever the helper loads for this command's ID; no field of this instance is
		// assigned here.
		return new ConfigurationProfileCommandHelper().read( getID(), user );
	}

	public boolean update( Account user )
	{
		return new ConfigurationProfileCommandHelper().update( this, user );
	}

	public boolean delete( Account user )
	{
		return new ConfigurationProfileCommandHelper().delete( this, user );
	}

	/**
	 * Type code from ObjectConstants that identifies this command type.
	 */
	public int getObjectID()
	{
		return ObjectConstants.TYPE_CONFIGURATION_PROFILE_COMMAND;
	}

}
