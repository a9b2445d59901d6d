/*
 * Reads and writes notification records through DataSource with prepared statements, pairing a row
 * in messages with a row in mobile_device_management_commands. The instance methods create, read,
 * update and delete serve the CRUDHelper base. The static lookups all start from one joined query
 * over both tables, limited to inactive=0, and either append one extra condition or build a keyed
 * map from its rows. Each method opens its own statement and closes it in finally. Each one also
 * logs and swallows exceptions, returning false, null or whatever it had gathered before the
 * failure.
 */
package com.pelreren.jss.objects.messaging.notifications;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotificationHelper extends CRUDHelper<Notification> {

    /**
     * Shared by every method here: failures are logged at error level with the exception, and
     * stored dates at debug level.
     */
    private static Logger jamfLog = Logger.getLogger(NotificationHelper.class);

    public NotificationHelper() {
        super(new Notification());
    }

    /**
     * Inserts the message row first, then calls update to write the received and read dates.
     * Returns false when the insert throws or update fails.
     */
    protected boolean create(Notification notification) {

        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = "INSERT INTO messages (display_name, initial_entry_date_epoch) VALUES (?, ?)";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // display_name receives the current time as a decimal string and
            // initial_entry_date_epoch receives the current epoch value. The generated key becomes
            // the notification's ID, which update then uses as its row key.
            ps.setString(1, Long.toString(DateUtils.now()));
            ps.setLong(2, DateUtils.now());
            notification.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // update opens and closes its own statement, and its false result is passed straight
            // back. The insert statement is closed only after update returns.
            return update(notification);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    protected Notification read(int id) {
        Notification notification = null;
        PreparedStatement ps = null;

        ResultSet rs = null;
        try {
            // Reads the commands table alone, without the join to messages. If several rows share
            // the id the loop keeps the last one, and no row leaves the result null.
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                notification = new Notification(rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return notification;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return notification;
    }

    protected boolean update(Notification notification) {

        PreparedStatement ps = null;

        try {
            String SQL_STRING = "UPDATE mobile_device_management_commands SET date_received_epoch=?, date_read_epoch=? WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // Dates are stored as getTimeInMillis values. A null date throws here, and the catch
            // turns that into a false result.
            ps.setLong(1, notification.getReceivedDate().getTimeInMillis());
            jamfLog.debug("Rec Date: " + notification.getReceivedDate().getTimeInMillis());
            ps.setLong(2, notification.getReadDate().getTimeInMillis());
            jamfLog.debug("Read Date: " + notification.getReadDate().getTimeInMillis());
            ps.setLong(3, notification.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;

    }

    protected boolean delete(Notification notification) {

        PreparedStatement ps = null;
        try {
            // Removes only the messages row keyed by the notification's ID; this statement does
            // not touch mobile_device_management_commands.
            String STATEMENT_DELETE = "DELETE FROM messages WHERE message_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, notification.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    public static boolean UPGRADE_TO_90_DISABLE_FULL_LOOKUPS = true;

    /**
     * Synchronized on the class, so callers of either getNotifications overload run one at a time.
     * Returns every active joined row in query order, or the rows read before a failure.
     */
    public static synchronized List<Notification> getNotifications() {
        List<Notification> notifications = new ArrayList<Notification>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getNotificationsJoinedQuery());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                Notification notfication = new Notification(rs);
                notifications.add(notfication);
            }
        } catch (Exception ex) {
            jamfLog.error("Error looking up Notifications", ex);
            return notifications;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return notifications;
    }

    /**
     * Runs one full lookup per id through getNotificationByID while holding the class lock, so n
     * ids run the joined query n times. Ids with no match are dropped and the rest are ordered by
     * sortByName; for example, ids [3, 9] where only 3 exists yield a one-element list.
     */
    public static synchronized List<Notification> getNotifications(List<Integer> notificationIDs) {
        List<Notification> notifications = new ArrayList<Notification>();

        for (Integer id : notificationIDs) {
            Notification d = getNotificationByID(id);
            if (d != null) {
                notifications.add(d);
            }
        }

        return com.pelreren.jss.objects.messaging.notifications.NotificationHelper.sortByName(notifications);
    }

    /**
     * Keys each active row by its ID; if two rows share an ID, the later row replaces the earlier
     * one.
     */
    private static Map<Integer, Notification> getNotificationsByID() {
        Map<Integer, Notification> notificationsById = new HashMap<Integer, Notification>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getNotificationsJoinedQuery());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                Notification notification = new Notification(rs);
                notificationsById.put(notification.getID(), notification);
            }
        } catch (Exception ex) {
            jamfLog.error("Error looking up notifications by ID", ex);
            return notificationsById;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return notificationsById;
    }

    private static Map<String, Notification> getNotificationsByName() {
        Map<String, Notification> notificationsByName = new HashMap<String, Notification>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getNotificationsJoinedQuery());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                Notification notification = new Notification(rs);
                // Keys are lower-cased names, so names that differ only in case collide and the
                // later row wins. A null name throws inside the loop, and the catch then returns
                // the entries added so far.
                notificationsByName.put(notification.getName().toLowerCase(), notification);
            }

        } catch (Exception ex) {
            jamfLog.error("Error looking up notifications by String", ex);
            return notificationsByName;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return notificationsByName;
    }

    private static Map<String, Notification> getNotificationsByUDID() {
        Map<String, Notification> notificationsByUDID = new HashMap<String, Notification>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getNotificationsJoinedQuery());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                Notification notification = new Notification(rs);
                // Lower-cases the UID in the same way as the name map, with the same overwrite and
                // null behaviour.
                notificationsByUDID.put(notification.getUID().toLowerCase(), notification);
            }

        } catch (Exception ex) {
            jamfLog.error("Error looking up notifications by UDID", ex);
            return notificationsByUDID;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return notificationsByUDID;
    }

    /**
     * Builds the whole ID map from every active row and then picks one entry, so each call scans
     * all rows. Returns null when the id is absent.
     */
    public static Notification getNotificationByID(int id) {
        return getNotificationsByID().get(id);
    }

    public static Notification getNotificationByID(String StringID) {
        Notification notification = null;
        // Input that does not parse as an int leaves id at -1 and the query still runs. For
        // example, "12" queries id 12 while "abc" queries -1, which matches nothing unless such a
        // row exists.
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException ex) {
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The condition is appended after inactive=0, so only active rows can match; the loop
            // keeps the last matching row.
            ps = DataSource.prepareStatementForExecuteQuery(getNotificationsJoinedQuery() + " and mobile_device_management_command_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                notification = new Notification(rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return notification;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return notification;
    }

    public static Notification getNotificationByName(String name) {
        Notification notification = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Compares display_name as the database does, unlike the lower-cased keys of
            // getNotificationsByName. When several rows match, the last one is returned.
            ps = DataSource.prepareStatementForExecuteQuery(getNotificationsJoinedQuery() + " and display_name=?");
            ps.setString(1, name);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                notification = new Notification(rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return notification;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return notification;
    }

    public static Notification getNotificationByUDID(String udid) {
        Notification notification = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Filters on the uuid column; several matching rows leave only the last one, whereas
            // getNotificationsByUDID(String) returns them all.
            ps = DataSource.prepareStatementForExecuteQuery(getNotificationsJoinedQuery() + " and uuid=?");
            ps.setString(1, udid);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                notification = new Notification(rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return notification;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return notification;
    }

    public static List<Notification> getNotificationsByUDID(String udid) {
        List<Notification> notifications = new ArrayList<Notification>();

        // A null udid returns an empty list without touching the database.
        if (udid == null) {
            return notifications;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getNotificationsJoinedQuery() + " and uuid = ?");
            ps.setString(1, udid);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                Notification notification = new Notification(rs);
                notifications.add(notification);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return notifications;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return notifications;
    }

    /**
     * Every static lookup builds on this string. It ends with the where clause so callers can
     * append " and column=?" conditions. The rows it selects are what each Notification(ResultSet)
     * call receives.
     */
    private static String getNotificationsJoinedQuery() {
        String sqlQuery = "select mdm.mobile_device_management_command_id, mdm.message_id,"
                + "mdm.device_id,mdm.uuid,  mdm.date_sent_epoch, mdm.date_received_epoch, mdm.date_read_epoch, msg.display_name, "
                + " msg.message_contents, msg.badge, msg.sound,  msg.initial_entry_date_epoch, msg.message_type "
                + " from mobile_device_management_commands mdm join messages msg on mdm.message_id = msg.message_id where inactive=0";
        return sqlQuery;
    }

    public static boolean nameExists(Notification notification) {
        Notification existing = com.pelreren.jss.objects.messaging.notifications.NotificationHelper.getNotificationByName(notification.getName());
        // True only when a different notification already holds the name, because a match with the
        // same ID is the notification itself. For example, a notification with ID 4 named X does
        // not clash with itself, but one with ID 7 named X does.
        return (existing != null && existing.getID() != notification.getID());
    }

    public static InputField.SelectOptions getNotificationTypeOptions() {
        // Offers these four message type values, in this order, as options for a select input.
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("app_update");
        options.addOption("policy_udpate");
        options.addOption("pub_update");
        options.addOption("string");
        return options;
    }

    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }
}
