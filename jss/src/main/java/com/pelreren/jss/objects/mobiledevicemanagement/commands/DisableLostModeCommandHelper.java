/*
 * Loads disable lost mode commands by primary key from mobile_device_management_commands. The rest
 * of the CRUD work is left to AbstractCommandHelper, seeded with a blank DisableLostModeCommand.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class DisableLostModeCommandHelper extends AbstractCommandHelper<DisableLostModeCommand>
{
	private static final Logger jamfLog = Logger.getLogger(DisableLostModeCommandHelper.class);

	public DisableLostModeCommandHelper()
	{
		super( new DisableLostModeCommand() );
	}

	@Override
	protected DisableLostModeCommand read( int id )
	{
		DisableLostModeCommand object = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Selects by ID alone, so any command row with that key becomes a
			// DisableLostModeCommand.
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands"
					+ " WHERE mobile_device_management_command_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt( 1, id );
			rs = DataSource.executeQuery(ps);
			// If no row matches, null is returned; if several match, the last one read is kept.
			while (rs.next())
			{
				object = new DisableLostModeCommand( rs );
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so callers get null for a failed query too.
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return object;
	}
}
