/*
 * Loads configuration profile commands by primary key from mobile_device_management_commands. The
 * other CRUD steps come from AbstractCommandHelper, which is given a blank
 * ConfigurationProfileCommand.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ConfigurationProfileCommandHelper extends AbstractCommandHelper<ConfigurationProfileCommand>
{
	/**
	 * The logger is registered under the command class, not the helper.
	 */
	private static final Logger jamfLog = Logger.getLogger(ConfigurationProfileCommand.class);

	public ConfigurationProfileCommandHelper()
	{
		super( new ConfigurationProfileCommand() );
	}

	@Override
	protected ConfigurationProfileCommand read(int id)
	{
		ConfigurationProfileCommand command = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// No filter on command type: whatever row has this ID is built as a
			// ConfigurationProfileCommand.
			String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt( 1, id );
			rs = DataSource.executeQuery(ps);
			// If no row matches, command stays null; if several match, the last one read is kept.
			while(rs.next())
			{
				command = new ConfigurationProfileCommand( rs );
			}
		}
		catch(Exception t)
		{
			// Errors are logged and swallowed, so a failed query returns null just like a missing
			// ID.
			jamfLog.error("Error reading configuration profile command"+id,t);
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		return command;
	}

}
