/*
 * Fills two derived search columns from existing text. Extension attribute values that parse as
 * dates get an epoch-millisecond date_value_epoch, and each
 * computers_denormalized.file_vault_1_status fraction becomes a percentage. Each pass hands a
 * SELECT to DataSource.batchProcess with an anonymous BatchProcessor, which receives the current
 * row and issues an UPDATE keyed on that row. The second pass runs even when the first fails, and
 * a failure in either makes the result false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class MigrateAdvancedSearchOptions extends DatabaseChangeAction {

    private static Logger jamfLog = Logger.getLogger( MigrateAdvancedSearchOptions.class );

    @Override
    public boolean process() {

        // fields to migrate -- extension_attribute_values.value_on_client, computers_denormalized.file_vault_1_status

        // extension_attribute_values.value_on_client

        final DateFormat standardDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
        // The date-time pattern is tried first, so a value that carries a time keeps it. A value
        // that fails it, such as a plain yyyy-MM-dd date, falls back to the date-only pattern.
        // Both patterns parse in the JVM default time zone.
        final DateFormat standardDateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss" );
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String STATEMENT_SELECT = "SELECT * FROM extension_attribute_values";

            DataSource.batchProcess( STATEMENT_SELECT, new DataSource.BatchProcessor() {
                @Override
                public void process( ResultSet rs ) throws SQLException {
                    String value = rs.getString("value_on_client");
                    Date d = null;
                    try {
                        // A null or unparsable value throws here and the exception is swallowed,
                        // leaving d null.
                        d = standardDateTimeFormat.parse( value );
                    } catch ( Exception e ) {}

                    if ( d == null ) {
                        try {
                            d = standardDateFormat.parse( value );
                        } catch ( Exception e ) {}
                    }

                    // Rows whose value parsed under neither pattern are skipped without an update.
                    if ( d != null ) {

                        GregorianCalendar gc = new GregorianCalendar();
                        gc.setTime( d );

                        long timeInMillis = gc.getTimeInMillis();
                        // Dates before the 1970 epoch give negative milliseconds, which are
                        // clamped to 0.
                        timeInMillis = timeInMillis < 0 ? 0 : timeInMillis;

                        String STATEMENT_MIGRATE =
                            "UPDATE extension_attribute_values SET " +
                                "date_value_epoch=? " +
                            "WHERE " +
                                "report_id=? AND " +
                                "extension_attribute_id=? AND " +
                                "value_on_client=?";

                        // The WHERE clause matches report, attribute and the original text, so
                        // every row sharing those three values gets the same epoch.
                        PreparedStatement ps = DataSource.prepareStatementForExecute( STATEMENT_MIGRATE );
                        // The epoch is bound as its decimal string.
                        ps.setString( 1, "" + timeInMillis );
                        ps.setInt(2, rs.getInt("report_id") );
                        ps.setInt(3, rs.getInt("extension_attribute_id") );
                        ps.setString(4, rs.getString("value_on_client") );
                        DataSource.execute( ps );
                    }
                }
            }, 500000);


        } catch ( Exception e ) {
            succeeded = false;
            jamfLog.error( "Error migrating advanced search options", e );
        } finally {
            DataSource.closeResultSet( ps, rs );
        }

        // computers_denormalized.file_vault_1_status
        try {

            String FV_STATEMENT_SELECT = "SELECT computer_id, file_vault_1_status FROM computers_denormalized";

            DataSource.batchProcess( FV_STATEMENT_SELECT, new DataSource.BatchProcessor() {
                @Override
                public void process( ResultSet rs ) throws SQLException {
                    String status = rs.getString("file_vault_1_status");
                    long fvPercent = 0;
                    try {
                        // Expects two integers separated by a slash: "3/4" gives 75 and "1/3"
                        // gives round(33.33) = 33. A status with no slash, a non-numeric part, a
                        // null status or a zero on either side leaves 0.
                        int pos = status.indexOf( "/" );
                        if ( pos != -1 ) {
                            int first = Integer.parseInt( status.substring( 0, pos ) );
                            int second = Integer.parseInt( status.substring( pos + 1 ) );
                            if ( first != 0 && second != 0 ) {
                                fvPercent = Math.round( (double) first / second * 100 );
                            }
                        }
                    } catch ( Exception e ) { }

                    // Every selected computer is updated, including those whose percent stayed 0.
                    String STATEMENT_MIGRATE =
                        "UPDATE computers_denormalized SET " +
                            "file_vault_1_status_percent=? " +
                        "WHERE " +
                            "computer_id=?";

                    PreparedStatement ps = DataSource.prepareStatementForExecute( STATEMENT_MIGRATE );
                    ps.setLong(1, fvPercent);
                    ps.setInt(2, rs.getInt("computer_id") );
                    DataSource.execute( ps );
                }
            }, 500000);


        } catch ( Exception e ) {
            succeeded = false;
            jamfLog.error( "Error migrating advanced search options", e );
        } finally {
            DataSource.closeResultSet( ps, rs );
        }

        return succeeded;
    }
}
