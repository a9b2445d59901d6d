/*
 * Renames the search field "Activation Lock Bypass Enabled" to "Activation Lock Enabled" in smart
 * mobile device group criteria and in saved search criteria. Both statements use the same two
 * parameters. Any exception is logged and the migration reports failure.
 */
package com.pelreren.jss.database.schema.changeactions._9_7_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version="9.7.3")
public class MigrateMobileDeviceContentCritieria extends DatabaseVersionAction {
	private static final Logger logger = Logger.getLogger(MigrateMobileDeviceContentCritieria.class);
	
	@Override
	public boolean process() {
		String smartSql = "UPDATE smart_mobile_device_group_criteria SET search_field = ? WHERE search_field = ?";
		// Same rename as smartSql, applied to saved searches through the ssc alias.
		String savedSql = "UPDATE saved_search_criteria ssc " +
			"SET ssc.search_field = ? " +
			"WHERE ssc.search_field = ?";
		
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(smartSql);
			// Parameter 1 is the new field name and parameter 2 is the old one being replaced.
			ps.setString(1, "Activation Lock Enabled");
			ps.setString(2, "Activation Lock Bypass Enabled");
			DataSource.execute(ps);
			
			ps = DataSource.prepareStatementForExecute(savedSql);
			ps.setString(1, "Activation Lock Enabled");
			ps.setString(2, "Activation Lock Bypass Enabled");
			DataSource.execute(ps);
		} catch (Exception e) {
			logger.error("Unable to migrate mobile device content queries.", e);
			return false;
		} finally{
			DataSource.closeStatement(ps);
		}
		return true;
	}
}
