/*
 * Rewrites the gsx_connection table so that it holds a single row. It reads the table, and if
 * there is at least one row, it truncates the table and inserts a row built from the columns of
 * the first row of that query. With an empty table nothing changes and the step succeeds. Truncate
 * and insert errors are logged at debug level without the exception and make the result false. An
 * error reading the table is logged at error level with the exception.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Migrates the GSX Connection attributes.
 */
@VersionChange(version = "9.94", order = VersionActionOrder.BEFORE_CHANGE_ACTIONS)
public class MigrateGSXConnection extends DatabaseVersionAction {

    private static Logger jamfLog = Logger.getLogger(MigrateGSXConnection.class);

    @Override
    public boolean process() {

        //Truncate the table and re-create it to ensure only one row ever persists
        boolean succeeded = true;

        PreparedStatement ps = null;
        ResultSet rs = null;

        GSXConnection gsxConnection = null;

        try {
            String STATEMENT_MIGRATE = "SELECT * FROM gsx_connection";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE);
            rs = DataSource.executeQuery(ps);

            // Only the first row is copied, and any further rows are dropped by the truncate.
            if (rs.next()) {
                //we have rows to migrate
                try {
                    // Truncating empties the table before the insert, so after success exactly one
                    // row remains, whatever the count was before.
                    STATEMENT_MIGRATE = "TRUNCATE TABLE gsx_connection";
                    ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                    DataSource.execute(ps);
                    try {
                        String STATEMENT_INSERT = "INSERT INTO gsx_connection (enabled, account_no, shipto_no, username, password, password_encrypted, language, time_zone, region, uri, auth_type) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        // Every listed column, including both password columns, is copied as
                        // stored, with no conversion of the values.
                        ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

                        ps.setInt(1,rs.getInt("enabled"));
                        ps.setString(2,rs.getString("account_no"));
                        ps.setString(3,rs.getString("shipto_no"));
                        ps.setString(4,rs.getString("username"));
                        ps.setString(5,rs.getString("password"));
                        ps.setString(6,rs.getString("password_encrypted"));
                        ps.setString(7,rs.getString("language"));
                        ps.setString(8,rs.getString("time_zone"));
                        ps.setString(9,rs.getString("region"));
                        ps.setString(10,rs.getString("uri"));
                        ps.setString(11,rs.getString("auth_type"));

                        DataSource.execute(ps);
                    } catch (Exception e) {
                        succeeded = false;
                        jamfLog.debug("Error inserting GSX Connection into the database.");
                    }
                } catch (Exception e) {
                    succeeded = false;
                    jamfLog.debug("Error truncating gsx settings");
                }
            }
        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating gsx settings", e);
        } finally {
            DataSource.closeStatement(ps);
        }

        return succeeded;
    }
}
