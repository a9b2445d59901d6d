/*
 * Deletes smart group criteria rows whose group ID no longer exists in the matching groups table,
 * first for computer groups and then for mobile device groups. process returns true only when both
 * DELETE statements complete, and any exception is logged and yields false.
 */
package com.pelreren.jss.database.schema.changeactions._9_2_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.21")
public class CleanupSmartGroupCriteria extends DatabaseVersionAction
{
	@Override
	public boolean process()
	{
		Logger log = Logger.getLogger(CleanupSmartGroupCriteria.class);
		boolean output = false;
		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(
					"DELETE FROM smart_computer_group_criteria WHERE computer_group_id NOT IN (SELECT computer_group_id FROM computer_groups)");
			DataSource.execute(ps);
			// This runs only if the computer cleanup succeeded, since both deletes share one try
			// block.
			ps = DataSource.prepareStatementForExecute(
					"DELETE FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id NOT IN (SELECT mobile_device_group_id FROM mobile_device_groups)");
			DataSource.execute(ps);
			output = true;
		}
		catch (Exception e)
		{
			log.error(e, e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return output;
	}
}
