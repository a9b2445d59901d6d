/*
 * Seeds retention_policies with ten default policies, each three months long and keyed by a
 * qualifier, and then carries older settings across into them. migrateSettings reads every
 * scheduled_deletions row into memory and closes that cursor. Only then does it issue one UPDATE
 * per row, matching the row's table_name against a policy qualifier. It then copies the log-flush
 * hour and the optimize flag from the first jss_settings row into retention_policy_settings.
 * Inside migrateSettings a failed step is logged and marked as failed, and the later steps still
 * run.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.Triple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CreateRetentionPolicies extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger( CreateRetentionPolicies.class );

    @Override
    public boolean process() {

        boolean success = true;

        PreparedStatement ps = null;

        try {

            // The ids 1–10 must stay in step with the retention_policy_id values that
            // CreateRetentionPolicyRules and CreateRetentionPolicyTables insert. The qualifier
            // column is what migrateSettings matches against scheduled_deletions.table_name.
            String STATEMENT_INSERT =
                "INSERT INTO retention_policies " +
                    "(retention_policy_id, display_name, retention_period, retention_period_unit, qualifier) VALUES " +
                    "(1, 'Application Usage Logs', 3, 'MONTH', 'appUsage')," +
                    "(2, 'Computer Usage Logs', 3, 'MONTH', 'usage')," +
                    "(3, 'Policy Logs', 3, 'MONTH', 'policy')," +
                    "(4, 'Casper Remote Logs', 3, 'MONTH', 'remote')," +
                    "(5, 'Screen Sharing Logs', 3, 'MONTH', 'vnc')," +
                    "(6, 'Casper Imaging Logs', 3, 'MONTH', 'autorun')," +
                    "(7, 'Computer and Mobile Device Management History', 3, 'MONTH', 'mdmCommands')," +
                    "(8, 'JDS Management History', 3, 'MONTH', 'dsCommands')," +
                    "(9, 'Computer Inventory Reports', 3, 'MONTH', 'recon')," +
                    "(10, 'Mobile Device Inventory Reports', 3, 'MONTH', 'mdInventory')" +
                    ";";

            ps = DataSource.prepareStatementForExecute( STATEMENT_INSERT );
            DataSource.execute( ps );

            success &= migrateSettings();

        } catch ( Exception e ) {
            success = false;
            jamfLog.error( "Error creating retention policies", e );
        } finally {
            DataSource.closeStatement( ps );
        }

        return success && migrateSettings();
    }

    /**
     * Returns false if reading scheduled_deletions fails, if reading jss_settings fails, or if any
     * per-policy update throws or matches no policy.
     */
    private boolean migrateSettings() {

        boolean success = true;

        // Holds interval, unit name and qualifier for each scheduled_deletions row, so the read
        // cursor is closed before any UPDATE runs.
        List<Triple<Integer, String, String>> scheduledDeletions = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            ps = DataSource.prepareStatementForExecuteQuery( "SELECT * FROM scheduled_deletions;" );
            rs = DataSource.executeQuery( ps );

            while (rs.next()) {

                int interval = rs.getInt( "deletion_interval" );
                // Enum.valueOf throws on a null unit or one with no matching SQLInterval constant.
                // The catch below then ends the read loop, but the rows already collected are
                // still applied by the update loop.
                DateUtils.SQLInterval unit = DateUtils.SQLInterval.valueOf( rs.getString( "unit" ) );
                String qualifier = rs.getString( "table_name" );

                // A day count equal to a whole week, month or year is rewritten into that larger
                // unit: 90 DAY becomes 3 MONTH and 14 DAY becomes 2 WEEK. Any other day count,
                // such as 45, stays in days, and units other than DAY pass through unchanged.
                if ( unit == DateUtils.SQLInterval.DAY ) {
                    switch ( interval ) {
                        case   7: unit = DateUtils.SQLInterval.WEEK;    interval = 1; break;
                        case  14: unit = DateUtils.SQLInterval.WEEK;    interval = 2; break;
                        case  30: unit = DateUtils.SQLInterval.MONTH;   interval = 1; break;
                        case  90: unit = DateUtils.SQLInterval.MONTH;   interval = 3; break;
                        case 180: unit = DateUtils.SQLInterval.MONTH;   interval = 6; break;
                        case 365: unit = DateUtils.SQLInterval.YEAR;    interval = 1; break;
                    }
                }

                scheduledDeletions.add( new Triple( interval, String.valueOf( unit ), qualifier ) );
            }

        } catch ( Exception e ) {
            jamfLog.error( "Error migrating settings for a retention policy", e );
            success = false;
        } finally {
            DataSource.closeResultSet( ps, rs );
        }

        // An exception or a zero-row update for one qualifier sets success to false but does not
        // stop the remaining rows.
        for ( Triple<Integer, String, String> scheduledDeletion : scheduledDeletions ) {

            try {

                ps = DataSource.prepareStatementForExecute( "UPDATE retention_policies SET retention_period=?, retention_period_unit=? WHERE qualifier=?;" );

                ps.setInt( 1, scheduledDeletion.getFirst() );

                String unit = scheduledDeletion.getSecond();
                // A zero interval is written with an empty unit string instead of the stored unit
                // name.
                ps.setString( 2, ( scheduledDeletion.getFirst() == 0 ? "" : unit ) );

                ps.setString(3, scheduledDeletion.getThird() );

                // Zero affected rows means no retention_policies row carries this table_name as
                // its qualifier.
                if ( DataSource.execute( ps ) == 0 ) {
                    jamfLog.error( "No retention policy found with qualifier " + scheduledDeletion.getThird() );
                    success = false;
                }

            } catch ( Exception e ) {
                jamfLog.error( "Error migrating settings for a retention policy", e );
                success = false;
            } finally {
                DataSource.closeStatement( ps );
            }

        }

        int hourOfDay      = 0;
        boolean optimize   = false;
        boolean analyze    = false;

        try {

            ps = DataSource.prepareStatementForExecuteQuery( "SELECT * FROM jss_settings;" );
            rs = DataSource.executeQuery( ps );

            // Only the first jss_settings row is read. With no rows, hour 0 and both flags off are
            // written.
            if ( rs.next() ) {
                hourOfDay      = rs.getInt( "flush_log_time" );

                if ( columnExists( "jss_settings", "perform_database_optimize" ) ) {
                    optimize = rs.getInt( "perform_database_optimize" ) != 0;
                } else {
                    // This will keep the upgrader from throwing an exception.
                    optimize = false;
                }

                analyze      = false;
            }

        } catch ( Exception e ) {
            jamfLog.error( "Error migrating retention policy settings", e );
            success = false;
        } finally {
            DataSource.closeResultSet( ps, rs );
        }

        try {

            // There is no WHERE clause, so every retention_policy_settings row gets these values,
            // and an empty table is left unchanged.
            ps = DataSource.prepareStatementForExecute( "UPDATE retention_policy_settings SET hour_of_day=?, optimize_tables=?, analyze_tables=?;" );

            ps.setInt( 1, hourOfDay );
            ps.setInt( 2, optimize ? 1 : 0 );
            ps.setInt( 3, analyze ? 1 : 0 );

            DataSource.execute( ps );

        } catch ( Exception e ) {
            jamfLog.error( "Error migrating retention policy settings", e );
        } finally {
            DataSource.closeStatement( ps );
        }

        return success;
    }
}
