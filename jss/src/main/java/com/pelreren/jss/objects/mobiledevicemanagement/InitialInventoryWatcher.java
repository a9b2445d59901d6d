package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Scheduled task that re-sends check-in pushes to newly enrolled devices until they report
 * inventory, and to DEP devices while InstallApplication or InviteToProgram commands are still
 * pending.
 */
public class InitialInventoryWatcher extends PriorityRunnable {

    private static final Logger jamfLog = Logger.getLogger(InitialInventoryWatcher.class);

    /**
     * All periods and intervals are in milliseconds and can be overridden through Knobs settings.
     */
    private static final int DEFAULT_QUICK_PUSH_PERIOD = 5 * 60 * 1000; //5 minutes
    private static final int DEFAULT_QUICK_PUSH_INTERVAL = 30 * 1000; //30 seconds
    private static final int DEFAULT_SLOW_PUSH_PERIOD = 60 * 60 * 1000; //1 hour
    private static final int DEFAULT_SLOW_PUSH_INTERVAL = 5 * 60 * 1000; //5 minutes

    //since DEP devices are all but guaranteed to get one InstallApplication followed by an enforcement's worth, we'll try to track those very closely
    private static final int DEFAULT_QUICK_DEP_PUSH_INTERVAL = 60 * 1000; //60 seconds

    //the time is now! set when the thread starts, it is used to determine whether or not to send push commands
    private long now;
    //defines time of cutoff for overall push schedule
    private long quickPushCutoff;
    //defines most recent acceptable interval to send a push
    private long quickPushTime;
    //defines time of cutoff for second push schedule
    private long slowPushCutoff;
    //defines most recent acceptable interval to send a slow push
    private long slowPushTime;

    /*
     * class used to track push-ready devices
     */
    private static class ExtraPushDeviceInfo {
        //the time the device starts watching for inventory
        public long timeStarted = -1;
        //the time we last sent a push for this device
        public long timeLastPushed = -1;
        //push notification to send
        public PushNotification<?, ?> checkInNotification = null;
        //the cached id of the mobile device
        public int deviceId = -1;
        //whether or not to continue monitoring this device: set to false after we receive one report, so we don't repeatedly push
        public boolean valid = true;
        //the type of the device
        public DeviceType deviceType;

        /**
         * timeStarted is taken at construction, so re-adding a device restarts its quick and slow
         * push windows.
         */
        public ExtraPushDeviceInfo(PushNotification<?, ?> checkInNotification, int deviceId, DeviceType deviceType) {
            this.checkInNotification = checkInNotification;
            this.timeStarted = DateUtils.now();
            this.deviceId = deviceId;
            this.deviceType = deviceType;
        }
    }

    //map of IDs to the devices themselves
    private static ConcurrentHashMap<Integer, ExtraPushDeviceInfo> inventoryWatchMap = null;
    /**
     * Mobile and computer DEP devices are kept in separate maps because their IDs come from
     * different tables and could collide.
     */
    private static ConcurrentHashMap<Integer, ExtraPushDeviceInfo> depMobileInstallApplicationWatchMap = null;
    private static ConcurrentHashMap<Integer, ExtraPushDeviceInfo> depCompInstallApplicationWatchMap = null;

    private static InitialInventoryWatcher instance = null;

    /**
     * Synchronized so concurrent first callers create the maps and schedule the single runnable
     * only once, every 30 seconds.
     */
    private static synchronized void init() {
        if (inventoryWatchMap == null) {
            inventoryWatchMap = new ConcurrentHashMap<Integer, ExtraPushDeviceInfo>();
            depMobileInstallApplicationWatchMap = new ConcurrentHashMap<Integer, ExtraPushDeviceInfo>();
            depCompInstallApplicationWatchMap = new ConcurrentHashMap<Integer, ExtraPushDeviceInfo>();
            instance = new InitialInventoryWatcher();
            ThreadPool.submitSchedule(instance, 30, 30, TimeUnit.SECONDS);
        }
    }

