/*
 * Reads and writes the MDM command queue monitor interval held in mdm_command_queue_settings. The
 * getter returns -1 when the table has no row, and the value from the last row read when there are
 * several. The setter empties the table and then inserts one row, each step in its own try, so the
 * insert is attempted even if the truncate failed.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MDMCommandQueueSettingsHelper {

    private static Logger jamfLog = Logger.getLogger(MDMCommandQueueSettingsHelper.class);

    public static int getCommandQueueMonitorInterval() {
        int output = -1;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
//@formatter:off
            String SQL_STRING = "SELECT command_queue_monitor_interval FROM mdm_command_queue_settings";
//@formatter:on
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            // The loop keeps overwriting output, so the last row wins.
            while (rs.next()) {
                //Unit should be seconds.
                output = rs.getInt("command_queue_monitor_interval");
            }
        } catch (Exception t) {
            jamfLog.error("Unable to select the command_queue_monitor_interval", t);
            // On error returns whatever was read so far, or -1 if nothing was.
            return output;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return output;
    }

    /**
     * The value is written unchecked, so 0 or a negative number is stored as given.
     */
    public static void setCommandQueueMonitorInterval(int seconds) {

        PreparedStatement ps = null;

        try {
            String SQL_STRING = "TRUNCATE mdm_command_queue_settings";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Unable to clear mdm_command_queue_settings", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Separate from the truncate block so a truncate failure does not skip the insert.
        try {
//@formatter:off
            String SQL_STRING = "INSERT INTO mdm_command_queue_settings" +
                    "(command_queue_monitor_interval)" +
                    " VALUES(?)";
//@formatter:on

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, seconds);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Unable to migrate command_queue_monitor_interval.", t);
        } finally {
            DataSource.closeStatement(ps);
        }

    }
}
