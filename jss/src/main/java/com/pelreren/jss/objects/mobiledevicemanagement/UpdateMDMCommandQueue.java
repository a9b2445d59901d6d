/*
 * Maintains the MDM command queue in mobile_device_management_commands and resets queue rows for a
 * single device. updateQueue runs the periodic pass in a fixed order: it stops at once without an
 * MDM keystore, then may queue removal commands for deleted profiles, resets old Error and NotNow
 * rows to an empty status, requests inventory from stale devices, queues reinstall commands for
 * profiles set to redeploy, and finally pushes check-in notifications to every target with pending
 * empty-status commands. shouldCleanupDeletedProfiles gates the removal step through the shared
 * static lastDeletedProfileCleanupRunMillis. The other public methods pick an id column from the
 * device's manageable type and delete rows or reset statuses for that one device.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.Tuple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class UpdateMDMCommandQueue {
    private static Logger jamfLog = Logger.getLogger(UpdateMDMCommandQueue.class);

    /**
     * Fallback interval of one day in milliseconds, passed to Knobs when reading the cleanup
     * interval setting.
     */
    private static final long DEFAULT_DELETED_PROFILE_CLEANUP_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * Fallback hour of -1, which shouldCleanupDeletedProfiles treats as any hour of the day.
     */
    private static final int DEFAULT_DELETED_PROFILE_CLEANUP_HOUR = -1;

    /**
     * Shared by all calls and written only by shouldCleanupDeletedProfiles; starting at 0 means
     * the first check sees the whole epoch time as elapsed, so the interval test passes on the
     * first call.
     */
    protected static long lastDeletedProfileCleanupRunMillis = 0;

    /**
     * Callers append " AND <column> = ?", so the text must end inside the WHERE clause; the six
     * placeholders are the new status, code, domain and two descriptions, then the error domain to
     * match, and the appended device id becomes the seventh.
     */
    private static String CLEAR_FEEDBACK_ERRORS_SQL = "UPDATE mobile_device_management_commands SET " +
            "apns_result_status = ?, " +
            "error_code = ?, " +
            "error_domain = ?, " +
            "error_localized_description = ?, " +
            "error_english_description = ? " +
            "WHERE error_domain = ? AND inactive=0";

    /**
     * Also extended by appending a device column filter, which becomes the third placeholder after
     * the new status and the status to match.
     */
    private static String CLEAR_NOT_NOW_SQL = "UPDATE mobile_device_management_commands SET apns_result_status=? " +
            "WHERE apns_result_status=? AND inactive=0";

    /**
     * Returns false only when there is no MDM keystore; every later step catches and logs its own
     * exceptions, so successful stays true even when those steps fail.
     */
    public static boolean updateQueue() {
        boolean successful = true;

        // cannot do this if we don't have a keystore
        if (PushNotificationKeystoreHelper.getMdmKeystore() == null) {
            jamfLog.debug("MDM keystore is null, skipping updateQueue");
            // This early return is the only path that reports failure to the caller.
            return false;
        }

        //Cache the list of profiles once now. It is used twice in this method.
        List<IOSConfigurationProfile> profileCatalog = IOSConfigurationProfileHelper.getProfiles(true, false);

        //If required, remove deleted profiles.
        if (shouldCleanupDeletedProfiles(new DateTime())) {
            //Deleted Configuration profiles
            for (IOSConfigurationProfile cp : IOSConfigurationProfileHelper.getDeletedProfiles()) {
                //See if we have a duplicate
                boolean duplicate = false;
                // A deleted profile counts as a duplicate when its payload identifier equals,
                // ignoring case, that of any profile in the cached catalog; a null identifier
                // never matches, so such a profile is always checked for orphans.
                for (IOSConfigurationProfile existing : profileCatalog) {
                    if (cp.getPayloadIdentifier() != null && cp.getPayloadIdentifier().equalsIgnoreCase(existing.getPayloadIdentifier())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    //Look up machines with the profile installed and have it removed
                    List<MobileDeviceShell> orphaned = IOSConfigurationProfileHelper.getDevicesWithProfileInstalled(cp);
                    // but only if there are orphans
                    if (!orphaned.isEmpty()) {
                        // One removal command carrying the profile ID and payload UUID is queued
                        // for all orphaned devices at once, with 0 as the last argument, while the
                        // redeploy commands further down pass -1.
                        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
                        mdmc.setCommand(MDMCommand.RemoveProfile);
                        mdmc.setProfileID(cp.getID());
                        mdmc.setProfileUDID(cp.getPayloadUUID());
                        MDMHelper.addToQueue(mdmc, orphaned, 0);
                    }
                }
            }
            // Deleted Provisioning Profiles
            for (ProvisioningProfile pp : ProvisioningProfileHelper.getDeletedProfiles()) {
                // Unlike configuration profiles, deleted provisioning profiles get no duplicate
                // check against live profiles.
                List<MobileDeviceShell> orphaned = ProvisioningProfileHelper.getDevicesWithProfileInstalled(pp);
                if (!orphaned.isEmpty()) {
                    MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
                    mdmc.setCommand(MDMCommand.RemoveProvisioningProfile);
                    mdmc.setProfileID(pp.getID());
                    mdmc.setProfileUDID(pp.getUUID());
                    MDMHelper.addToQueue(mdmc, orphaned, 0);
                }
            }
        }

        // Error/NotNow states are changed to empty string (try again) once the retry delay (default 4 hours)
        // has passed since the command was sent
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Setting Error and NotNow back to an empty status makes those rows match the push
            // query at the end of this method, so commands reset here are pushed in the same pass.
            String SQL_STRING = "UPDATE mobile_device_management_commands SET apns_result_status=? WHERE " +
                    "(apns_result_status=? OR apns_result_status=?) AND " +
                    "date_sent_epoch<? AND inactive=0";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // The knob is read in seconds and converted to milliseconds; with the default of
            // 14,400 seconds the cutoff is DateUtils.now() minus 14,400,000, and a different knob
            // value moves the cutoff despite the variable name.
            long fourHoursAgo = DateUtils.now() - TimeUnit.MILLISECONDS.convert(
                    Knobs.getLongValue(SettingsKeys.MDM_ERROR_RETRY_DELAY_SECONDS, TimeUnit.SECONDS.convert(4, TimeUnit.HOURS)), TimeUnit.SECONDS);
            ps.setString(1, "");
            ps.setString(2, "Error");
            ps.setString(3, "NotNow");
            ps.setLong(4, fourHoursAgo);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error resetting status on Error and NotNow commands", t);
        } finally {
            // Only a statement is prepared in this block, so only it needs closing.
            DataSource.closeStatement(ps);
        }

        // request inventory from devices whose last report is older than the inventory interval
        long timeBetween = getInventoryInterval();
        // For example, an inventory frequency of "Every Week" gives 604,800,000 ms, so managed
        // devices whose last report is older than one week are asked for inventory.
        List<Integer> idsNeedingUpdate = getIphonesNeedingUpdate(timeBetween);

        for (Integer id : idsNeedingUpdate) {
            MobileDeviceHelper.requestInventoryUpdate(null, id);
        }

        List<OSXConfigurationProfile> profiles = OSXConfigurationProfileHelper.getProfiles();
        for (OSXConfigurationProfile profile : profiles) {
            // Deleted profiles and profiles without redeployment turned on are skipped entirely.
            if (profile.isDeleted() || !profile.isSetToRedeploy()) {
                continue;
            }
            // The duration is in minutes; 60 minutes gives 3,600,000 ms, so the cutoff is the
            // current time minus one hour. The current time here comes from
            // System.currentTimeMillis, not DateUtils.now.
            long minutesToRedeploy = profile.getRedeploymentDuration();
            long millisecondsToRedeploy = TimeUnit.MINUTES.toMillis(minutesToRedeploy);
            long epochThatWasThatLongAgo = System.currentTimeMillis() - millisecondsToRedeploy;
            // Rebuilt for each profile, so pairs never carry over from one profile to the next.
            List<Tuple<Integer, String>> computersAndUsernames = new LinkedList<>();

            // find all machines and users that had this profile last installed at or before this timestamp
            try {
                String SQL_STRING =
                        "SELECT computer_id, username FROM os_x_installed_configuration_profiles " +
                                "WHERE os_x_configuration_profile_id = ? AND last_install_epoch <= ? AND last_install_epoch != ?";

                // Reuses the method-level ps and rs; the finally block closes them before the next
                // profile's query replaces them.
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, profile.getID());
                ps.setLong(2, epochThatWasThatLongAgo);
                // skip records whose install epoch is -1
                ps.setLong(3, -1);

                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    computersAndUsernames.add(new Tuple<>(rs.getInt("computer_id"), rs.getString("username")));
                }
            } catch (Exception t) {
                jamfLog.error("Unable to determine OS X configuration profiles that need to be redeployed", t);
            } finally {
                // If the query fails partway through, the pairs read before the failure remain in
                // the list and are still processed below.
                DataSource.closeResultSet(ps, rs);
            }

            // for each computer_id:username set, send needed MDM commands to redeploy the profile
            for (Tuple<Integer, String> t : computersAndUsernames) {
                // t.x holds the computer id and t.y the username read from the installed-profile
                // row.
                ComputerShell c = ComputerHelper.getComputerByID(t.x);

                // User-level profiles need a computer, a non-blank username and a push token for
                // that computer and user; computer-level profiles ignore the username. Any other
                // level queues nothing.
                if (c != null && StringUtils.isNotBlank(t.y) && profile.getLevel().equals("user")) {
                    UserPushToken upt = UserPushToken.lookupUserTokensForDeviceAndUsername(c, t.y);
                    if (upt != null) {
                        // add MDM command
                        MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.User);
                        deployProfile.setCommand(MDMCommand.InstallProfile);
                        deployProfile.setProfileID(profile.getID());
                        deployProfile.setProfileUDID(profile.getPayloads().getPayloadUUID());
                        // don't add if already there
                        if (!MDMHelper.commandIsPending(MDMCommand.InstallProfile, profile.getID(), upt)) {
                            // The command goes only to the user push token, not to the computer
                            // itself.
                            MDMHelper.addToQueue(deployProfile, CollectionUtils.linkedListWithObjects(upt), -1);
                        }
                    }
                } else if (c != null && profile.getLevel().equals("computer")) {
                    // add MDM command
                    MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.Computer);
                    deployProfile.setCommand(MDMCommand.InstallProfile);
                    deployProfile.setProfileID(profile.getID());
                    deployProfile.setProfileUDID(profile.getPayloads().getPayloadUUID());
                    // don't add if already there
                    if (!MDMHelper.commandIsPending(MDMCommand.InstallProfile, profile.getID(), c)) {
                        MDMHelper.addToQueue(deployProfile, CollectionUtils.linkedListWithObjects(c), -1);
                    }
                }
            }
        }

        // Do for each iOS configuration profile
        for (IOSConfigurationProfile profile : profileCatalog) {

            //Only worry about non-deleted profiles that have redeployment on.
            if (profile.isDeleted() || !profile.isSetToRedeploy()) {
                // Same filter as the OS X loop: only live profiles with redeployment turned on are
                // considered.
                continue;
            }

            //Get the list of devices with this profile installed.
            List<MobileDeviceShell> devicesWithProfile = IOSConfigurationProfileHelper.getDevicesWithProfileInstalled(profile);

            // Filled only for devices whose latest report shows the profile installed at or before
            // the cutoff.
            List<MobileDeviceShell> devicesNeedingInstall = new LinkedList<>();

            //Calculate Epoch times for looking up profiles.
            long minutesToRedeploy = profile.getRedeploymentDuration();
            long millisecondsToRedeploy = TimeUnit.MINUTES.toMillis(minutesToRedeploy);
            long epochThatWasThatLongAgo = System.currentTimeMillis() - millisecondsToRedeploy;

            // Runs one query per device that has the profile; a failure for one device is logged
            // and the loop moves on to the next.
            for (MobileDeviceShell shell : devicesWithProfile) {
                // find all records of this profile installed on this device before the timestamp
                try {
                    // Joining on last_report_id limits the match to profiles listed in the
                    // device's most recent report, matched by payload identifier rather than
                    // profile ID.
                    String SQL_STRING =
                            "SELECT mdd.mobile_device_id " +
                                    "FROM mobile_devices_denormalized as mdd " +
                                    "JOIN mobile_device_installed_profiles as mdip " +
                                    "ON mdd.last_report_id = mdip.report_id " +
                                    "WHERE mdd.mobile_device_id = ? " +
                                    "AND mdip.payload_identifier = ? " +
                                    "AND mdip.last_install_epoch <= ? " +
                                    "AND mdip.last_install_epoch != ?";

                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, shell.getID());
                    ps.setString(2, profile.getPayloadIdentifier());
                    ps.setLong(3, epochThatWasThatLongAgo);
                    // skip records whose install epoch is -1
                    ps.setLong(4, -1);
                    rs = DataSource.executeQuery(ps);

                    //Only at this point do we know we have substantiation for re-installing.

                    if (rs.next()) {
                        // A single matching row is enough to mark the device for reinstall.
                        devicesNeedingInstall.add(shell);
                    }
                } catch (Exception t) {
                    jamfLog.error("Unable to determine iOS configuration profiles that need to be redeployed", t);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }
            }

            //Do the actual MDM Commands.
            for (MobileDeviceShell shell : devicesNeedingInstall) {
                // iOS devices get an iPhone-type command, and the same pending-command check as
                // above prevents duplicates.
                MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                deployProfile.setCommand(MDMCommand.InstallProfile);
                deployProfile.setProfileID(profile.getID());
                deployProfile.setProfileUDID(profile.getPayloadUUID());
                // don't add if already there
                if (!MDMHelper.commandIsPending(MDMCommand.InstallProfile, profile.getID(), shell)) {
                    MDMHelper.addToQueue(deployProfile, CollectionUtils.linkedListWithObjects(shell), -1);
                }
            }
        }


        // The id list is reused and cleared for the device, computer and user-token queries, while
        // devicesNeedingPush collects targets of all three kinds for a single push call.
        List<Integer> deviceIDsNeedingPush = new ArrayList<>();
        List<AppleMDMCapable> devicesNeedingPush = new ArrayList<>();
        String sqlString;

        // find devices needing push
        try {

            //Select devices with unacknowledged MDM Commands ready to be installed and with push_sent_epoch < now - 6 hours
            sqlString = "SELECT DISTINCT(device_id) FROM mobile_device_management_commands " +
                    "WHERE apns_result_status='' AND command_valid_after_epoch<=? AND push_sent_epoch<? AND " +
                    "device_id != -1 " +
                    "AND inactive=0";

            // A row qualifies when its status is empty, it is valid now, and its last push is
            // older than 6 hours; pushSent is now minus 21,600,000 ms, so a target is pushed again
            // at most about every six hours while its commands stay pending.
            long validAfter = DateUtils.now();
            // 6 hrs ago, push_sent_epoch stores milliseconds
            long pushSent = validAfter - TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS);

            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            ps.setLong(1, validAfter);
            ps.setLong(2, pushSent);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                deviceIDsNeedingPush.add(rs.getInt("device_id"));
            }
            // Closed explicitly because ps and rs are reassigned by the next query, and the
            // finally block only closes the last pair.
            DataSource.closeResultSet(ps, rs);

            for (Integer deviceId : deviceIDsNeedingPush) {
                // Ids with no matching device are dropped without a log entry.
                MobileDeviceShell shell = MobileDeviceHelper.getDefaultInstance().getDeviceShell(deviceId);
                if (shell != null) {
                    devicesNeedingPush.add(shell);
                }
            }

            //Do again for Computers.
            sqlString = "SELECT DISTINCT(computer_id) FROM mobile_device_management_commands " +
                    "WHERE apns_result_status='' AND command_valid_after_epoch<=? AND push_sent_epoch<? AND " +
                    "computer_id != -1 AND inactive=0";
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            ps.setLong(1, validAfter);
            ps.setLong(2, pushSent);
            rs = DataSource.executeQuery(ps);

            // Clearing drops the iOS ids so only computer ids are looked up below.
            deviceIDsNeedingPush.clear();
            while (rs.next()) {
                deviceIDsNeedingPush.add(rs.getInt("computer_id"));
            }
            DataSource.closeResultSet(ps, rs);
            for (Integer deviceId : deviceIDsNeedingPush) {
                ComputerShell shell = ComputerHelper.getComputerByID(deviceId);
                if (shell != null) {
                    devicesNeedingPush.add(shell);
                }
            }

            //Again for User/Computers.
            sqlString = "SELECT DISTINCT(computer_user_pushtoken_id) FROM mobile_device_management_commands " +
                    "WHERE apns_result_status='' AND command_valid_after_epoch<=? AND push_sent_epoch<? AND " +
                    "computer_user_pushtoken_id != -1 AND inactive=0";
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            ps.setLong(1, validAfter);
            ps.setLong(2, pushSent);
            rs = DataSource.executeQuery(ps);

            deviceIDsNeedingPush.clear();
            while (rs.next()) {
                deviceIDsNeedingPush.add(rs.getInt("computer_user_pushtoken_id"));
            }
            DataSource.closeResultSet(ps, rs);
            for (Integer deviceId : deviceIDsNeedingPush) {
                UserPushToken shell = UserPushToken.lookupUserTokensForID(deviceId);
                if (shell != null) {
                    devicesNeedingPush.add(shell);
                }
            }

        } catch (Exception e) {
            // A failure in any query skips the queries after it, but targets already gathered are
            // still pushed, because the push call sits outside this try.
            jamfLog.error("Error selecting devices - " + e.toString(), e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        //
        // Do push code here
        //
        try {
            // Runs even when devicesNeedingPush is empty; any exception from the push is logged
            // and does not change the return value.
            PushNotificationUtility.sendCheckInNotifications(devicesNeedingPush, true);
        } catch (Exception e) {
            jamfLog.error("Exception calling push", e);
        }

        return successful;
    }

    /**
     * Check to see if we cleanup deleted profiles at this point in time. This checks both the system defined interval and a daily hour.
     *
     * @return whether to cleanup deleted profiles
     */
    protected static boolean shouldCleanupDeletedProfiles(DateTime now) {

        // Both tests must pass. With the default one-day interval and hour 2, cleanup runs only
        // during the 2 o'clock hour of now, and only if 86,400,000 ms have passed since the last
        // run; with hour -1 it runs on the first call after the interval ends, at any hour.
        long runInterval = Knobs.getLongValue(SettingsKeys.Deleted_Profile_Cleanup_Interval, DEFAULT_DELETED_PROFILE_CLEANUP_INTERVAL_MILLIS);
        int runHour = Knobs.getIntegerValue(SettingsKeys.Deleted_Profile_Cleanup_Hour, DEFAULT_DELETED_PROFILE_CLEANUP_HOUR);

        // With lastDeletedProfileCleanupRunMillis still 0, this is the full epoch time of now,
        // which exceeds the default interval.
        long currentIntervalLength = now.getMillis() - lastDeletedProfileCleanupRunMillis;
        boolean intervalExceded = currentIntervalLength >= runInterval;

        // A run hour of -1 means run at any hour
        boolean runHourCorrect = (runHour == -1 || now.getHourOfDay() == runHour);

        jamfLog.debug("Deleted profile cleanup. Interval exceeded (" + currentIntervalLength + "-" + runInterval + "): " + intervalExceded + ", Run hour correct (" + runHour + "): " + runHourCorrect);

        if (intervalExceded && runHourCorrect) {
            // Recording the run time here means calling this method uses up the window: a true
            // result starts a new interval even if the cleanup that follows fails.
            lastDeletedProfileCleanupRunMillis = now.getMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns managed devices with a non-null, non-empty APNs token whose last report is older
     * than now minus timeBetween; on a query error it returns whatever ids were read before the
     * failure, possibly none.
     */
    private static List<Integer> getIphonesNeedingUpdate(long timeBetween) {
        List<Integer> result = new ArrayList<>();
        String sql = "SELECT mdd.mobile_device_id FROM mobile_devices_denormalized AS mdd " +
                "INNER JOIN mobile_devices AS md USING(mobile_device_id) " +
                "WHERE mdd.last_report_date_epoch<? AND mdd.is_managed=? AND md.apn_token IS NOT NULL AND md.apn_token!=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, DateUtils.now() - timeBetween);
            ps.setInt(2, 1); // no more updates for devices not in managed state
            ps.setString(3, "");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                result.add(rs.getInt("mobile_device_id"));
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up mobile_device_id - " + e.toString(), e);
            return result;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    /*
    * @return milliseconds depending on the inventoryCollection.frequency
    */
    public static long getInventoryInterval() {
        // default to everyday
        long interval = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        // Matching is exact and case-sensitive; any other frequency keeps the one-day default, and
        // "Every Month" is 30 days, or 2,592,000,000 ms.
        String freq = MobileDeviceInventoryCollectionHelper.getInventoryCollection().getFrequency();
        if (freq.equals("Every Day")) {
            interval = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        } else if (freq.equals("Every Week")) {
            interval = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        } else if (freq.equals("Every Month")) {
            interval = TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS);
        }
        return interval;
    }


    /**
     * Returns 1 for an unhandled device type or flush setting, 0 when the setting deletes nothing
     * or the delete throws, and otherwise the value from DataSource.execute.
     */
    public static int clearMDMQueue(AppleMDMCapable device) {
        String sql = null;
        String idField = null;
        if (device.getManageableType() == DeviceType.IOS) {
            idField = "device_id";
        } else if (device.getManageableType() == DeviceType.COMPUTER) {
            idField = "computer_id";
        } else if (device.getManageableType() == DeviceType.USER) {
            idField = "computer_user_pushtoken_id";
        } else {
            jamfLog.warn("Unhandled AppleMDMCapable type: " + device.getManageableType());
            return 1;
        }
        // The re-enrollment flush setting picks how much of the device's queue is deleted; unlike
        // the status resets below, these deletes have no inactive=0 filter, so inactive rows are
        // removed too.
        switch (EnrollmentHelper.getEnrollment().getFlushMDMCommandsOnReEnroll()) {
            case DELETE_NOTHING:
                return 0;
            case DELETE_ERRORS:
                // Removes only rows whose status is Error, leaving pending, NotNow and
                // acknowledged commands in place.
                sql = "DELETE FROM mobile_device_management_commands WHERE apns_result_status = \"Error\" AND " + idField + " = ?";
                break;
            case DELETE_EVERYTHING_EXCEPT_ACKNOWLEDGED:
                // Keeps acknowledged rows and deletes every other row, including pending, NotNow
                // and Error commands.
                sql = "DELETE FROM mobile_device_management_commands WHERE apns_result_status <> \"Acknowledged\" AND " + idField + " = ?";
                break;
            case DELETE_EVERYTHING:
                sql = "DELETE FROM mobile_device_management_commands WHERE " + idField + " = ?";
                break;
            default:
                // The setting is read a second time here only to log its value.
                jamfLog.warn("Unhandled Flush MDM Command Setting: " + EnrollmentHelper.getEnrollment().getFlushMDMCommandsOnReEnroll());
                return 1;
        }
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, device.getID());
            // The device id fills the single placeholder in the chosen column filter.
            return DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error clearing MDM Queue for device", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        return 0;
    }


    /**
     * Clear the list of errors for a given device (where the errors are push not actual MDM status = Error)
     *
     * @param device the device to clear the errors for
     * @return number of errors cleared
     */
    public static int clearFeedbackErrorsForDevice(AppleMDMCapable device) {
        // The column selects which id field of the command row must match the device.
        String column = "";
        switch (device.getManageableType()) {
            case COMPUTER:
                column = "computer_id";
                break;
            case USER:
                column = "computer_user_pushtoken_id";
                break;
            case IOS:
                column = "device_id";
                break;
            default:
                // Unhandled types return 0 without a log entry, unlike clearMDMQueue, which logs
                // and returns 1.
                return 0;
        }
        String sql = CLEAR_FEEDBACK_ERRORS_SQL + " AND " + column + " = ? ";

        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            // The status goes back to empty and the error code to -1, with the domain and both
            // descriptions emptied, so cleared rows become eligible for the push query in
            // updateQueue again.
            ps.setString(1, "");
            ps.setInt(2, -1);
            ps.setString(3, "");
            ps.setString(4, "");
            ps.setString(5, "");
            // Only rows whose error domain is this push feedback domain are changed; rows with
            // other error domains keep their error details.
            ps.setString(6, "com.pelreren.apnsfeedbackerror");
            // The device id fills the placeholder added by the appended column filter.
            ps.setInt(7, device.getID());
            return DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error clearing feedback errors for device", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        return 0;
    }


    /**
     * Resets active NotNow rows for the device to an empty status so they qualify for the next
     * push; the update result is discarded, and unhandled types do nothing.
     */
    public static void clearNotNowQueueForDevice(AppleMDMCapable device) {
        String column = "";
        switch (device.getManageableType()) {
            case COMPUTER:
                column = "computer_id";
                break;
            case USER:
                column = "computer_user_pushtoken_id";
                break;
            case IOS:
                column = "device_id";
                break;
            default:
                return;
        }
        // The appended filter supplies the third placeholder, after the new status and the NotNow
        // status to match.
        String sql = CLEAR_NOT_NOW_SQL + " AND " + column + " = ? ";
        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, "");
            ps.setString(2, "NotNow");
            ps.setInt(3, device.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error clearing not now status for device", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Resets active Error rows for one device to an empty status; unlike the methods above it
     * builds a full statement per type, and an unhandled type leaves sql null so nothing runs.
     */
    public static void clearErrorQueueForDevice(AppleMDMCapable device) {
        String sql;
        switch (device.getManageableType()) {
            case COMPUTER:
                sql = "UPDATE mobile_device_management_commands SET apns_result_status = ?  " +
                        "WHERE computer_id = ? AND apns_result_status = ? AND inactive=0";
                break;
            case USER:
                sql = "UPDATE mobile_device_management_commands SET apns_result_status = ?  " +
                        "WHERE computer_user_pushtoken_id = ? AND apns_result_status = ? AND inactive=0";
                break;
            case IOS:
                sql = "UPDATE mobile_device_management_commands SET apns_result_status = ?  " +
                        "WHERE device_id = ? AND apns_result_status = ? AND inactive=0";
                break;
            default:
                sql = null;
        }
        if (sql != null) {
            PreparedStatement ps = null;
            try {
                // Placeholder order differs from the other resets: new status first, then the
                // device id, then the Error status to match.
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setString(1, "");
                ps.setInt(2, device.getID());
                ps.setString(3, "Error");
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error clearing error status for device", t);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
    }

}
