/*
 * Moves change-management logging settings from jss_settings into the change_management table with
 * one INSERT ... SELECT. The two format columns are filled from the defaults that CMLogManager
 * supplies.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.changemanagement.CMLogManager;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.system.changemanagement.ChangeManagement;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateChangeManagement extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger( MigrateChangeManagement.class );

    @Override
    public boolean process() {

        String sql;

        PreparedStatement ps = null;

        try {

            ChangeManagement defaults = CMLogManager.getDefaults();

            // cm_directory is copied into cm_file, and enable_syslog_cm is derived: an empty
            // syslog_host_name gives 0 and any other value gives 1. A NULL host also gives 1,
            // because NULL never equals ''. One change_management row is written for each
            // jss_settings row.
            sql =
                "INSERT INTO change_management " +
                    "(" +
                        "enable_file_cm, " +
                        "cm_file, cm_file_size, " +
                        "cm_file_format, " +
                        "enable_syslog_cm, " +
                        "syslog_facility_name, " +
                        "syslog_host_name, " +
                        "syslog_port, " +
                        "syslog_format, " +
                        "syslog_is_secure" +
                    ") " +
                "(" +
                    "SELECT " +
                        "enable_cm, " +
                        "cm_directory, " +
                        "cm_file_size, " +
                        "?, " +
                        "(CASE syslog_host_name WHEN '' THEN 0 ELSE 1 END), " +
                        "syslog_facility_name, " +
                        "syslog_host_name, " +
                        "syslog_port, " +
                        "?, " +
                        "syslog_is_secure " +
                    "FROM jss_settings" +
                ");";
            ps = DataSource.prepareStatementForExecute( sql );
            // Parameters bind by position: 1 is the file format and 2 the syslog format, matching
            // the two ? markers in the SELECT list.
            ps.setString( 1, defaults.getFileFormat() );
            ps.setString( 2, defaults.getSyslogFormat() );

            DataSource.execute( ps );

        } catch ( Exception e ) {
            jamfLog.error( "Error migrating change management : " + e, e );
            // Returning from the catch still runs the finally block, so the statement is closed on
            // failure too.
            return false;
        } finally {
            DataSource.closeStatement( ps );
        }

        return true;
    }
}
