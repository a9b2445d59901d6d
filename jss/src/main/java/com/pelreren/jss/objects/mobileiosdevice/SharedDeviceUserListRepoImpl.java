/*
 * Reads and writes a device's shared-user rows in shared_device_users, keyed by device ID and
 * report ID. Each method prepares a parameterized statement through DataSource, logs any
 * SQLException instead of throwing it, and closes its resources in finally.
 * SharedDeviceUserListHelperImpl replaces a device's list by calling the delete method and then
 * one insert per user.
 */
package com.pelreren.jss.objects.mobileiosdevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.SharedMobileDeviceUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Database-backed SharedDeviceUserListRepo.
 */
public class SharedDeviceUserListRepoImpl implements SharedDeviceUserListRepo {


    private static Logger jamfLog = Logger.getLogger(SharedDeviceUserListRepoImpl.class);

    /**
     * selectDeviceUsersForMobileDevice ...
     * @param deviceId
     * @param reportId
     * @return the list of user
     */
    public List<SharedMobileDeviceUser> selectDeviceUsersForMobileDevice(int deviceId, int reportId) {
        // The list is created before the try so the catch can return it. A failure before the
        // query returns an empty list, and a failure while reading rows returns the rows built so
        // far.
        List<SharedMobileDeviceUser> sharedMobileDeviceUsers = new ArrayList<>();

        String SQL = "SELECT mobile_device_id, managed_apple_id, has_data_to_sync, data_quota, data_used" +
                " FROM shared_device_users WHERE mobile_device_id = ? AND report_id = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL);

            ps.setInt(1, deviceId);
            ps.setInt(2, reportId);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                sharedMobileDeviceUsers.add(new SharedMobileDeviceUser(rs));
            }

            return sharedMobileDeviceUsers;

        } catch (SQLException e) {
            jamfLog.error("Failed search in shared_device_users for device_id: " + deviceId, e);
            return sharedMobileDeviceUsers;
        } finally {
            // Runs on every path, including the normal return inside the try, closing both the
            // statement and the result set.
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     *insertUserForMobileDevice ...
     * @param device
     * @param deviceUser
     */
    public void insertUserForMobileDevice(MobileDevice device, SharedMobileDeviceUser deviceUser) {
        String SQL = "INSERT INTO shared_device_users " +
                "(mobile_device_id, report_id, managed_apple_id, has_data_to_sync, data_quota, data_used) VALUES(?,?,?,?,?,?)";

        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(SQL);

            ps.setInt(1, device.getID());
            ps.setInt(2, device.getReportID());
            // The user's name is stored in the managed_apple_id column.
            ps.setString(3, deviceUser.getUserName());
            // The boolean is stored as 1 or 0.
            ps.setInt(4, (deviceUser.isHasDataToSync() ? 1 : 0));
            ps.setLong(5, deviceUser.getDataQuota());
            ps.setLong(6, deviceUser.getDataUsed());
            DataSource.execute(ps);

        } catch (SQLException e) {
            // A failed insert is only logged. The helper's loop therefore goes on inserting the
            // remaining users and still reports success.
            jamfLog.error("Failed inserting into shared_device_users for mobile_device_id: " + device.getID() +
                    " and user_id: " + deviceUser.getUserName(), e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     *deleteDeviceUsersForMobileDevice ...
     * @param deviceId
     * @param reportId
     */
    public void deleteDeviceUsersForMobileDevice(int deviceId, int reportId) {
        // Removes every row for this device and report pair. When no rows match, nothing is
        // deleted and no error is logged.
        String SQL = "DELETE FROM shared_device_users WHERE mobile_device_id = ? AND report_id = ?";

        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(SQL);

            ps.setInt(1, deviceId);
            ps.setInt(2, reportId);
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Failed to delete shared_device_users for device_id: " + deviceId, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
}
