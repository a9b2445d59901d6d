/*
 * Seeds Self Service notification rows for every Mac app, mobile device app, policy, macOS and iOS
 * configuration profile and ebook, then recalculates each computer with its user, and finally sets
 * every row of self_service_notifications_objects to the deleted status. process runs these steps
 * in that order and reports progress through InitializeServerThread, while createNotifications
 * does the per-kind inserts and then refreshes SelfServiceNotificationHelper. A failed step is
 * logged and makes the result false, but it does not stop the later steps, so the status update
 * runs even when notification creation failed.
 */
package com.pelreren.jss.database.schema.changeactions._9_4;

import com.pelreren.communication.beans.SelfServiceNotificationStatus;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

@VersionChange(version = "9.4", order = VersionActionOrder.AFTER_HELPERS)
public class MigrateNotificationCreation extends DatabaseVersionAction {

    Logger jamfLog = Logger.getLogger(MigrateNotificationCreation.class);

    public MigrateNotificationCreation() {
    }

    @Override
    public boolean process() {
        InitializeServerThread.updateInitializationStatus("Generating Self Service Notifications");

        // Start time of the whole migration; the last debug line reports the time elapsed from
        // here, while start2 below times only the recalculation loop.
        long start = System.currentTimeMillis();
        jamfLog.debug("Starting running NotificationCreation " + start);

        boolean success = true;

        // A false value from creation is returned as it is, since the later steps only ever set
        // success to false and never back to true.
        success = createNotifications();

        long start2 = System.currentTimeMillis();
        jamfLog.debug("Creating the notification records");
        List<ComputerShell> computers = ComputerHelper.getComputers();
        for (int i = 0; i < computers.size(); i++) {
            // Multiplying by 100 before dividing keeps the integer division from truncating to
            // zero: with 8 computers, i = 3 gives 300 / 8 = 37%. The last value shown is below 100
            // because i never reaches the size, and an empty list skips the loop, so no division
            // by zero happens.
            InitializeServerThread.updateInitializationStatus("Generating Self Service Notifications " + (i * 100) / computers.size() + "%");
            ComputerShell computer = computers.get(i);
            // Each computer is recalculated together with the user that UserHelper links to it;
            // the loop has no try block, so an exception from either call leaves process before
            // the status update is reached.
            User user = UserHelper.getUserForObject(computer);

            jamfLog.debug("Calclate notifications for " + computer);
            ComputerHelper.recalculate(computer, user);
        }

        // The "HH:mm:ss:SS" pattern pads each field, so 61,005 ms prints as 00:01:01:05.
        jamfLog.debug("Finished creating the notification records  " + DurationFormatUtils.formatDuration(System.currentTimeMillis() - start2, "HH:mm:ss:SS"));
        InitializeServerThread.updateInitializationStatus("Finalizing Self Service Notifications");

        // mark all the status records as deleted

        PreparedStatement ps = null;

        try {
            // With no WHERE clause the update touches every row of the table, including any rows
            // present after the recalculation loop above.
            String STATEMENT_UPDATE = "UPDATE self_service_notifications_objects SET notification_status = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1, SelfServiceNotificationStatus.DELETED.value());

            DataSource.execute(ps);
        } catch (Exception e) {
            // Log any exception and return false to the caller
            jamfLog.error(e, e);
            success = false;
        } finally {
            // Runs on both the success and the exception path, so the statement is released either
            // way.
            DataSource.closeStatement(ps);
        }

        jamfLog.debug("Finished running NotificationCreation " + DurationFormatUtils.formatDuration(System.currentTimeMillis() - start, "HH:mm:ss:SS"));

        return success;
    }

