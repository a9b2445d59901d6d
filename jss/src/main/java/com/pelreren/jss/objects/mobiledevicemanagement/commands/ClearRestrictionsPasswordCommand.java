/*
 * Defines the MDM command that clears a device's restrictions password. Its create, read, update
 * and delete calls each go to a fresh ClearRestrictionsPasswordCommandHelper. Construction goes
 * through AbstractCommand: given an MDMCapableType, the command is tagged as
 * MDMCommand.ClearRestrictionsPassword, and given a ResultSet, it is loaded from a database row.
 * Its privilege depends on its device type, and its valid-after time is read from the clock on
 * each call.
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

public class ClearRestrictionsPasswordCommand extends AbstractCommand
{

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand#AbstractCommand()
	 */
	public ClearRestrictionsPasswordCommand()
	{
		// Blank instance, as built by the helper's constructor; no command name or device type is
		// set here.
		super();
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand#AbstractCommand(MDMCapableType)
	 */
	public ClearRestrictionsPasswordCommand(final MDMCapableType mdmType)
	{
		super(MDMCommand.ClearRestrictionsPassword, mdmType);
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand#AbstractCommand(ResultSet)
	 */
	public ClearRestrictionsPasswordCommand(final ResultSet rs)
		throws SQLException
	{
		super(rs);
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand#init()
	 */
	@Override
	protected void init()
	{
		// All four privilege names are left empty; the privilege this command reports comes from
		// getPrivilege.
		privilegeCreate = "";
		privilegeRead = "";
		privilegeUpdate = "";
		privilegeDelete = "";

		humanReadableName = "Mobile Device Clear Restrictions Password Command";
		humanReadableNamePlural = "Mobile Device Clear Restrictions Password Commands";
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand#create(com.pelreren.jss.objects.user.Account)
	 */
	@Override
	public boolean create(final Account user)
	{
		return new ClearRestrictionsPasswordCommandHelper().create(this, user);
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand#read(com.pelreren.jss.objects.user.Account)
	 */
	public ClearRestrictionsPasswordCommand read(final Account user)
	{
		// Returns a new object loaded by this object's ID through the helper's inherited
		// two-argument read; the helper is given only the ID, not this instance.
		return new ClearRestrictionsPasswordCommandHelper().read(getID(), user);
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand#update(com.pelreren.jss.objects.user.Account)
	 */
	@Override
	public boolean update(final Account user)
	{
		return new ClearRestrictionsPasswordCommandHelper().update(this, user);
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand#delete(com.pelreren.jss.objects.user.Account)
	 */
	@Override
	public boolean delete(final Account user)
	{
		return new ClearRestrictionsPasswordCommandHelper().delete(this, user);
	}

	/**
	 *
	 * @see com.pelreren.jss.interfaces.JSSObject#getObjectID()
	 */
	public int getObjectID()
	{
		return ObjectConstants.TYPE_CLEAR_PASSCODE_COMMAND;
	}

	/**
	 * @see com.pelreren.jss.objects.JSSAbstractObject#getPrivilege()
	 */
	public Privilege getPrivilege()
	{
		// Only iPhone-type commands map to the mobile device clear-passcode privilege; every other
		// device type, Android included, gets null.
		if (getMdmType() == MDMCapableType.iPhone)
			return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_PASSCODE;
		return null;
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand#getCommandValidAfter()
	 */
	@Override
	public GregorianCalendar getCommandValidAfter()
	{
		// Built from the current time on every call, not from a stored field, so a time passed to
		// setCommandValidAfter (as CommandFactory does with its delay) is not what this getter
		// returns; the helper's Android insert and update write this value as
		// command_valid_after_epoch.
		return DateUtils.getGCFromEpoch(DateUtils.now());
	}

}
