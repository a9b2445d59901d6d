/*
 * Copies the clustered flag and the cluster monitor frequency from jss_settings into
 * jss_cluster_settings with one INSERT ... SELECT, adding one row for each jss_settings row. If
 * the statement fails, the error is logged and false is returned.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateClusterSettings extends DatabaseChangeAction
{
	private static Logger jamfLog= Logger.getLogger(MigrateClusterSettings.class);
	
	@Override
	public boolean process()
	{
		boolean succeeded = true;
		PreparedStatement ps = null;
		
		try
		{
			String STATEMENT_MIGRATE = "INSERT INTO jss_cluster_settings "
				+ "(clustered, cluster_monitor_frequency) "
				+ "(SELECT clustered, cluster_monitor_frequency "
				+ "FROM jss_settings)";
			
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			succeeded = false;
			jamfLog.error("Error migrating cluster settings", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		return succeeded;
	}
}
