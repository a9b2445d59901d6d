/*
 * Replaces the value -1 with 0 in the optimize_tables and analyze_tables columns of
 * retention_policy_settings, one UPDATE per column. Each update has its own try block, so a
 * failure in the first does not stop the second, and process returns false if either failed.
 */
package com.pelreren.jss.database.schema.changeactions._9_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

@VersionChange(version = "9.3")
public class MigrateRetentionPolicySettings extends DatabaseVersionAction
{
    @Override
    public boolean process()
    {
        Logger jamfLog = Logger.getLogger(MigrateRetentionPolicySettings.class);
        boolean success = true;

        PreparedStatement ps = null;
        try
        {
            final String SQL_STRING = "UPDATE retention_policy_settings SET optimize_tables = 0 WHERE optimize_tables = -1";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("Failed copying ", e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // Runs even when the first update failed; ps is reassigned here after the previous
        // statement was closed in its finally block.
        try
        {
            final String SQL_STRING = "UPDATE retention_policy_settings SET analyze_tables = 0 WHERE analyze_tables = -1";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("Failed copying ", e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }
}
