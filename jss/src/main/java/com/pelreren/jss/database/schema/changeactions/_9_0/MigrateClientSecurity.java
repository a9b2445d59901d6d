/*
 * Copies client security settings from management_framework_preferences into client_security. The
 * base INSERT ... SELECT creates the rows, and each optional column is then copied only when
 * columnExists finds it in the source table, so the migration works with or without those columns.
 * A second block merges the computer and mobile verify_message_signatures settings into one flag.
 * The two blocks fail independently: each logs its error and makes the result false, and the
 * second still runs when the first has failed.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MigrateClientSecurity extends DatabaseChangeAction
{
	private static Logger jamfLog= Logger.getLogger(MigrateClientSecurity.class);
	
	@Override
	public boolean process()
	{
		boolean succeeded = true;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String STATEMENT_MIGRATE = "INSERT INTO client_security "
				+ "(jss_certificate_is_valid, max_clock_skew) "
				+ "(SELECT jss_certificate_is_valid, max_clock_skew "
				+ "FROM management_framework_preferences)";
			
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			DataSource.execute(ps);
			
			// The UPDATE has no WHERE clause, so every client_security row gets the subquery's
			// value; the scalar subquery must return at most one row or the database rejects the
			// statement.
			if(columnExists("management_framework_preferences", "enable_certificate_based_authentication")) {
				STATEMENT_MIGRATE = "UPDATE client_security "
					+ " SET enable_certificate_based_authentication = (SELECT enable_certificate_based_authentication FROM management_framework_preferences)";
					
				ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
				DataSource.execute(ps);
			}
			
			if(columnExists("management_framework_preferences", "enable_push_notifications")) {
				STATEMENT_MIGRATE = "UPDATE client_security "
					+ " SET enable_push_notifications = (SELECT enable_push_notifications FROM management_framework_preferences)";
					
				ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
				DataSource.execute(ps);
			}
			
			if(columnExists("management_framework_preferences", "require_certificate_communication")) {
				STATEMENT_MIGRATE = "UPDATE client_security "
					+ " SET require_certificate_communication = (SELECT require_certificate_communication FROM management_framework_preferences)";
					
				ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
				DataSource.execute(ps);
			}
		
		}
		catch (Exception e)
		{
			succeeded = false;
			jamfLog.error("Error migrating client security preferences", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		// Message signature verification stays enabled only if it was enabled
		// for both computers and mobile devices.
		try {
			// Each flag defaults to true, so a missing column or an empty table does not switch
			// verification off. Example: computers 1 and mobile devices 0 give verify false and
			// store 0, while both columns absent store 1.
			boolean verifyMobile = true;
			boolean verifyComputer = true;

			if (columnExists("management_framework_preferences", "verify_message_signatures")) {
				String sql="SELECT verify_message_signatures AS s1  FROM management_framework_preferences";
				ps=DataSource.prepareStatementForExecuteQuery(sql);
				rs=DataSource.executeQuery(ps);

				if (rs.next()) {
					// Any value other than 1 counts as disabled.
					verifyComputer = rs.getInt("s1") == 1;
				}

				DataSource.closeResultSet(ps, rs);

			}
			if (columnExists("mobile_device_management_framework_preferences", "verify_message_signatures")) {
				String sql="SELECT verify_message_signatures AS s1  FROM mobile_device_management_framework_preferences";
				ps=DataSource.prepareStatementForExecuteQuery(sql);
				rs=DataSource.executeQuery(ps);

				if (rs.next()) {
					verifyMobile = rs.getInt("s1")==1;
				}

				DataSource.closeResultSet(ps, rs);
			}
			boolean verify = verifyMobile && verifyComputer;
			DataSource.closeResultSet(ps, rs);
			// Writes the merged flag to every client_security row.
			String sql="UPDATE client_security SET verify_message_signatures=?";
			ps=DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, verify ? 1 : 0);
			DataSource.execute(ps);

		} catch (Throwable t) {
			jamfLog.error("Error migrating verify_message_signatures", t);
			succeeded=false;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return succeeded;
	}
}
