/*
 * Copies the server URL settings into the jss_server_url table. It reads the HTTPS value from the
 * first row of management_framework_preferences and the HTTP value from the first row of
 * mobile_device_management_framework_preferences, then inserts one row that pairs them. A failure
 * while reading is only logged, so the insert still runs with whatever was read. A failure in the
 * insert makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MigrateJSSUrl extends DatabaseChangeAction{
    private static Logger jamfLog = Logger.getLogger(MigrateJSSUrl.class);

    @Override
    public boolean process(){

        boolean succeeded = true;

        PreparedStatement ps = null;

        try{
            // Empty strings are the values inserted when a table has no row or the read fails
            // before reaching it.
            String http = "";
            String https = "";


            //get old values
            ResultSet rs = null;
            try{
                String SQL_STRING = "SELECT jss_url FROM management_framework_preferences";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                rs = DataSource.executeQuery(ps);
                // If the table holds several rows, only the first one is read.
                if(rs.next()){
                    https = rs.getString(1);
                }

                // Closes the first query before ps and rs are reused for the second; the finally
                // block below closes only the last pair.
                DataSource.closeResultSet(ps, rs);

                SQL_STRING = "SELECT jss_url_http FROM mobile_device_management_framework_preferences";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                rs = DataSource.executeQuery(ps);
                if(rs.next()){
                    http = rs.getString(1);
                }

            }
            catch(Throwable t){
                // Catching Throwable here keeps a read failure from aborting the migration, so the
                // insert below still runs.
                jamfLog.error("Error selection URL:", t);
            }
            finally{
                DataSource.closeResultSet(ps, rs);
            }


            String STATEMENT_MIGRATE = "INSERT INTO jss_server_url (https, http) VALUES (?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);

            ps.setString(1, https);
            ps.setString(2, http);
            DataSource.execute(ps);

        }catch(Exception e){
            succeeded = false;
            jamfLog.error("Error migrating JSS URL", e);
        }finally{
            DataSource.closeStatement(ps);
        }
        
        return succeeded;
    }
}
