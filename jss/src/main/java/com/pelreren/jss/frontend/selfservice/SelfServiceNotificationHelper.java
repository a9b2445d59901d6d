/*
 * Stores self-service notifications in self_service_notifications and keeps one status row per
 * notification and target in self_service_notifications_objects. The instance methods create,
 * read, update and delete manage the notification rows. refresh loads every notification into two
 * static caches, one keyed by ID and one by object type plus object ID, and the static lookups
 * read only those caches. The static methods insert target rows, move them between statuses, count
 * unread rows and build message beans; most of them match a DeployableTarget by its computer,
 * mobile device and user IDs at once. Status and ID filters are added to the SQL as literal IN
 * lists, and most database errors are logged and become false, null, zero or empty results.
 */
package com.pelreren.jss.frontend.selfservice;

import com.pelreren.communication.beans.EntityType;
import com.pelreren.communication.beans.SelfServiceNotificationMarkAsEntry;
import com.pelreren.communication.beans.SelfServiceNotificationMessage;
import com.pelreren.communication.beans.SelfServiceNotificationStatus;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.CRUDObjectUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SelfServiceNotificationHelper extends CRUDHelper<SelfServiceNotification>{

    private static Logger jamfLog = Logger.getLogger(SelfServiceNotificationHelper.class.getName());

    /**
     * Static caches read by getNotificationById and getNotificationForObject. refresh replaces
     * them whole, so they stay empty until the first refresh, and until then every lookup returns
     * null.
     */
    private static Map<Integer, SelfServiceNotification> notificationsById = new HashMap<Integer, SelfServiceNotification>();
    /**
     * Keys have the form "<object type>_<object id>", for example type 7 and ID 42 give "7_42".
     * getNotificationForObject looks up SelfServiceObject.getUID(), so a lookup only hits when
     * that UID has exactly this form.
     */
    private static Map<String, SelfServiceNotification> notificationsByObjectUid = new HashMap<String, SelfServiceNotification>();

    /**
     * The outer join keeps notification rows that have no matching policy; their policy columns
     * are null, and policyNotificationWhere decides whether they stay.
     */
    private static final String leftOuterJoinPolicies = "LEFT OUTER JOIN policies on policies.policy_id = self_service_notifications.self_service_object_id";
    /**
     * Rows whose object type is 3 stay only when the joined policy has enabled = 1, and rows of
     * any other type always stay. A type-3 row whose policy is disabled, or has no policy row,
     * gets null or 0 for enabled and is dropped.
     */
    private static final String policyNotificationWhere = "( (policies.enabled = 1 AND self_service_notifications.self_service_object_type = 3) OR self_service_notifications.self_service_object_type != 3 )";

    public SelfServiceNotificationHelper() {
        super(new SelfServiceNotification());
    }

    @Override
    public void refresh()
    {
        // Both maps are filled first and then swapped in, so readers never see a half-built cache.
        // If the query fails partway, the rows read so far still replace the old caches.
        Map<Integer, SelfServiceNotification> notificationssByIdTmp = new HashMap<Integer, SelfServiceNotification>();
        Map<String, SelfServiceNotification> notificationsByUidTmp = new HashMap<String, SelfServiceNotification>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String STATEMENT_SELECT_ALL = "SELECT * FROM self_service_notifications";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                SelfServiceNotification n = new SelfServiceNotification(rs);
                notificationssByIdTmp.put(n.getID(), n);
                // When two rows share an object type and ID, the later row replaces the earlier
                // one in this map, while the ID map keeps both.
                notificationsByUidTmp.put(n.getNotificationObjectType() + "_" + n.getNotificationObjectId(), n);
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        } 
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        notificationsById = notificationssByIdTmp;
        notificationsByObjectUid = notificationsByUidTmp;

        // Runs after the swap, so the base refresh sees the new caches.
        super.refresh();
    }

    @Override
    protected boolean create(SelfServiceNotification notification)
    {
        boolean success = true;

        PreparedStatement ps = null;
        try
        {
            String STATEMENT_INSERT = "INSERT INTO self_service_notifications() VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID must be set before update runs, because update finds the row by getID().
            notification.setID(DataSource.executeInsertAndReturnAutoID(ps));
            success = update(notification);
        } 
        catch (Exception e)
        {
            jamfLog.error(e, e);
            success = false;
        } 
        finally
        {
            DataSource.closeStatement(ps);
        }

        // Rolls back a partly created notification. delete also removes any per-target rows with
        // the same ID.
        if (success == false){
            delete(notification);
        }

        return success;
    }

    @Override
    protected SelfServiceNotification read(int id)
    {
        // Stays null when no row has this ID or when the query throws.
        SelfServiceNotification notification = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String sql = "SELECT * FROM self_service_notifications WHERE notification_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
                notification = new SelfServiceNotification(rs);

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        } 
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return notification;
    }

    @Override
    protected boolean update(SelfServiceNotification notification) {
        PreparedStatement ps = null;
        try
        {
            // Rewrites all five editable columns, so every field of the notification must be set
            // before this is called.
            String STATEMENT_UPDATE = "UPDATE self_service_notifications SET notification_message = ?, notification_subject = ?,  self_service_object_type = ?, self_service_object_id = ?, notification_enabled = ? WHERE notification_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, notification.getMessage());
            ps.setString(2, notification.getSubject());
            ps.setInt(3, notification.getSelfServiceObjectType());
            ps.setInt(4, notification.getSelfServiceObjectId());
            // The enabled flag is stored as 1 or 0.
            ps.setInt(5, notification.isEnabled() ? 1 : 0);
            ps.setInt(6, notification.getID());
            DataSource.execute(ps);
        } catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Removes the notification and then its per-target rows. The result is true only when both
     * deletes succeed.
     */
    @Override
    public boolean delete(SelfServiceNotification object) {
        // If the first delete fails, the method returns before the per-target rows are touched.
        PreparedStatement ps = null;

        try
        {
            String STATEMENT_DELETE = "DELETE FROM self_service_notifications WHERE notification_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        } 
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        } 
        finally
        {
            DataSource.closeStatement(ps);
        }

        try
        {

            // Reuses the same statement variable. The first statement was already closed in the
            // previous finally block.
            String STATEMENT_DELETE = "DELETE FROM self_service_notifications_objects WHERE notification_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        } 
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        } 
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;

    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // No frequency metric is produced for notifications, so callers get null instead of a
        // list.
        return null;
    }

    public static SelfServiceNotification getNotificationById(int id)
    {
        // Reads only the cache, so a notification created after the last refresh is not found
        // here.
        return notificationsById.get(id);
    }

    /**
     * Update read, deleted statuses from notifications to given <updateToStatuses>
     * @param target
     * @param updateFromStatuses
     * @param updateToStatuses
     * @param notificationIds
     * @return
     */
    public static boolean updateNotificationsForTarget(DeployableTarget target, SelfServiceNotificationStatus updateFromStatuses, SelfServiceNotificationStatus updateToStatuses, List<Integer> notificationIds) {
        // Wraps the single from-status in a list. The argument order differs from the private
        // overload, which takes the ID list before the target status.
        return updateNotificationsForTarget(target, CollectionUtils.<SelfServiceNotificationStatus>arrayListWithObjects(updateFromStatuses), notificationIds, updateToStatuses);
    }

    /**
     * Update read, deleted statuses from notifications to given <updateToStatuses>
     * @param target
     * @param updateFromStatuses
     * @return
     */
    public static boolean updateNotificationsForTarget(DeployableTarget target, List<SelfServiceNotificationStatus> updateFromStatuses, SelfServiceNotificationStatus updateToStatuses) {
        // Passes no ID list, so every row of the target that has one of the from-statuses is
        // updated.
        return updateNotificationsForTarget(target, updateFromStatuses, null, updateToStatuses);
    }

    /**
     * Set all notifications belonging to this <target> to STATUS_DELETED
     * @param target
     * @return
     */
    public static boolean updateNotificationsForTargetToDeleted(DeployableTarget target)
    {
        // Moves every NEW, UNREAD or READ row of the target to DELETED.
        return updateNotificationsForTarget(target, getNotDeletedStatuses(), null, SelfServiceNotificationStatus.DELETED);
    }

    /**
     * A null target changes nothing and returns true. A null or empty status or ID list adds no
     * filter, which widens the update. For example, from-statuses [NEW, UNREAD] and IDs [12] give
     * "... AND notification_status IN (<new>,<unread>) AND notification_id IN (12)". Any
     * exception, including one from a missing computer, device or user on the target, returns
     * false.
     */
    private static boolean updateNotificationsForTarget(DeployableTarget target, List<SelfServiceNotificationStatus> updateFromStatuses, List<Integer> notificationIds, SelfServiceNotificationStatus updateToStatus){
        PreparedStatement ps = null;

        if(target != null)
        {
            try
            {
                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE self_service_notifications_objects SET notification_status = ? WHERE ((target_id = ? AND target_type = ?) OR (target_id = ? AND target_type = ?) OR (target_id = ? and target_type = ?))");

                if (updateFromStatuses != null && !CollectionUtils.isEmpty(updateFromStatuses))
                    sql.append(" AND ").append(generateStatusInClause(updateFromStatuses));

                if (notificationIds != null && !CollectionUtils.isEmpty(notificationIds))
                    sql.append(" AND ").append(generateSelfServiceObjectNotificationIdInClause(notificationIds));

                ps = DataSource.prepareStatementForExecute(sql.toString());
                // Parameter 1 is the new status. Parameters 2 to 7 are the three ID and type
                // pairs, in the order of the WHERE clause.
                ps.setInt(1, updateToStatus.value());
                // target types: 1 for the computer, 21 for the mobile device, 53 for the user
                ps.setInt(2, target.getComputer().getID());
                ps.setInt(3, ObjectConstants.TYPE_COMPUTER);
                ps.setInt(4, target.getMobileDevice().getID());
                ps.setInt(5, ObjectConstants.TYPE_MOBILE_DEVICE);
                ps.setInt(6, target.getUser().getID());
                ps.setInt(7, ObjectConstants.TYPE_USER);

                DataSource.execute(ps);
            } 
            catch (Exception e)
            {
                jamfLog.error(e, e);
                return false;
            } 
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
        return true;
    }

    /**
     * Marks every target row of this notification DELETED, whatever its target or current status.
     * The notification row itself is kept. A null argument changes nothing and returns true.
     */
    public static boolean updateNotifictionAndObjectsToDeleted(SelfServiceNotification ssn){
        PreparedStatement ps = null;
        if(ssn != null)
        {
            try
            {
                StringBuilder sql = new StringBuilder();
                sql.append("update self_service_notifications_objects set notification_status = ? where notification_id = ?");
                ps = DataSource.prepareStatementForExecute(sql.toString());
                ps.setInt(1, SelfServiceNotificationStatus.DELETED.value());
                ps.setInt(2, ssn.getID());
                DataSource.execute(ps);
            } 
            catch (Exception e)
            {
                jamfLog.error(e, e);
                return false;
            } 
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
        return true;
    }

    /**
     * Retrieve a Map with (Self Service Notification, Creation date) as key, value pairs. The notifications are filted by <statuses> 
     * @param target
     * @param statuses
     * @return
     */
    public static Map<SelfServiceNotification, Date> getNotificationsAndDatesForTarget(DeployableTarget target, List<SelfServiceNotificationStatus> statuses) {
        // Works in two steps: first it reads notification ID to date pairs for the target, then it
        // resolves each ID through the cache.
        Map<Integer, Date> notificationIdsWithDate =  new HashMap<Integer, Date>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            StringBuilder sql = new StringBuilder();
            // Unlike the other queries, this one adds its trailing space before the status filter,
            // so the filter is joined with "AND " only.
            sql.append("SELECT notification_id, notification_epoch FROM self_service_notifications_objects WHERE ((target_id = ? AND target_type = ?) OR (target_id = ? AND target_type = ?) OR (target_id = ? and target_type = ?)) ");
            if (statuses != null && statuses.size() > 0)
                sql.append("AND ").append(generateStatusInClause(statuses));

            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

            ps.setInt(1, target.getComputer().getID());
            ps.setInt(2, ObjectConstants.TYPE_COMPUTER);
            ps.setInt(3, target.getMobileDevice().getID());
            ps.setInt(4, ObjectConstants.TYPE_MOBILE_DEVICE);
            ps.setInt(5, target.getUser().getID());
            ps.setInt(6, ObjectConstants.TYPE_USER);

            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // The epoch column is used as milliseconds for Date. When one notification has
                // rows for more than one of the target's identities, the last row read overwrites
                // the date.
                notificationIdsWithDate.put(rs.getInt("notification_id"), new Date (rs.getLong("notification_epoch")));
            }
        } 
        catch (SQLException e)
        {
            // Only SQLException is caught here. Other exceptions, such as a null computer, device
            // or user on the target, reach the caller after the finally block closes the
            // statement.
            jamfLog.error(e, e);
        } 
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        Map<SelfServiceNotification, Date> notificationsWithDate =  new HashMap<SelfServiceNotification, Date>();

        // IDs that are missing from the cache are dropped. If two IDs resolve to equal
        // notifications, the first date added is kept.
        for(Integer notificationId : notificationIdsWithDate.keySet())
        {
            SelfServiceNotification notification = getNotificationById(notificationId);
            if (notification != null && !notificationsWithDate.containsKey(notification))
                notificationsWithDate.put(notification, notificationIdsWithDate.get(notificationId));
        }

        return notificationsWithDate;
    }

    public static int createNotificationForObject(SelfServiceObject object)
    {
        // An ID above zero means the notification is already stored, so it is updated instead of
        // inserted. Both calls pass a null account.
        if (object.getNotification().getID() > 0)
            object.getNotification().update(null);
        else
            object.getNotification().create(null);

        return object.getNotification().getID();
    }

    public static SelfServiceNotification getNotificationForObject(SelfServiceObject object)
    {
        // Cache-only lookup. The result is null when the object has no notification or the cache
        // has not been refreshed since it was created.
        return notificationsByObjectUid.get(object.getUID());
    }

    public static void createNotifications(List<? extends SelfServiceObject> objects, final CRUDObject target)
    {
        // Collects the cached notifications of the given objects and skips objects that have none.
        // If none are found, the method returns before querying.
        List<SelfServiceNotification> notifications = new ArrayList<SelfServiceNotification>();
        for (SelfServiceObject o : objects)
        {
            SelfServiceNotification n = getNotificationForObject(o);
            if (n != null)
                notifications.add(n);
        }
        if (notifications.isEmpty())
            return;

        List<Integer> ids = CRUDObjectUtils.getIDs(notifications);
        // The %batch% token is expanded by DataSource.batchSelect from the ID list. target_type is
        // bound to the target's getObjectID() and target_id to its getID().
        String sql = "SELECT notification_id FROM self_service_notifications_objects WHERE target_type = ? AND target_id = ? AND notification_id IN %batch%";
        List<Integer> notified = DataSource.<Integer>batchSelect(sql, ids, new DataSource.BatchSelector<Integer>() {
            @Override
            public Integer process(ResultSet rs) throws SQLException {
                return rs.getInt("notification_id");
            }
            @Override
            public void prepare(PreparedStatement ps) throws SQLException {
                // The target's type and ID take placeholders 1 and 2, and then the base prepare
                // runs.
                ps.setInt( 1, target.getObjectID());
                ps.setInt( 2, target.getID());
                super.prepare(ps);
            }});

        // Only objects shown in a category or on the main page get a notification
        List<SelfServiceNotification> createNotifications = new ArrayList<SelfServiceNotification>();
        for (SelfServiceNotification n : notifications)
        {
            // Skipping IDs that already have a row for this target keeps repeated calls from
            // inserting duplicate rows.
            if (!notified.contains(n.getID()))
            {
                if (n.getSelfServiceObject().hasCategory() || n.getSelfServiceObject().isFeatureOnMainPage())
                    createNotifications.add(n);
            }
        }

        // Passing false applies the global and per-notification settings when the status is
        // chosen.
        createRecordAssociatingNotificationWithTarget(createNotifications, target, false);
        jamfLog.debug("Created " + createNotifications.size() + " notifications for " + target);
    }

    public static void createRecordAssociatingNotificationWithTarget(SelfServiceNotification notification, CRUDObject target, boolean ignoreOSXSelfServiceNotificaitonSettings)
    {
        // Convenience overload that sends one notification through the batch version.
        createRecordAssociatingNotificationWithTarget(CollectionUtils.<SelfServiceNotification>arrayListWithObjects(notification), target, ignoreOSXSelfServiceNotificaitonSettings);
    }

    /**
     * The rows for all notifications are sent as one batch; on SQLException nothing is rethrown
     * and the statement is closed in either case.
     */
    public static void createRecordAssociatingNotificationWithTarget(List<SelfServiceNotification> notifications, CRUDObject target, boolean ignoreOSXSelfServiceNotificaitonSettings)
    {
        //add record associating notification with target
        String sql = "INSERT INTO self_service_notifications_objects (notification_id, target_type, target_id, notification_status, notification_epoch) VALUES (?, ?, ?, ?, ?)";

        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForAutoID(sql);

            // All rows go into one batch on one statement.
            for(SelfServiceNotification n : notifications)
            {
                ps.setInt( 1, n.getID());
                ps.setInt( 2, target.getObjectID());
                ps.setInt( 3, target.getID());

                // Status choice when settings are honored: global notifications on and this
                // notification enabled gives NEW; global notifications off gives DELETED; global
                // on with this notification disabled gives UNREAD. When settings are ignored, the
                // status is always UNREAD.
                if(SelfServiceHelper.getSelfService().isNotificationsEnabled() && n.isEnabled() && !ignoreOSXSelfServiceNotificaitonSettings)
                {
                    ps.setInt( 4, SelfServiceNotificationStatus.NEW.value());
                }
                else if(!ignoreOSXSelfServiceNotificaitonSettings && (SelfServiceHelper.getSelfService().isNotificationsEnabled() == false))
                {
                    ps.setInt( 4, SelfServiceNotificationStatus.DELETED.value());
                }
                else
                {
                    ps.setInt( 4, SelfServiceNotificationStatus.UNREAD.value());
                }

                // Each row is stamped when it is bound. The value is read back elsewhere as an
                // epoch in milliseconds.
                ps.setLong(5, DateUtils.now());
                ps.addBatch();
            }

            DataSource.executeBatch(ps);

        } 
        catch (SQLException e) 
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns list which includes statuses of notifications which aren't deleted
     * @return
     */
    private static List<SelfServiceNotificationStatus> getNotDeletedStatuses(){
        // Every status except DELETED; used wherever deleted rows must be left out.
        return CollectionUtils.<SelfServiceNotificationStatus>arrayListWithObjects(SelfServiceNotificationStatus.NEW, SelfServiceNotificationStatus.UNREAD, SelfServiceNotificationStatus.READ);
    }

    /**
     * (mobile) Create a new notification and associate it with all mobile devices in <devices> list. 
     * The notification is created disabled.
     * @param subject a subject line to be associated with the notification
     * @param message a message to be associated with the notification
     * @param user account user creating the notification
     * @param devices devices to be associated with the notification
     * @return the created notification
     */
    public static SelfServiceNotification createNotificationAndAssociatedRecordsForiOSMessage(String subject, String message, Account user, Collection<MobileDevice> devices)
    {
        // The notification is created disabled and is not tied to a self-service object.
        SelfServiceNotification notification = new SelfServiceNotification(message);
        notification.setSubject(subject);

        notification.setEnabled(false);
        // Must run before the loop, because the target rows use the ID it assigns.
        notification.create(user);

        for(MobileDevice device : devices)
        {
            // Passing true ignores the settings, so each device row gets UNREAD. Each device is
            // sent in its own batch statement.
            createRecordAssociatingNotificationWithTarget(notification, device, true);
        }

        return notification;
    }

    /**
     * Return the notifications belonging to <target>, filtered by <statuses>
     * @param target
     * @param statuses
     * @return list of notification bean objects
     */
    public static List<SelfServiceNotificationMessage> getNotificationsForTarget(DeployableTarget target, List<SelfServiceNotificationStatus> statuses)
    {
        List<SelfServiceNotificationMessage> messages = new ArrayList<SelfServiceNotificationMessage>();

        // The message ID given to the bean is the notification ID, not the per-target row ID. Here
        // the placeholders come in type-then-ID order, unlike the other target queries.
        String sql = "SELECT " +
                "self_service_notifications_objects.id, " +
                "self_service_notifications_objects.notification_id AS id_for_comm_bean, " + 
                "notification_message, " +
                "notification_subject, " + 
                "self_service_object_type, " +
                "self_service_object_id " + 
                "FROM self_service_notifications " + 
                "INNER JOIN self_service_notifications_objects ON self_service_notifications.notification_id=self_service_notifications_objects.notification_id " + 
                leftOuterJoinPolicies + " " + 
                "WHERE ((target_type=? AND target_id=?) OR (target_type=? AND target_id=?) OR (target_type=? AND target_id=?)) " + 
                "AND " +
                policyNotificationWhere + " ";

        // Without statuses there is no status filter, so DELETED rows are returned as well.
        if(!CollectionUtils.isEmpty(statuses) && statuses.size() > 0)
        {
            sql += " AND ";
            sql += generateStatusInClause(statuses);
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Integer> notificationIds = new ArrayList<Integer>();

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setInt(1, ObjectConstants.TYPE_COMPUTER);
            ps.setInt(2, target.getComputer().getID());
            ps.setInt(3, ObjectConstants.TYPE_MOBILE_DEVICE);
            ps.setInt(4, target.getMobileDevice().getID());
            ps.setInt(5, ObjectConstants.TYPE_USER);
            ps.setInt(6, target.getUser().getID());

            rs = DataSource.executeQuery(ps);

            // A notification with rows for more than one of the target's identities appears once
            // for each matching row.
            while (rs.next())
            {

                int objectTypeId = rs.getInt("self_service_object_type");

                //check that the object is appropriate for the target. for example, don't return ibooks
                //to a computer
                if (target.isAppropriateForObjectType(objectTypeId))
                {
                    SelfServiceNotificationMessage notification = new SelfServiceNotificationMessage();
                    notification.setMessageText(rs.getString("notification_message"));
                    notification.setMessageSubject(rs.getString("notification_subject"));
                    notification.setMessageId(rs.getInt("id_for_comm_bean"));
                    notification.setEntityId(rs.getInt("self_service_object_id"));
                    notification.setEntityType(entityTypeForObjectTypeId(rs.getInt("self_service_object_type")));

                    notificationIds.add(notification.getMessageId());
                    messages.add(notification);
                }
            }
        }
        catch(Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            // On an error, the messages built before the failure are still returned.
            DataSource.closeResultSet(ps, rs);
        }

        return messages;
    }

    /**
     * (Mobile) Delete all notifications belonging to the <target>
     * @param targetType Integer representing a target device
     * @param targetId Integer
     */
    public static void deleteNotificationsForTarget(Integer targetType, Integer targetId)
    {
        // Removes rows only for this one type and ID pair, not for all three identities of a
        // DeployableTarget. Errors are logged and nothing is thrown.
        PreparedStatement ps = null;
        try
        {
            String STATEMENT_DELETE = "DELETE FROM self_service_notifications_objects WHERE target_type=? AND target_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, targetType);
            ps.setInt(2, targetId);
            DataSource.execute(ps);
        } 
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return;
        } 
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private static EntityType entityTypeForObjectTypeId(int objectTypeId)
    {
        EntityType result;
        
        // Both configuration profile types map to CONFIGPROFILE, and both app types map to APP.
        // Any other type, including policies added later, maps to NONE.
        switch(objectTypeId)
        {
            case ObjectConstants.TYPE_POLICY:
                result = EntityType.POLICY;
                break;
            case ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE:
                result = EntityType.CONFIGPROFILE;
                break;
            case ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE:
                result = EntityType.CONFIGPROFILE;
                break;
            case ObjectConstants.TYPE_MOBILE_DEVICE_APP:
                result = EntityType.APP;
                break;
            case ObjectConstants.TYPE_MAC_APP:
                result = EntityType.APP;
                break;
            case ObjectConstants.TYPE_EBOOK:
                result = EntityType.E_BOOK;
                break;
            default:
                result = EntityType.NONE;
        }
        return result;
    }

    private static String generateStatusInClause(List<SelfServiceNotificationStatus> statuses)
    {
        // Converts statuses to their stored integer values, keeping the list order.
        int[] values = new int[statuses.size()];

        for (int i = 0; i < statuses.size(); i++)
            values[i] = statuses.get(i).value();

        return generateInClause("notification_status", values);
    }

    private static String generateSelfServiceObjectNotificationIdInClause(List<Integer> notificationIds)
    {
        int[] values = new int[notificationIds.size()];

        for (int i = 0; i < notificationIds.size(); i++)
            values[i] = notificationIds.get(i);

        return generateInClause("notification_id", values);
    }

    /**
     * Builds, for example, "notification_status IN (2,5)" from values {2,5}. Only integers are
     * added, so the result can be concatenated into SQL. Every caller in this class passes a
     * non-empty list.
     */
    private static String generateInClause(String columnName, int[] values)
    {
        StringBuilder clause = new StringBuilder();
        clause.append(columnName).append(" IN (");

        if (values.length > 0)
        {
            for (int i = 0; i < values.length; i++)
            {
                clause.append(values[i]);
                if (i < (values.length - 1))
                    clause.append(",");
            }
            clause.append(")");
        }
        return clause.toString();
    }

    /**
     * Get a count of the notifications with the UNREAD status that belong to the <target> and are not
     * associated with disabled policies.
     * @param target DeployableTarget
     * @return int count
     */
    public static int getNotificationBadgeCount(DeployableTarget target){
        // Counts only UNREAD rows that pass the same disabled-policy filter as
        // getNotificationsForTarget. The result is 0 when the query fails.
        int badges = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT COUNT(id) FROM self_service_notifications_objects ");
            sql.append("INNER JOIN self_service_notifications on self_service_notifications.notification_id = self_service_notifications_objects.notification_id ");
            sql.append(leftOuterJoinPolicies).append(" ");
            sql.append("WHERE ((target_id = ? AND target_type = ?) OR (target_id = ? AND target_type = ?) OR (target_id = ? and target_type = ?)) ");
            sql.append("AND ").append(policyNotificationWhere).append(" ");
            sql.append("AND ").append(generateStatusInClause(CollectionUtils.<SelfServiceNotificationStatus>arrayListWithObjects(SelfServiceNotificationStatus.UNREAD)));

            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

            ps.setInt(1, target.getComputer().getID());
            ps.setInt(2, ObjectConstants.TYPE_COMPUTER);
            ps.setInt(3, target.getMobileDevice().getID());
            ps.setInt(4, ObjectConstants.TYPE_MOBILE_DEVICE);
            ps.setInt(5, target.getUser().getID());
            ps.setInt(6, ObjectConstants.TYPE_USER);

            rs = DataSource.executeQuery(ps);

            if (rs.next()) 
            {
                // Reads the count by its expression label, so the label must stay the same as the
                // COUNT(id) in the select.
                badges = rs.getInt("COUNT(id)");
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return badges;
    }

    /**
     * Update any associated notification records where status is currently read to status deleted.
     * @param target
     * @param notificationId
     */
    public static void markNotificationsAsDeleted(DeployableTarget target, Integer notificationId)
    {
        // Only READ rows change. NEW or UNREAD rows of the same notification stay as they are. The
        // boolean result is discarded.
        updateNotificationsForTarget(target, CollectionUtils.<SelfServiceNotificationStatus>arrayListWithObjects(SelfServiceNotificationStatus.READ), Arrays.asList(notificationId), SelfServiceNotificationStatus.DELETED);
    }

    /**
     * Update any associated notification records where status is currently new or unread to status read.
     * @param target
     * @param notificationId
     */
    public static void markNotificationsAsRead(DeployableTarget target, Integer notificationId)
    {
        // Moves NEW and UNREAD rows to READ and leaves DELETED rows alone. The boolean result is
        // discarded.
        updateNotificationsForTarget(target, CollectionUtils.<SelfServiceNotificationStatus>arrayListWithObjects(SelfServiceNotificationStatus.NEW, SelfServiceNotificationStatus.UNREAD), Arrays.asList(notificationId), SelfServiceNotificationStatus.READ);
    }

    /**
     * All messages that currently exist in self_service_notifications_objects will
     * be marked as SelfServiceNotificationStatus.DELETED, targets with target type where 
     * clause in sql query
     */
    public void deleteAllComputerNotifications()
    {
        // Soft delete: rows for computer and user targets are set to DELETED and kept. Mobile
        // device rows are not touched.
        PreparedStatement ps = null;

        try
        {
            String sql = "UPDATE self_service_notifications_objects SET notification_status = ? WHERE target_type IN (?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, SelfServiceNotificationStatus.DELETED.value());
            ps.setInt(2, ObjectConstants.TYPE_COMPUTER);
            ps.setInt(3, ObjectConstants.TYPE_USER);
            DataSource.execute(ps);
        } 
        catch (Exception e)
        {
            jamfLog.error(e, e);
        } 
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    public static void updateNotificationsFromSelfServiceiOSCommRequest(DeployableTarget target, List<SelfServiceNotificationMarkAsEntry> entries)
    {
        // Each entry runs its own UPDATE with no from-status filter, so a row can move from any
        // status, including DELETED, to the requested one. A failed entry does not stop the rest.
        for(SelfServiceNotificationMarkAsEntry entry : entries)
        {
            updateNotificationsForTarget(target, null, Arrays.asList(entry.getMessageId()), entry.getMessageStatus());
        }
    }

    /**
     * Every non-deleted row of the target for these notifications becomes READ. DELETED rows are
     * not changed.
     */
    public static void updateNotificationInstancesToRead(List<NotificationInstance> notificationInstances, DeployableTarget target)
    {
        List<Integer> notificationIds = new ArrayList<Integer>();

        for(NotificationInstance notificationInstance : notificationInstances)
            notificationIds.add(notificationInstance.getSelfServiceNotification().getID());

        updateNotificationsForTarget(target, getNotDeletedStatuses(), notificationIds, SelfServiceNotificationStatus.READ);
    }

    /**
     * Runs one query for each object that has a notification. Only objects whose notification has
     * a non-deleted row for the target are returned.
     */
    public static List<NotificationInstance> getNotDeletedNotificationInstances(List<? extends SelfServiceObject> selfServiceObjects, DeployableTarget target)
    {
        List<NotificationInstance> notificationInstances = new ArrayList<NotificationInstance>();

        for(SelfServiceObject selfServiceObject : selfServiceObjects)
        {
            if(selfServiceObject.getNotification() != null)
            {
                Date notificationDate = getNotDeletedNotificationDateForTarget(target, selfServiceObject.getNotification().getID());

                if (notificationDate != null)
                {
                    SelfServiceNotification selfServiceNotification = selfServiceObject.getNotification().getCopy();
                    // The HTML-encoded subject is set on the getCopy() result, not on the
                    // notification held by the self-service object.
                    selfServiceNotification.setSubject(HTMLEncoding.encodeHTML(selfServiceNotification.getSubject()));
                    notificationInstances.add(new NotificationInstance(selfServiceObject, selfServiceNotification, notificationDate));
                }
            }
        }

        return notificationInstances;
    }

    /**
     * Query the date of the given not deleted notification for the target
     * @param target
     * @param notificationId
     * @return the notification date, or null if none was found
     */
    private static Date getNotDeletedNotificationDateForTarget(DeployableTarget target, Integer notificationId)
    {
        // Stays null when no non-deleted row matches or when the query fails.
        Date notificationDate = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT notification_epoch FROM self_service_notifications_objects WHERE ((target_id = ? AND target_type = ?) OR (target_id = ? AND target_type = ?) OR (target_id = ? and target_type = ?)) ");
            sql.append("AND notification_id").append(" = ? ");
            sql.append("AND ").append(generateStatusInClause(getNotDeletedStatuses()));

            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

            ps.setInt(1, target.getComputer().getID());
            ps.setInt(2, ObjectConstants.TYPE_COMPUTER);
            ps.setInt(3, target.getMobileDevice().getID());
            ps.setInt(4, ObjectConstants.TYPE_MOBILE_DEVICE);
            ps.setInt(5, target.getUser().getID());
            ps.setInt(6, ObjectConstants.TYPE_USER);
            ps.setInt(7, notificationId);

            rs = DataSource.executeQuery(ps);

            // When several of the target's identities have a row, the last row read decides the
            // date.
            while (rs.next())
                notificationDate = new Date(rs.getLong("notification_epoch"));

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return notificationDate;
    }
}
