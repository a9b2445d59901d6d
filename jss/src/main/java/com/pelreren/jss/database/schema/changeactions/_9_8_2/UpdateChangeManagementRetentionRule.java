/*
 * Rewrites the arguments and qualifier of the retention_policy_rules rows whose policy has the
 * display name 'Change Management Logs', as a 9.82 version action. process runs one update through
 * DataSource, logs any SQLException and returns true either way.
 */
package com.pelreren.jss.database.schema.changeactions._9_8_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Updates the arguments and qualifier of the retention policy rules belonging to the
 * "Change Management Logs" retention policy.
 */
@VersionChange( version = "9.82" )
public class UpdateChangeManagementRetentionRule extends DatabaseVersionAction
{
	private static final Logger jamfLog = Logger.getLogger( UpdateChangeManagementRetentionRule.class );
	/**
	 * The subquery matches on display name, so every policy with that name is updated, and none is
	 * updated when no policy has it.
	 */
	private final String updateRetentionSql = "UPDATE retention_policy_rules SET arguments='batchSize=1000,qualifierColumn=details', qualifier='ageQualifiedDiscrete' WHERE retention_policy_id IN (SELECT retention_policy_id FROM retention_policies WHERE  display_name = 'Change Management Logs')";

	@Override
	public boolean process()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecute( updateRetentionSql );
			DataSource.execute( ps );
		}
		catch ( SQLException e )
		{
			jamfLog.error( e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		// This is logged after the finally block, so it also appears when the update threw.
		jamfLog.debug( "Updated retention policy rules for change management logs" );
		return true;
	}
}
