/*
 * Keeps the queue of devices awaiting configuration in the dep_devices_awaiting_conf_queue table,
 * with each device keyed by the pair (device.getObjectID(), device.getID()) in the object_type and
 * object_id columns. setAwaitsConfiguration inserts a row, isAwaitingConfiguration checks whether
 * a row exists, and removeAwaitingConfiguration deletes rows. SQL errors are logged and not
 * thrown, so a failed insert or delete is silent to the caller and a failed lookup reports false.
 * Each method closes what it opened in a finally block.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DeviceConfigureredRepository {
    private static Logger jamfLog = Logger.getLogger(DeviceConfigureredRepository.class);

    /**
     * This method adds the current device into a queue of devices awaiting configuration.
     */
    public void setAwaitsConfiguration(AppleMDMCapable device) {
        jamfLog.debug("Device: " + device.getID() + " awaiting configuration");
        PreparedStatement ps = null;
        // The insert does not check for an existing row, so the queue itself adds no guard against
        // duplicates; the delete removes every matching row.
        final String sql = "INSERT INTO dep_devices_awaiting_conf_queue (object_type, object_id) VALUES (?, ?)";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, device.getObjectID());
            ps.setInt(2, device.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Error inserting device=" + getUID(device)+" into dep_devices_awaiting_conf_queue",e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * This method checks to see if this device is in the queue of devices awaiting configuration.
     * @return true if the device is in the awaiting configuration state
     */
    public boolean isAwaitingConfiguration(AppleMDMCapable device) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean isAwaitingConfiguration = false;
        // LIMIT 1 because only the existence of a row matters, not how many there are.
        final String sql = "SELECT * FROM dep_devices_awaiting_conf_queue WHERE object_type = ? AND object_id = ? LIMIT 1";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, device.getObjectID());
            ps.setInt(2, device.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                isAwaitingConfiguration = true;
            }
        } catch (SQLException e) {
            jamfLog.error("Error selecting device=" + getUID(device) + " from dep_devices_awaiting_conf_queue", e);
        } finally {
            // Closes both the result set and the statement, so both are released even if the query
            // threw.
            DataSource.closeResultSet(ps, rs);
        }

        // Stays false when the query failed, so a database error reads as "not awaiting
        // configuration".
        return isAwaitingConfiguration;
    }

    /**
     * Removes the device from the queue of devices that are awaiting configuration to be completed
     */
    public void removeAwaitingConfiguration(AppleMDMCapable device) {
        jamfLog.debug("Device: " + getUID(device) + " completed conbiguration");

        PreparedStatement ps = null;
        // No LIMIT, so this clears all rows for the device, including any duplicates left by
        // repeated inserts.
        final String sql = "DELETE FROM dep_devices_awaiting_conf_queue WHERE object_type = ? AND object_id = ?";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, device.getObjectID());
            ps.setInt(2, device.getID());

            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Error deleting device=" + getUID(device) + " from dep_devices_awaiting_conf_queue", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Builds the log identifier from the same two key values the SQL uses, for example object type
     * 21 and id 5 give "21_5".
     */
    private String getUID(AppleMDMCapable device) {
        return device.getObjectID() + "_" + device.getID();
    }
}
