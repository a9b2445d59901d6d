/*
 * Creates a retention_policy_settings row with analyze_tables fixed at 0. hour_of_day comes from
 * flush_log_time and optimize_tables from perform_database_optimize, both read from the first
 * jss_settings row.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class CreateRetentionPolicySettings extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger( CreateRetentionPolicies.class );

    @Override
    public boolean process() {

        boolean succeeded = true;

        int hourOfDay     = 0;
        boolean optimize  = false;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery( "SELECT * FROM jss_settings;" );

            rs = DataSource.executeQuery( ps );

            // With no jss_settings row, the insert below still runs with hour 0 and optimize off.
            if ( rs.next() ) {
                hourOfDay = rs.getInt("flush_log_time");

                if ( columnExists( "jss_settings", "perform_database_optimize" ) ) {
                    optimize = rs.getInt( "perform_database_optimize" ) != 0;
                } else {
                    // This will keep the upgrader from throwing an exception.
                    optimize = false;
                }
            }
        } catch ( Exception e ) {
            // A read failure still lets the insert run with whatever values were set before it,
            // but the result becomes false.
            succeeded = false;
            jamfLog.error( "Error creating retention policy settings", e );
        } finally {
            DataSource.closeResultSet( ps, rs );
        }

        // CreateRetentionPolicies.migrateSettings issues an UPDATE on this table with values read
        // the same way.
        try {
            ps = DataSource.prepareStatementForExecute( "INSERT INTO `retention_policy_settings` (`hour_of_day`, `optimize_tables`, `analyze_tables`) VALUES (?, ?, 0);" );
            ps.setInt( 1, hourOfDay );
            // Any nonzero perform_database_optimize is stored as 1, so 2 becomes 1.
            ps.setInt( 2, optimize ? 1 : 0 );

            DataSource.execute( ps );

        } catch ( Exception e ) {
            succeeded = false;
            jamfLog.error( "Error migrating retention policy settings", e );
        } finally {
            DataSource.closeStatement( ps );
        }

        return succeeded;
    }
}
