/*
 * Change action that copies role grants to the renamed screen-share roles, moves two Self Service
 * login preferences from the old application preferences table into
 * management_framework_preferences, and renames the old application preferences role. The
 * statements run in that order through DataSource with one shared ps variable, and the preference
 * values are read before the UPDATE writes them. Any exception skips the remaining steps, is
 * logged and makes process return false, and the finally block closes the last statement and
 * result set.
 */
package com.pelreren.jss.database.schema.changeactions._8_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class UpgradeTo82 extends DatabaseChangeAction
{
    private static Logger jamfLog = Logger.getLogger(UpgradeTo82.class);

    @Override
    public boolean process()
    {
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        // Auth privs renamed
        try
        {
            // Each user holding the old Control role gains a row under the new Screen Share name;
            // the old rows stay, so both names remain granted.
            String STATEMENT_MIGRATE = "INSERT INTO user_roles (user_id, role) SELECT user_id, ? FROM user_roles WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Screen Share with Remote Computers");
            ps.setString(2, "Control Remote Computers");
            DataSource.execute(ps);

            // The same copy is made for groups through user_group_roles.
            STATEMENT_MIGRATE = "INSERT INTO user_group_roles (group_id, role) SELECT group_id, ? FROM user_group_roles WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Screen Share with Remote Computers");
            ps.setString(2, "Control Remote Computers");
            DataSource.execute(ps);

            // Both copies are repeated for the Without Asking variant of the role.
            STATEMENT_MIGRATE = "INSERT INTO user_roles (user_id, role) SELECT user_id, ? FROM user_roles WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Screen Share with Remote Computers Without Asking");
            ps.setString(2, "Control Remote Computers Without Asking");
            DataSource.execute(ps);

            STATEMENT_MIGRATE = "INSERT INTO user_group_roles (group_id, role) SELECT group_id, ? FROM user_group_roles WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Screen Share with Remote Computers Without Asking");
            ps.setString(2, "Control Remote Computers Without Asking");
            DataSource.execute(ps);

            // The Self Service user login level and require login flag has moved from the
            // Casper Suite Application Preferences single table to the Management Framework
            // Preferences single table, first save off the value from the
            // old tables
            int self_service_user_login_level = 0;
            boolean self_service_users_authenticate = false;
            
            String STATEMENT_SELECT = "SELECT * FROM casper_suite_application_preferences WHERE preference_name = ? OR preference_name = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_SELECT);
            ps.setString(1, "self_service_user_login_level");
            ps.setString(2, "self_service_users_authenticate");
           
            // Only the two named preferences can come back; if a name appears twice, the later
            // row's value overwrites the earlier one.
            rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				if (rs.getString("preference_name").equals("self_service_user_login_level"))
				{
					self_service_user_login_level = rs.getInt("value");				
				}
				else if (rs.getString("preference_name").equals("self_service_users_authenticate"))
				{
					// The stored value counts as true only when it is exactly 1.
					self_service_users_authenticate = rs.getInt("value") == 1;
				}
			}
            // The query's statement and result set are released before ps is reassigned to the
            // UPDATE below.
            DataSource.closeResultSet(ps, rs);

			// Now set those values into the Management Framework table
            STATEMENT_MIGRATE = "UPDATE management_framework_preferences SET " +
                                "self_service_user_login_level=?, " +
                                "self_service_users_authenticate=?";
			// With no WHERE clause, every row of management_framework_preferences receives the two
			// values.
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setInt(1, self_service_user_login_level);
            // The boolean is written back in the 1/0 form it was read in.
            ps.setInt(2, self_service_users_authenticate ? 1 : 0);
			DataSource.execute(ps);

            // Unlike the screen-share copies, this rewrites the role in place, so no rows with the
            // old name remain once it and the group update have run.
            STATEMENT_MIGRATE = "UPDATE user_roles SET role=? WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Manage Autorun Preferences");
            ps.setString(2, "Manage Casper Suite Application Preferences");
            DataSource.execute(ps);

            STATEMENT_MIGRATE = "UPDATE user_group_roles SET role=? WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Manage Autorun Preferences");
            ps.setString(2, "Manage Casper Suite Application Preferences");
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            succeeded = false;
            jamfLog.error(e.toString());
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return succeeded;
    }
}
