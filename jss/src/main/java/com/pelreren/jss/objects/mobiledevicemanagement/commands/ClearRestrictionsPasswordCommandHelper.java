/*
 * Persists ClearRestrictionsPasswordCommand rows in mobile_device_management_commands. A read by
 * command ID builds the object from the matching row. Create and update go to
 * AbstractCommandHelper unless the command's device type is Android; in that case this class
 * writes only the device ID, command name, UUID, send time and valid-after time itself. Each
 * method logs any exception and closes its statement in a finally block.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ClearRestrictionsPasswordCommandHelper extends AbstractCommandHelper<ClearRestrictionsPasswordCommand>
{
	private static final Logger jamfLog = Logger.getLogger(ClearRestrictionsPasswordCommandHelper.class);

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommandHelper#AbstractCommandHelper(com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand)
	 */
	public ClearRestrictionsPasswordCommandHelper()
	{
		// The base helper is handed a blank command; the objects to persist arrive as method
		// arguments.
		super(new ClearRestrictionsPasswordCommand());
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommandHelper#read(int)
	 */
	protected ClearRestrictionsPasswordCommand read(final int id)
	{
		ClearRestrictionsPasswordCommand object = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			// If several rows match, the last one read wins; with no matching row, or on any
			// exception (which is logged), null is returned.
			while (rs.next())
			{
				object = new ClearRestrictionsPasswordCommand(rs);
			}
		}
		catch (final Exception e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return object;
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommandHelper#create(com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand)
	 */
	protected boolean create(final ClearRestrictionsPasswordCommand object)
	{
		// Only Android commands take the shorter insert below; every other device type uses the
		// base class insert.
		if (object.getMdmType() != MDMCapableType.Android)
			return super.create(object);

		PreparedStatement ps = null;
		try
		{
			final String STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands " +
					"(device_id, command, uuid, date_sent_epoch, command_valid_after_epoch) " +
					"VALUES (?, ?, ?, ?, ?)";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			ps.setInt(1, object.getDeviceId());
			ps.setString(2, object.getName());
			ps.setString(3, object.getUuid());
			// The send time comes from the clock at insert time, not from the object.
			ps.setLong(4, DateUtils.now());
			ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
			object.setId(DataSource.executeInsertAndReturnAutoID(ps));
		}
		catch (final Exception e)
		{
			// On failure the object's ID is not set and false is returned.
			jamfLog.error(e, e);
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}

	/**
	 * @see com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommandHelper#update(com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand)
	 */
	protected boolean update(final ClearRestrictionsPasswordCommand object)
	{
		if (object.getMdmType() != MDMCapableType.Android)
			return super.update(object);

		PreparedStatement ps = null;
		try
		{
			final String STATEMENT_UPDATE = "UPDATE mobile_device_management_commands SET " +
					"device_id=?, command=?, uuid=?, date_sent_epoch=?, command_valid_after_epoch=?" +
					"WHERE mobile_device_management_command_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			ps.setInt(1, object.getDeviceId());
			ps.setString(2, object.getName());
			ps.setString(3, object.getUuid());
			// Every Android update stamps date_sent_epoch again with the current time.
			ps.setLong(4, DateUtils.now());
			ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
			// The row is selected by the object's own ID, so the object needs an ID from an
			// earlier create or read.
			ps.setInt(6, object.getID());
			DataSource.execute(ps);
		}
		catch (final Exception e)
		{
			jamfLog.error(e, e);
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}
}
