/*
 * Persists device name commands in mobile_device_management_commands, overriding read, create and
 * update so the device_name column is included; delete is left to AbstractCommandHelper. create
 * inserts a row and copies the generated key back into the object. update rewrites every column of
 * the row picked by getID().
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class DeviceNameCommandHelper extends AbstractCommandHelper<DeviceNameCommand>
{
	private static final Logger jamfLog = Logger.getLogger(DeviceNameCommandHelper.class);

	public DeviceNameCommandHelper()
	{
		super( new DeviceNameCommand() );
	}

	@Override
	protected DeviceNameCommand read( int id )
	{
		DeviceNameCommand object = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Selects by ID with no type filter; the whole row, including device_name, is handed
			// to the DeviceNameCommand row constructor.
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt( 1, id );
			rs = DataSource.executeQuery(ps);
			// If no row matches, null is returned; if several match, the last one is kept.
			while (rs.next())
			{
				object = new DeviceNameCommand( rs );
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so a missing ID and a failed query both return
			// null.
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return object;
	}

	@Override
	protected boolean create( DeviceNameCommand object )
	{
		PreparedStatement ps = null;
		try
		{
			// The column order fixes the parameter indexes below, so adding a column means
			// renumbering each setX call.
			String STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands" +
										" (device_id, command, uuid, date_sent_epoch, command_valid_after_epoch, device_name)" +
										" VALUES (?, ?, ?, ?, ?, ?)";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			ps.setInt( 1, object.getDeviceId() );
			ps.setString( 2, object.getName() );
			ps.setString( 3, object.getUuid() );
			// date_sent_epoch is the insert time, while command_valid_after_epoch comes from the
			// object; a null getCommandValidAfter() throws and makes create return false.
			ps.setLong( 4, DateUtils.now() );
			ps.setLong( 5, object.getCommandValidAfter().getTimeInMillis() );
			ps.setString( 6, object.getDeviceName() );

			// The generated key is stored with setId, so a later update or read on this object
			// targets the new row.
			object.setId( DataSource.executeInsertAndReturnAutoID( ps ) );
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			// Any failure is logged and reported as false, and the object's ID is then left as it
			// was.
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}

	@Override
	protected boolean update( DeviceNameCommand object )
	{
		PreparedStatement ps = null;
		try
		{
			String STATEMENT_UPDATE = "UPDATE mobile_device_management_commands SET" +
										" device_id=?, command=?, uuid=?, date_sent_epoch=?,"+
										" command_valid_after_epoch=?, device_name=?" +
										"WHERE mobile_device_management_command_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			ps.setInt( 1, object.getDeviceId() );
			ps.setString(2,object.getName());
			ps.setString(3,object.getUuid());
			// date_sent_epoch is set to the current time on each update rather than kept from the
			// insert.
			ps.setLong(4,DateUtils.now());
			ps.setLong(5,object.getCommandValidAfter().getTimeInMillis());
			ps.setString( 6, object.getDeviceName() );
			// Parameter 7 is the WHERE key, so it must be the ID set by create or read, or no row
			// is changed.
			ps.setInt( 7, object.getID() );

			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error( e , e);
			// Any exception gives false; a true result does not confirm that a row matched, since
			// the count from execute is not checked.
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}
}
