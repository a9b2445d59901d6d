/*
 * Loads device information commands by primary key from mobile_device_management_commands. The
 * remaining CRUD steps are left to AbstractCommandHelper, with a blank DeviceInformationCommand as
 * its template.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class DeviceInformationCommandHelper extends AbstractCommandHelper<DeviceInformationCommand>
{
	private static final Logger jamfLog = Logger.getLogger(DeviceInformationCommandHelper.class);

	public DeviceInformationCommandHelper()
	{
		super(new DeviceInformationCommand());
	}


	@Override
	protected DeviceInformationCommand read( int id )
	{
		DeviceInformationCommand object = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// No filter on command type: the row is turned into a DeviceInformationCommand
			// whatever command it holds.
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt( 1, id );
			rs = DataSource.executeQuery(ps);
			// If several rows match, the last one is kept; if none match, object stays null.
			while (rs.next())
			{
				object = new DeviceInformationCommand( rs );
			}
		}
		catch (Exception e)
		{
			// Query failures are only logged, so callers see null just as for a missing ID.
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return object;
	}
}
