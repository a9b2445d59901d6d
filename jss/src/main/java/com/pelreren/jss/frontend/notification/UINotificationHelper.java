/*
 * Writes, reads and deletes web interface notifications through DataSource prepared statements.
 * saveNotification inserts the notification row and then one assignment row for it, while
 * updateNotification and the clear methods first find matching IDs with getNotificationIds and
 * then rewrite or delete those rows. The reads turn the stored type back into UINotificationType
 * with fromValue and skip rows it does not recognize. A site_id of -1 means no site, both when
 * writing and when reading. Database failures inside the try blocks are logged, not thrown, so
 * callers get an empty or partly filled result instead of an exception.
 */
package com.pelreren.jss.frontend.notification;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stores the web interface notifications. A notification is a row of ui_notifications; the
 * objects it is shown on are rows of ui_notification_assignments, each naming an object by its
 * object type ID and ID.
 */
public class UINotificationHelper {

    private static final Logger jamfLog = Logger.getLogger(UINotificationHelper.class);

    /**
     * Saves the notification and assigns it to the object; the notification gets its new ID.
     */
    public static void saveNotification(UINotification notification, int objectTypeId, int objectId) {
        PreparedStatement ps = null;
        try {
            String sql = "INSERT INTO ui_notifications (type, message, site_id, deletable) VALUES (?, ?, ?, ?)";
            // The auto-ID statement lets executeInsertAndReturnAutoID hand back the generated
            // notification_id, which the assignment insert below needs.
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setString(1, notification.getType().getValue());
            ps.setString(2, notification.getString());
            ps.setInt(3, getSiteId(notification));
            // The flag is stored as 1 or 0, and getNotificationsForType treats only 1 as
            // deletable.
            ps.setInt(4, notification.isDeletable() ? 1 : 0);
            notification.setId(DataSource.executeInsertAndReturnAutoID(ps));
            // The first statement is closed here because ps is reused for the second insert, and
            // the finally block only closes whichever statement ps holds last.
            DataSource.closeStatement(ps);

            sql = "INSERT INTO ui_notification_assignments (notification_id, object_type_id, object_id) VALUES (?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, notification.getId());
            ps.setInt(2, objectTypeId);
            ps.setInt(3, objectId);
            DataSource.execute(ps);
        } catch (Exception e) {
            // If the second insert fails, the notification row and the ID already set on the
            // object remain, but the notification is assigned to nothing.
            jamfLog.error("Unable to save notification: " + notification.getString(), e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Replaces the text of the object's notifications of the same type with this one's; when the
     * object has none of that type yet, the notification is saved.
     */
    public static void updateNotification(UINotification notification, int objectTypeId, int objectId) {
        // Only notifications of the same type that are already assigned to this object match; for
        // example, matches with IDs 12 and 15 are both rewritten with this notification's text,
        // site and flag.
        List<Integer> ids = getNotificationIds(notification.getType(), objectTypeId, objectId);
        if (ids.isEmpty()) {
            saveNotification(notification, objectTypeId, objectId);
            return;
        }
        PreparedStatement ps = null;
        try {
            // The type and the assignments stay as they are; only the message, site and deletable
            // columns change.
            String sql = "UPDATE ui_notifications SET message=?, site_id=?, deletable=? WHERE notification_id=?";
            for (Integer id : ids) {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setString(1, notification.getString());
                ps.setInt(2, getSiteId(notification));
                ps.setInt(3, notification.isDeletable() ? 1 : 0);
                ps.setInt(4, id);
                // Each matched ID is updated by its own statement in turn, so a failure partway
                // leaves the earlier IDs already updated.
                DataSource.execute(ps);
            }
            // No new row is made here, so the notification takes the first matched ID in the order
            // the lookup returned them.
            notification.setId(ids.get(0));
        } catch (Exception e) {
            jamfLog.error("Unable to update notification: " + notification.getString(), e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Deletes the object's notifications of the given type.
     */
    public static void clearErrors(UINotificationType type, int objectTypeId, int objectId) {
        // deleteNotification removes the whole notification, so one that is also assigned to other
        // objects disappears from them too.
        for (Integer id : getNotificationIds(type, objectTypeId, objectId)) {
            deleteNotification(id);
        }
    }

    /**
     * Deletes every notification of the object.
     */
    public static void clearAllErrors(int objectTypeId, int objectId) {
        // A null type makes getNotificationIds drop its type condition, so notifications of every
        // type match.
        for (Integer id : getNotificationIds(null, objectTypeId, objectId)) {
            deleteNotification(id);
        }
    }

    /**
     * Deletes the notification and its assignments.
     */
    public static void deleteNotification(int notificationId) {
        PreparedStatement ps = null;
        try {
            // Assignments are deleted before the notification row; an exception here stops before
            // the ui_notifications delete runs.
            ps = DataSource.prepareStatementForExecute("DELETE FROM ui_notification_assignments WHERE notification_id=?");
            ps.setInt(1, notificationId);
            DataSource.execute(ps);
            DataSource.closeStatement(ps);

            ps = DataSource.prepareStatementForExecute("DELETE FROM ui_notifications WHERE notification_id=?");
            ps.setInt(1, notificationId);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Unable to delete notification " + notificationId, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * The objects the notification is shown on, read as the user; objects of a type without a
     * helper, and objects that no longer exist, are left out.
     */
    public static List<CRUDObject> getAssignments(int notificationId, Account user) {
        // Each entry is a pair: index 0 holds the object type ID and index 1 the object ID.
        List<int[]> assignments = new ArrayList<int[]>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT object_type_id, object_id FROM ui_notification_assignments WHERE notification_id=?");
            ps.setInt(1, notificationId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                assignments.add(new int[]{rs.getInt("object_type_id"), rs.getInt("object_id")});
            }
        } catch (Exception e) {
            jamfLog.error("Unable to read the assignments of notification " + notificationId, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // All pairs are collected and the result set is closed before any helper read runs; after
        // a read failure, the pairs gathered so far are still resolved.
        List<CRUDObject> objects = new ArrayList<CRUDObject>();
        for (int[] assignment : assignments) {
            // The helper map is keyed by object type ID; a type with no registered helper gives
            // null and its objects are skipped.
            CRUDHelper<? extends CRUDObject> helper = CRUDHelper.getCRUDHelperMap().get(assignment[0]);
            if (helper != null) {
                // The read is done as the given account, and any object for which it returns null
                // is left out.
                CRUDObject object = helper.read(assignment[1], user);
                if (object != null) {
                    objects.add(object);
                }
            }
        }
        return objects;
    }

    /**
     * The number of notifications of each type, every type included; a site with an ID other
     * than -1 counts only the notifications of that site.
     */
    public static Map<UINotificationType, Integer> getNotificationCountsByType(Site site) {
        Map<UINotificationType, Integer> counts = new EnumMap<UINotificationType, Integer>(UINotificationType.class);
        // Every type starts at 0, so the map holds all types even when the query finds none of a
        // type or fails.
        for (UINotificationType type : UINotificationType.values()) {
            counts.put(type, 0);
        }
        // Null and -1 both mean all sites, giving no WHERE clause and no parameter; a site with ID
        // 5 adds WHERE site_id=? bound to 5.
        boolean allSites = (site == null || site.getID() == -1);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT type, COUNT(*) AS type_count FROM ui_notifications" + (allSites ? "" : " WHERE site_id=?") + " GROUP BY type";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            if (!allSites) {
                ps.setInt(1, site.getID());
            }
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // A stored type that fromValue does not know comes back null, and its count is
                // dropped.
                UINotificationType type = UINotificationType.fromValue(rs.getString("type"));
                if (type != null) {
                    counts.put(type, rs.getInt("type_count"));
                }
            }
        } catch (Exception e) {
            jamfLog.error("Unable to count notifications", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return counts;
    }

    /**
     * The notifications shown on the object, oldest first.
     */
    public static List<UINotification> getNotifications(int objectTypeId, int objectId) {
        List<UINotification> notifications = new LinkedList<UINotification>();
        // The whole object type is loaded and this object's list is picked out; copying it into a
        // new list gives an empty list instead of null when the object has no notifications.
        List<UINotification> all = getNotificationsForType(objectTypeId).get(objectId);
        if (all != null) {
            notifications.addAll(all);
        }
        return notifications;
    }

    /**
     * The notifications shown on objects of the type, by object ID, oldest first.
     */
    public static Map<Integer, List<UINotification>> getNotificationsForType(int objectTypeId) {
        // The LinkedHashMap keeps object IDs in the order their first notification appears in the
        // ID-sorted rows.
        Map<Integer, List<UINotification>> notifications = new LinkedHashMap<Integer, List<UINotification>>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT n.notification_id, n.type, n.message, n.site_id, n.deletable, a.object_id FROM ui_notifications n"
                    + " JOIN ui_notification_assignments a ON a.notification_id = n.notification_id"
                    + " WHERE a.object_type_id=? ORDER BY n.notification_id";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, objectTypeId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                UINotificationType type = UINotificationType.fromValue(rs.getString("type"));
                if (type == null) {
                    continue;
                }
                // A notification assigned to several objects of the type is built once per
                // assignment row, so each object's list holds its own instance.
                UINotification notification = new UINotification(type, rs.getString("message"));
                notification.setId(rs.getInt("notification_id"));
                notification.setDeletable(rs.getInt("deletable") == 1);
                int siteId = rs.getInt("site_id");
                if (siteId != -1) {
                    // SiteHelper is asked once per row that has a site, even when several rows
                    // share the same site.
                    notification.setSite(SiteHelper.getSiteByID(siteId));
                }
                int objectId = rs.getInt("object_id");
                if (!notifications.containsKey(objectId)) {
                    notifications.put(objectId, new LinkedList<UINotification>());
                }
                notifications.get(objectId).add(notification);
            }
        } catch (Exception e) {
            jamfLog.error("Unable to read notifications for object type " + objectTypeId, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return notifications;
    }

    /**
     * The IDs of the object's notifications of the given type, or of every type when type is
     * null.
     */
    private static List<Integer> getNotificationIds(UINotificationType type, int objectTypeId, int objectId) {
        List<Integer> ids = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT n.notification_id FROM ui_notifications n"
                    + " JOIN ui_notification_assignments a ON a.notification_id = n.notification_id"
                    + " WHERE a.object_type_id=? AND a.object_id=?" + (type == null ? "" : " AND n.type=?");
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, objectTypeId);
            ps.setInt(2, objectId);
            // The third placeholder exists only when a type is given, so it is bound only then;
            // with no ORDER BY, the IDs come back in whatever order the query returns them.
            if (type != null) {
                ps.setString(3, type.getValue());
            }
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ids.add(rs.getInt("notification_id"));
            }
        } catch (Exception e) {
            jamfLog.error("Unable to read notifications of object " + objectTypeId + "/" + objectId, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return ids;
    }

    /**
     * Maps an absent site to -1, the value both writers store and getNotificationsForType reads as
     * no site.
     */
    private static int getSiteId(UINotification notification) {
        return (notification.getSite() == null) ? -1 : notification.getSite().getID();
    }
}