    /*
     * for the given mobile device, adds it to the watch list so that renewed pushes happen until inventory is received
     */
    public static void watchForInitialInventory(MobileDeviceShell md) {
        try {
            // The null check runs outside the lock; init re-checks under synchronization before
            // creating anything.
            if (inventoryWatchMap == null)
                init();
            if (md == null)
                return;

            jamfLog.debug("Watching for initial inventory for device " + md.getID());
            ExtraPushDeviceInfo info = new ExtraPushDeviceInfo(md.getCheckInNotification(), md.getID(), md.getManageableType());
            // Any existing entry for this ID is replaced, which resets its timers and valid flag.
            inventoryWatchMap.put(md.getID(), info);
        } catch (Exception t) {
            jamfLog.error("Error during watchForInitialInventory", t);
        }
    }

    /*
     * for the given iOS device or computer, adds it to a DEP watch list so that renewed pushes happen while InstallApplication commands are pending
     */
    public static void watchForPostDEPInstallApplicationSuccess(AppleMDMCapable appleMDMCapable) {
        try {
            if (inventoryWatchMap == null)
                init();
            if (appleMDMCapable == null)
                return;

            if (appleMDMCapable.getManageableType() == DeviceType.IOS) {
                // An already-watched device is not re-added, so repeated calls do not restart its
                // push window.
                if (!depMobileInstallApplicationWatchMap.containsKey(appleMDMCapable.getID()))
                    addDeviceToDepWatchMap(depMobileInstallApplicationWatchMap, appleMDMCapable);
            }
            else if (appleMDMCapable.getManageableType() == DeviceType.COMPUTER) {
                if (!depCompInstallApplicationWatchMap.containsKey(appleMDMCapable.getID()))
                    addDeviceToDepWatchMap(depCompInstallApplicationWatchMap, appleMDMCapable);
            }
        } catch (Exception t) {
            jamfLog.error("Error during watchForDEPInstallApplicationSuccess", t);
        }
    }

    /*
     * Removes a device from the watch list.
     */
    public static void clearInventoryWatch(MobileDeviceShell md) {
        try {
            if (inventoryWatchMap == null)
                init();
            if (md != null) {
                jamfLog.debug("Stop watching for initial inventory for device " + md.getID());
                inventoryWatchMap.remove(md.getID());
            }
        } catch (Exception t) {
            jamfLog.error("Error during clearWatch", t);
        }
    }

    private static int getQuickPushPeriod() {
        return Knobs.getIntegerValue(SettingsKeys.Initial_Inventory_Watcher_quickPushPeriod, DEFAULT_QUICK_PUSH_PERIOD);
    }

    private static int getQuickPushInterval() {
        return Knobs.getIntegerValue(SettingsKeys.Initial_Inventory_Watcher_quickPushInterval, DEFAULT_QUICK_PUSH_INTERVAL);
    }

    private static int getSlowPushPeriod() {
        return Knobs.getIntegerValue(SettingsKeys.Initial_Inventory_Watcher_slowPushPeriod, DEFAULT_SLOW_PUSH_PERIOD);
    }

    private static int getSlowPushInterval() {
        return Knobs.getIntegerValue(SettingsKeys.Initial_Inventory_Watcher_slowPushInterval, DEFAULT_SLOW_PUSH_INTERVAL);
    }

    private static int getQuickDepPushInterval() {
        return Knobs.getIntegerValue(SettingsKeys.Initial_Inventory_Watcher_quickDepPushInterval, DEFAULT_QUICK_DEP_PUSH_INTERVAL);
    }


    /**
     * Adds the given device to the given watch map and updates metadata so that we'll track it.
     */
    private static void addDeviceToDepWatchMap(ConcurrentHashMap<Integer, ExtraPushDeviceInfo> deviceMap, AppleMDMCapable device) {
        jamfLog.debug("Watching for InstallApplication on DEP device_id = " + device.getID() + ", deviceType = " + device.getManageableType().toString());
        ExtraPushDeviceInfo info = new ExtraPushDeviceInfo(device.getCheckInNotification(), device.getID(), device.getManageableType());
        deviceMap.put(device.getID(), info);
    }

