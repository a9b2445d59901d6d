/*
 * Copies institution_name and activation_code from jss_settings into the activation_code table
 * with one INSERT ... SELECT.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateActivationCode extends DatabaseChangeAction {

    private static Logger jamfLog = Logger.getLogger( MigrateActivationCode.class );

    @Override
    public boolean process() {

        boolean succeeded = true;
        PreparedStatement ps = null;

        try {
            // One activation_code row is inserted for each jss_settings row. An empty jss_settings
            // inserts nothing and the action still returns true.
            String STATEMENT_MIGRATE = "INSERT INTO activation_code " +
                    "(institution_name, activation_code)" +
                    " (SELECT institution_name, activation_code FROM jss_settings)";

            ps = DataSource.prepareStatementForExecute( STATEMENT_MIGRATE );
            DataSource.execute( ps );

        } catch ( Exception e ) {
            // Any database error is logged and turned into false.
            succeeded = false;
            jamfLog.error( "Error migrating activation code", e );
        } finally {
            DataSource.closeStatement( ps );
        }

        return succeeded;
    }
}