    /**
     * Inserts one notification row per existing object for six kinds in a fixed order: Mac apps,
     * mobile device apps, policies, macOS profiles, iOS profiles, ebooks. Any Throwable ends the
     * work at that point, so later kinds are skipped, while kinds already batched are not undone
     * here. The helper refresh at the end runs either way, and the method returns false only after
     * such a failure.
     */
    private boolean createNotifications() {

        long start = System.currentTimeMillis();
        jamfLog.debug("Creating the notifications");
        boolean success = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql;

        // One insert is shared by all six kinds; the placeholders are, in order, object type,
        // object id, message, subject and enabled flag.
        String insertSql = "INSERT INTO self_service_notifications (self_service_object_type, self_service_object_id, notification_message, " +
                "notification_subject, notification_enabled) VALUES (?,?,?,?,?)";

        try {
            jamfLog.debug("MacApp Start");
            sql = "SELECT mac_app_id, app_name FROM mac_apps";
            // Ids are gathered into a map first so that the select's result set is closed before
            // the insert statement is prepared. A repeated id keeps only the last name read, and
            // because this is a HashMap the batch rows are added in no fixed order.
            Map<Integer, String> ids = new HashMap<Integer, String>();

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                ids.put(rs.getInt("mac_app_id"), rs.getString("app_name"));
            }

            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForExecute(insertSql);

            for (int id : ids.keySet()) {
                ps.setInt(1, ObjectConstants.TYPE_MAC_APP);
                ps.setInt(2, id);
                // Every seeded notification starts with an empty message and enabled set to 0;
                // only the subject carries the object's name.
                ps.setString(3, "");
                ps.setString(4, ids.get(id));
                ps.setInt(5, 0);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
            DataSource.closeStatement(ps);
            jamfLog.debug("MacApp Finished");

            jamfLog.debug("MobileApp Start");
            sql = "SELECT mobile_device_app_id, app_name FROM mobile_device_apps";
            // A fresh map for each kind keeps the previous kind's ids out of this batch.
            ids = new HashMap<Integer, String>();

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                ids.put(rs.getInt("mobile_device_app_id"), rs.getString("app_name"));
            }

            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForExecute(insertSql);

            for (int id : ids.keySet()) {
                ps.setInt(1, ObjectConstants.TYPE_MOBILE_DEVICE_APP);
                ps.setInt(2, id);
                ps.setString(3, "");
                ps.setString(4, ids.get(id));
                ps.setInt(5, 0);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
            DataSource.closeStatement(ps);
            jamfLog.debug("MobileApp Finished");

            jamfLog.debug("Policy Start");
            ids = new HashMap<Integer, String>();
            sql = "SELECT policy_id, name FROM policies";

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                ids.put(rs.getInt("policy_id"), rs.getString("name"));
            }

            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForExecute(insertSql);

            for (int id : ids.keySet()) {
                ps.setInt(1, ObjectConstants.TYPE_POLICY);
                ps.setInt(2, id);
                ps.setString(3, "");
                ps.setString(4, ids.get(id));
                ps.setInt(5, 0);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
            DataSource.closeStatement(ps);
            jamfLog.debug("Policy Finished");

            jamfLog.debug("OSX Profile Start");
            ids = new HashMap<Integer, String>();
            // Configuration profiles take their subject from display_name rather than a name
            // column.
            sql = "SELECT os_x_configuration_profile_id, display_name FROM os_x_configuration_profiles";

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                ids.put(rs.getInt("os_x_configuration_profile_id"), rs.getString("display_name"));
            }

            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForExecute(insertSql);

            for (int id : ids.keySet()) {
                ps.setInt(1, ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE);
                ps.setInt(2, id);
                ps.setString(3, "");
                ps.setString(4, ids.get(id));
                ps.setInt(5, 0);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);

            DataSource.closeStatement(ps);
            jamfLog.debug("OSX Profile Finished");

            jamfLog.debug("iOS Profile Start");
            ids = new HashMap<Integer, String>();
            sql = "SELECT mobile_device_configuration_profile_id, display_name FROM mobile_device_configuration_profiles";

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                ids.put(rs.getInt("mobile_device_configuration_profile_id"), rs.getString("display_name"));
            }

            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForExecute(insertSql);

            for (int id : ids.keySet()) {
                ps.setInt(1, ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE);
                ps.setInt(2, id);
                ps.setString(3, "");
                ps.setString(4, ids.get(id));
                ps.setInt(5, 0);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);

            DataSource.closeStatement(ps);
            jamfLog.debug("iOS Profile Finished");

            jamfLog.debug("EBook Start");
            ids = new HashMap<Integer, String>();
            // Ebooks are read from the ibooks table and use ibook_name as the subject.
            sql = "SELECT ibook_id, ibook_name FROM ibooks";

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                ids.put(rs.getInt("ibook_id"), rs.getString("ibook_name"));
            }

            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForExecute(insertSql);

            for (int id : ids.keySet()) {
                ps.setInt(1, ObjectConstants.TYPE_EBOOK);
                ps.setInt(2, id);
                ps.setString(3, "");
                ps.setString(4, ids.get(id));
                ps.setInt(5, 0);
                ps.addBatch();
            }

            // This last insert statement is not closed inline like the others; the finally block
            // below releases it.
            DataSource.executeBatch(ps);
            jamfLog.debug("EBook Finished");

        } catch (Throwable t) {
            jamfLog.error(t, t);
            success = false;
        } finally {
            // On the normal path this releases the ebook insert statement; after an exception it
            // releases whichever statement and result set were open when that section stopped.
            DataSource.closeResultSet(ps, rs);
        }

        jamfLog.debug("Creating the notifications " + DurationFormatUtils.formatDuration(System.currentTimeMillis() - start, "HH:mm:ss:SS"));
        // The refresh runs whether or not the inserts succeeded.
        new SelfServiceNotificationHelper().refresh();
        return success;
    }
}
