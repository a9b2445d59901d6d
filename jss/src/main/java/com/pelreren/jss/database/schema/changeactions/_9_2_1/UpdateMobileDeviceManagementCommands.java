/*
 * Finds management commands that point at an app or configuration profile ID no longer present in
 * its source table, and removes or disables them. For each of three source tables, the commands'
 * distinct IDs are read and the table's existing IDs are subtracted. The remaining orphans go to
 * two statements: pending commands are deleted and failed ones are marked inactive. process always
 * returns true, and errors are only logged.
 */
package com.pelreren.jss.database.schema.changeactions._9_2_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpdateMobileDeviceManagementCommands extends DatabaseChangeAction
{
	private static final Logger log = Logger.getLogger(UpdateMobileDeviceManagementCommands.class);
	/**
	 * This column in mobile_device_management_commands holds the target ID, and both app install
	 * commands and iOS profile commands use it.
	 */
	private static final String IOS_PROFILE_ID = "profile_id";
	private static final String OSX_PROFILE_ID = "computer_profile_id";

	@Override
	public boolean process()
	{
		inactivateOrphanedIDs("mobile_device_apps", "mobile_device_app_id", MDMCommand.InstallApplication, IOS_PROFILE_ID);
		inactivateOrphanedIDs("os_x_configuration_profiles", "os_x_configuration_profile_id", MDMCommand.InstallProfile, OSX_PROFILE_ID);
		inactivateOrphanedIDs("mobile_device_configuration_profiles", "mobile_device_configuration_profile_id", MDMCommand.InstallProfile, IOS_PROFILE_ID);
		return true;
	}

	private void inactivateOrphanedIDs(String tableName, String idColumn, MDMCommand command, String commandIdColumn)
	{
		List<Integer> orphans = getOrphanedIDs(tableName, idColumn, command, commandIdColumn);
		inactivateIDs(command, commandIdColumn, orphans);
	}

	private void inactivateIDs(MDMCommand command, String commandIdColumn, List<Integer> ids)
	{
		PreparedStatement ps = null;
		// An empty orphan list means there is nothing to change, so both statements are skipped.
		if (ids.size() == 0)
		{
			return;
		}
		try
		{
			// first delete any that haven't been processed by apns
			ps = DataSource.prepareStatementForExecute("DELETE FROM mobile_device_management_commands WHERE command=? AND (apns_result_status=? OR apns_result_status=?) AND " + commandIdColumn + " IN " + SQLUtils.generateInClause(ids));
			ps.setString(1, command.getCommandName());
			ps.setString(2, "");
			ps.setString(3, "NotNow");
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			log.error(e, e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		// This is a separate try block, so the update still runs when the delete failed, and rows
		// with any status other than the three checked here stay untouched.
		try
		{
			// then inactivate those that ended in an error
			ps = DataSource.prepareStatementForExecute("UPDATE mobile_device_management_commands SET inactive=1 WHERE command=? AND (apns_result_status=?) AND " + commandIdColumn + " IN " + SQLUtils.generateInClause(ids));
			ps.setString(1, command.getCommandName());
			ps.setString(2, "Error");
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			log.error(e, e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Command IDs with no matching row in the source table. If the table query fails it returns an
	 * empty list, and then no ID counts as orphaned.
	 */
	private List<Integer> getOrphanedIDs(String tableName, String idColumn, MDMCommand command, String commandIdColumn)
	{
		List<Integer> ids = getCommandIDs(command, commandIdColumn);
		List<Integer> existing = getIDs(tableName, idColumn);
		if (existing == null)
		{
			return new ArrayList<Integer>();
		}
		// Example: commands reference 3, 5 and 7 and the table holds 3 and 7, which leaves [5] as
		// the orphan list.
		ids.removeAll(existing);
		return ids;
	}

	private List<Integer> getIDs(String tableName, String idColumn)
	{
		List<Integer> ids = new ArrayList<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery("SELECT " + idColumn + " FROM " + tableName);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				ids.add(rs.getInt(1));
			}
		}
		catch (Exception e)
		{
			log.error(e, e);
			// Null, unlike an empty list, tells getOrphanedIDs that the table could not be read,
			// so no commands get cleaned.
			return null;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return ids;
	}

	private List<Integer> getCommandIDs(MDMCommand command, String idColumn)
	{
		List<Integer> ids = new ArrayList<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// DISTINCT keeps each referenced ID once, and on error the list returned is empty or
			// holds only the rows read before the failure.
			ps = DataSource.prepareStatementForExecuteQuery("SELECT DISTINCT " + idColumn + " FROM mobile_device_management_commands WHERE command=?");
			ps.setString(1, command.getCommandName());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				ids.add(rs.getInt(1));
			}
		}
		catch (Exception e)
		{
			log.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return ids;
	}
}