    /*
     * The logic in this runnable repeatedly pushes devices that are awaiting receipt of an initial inventory or pending DEP InstallApplication commands
     */
    @Override
    public void run() {
        try {
            if (ThreadPool.shouldContinue()) {
                // All cutoffs are taken from one timestamp so every device in this pass is judged
                // against the same moment.
                now = DateUtils.now();
                //defines time of cutoff for overall push schedule
                quickPushCutoff = now - getQuickPushPeriod();
                //defines most recent acceptable interval to send a push
                quickPushTime = now - getQuickPushInterval();
                //defines time of cutoff for second push schedule
                slowPushCutoff = now - getSlowPushPeriod();
                //defines most recent acceptable interval to send a slow push
                slowPushTime = now - getSlowPushInterval();

                //sending push for inventory-watch devices
                List<Integer> invalidatedDeviceIDs = new LinkedList<Integer>();
                List<Integer> pushSentThisTimeDeviceIDs = new LinkedList<Integer>();
                // ConcurrentHashMap iteration tolerates concurrent puts; removals are collected
                // and applied after the loop.
                for (Map.Entry<Integer, ExtraPushDeviceInfo> e : inventoryWatchMap.entrySet()) {
                    ExtraPushDeviceInfo info = e.getValue();
                    //update from DB if we have other JSS instances in the cluster
                    if (ClusteringHelper.isClusteringEnabled())
                        updateFromDbForInventoryWatcher(info);

                    //if this device hasn't received an inventory report after a set amount of time, then we should re-push
                    if (info != null) {
                        int id = e.getKey() == null ? -1 : e.getKey();
                        //only push if this device has been watched less than the max period AND its not been reported AND the time since last push is acceptable
                        if (info.timeStarted < slowPushCutoff || !info.valid) {
                            jamfLog.debug("Expiring initial inventory watcher for device " + id);
                            invalidatedDeviceIDs.add(e.getKey());
                        } else {
                            //this is a first time device, so push more often
                            boolean shouldPush = (info.timeStarted > quickPushCutoff && info.timeLastPushed < quickPushTime) ||
                                    //this is a management-restored device, so push more slowly
                                    (info.timeStarted > slowPushCutoff && info.timeLastPushed < slowPushTime);
                            if (shouldPush) {
                                boolean pushed = PushNotificationUtility.sendPushNotification(info.checkInNotification, false);
                                if (pushed) {
                                    jamfLog.debug("Sent extra push to device " + id);
                                    // Only a successful send updates the timestamp, so a failed
                                    // push is retried on the next run.
                                    info.timeLastPushed = now;
                                    // Recorded so the DEP passes skip devices already pushed in
                                    // this run.
                                    pushSentThisTimeDeviceIDs.add(e.getKey());
                                }
                            }
                        }
                    }
                }
                //remove invalidated devices from the watcher maps
                for (Integer i : invalidatedDeviceIDs) {
                    InitialInventoryWatcher.inventoryWatchMap.remove(i);
                }

                //sending push for DEP InstallApplication devices
                invalidatedDeviceIDs.clear();
                // The DEP passes run after the inventory pass so they can see which devices were
                // already pushed this run.
                invalidatedDeviceIDs.addAll(sendPushForDepDevices(depMobileInstallApplicationWatchMap, pushSentThisTimeDeviceIDs));
                for (Integer i : invalidatedDeviceIDs) {
                    InitialInventoryWatcher.depMobileInstallApplicationWatchMap.remove(i);
                    // Once a mobile DEP device has nothing pending, its NotNow queue is cleared
                    // too; computers do not get this step.
                    UpdateMDMCommandQueue.clearNotNowQueueForDevice(MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(i));
                }
                invalidatedDeviceIDs.clear();
                invalidatedDeviceIDs.addAll(sendPushForDepDevices(depCompInstallApplicationWatchMap, pushSentThisTimeDeviceIDs));
                for (Integer i : invalidatedDeviceIDs) {
                    InitialInventoryWatcher.depCompInstallApplicationWatchMap.remove(i);
                }
            } else {
                jamfLog.error("Shutting down InitialInventoryWatcher");
                return;
            }
        } catch (Exception e) {
            jamfLog.error("Error in InitialInventoryWatcher", e);
        }
    }

