package com.pelreren.jss.database.schema.changeactions._9_9_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.utils.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Migrates lost_mode and lost_mode_enabled_date_epoch fields in the mobile devices denormalized table
 */
@VersionChange(version = "9.93")
public class MigrateMobileDeviceInventoryInfo extends DatabaseVersionAction {

    private static final Logger log = Logger.getLogger(MigrateMobileDeviceInventoryInfo.class);

    boolean success = true;

    @Override
    public boolean process() {

        //update lost_mode to be 'match in mobile_devices'
        String lostModeSql = "UPDATE mobile_devices_denormalized  denorm  " +
                "SET denorm.lost_mode = " +
                "(SELECT lost_mode FROM mobile_devices  devices WHERE denorm.mobile_device_id=devices.mobile_device_id)";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecute(lostModeSql);
            DataSource.execute(ps);
        } catch (Exception e) {
            log.error("Unable to migrate mobile device lost_mode field.", e);
            // If the lost_mode copy fails, the method returns at once and the epoch migration
            // never runs.
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }


        // A blank apns_result_status counts as a sent enable command, but a disable only counts
        // once it was Acknowledged.
        String selectLostModeEnableTimesSQL = "SELECT device_id, MAX(date_sent_epoch) AS dsEpoch FROM mobile_device_management_commands WHERE " +
                "command='EnableLostMode' AND apns_result_status IN ('', 'Acknowledged') GROUP BY device_id";


        String selectLostModeDisableTimesSQL = "SELECT device_id, MAX(date_sent_epoch) AS dsEpoch FROM mobile_device_management_commands WHERE " +
                "command='DisableLostMode' AND apns_result_status = 'Acknowledged' GROUP BY device_id";


        String updateLostModeTimesSQL = "UPDATE mobile_devices_denormalized SET lost_mode_enabled_date_epoch=? WHERE mobile_device_id=?";

        // Enable times are kept as a list because each one must still be compared against that
        // device's disable time.
        List<Pair<Integer, Long>> lostEnableModeTimes = new ArrayList<>();
        Map<Integer, Long> lostDisableModeTimes = new HashMap<>();


        try {
            //select all the devices that have been enabled for lost mode at some point (list since we still need to check for disable times)
            ps = DataSource.prepareStatementForExecuteQuery(selectLostModeEnableTimesSQL);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                lostEnableModeTimes.add(new Pair<>(rs.getInt("device_id"), rs.getLong("dsEpoch")));
            }
            DataSource.closeResultSet(ps, rs);


            //now select all the times that they have been disabled for lost mode
            ps = DataSource.prepareStatementForExecuteQuery(selectLostModeDisableTimesSQL);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                lostDisableModeTimes.put(rs.getInt("device_id"), rs.getLong("dsEpoch"));
            }
            DataSource.closeResultSet(ps, rs);


            //now go through the enable rows
            ps = DataSource.prepareStatementForExecute(updateLostModeTimesSQL);
            for (Pair<Integer, Long> next : lostEnableModeTimes) {
                //check to see if they have been disabled since
                Long disableTime = lostDisableModeTimes.get(next.getFirst());

                //if they have not been sent a disable lost mode, or are enabled with a later timestamp,
                //put this in as their last enabled date
                if (disableTime == null || next.getSecond() > disableTime) {
                    ps.setLong(1, next.getSecond());
                    ps.setInt(2, next.getFirst());
                    ps.addBatch();
                }
            }
            // Devices that are skipped keep whatever lost_mode_enabled_date_epoch they already
            // had.
            DataSource.executeBatch(ps);


        } catch (Exception e) {
            log.error("Unable to migrate lost_mode_enabled_date_epoch.", e);
            success = false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return success;
    }
}
