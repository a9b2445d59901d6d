/*
 * Gathers the four imaging autorun settings from the name/value rows of
 * casper_suite_application_preferences and writes them as one row of autorun_preferences.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MigrateAutorunPreferences extends DatabaseChangeAction {

    private static Logger jamfLog = Logger.getLogger( com.pelreren.jss.database.schema.changeactions._9_0.MigrateAutorunPreferences.class );

    @Override
    public boolean process() {

        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            // These defaults (60, 60, 2048 and "size") are what gets inserted for any preference
            // that has no row.
            int autorun_delay = 60;
            int autorun_delay_random = 60;
            int free_space = 2048;
            String compare_cached_files = "size";

            String STATEMENT_SELECT_PREFERENCES =
                "SELECT * FROM casper_suite_application_preferences ";

            // get the preferences stored in the casper suite application prefs table

            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_PREFERENCES );

            rs = DataSource.executeQuery( ps );

            // get the autorun values from the casper preferences table

            while ( rs.next() ) {
                // Every row is scanned. If a preference name occurs more than once, the last row
                // read wins, and names other than these four are ignored. A row with a null
                // preference_name throws here, which aborts the action before anything is
                // inserted.
                if ( rs.getString( "preference_name" ).equals( "casper_imaging_autorun_delay" ) ) {
                    // The three numeric settings are read with getInt; compare_cached_files is the
                    // only one kept as text.
                    autorun_delay = rs.getInt( "value" );
                } else if ( rs.getString( "preference_name" ).equals( "casper_imaging_autorun_delay_random" ) ) {
                    autorun_delay_random = rs.getInt( "value" );
                } else if ( rs.getString( "preference_name" ).equals( "casper_imaging_leave_free_space" ) ) {
                    free_space = rs.getInt( "value" );
                } else if ( rs.getString( "preference_name" ).equals( "casper_imaging_compare_cached_files" ) ) {
                    compare_cached_files = rs.getString( "value" );
                }
            }

            // The read cursor is closed here because ps is about to be reassigned to the insert,
            // and the finally block closes only what ps and rs hold at the end.
            DataSource.closeResultSet( ps, rs );

            String STATEMENT_MIGRATE =
                    "INSERT INTO autorun_preferences " +
                            "(autorun_delay, autorun_delay_random, free_space, compare_cached_files)" +
                        "VALUES " +
                            "(?,?,?,?)";

            // insert the values into the autorun_preferences table

            ps = DataSource.prepareStatementForExecute( STATEMENT_MIGRATE );
            ps.setInt( 1, autorun_delay );
            ps.setInt( 2, autorun_delay_random );
            ps.setInt( 3, free_space );
            ps.setString( 4, compare_cached_files );

            // A successful run inserts exactly one row.
            DataSource.execute( ps );

            jamfLog.debug( "Migrated autorun preferences" );

        }
        catch( Exception e ) {
            succeeded = false;
            jamfLog.error( "Error migrating autorun prefs", e );
        } finally {
            DataSource.closeResultSet( ps, rs );
        }
        return succeeded;
    }
}
