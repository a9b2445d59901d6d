/*
 * Device information request command that hands its CRUD calls to DeviceInformationCommandHelper.
 * It reports a privilege only for the iPhone device type and treats the command as valid from the
 * moment of each call.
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

public class DeviceInformationCommand extends AbstractCommand
{

	public DeviceInformationCommand()
	{
	}

	public DeviceInformationCommand( MDMCapableType mdmType )
	{
		super( MDMCommand.DeviceInformation, mdmType );
	}

	/**
	 * Builds from the current row of rs.
	 */
	public DeviceInformationCommand( ResultSet rs ) throws SQLException
	{
		super( rs );
	}

	@Override
	protected void init()
	{
		privilegeCreate = "";
		privilegeRead = "";
		privilegeUpdate = "";
		privilegeDelete = "";
		humanReadableName = "Mobile Device Information Request Command";
		humanReadableNamePlural = "Mobile Device Information Request Commands";
	}

	public boolean create( Account user )
	{
		return new DeviceInformationCommandHelper().create( this, user );
	}

	/**
	 * Returns the helper's result typed as DeviceInformationCommand rather than CRUDObject.
	 */
	public DeviceInformationCommand read( Account user )
	{
		return new DeviceInformationCommandHelper().read( getID(), user );
	}

	public boolean update( Account user )
	{
		return new DeviceInformationCommandHelper().update( this, user );
	}

	public boolean delete( Account user )
	{
		return new DeviceInformationCommandHelper().delete( this, user );
	}

	/**
	 * Type code from ObjectConstants that identifies this command type.
	 */
	public int getObjectID()
	{
		return ObjectConstants.TYPE_DEVICE_INFORMATION_COMMAND;
	}

	/**
	 * Gives the mobile device inventory request privilege for MDMCapableType.iPhone and null for
	 * every other type, so callers must handle null.
	 */
	public Privilege getPrivilege()
	{
		// only mobile devices have a privilege for this command
		if( getMdmType() == MDMCapableType.iPhone )
		{
			return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_INVENTORY_REQUEST;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Computed afresh on each call from DateUtils.now(), so two calls a moment apart give
	 * different times, and no stored valid-after value is read.
	 */
	public GregorianCalendar getCommandValidAfter()
	{
		return DateUtils.getGCFromEpoch( DateUtils.now() );
	}
}