    /**
     * Allows us to send push for the devices in given deviceMap.  We have to pass in the list of device IDs that already had a push sent to them because DEP devices
     * by necessity will be found both here and in the inventoryWatchMap.
     */
    private List<Integer> sendPushForDepDevices(ConcurrentHashMap<Integer, ExtraPushDeviceInfo> deviceMap, List<Integer> pushSentThisTimeDeviceIDs) {
        // quickPushTime is reassigned here with the DEP interval, so inventory checks must finish
        // before this method runs.
        List<Integer> invalidatedDeviceIDs = new LinkedList<Integer>();
        //for DEP devices, we use a shorter time for checking if we should send a push
        quickPushTime = now - getQuickDepPushInterval();

        for (Map.Entry<Integer, ExtraPushDeviceInfo> e : deviceMap.entrySet()) {
            ExtraPushDeviceInfo info = e.getValue();

            if (info != null) {
                //check to make sure the device isn't in our list of previously-seen devices
                if (!pushSentThisTimeDeviceIDs.contains(info.deviceId)) {

                    //check and update whether are there any pending installs commands left for this device
                    info.valid = hasDepApplicationsPending(info.deviceId, info.deviceType);

                    //this device should only be watched for the max period OR if there are no more install commands to send
                    if (info.timeStarted < slowPushCutoff || !info.valid) {
                        jamfLog.debug("Expiring initial post-DEP InstallApplication watcher for device = " + info.deviceId + ", deviceType = " + info.deviceType.toString());
                        // The device ID is used as the removal key, which assumes the map key
                        // matches info.deviceId.
                        invalidatedDeviceIDs.add(info.deviceId);
                    } else {
                        boolean shouldPush = (info.timeStarted > quickPushCutoff && info.timeLastPushed < quickPushTime) ||
                                        //this is a management-restored device, so push more slowly
                                        (info.timeStarted > slowPushCutoff && info.timeLastPushed < slowPushTime);
                        if (shouldPush) {
                            boolean pushed = PushNotificationUtility.sendPushNotification(info.checkInNotification, false);
                            if (pushed) {
                                jamfLog.debug("Sent extra push to device = " + info.deviceId + ", deviceType = " + info.deviceType.toString());
                                info.timeLastPushed = now;
                                pushSentThisTimeDeviceIDs.add(info.deviceId);
                            }
                        }
                    }
                }
            }
        }
        return invalidatedDeviceIDs;
    }

    /**
     * This method checks if InstallApplication commands have actually been sent & succeeded.
     * We use this value to determine if a DEP device should still be queried for push.
     *
     * @param deviceId
     * @return whether or not there are any un-sent install commands for a deviceId
     */
    private boolean hasDepApplicationsPending(int deviceId, DeviceType deviceType) {
        // Query errors leave this false, which stops watching the device.
        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // when computer use computer_id, when iOS use device_id
        String sql;
        // Any type other than COMPUTER is matched on device_id.
        switch (deviceType) {
            case COMPUTER:
                sql = "SELECT profile_id FROM mobile_device_management_commands WHERE (apns_result_status=? OR apns_result_status=?) AND (command=? OR command=?) AND computer_id=? AND inactive=0";
                break;
            default:
                sql = "SELECT profile_id FROM mobile_device_management_commands WHERE (apns_result_status=? OR apns_result_status=?) AND (command=? OR command=?) AND device_id=? AND inactive=0";
                break;
        }
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            //any status that isn't success; that is, empty string or NotNow
            ps.setString(1, "");
            ps.setString(2, "NotNow");
            ps.setString(3, MDMCommand.InstallApplication.getCommandName());
            ps.setString(4, MDMCommand.InviteToProgram.getCommandName());
            ps.setInt(5, deviceId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                result = true;
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    /*
     * a short routine to check the mobile device in the database to determine whether or not it is still considered for watching
     * this method is only run if the Clustering increment is turned on, so that we don't have many extra database calls.
     */
    private void updateFromDbForInventoryWatcher(ExtraPushDeviceInfo info) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Any later report or enrollment, possibly recorded by another cluster node, invalidates
        // the watch.
        String sql = "SELECT last_report_date_epoch, last_enrolled_date_epoch FROM mobile_devices_denormalized WHERE mobile_device_id=?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, info.deviceId);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                long lastReport = rs.getLong("last_report_date_epoch");
                long lastEnrolled = rs.getLong("last_enrolled_date_epoch");

                // if last_report is greater than the epoch of last enrollment, the device reported. Or if the device reported and
                // has enrolled after the watcher started, then the device reported on another instance. In either case we should stop watching.
                if ((lastReport > lastEnrolled) ||
                        (lastEnrolled > info.timeStarted) ||
                        (lastReport > info.timeStarted)) {
                    info.valid = false;
                }
            }
        }
        catch(Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }
}
