/*
 * Stores provisioning profiles in the provisioning_profiles table and keeps mobile devices in step
 * with them by queueing MDM install or remove commands. The CRUD overrides write or read single
 * rows. After writing, update and delete find the devices whose latest inventory lists the
 * profile's UUID, then queue a command and a check-in push for those devices. The redeploy methods
 * build the wanted device set from the apps tied to the profile and compare it by device ID with
 * the installed set. They queue removals and installs only for the difference. Deletion only sets
 * a flag, so rows stay in the table and most static finders filter them out.
 */
package com.pelreren.jss.objects.provisioningprofiles;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The protected create, read, update and delete overrides are reached through the CRUDHelper base;
 * the static methods work without an instance.
 */
public class ProvisioningProfileHelper extends CRUDHelper<ProvisioningProfile> {

    /**
     * Most failures caught in this class are logged here and swallowed, so callers usually see
     * false, null or an empty collection rather than an exception.
     */
    private static Logger jamfLog = Logger.getLogger(ProvisioningProfileHelper.class);

    // Set our internal object
    public ProvisioningProfileHelper() {
        super(new ProvisioningProfile());
    }

    //Database "C"reate operation
    //Creates a new provisioning profile object in the database
    //Calls update() with passed profile to write profile out to database
    @Override
    protected boolean create(ProvisioningProfile profile) {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_INSERT = "INSERT INTO provisioning_profiles () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The generated ID must be on the profile before update runs, because update's WHERE
            // clause matches on profile.getID().
            profile.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // create returns true once this call returns, whatever update returns; if the profile
            // is marked updated, update's device push also runs from here.
            update(profile);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    //Database "R"ead operation
    //Returns a profile object from the database for the passed profile ID
    @Override
    protected ProvisioningProfile read(int id) {
        ProvisioningProfile profile = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT = "SELECT * FROM provisioning_profiles WHERE provisioning_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Only the first matching row is read, and with no row the method returns null. Unlike
            // getProvisioningProfileByID, this query has no deleted filter, so flagged profiles
            // are still returned.
            if (rs.next()) {
                profile = new ProvisioningProfile(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            // Returning from inside catch still runs the finally block, so the statement and
            // result set are closed on failure as well.
            return profile;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return profile;
    }


    //Database "U"pdate operation
    //Writes a passed profile object out to the database. If the profile was updated, pushes an
    //install command for it to the devices that already have it installed
    @Override
    protected boolean update(ProvisioningProfile profile) {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_UPDATE = "UPDATE provisioning_profiles "
                    + " SET display_name=?, uuid=?, deleted=?"
                    + ", profile_contents=?"
                    + " WHERE provisioning_profile_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, profile.getName());
            ps.setString(2, profile.getUUID());
            // deleted is written as 0 on every update, so saving a profile through this method
            // clears a flag set earlier by delete.
            ps.setInt(3, 0);
            ps.setBytes(4, profile.getProfileContents());
            ps.setInt(5, profile.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            // A failed write returns false before the device section, so no commands are queued
            // for a row that was not saved.
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

    	// If the profile was updated, re-send it to any devices that have a profile with
    	// a matching UUID installed.
        if (profile.isUpdated()) {
            // Devices are matched by the UUID just written, not by profile ID. They are found
            // through their latest inventory report, so only devices whose last report lists that
            // UUID receive the install.
            List<MobileDeviceShell> devicesToUpdate = getDevicesWithProfileInstalled(profile);
            if (!devicesToUpdate.isEmpty()) {
                MobileDeviceManagementCommand updateProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                updateProfile.setCommand(MDMCommand.InstallProvisioningProfile);
                updateProfile.setProfileID(profile.getID());
                updateProfile.setProfileUDID(profile.getUUID());
                try {
                    // The command is queued before the check-in push is sent, so the devices the
                    // push reaches already have it waiting. A failure in either step is only
                    // logged, and update still returns true.
                    MDMHelper.addToQueue(updateProfile, devicesToUpdate, -1);
                    PushNotificationUtility.sendCheckInNotifications(devicesToUpdate, true);
                } catch (Exception e) {
                    jamfLog.error("Exception removing profile: ", e);
                }
            }
        }
        return true;
    }

    //Database "D"elete operation
    //A 'deleted' flag is flipped on the provisioning profile's object in the database.
    //A removal command is pushed to the devices that have the profile installed
    @Override
    protected boolean delete(ProvisioningProfile profile) {
        PreparedStatement ps = null;
        try {
            // The row is kept with deleted=1. getProvisioningProfiles and the by-ID, by-name and
            // by-UUID finders then skip it, while read(int), getDeletedProfiles and
            // getProfilesNameAndID still see it.
            final String STATEMENT_UPDATE = "UPDATE provisioning_profiles SET deleted=? WHERE provisioning_profile_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1, 1);
            ps.setInt(2, profile.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // The device lookup runs after the flag is written but does not depend on it. Any device
        // still reporting the UUID is sent the removal command.
        List<MobileDeviceShell> devicesToRemoveFrom = getDevicesWithProfileInstalled(profile);
        if (!devicesToRemoveFrom.isEmpty()) {
            MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
            removeProfile.setCommand(MDMCommand.RemoveProvisioningProfile);
            removeProfile.setProfileID(profile.getID());
            removeProfile.setProfileUDID(profile.getUUID());
            try {
                MDMHelper.addToQueue(removeProfile, devicesToRemoveFrom, -1);
                PushNotificationUtility.sendCheckInNotifications(devicesToRemoveFrom, true);
            } catch (Exception e) {
                jamfLog.error("Exception removing profile: ", e);
            }
        }
        return true;
    }

    //Performs a new calculation of scope for a passed profile object using the updated app
    //in place of its stored version, then queues profile install and removal commands
    public static void redeployProfileToFullScope(ProvisioningProfile profile, MobileDeviceApp updatedApp) {
        // The loop keeps the last index whose ID matches. For apps with IDs 3, 7, 9 and an
        // updatedApp with ID 7, index 1 is removed and updatedApp is appended, giving 3, 9, 7. If
        // no ID matches, updatedApp is only appended.
        List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceApps();
        int idx = -1;
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getID() == updatedApp.getID())
                idx = i;
        }
        if (idx >= 0)
            apps.remove(idx);
        apps.add(updatedApp);
        redeployProfileToFullScope(profile, apps);
    }

    //Performs a new calculation of scope for a passed profile object and then
    //queues profile install and removal commands
    public static void redeployProfileToFullScope(ProvisioningProfile profile) {
        // Uses the current app list as it stands, with no substitution.
        redeployProfileToFullScope(profile, MobileDeviceAppHelper.getMobileDeviceApps());
    }

    //Compares the devices targeted by apps using the profile with the devices that have it installed,
    //removing it where no longer needed and installing it where missing
    public static void redeployProfileToFullScope(ProvisioningProfile profile, List<MobileDeviceApp> allApps) {
        try {
            // A null profile returns quietly before any database or scope work.
            if (profile == null)
                return;
            List<MobileDeviceApp> apps = new ArrayList<MobileDeviceApp>();
            for (MobileDeviceApp app : allApps) {
                // Only apps whose provisioning profile ID equals this profile's ID set the scope.
                // With none, the wanted set is empty and every device that has the profile
                // installed ends up in the removal list.
                if (app.getProvisioningProfileID() == profile.getID())
                    apps.add(app);
            }

            List<MobileDeviceShell> devicesNeedingProfile = new ArrayList<MobileDeviceShell>();
            for (MobileDeviceApp app : apps) {
                devicesNeedingProfile.addAll(app.calculateTargetMobileDevices());
            }
            // Several apps can target the same device, so shells are deduplicated by device ID,
            // keeping the first shell seen. For example, app A targets devices 1 and 2 and app B
            // targets 2 and 5: devicesNeedingProfile is 1, 2, 2, 5 and the unique list is 1, 2, 5.
            Map<Integer, MobileDeviceShell> uniqueDeviceIDsThatNeedProfile = new HashMap<Integer, MobileDeviceShell>();
            List<MobileDeviceShell> uniqueDevicesThatNeedProfile = new ArrayList<MobileDeviceShell>();
            for (MobileDeviceShell shell : devicesNeedingProfile) {
                if (!uniqueDeviceIDsThatNeedProfile.containsKey(shell.getID())) {
                    uniqueDeviceIDsThatNeedProfile.put(shell.getID(), shell);
                    uniqueDevicesThatNeedProfile.add(shell);
                }
            }

            List<MobileDeviceShell> devicesToRemoveFrom = new ArrayList<MobileDeviceShell>();
            List<MobileDeviceShell> devicesToDeployTo = new ArrayList<MobileDeviceShell>();
            List<MobileDeviceShell> devicesThatHaveProfileInstalled = getDevicesWithProfileInstalled(profile);
            Map<Integer, MobileDeviceShell> deviceIDsThatHaveProfileInstalled = new HashMap<Integer, MobileDeviceShell>();
            // The removal set is installed minus wanted. Continuing the example, if devices 2 and
            // 8 report the profile installed, only device 8 is queued for removal.
            for (MobileDeviceShell shell : devicesThatHaveProfileInstalled) {
                deviceIDsThatHaveProfileInstalled.put(shell.getID(), shell);
                if (!uniqueDeviceIDsThatNeedProfile.containsKey(shell.getID()))
                    devicesToRemoveFrom.add(shell);
            }

            // The deploy set is wanted minus installed. In the example, devices 1 and 5 get the
            // install, and device 2 gets nothing because it already has the profile.
            for (MobileDeviceShell shell : uniqueDevicesThatNeedProfile) {
                if (!deviceIDsThatHaveProfileInstalled.containsKey(shell.getID()))
                    devicesToDeployTo.add(shell);
            }

            // Removals are queued before installs. Each block catches its own exceptions, so a
            // failure queueing the removal does not stop the install block from running.
            if (!devicesToRemoveFrom.isEmpty()) {
                MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                removeProfile.setCommand(MDMCommand.RemoveProvisioningProfile);
                removeProfile.setProfileID(profile.getID());
                removeProfile.setProfileUDID(profile.getUUID());
                try {
                    MDMHelper.addToQueue(removeProfile, devicesToRemoveFrom, -1);
                    PushNotificationUtility.sendCheckInNotifications(devicesToRemoveFrom, true);
                } catch (Exception e) {
                    jamfLog.error("Exception removing profile: ", e);
                }
            }

            if (!devicesToDeployTo.isEmpty()) {
                MobileDeviceManagementCommand updateProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                updateProfile.setCommand(MDMCommand.InstallProvisioningProfile);
                updateProfile.setProfileID(profile.getID());
                updateProfile.setProfileUDID(profile.getUUID());
                try {
                    MDMHelper.addToQueue(updateProfile, devicesToDeployTo, -1);
                    PushNotificationUtility.sendCheckInNotifications(devicesToDeployTo, true);
                } catch (Exception e) {
                    jamfLog.error("Exception removing profile: ", e);
                }
            }
        } catch (NamingException e) {
            // A NamingException raised inside the try ends the whole redeploy. If it comes before
            // the queueing blocks, no commands are queued at all.
            jamfLog.warn("Unable to determine scope of provisioning profile: " + profile.getName(), e);
        }
    }

    //Returns a list of MobileDeviceShells that have the profile installed based on last report ID
    public static List<MobileDeviceShell> getDevicesWithProfileInstalled(ProvisioningProfile profile) {
        List<Integer> deviceIDs = new LinkedList<Integer>();
        // Each device's last_report_id is joined to the profile rows of that report, so only the
        // most recent inventory counts. A UUID listed only in an older report does not match.
        final String SQL_STRING = "SELECT mdd.mobile_device_id FROM mobile_devices_denormalized AS mdd JOIN mobile_device_installed_provisioning_profiles AS mdipp ON mdd.last_report_id = mdipp.report_id WHERE mdipp.profile_uuid=?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, profile.getUUID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                deviceIDs.add(rs.getInt("mdd.mobile_device_id"));
            }
        } catch (final Exception t) {
            // On a query failure the IDs gathered so far are still converted and returned, so the
            // result can be partial or empty but is not null from this method.
            jamfLog.error(SQL_STRING, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // All collected IDs are turned into device shells in a single call.
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(deviceIDs);
    }

    //Returns a list of all profile objects which have not been flagged as deleted (those currently used)
    public static List<ProvisioningProfile> getProvisioningProfiles() {
        List<ProvisioningProfile> profiles = new ArrayList<ProvisioningProfile>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Sorting by display_name gives callers an alphabetical list; flagged rows are
            // excluded by the deleted=0 parameter.
            final String STATEMENT_SELECT = "SELECT * FROM provisioning_profiles WHERE deleted=? ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, 0);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ProvisioningProfile profile = new ProvisioningProfile(rs);
                profiles.add(profile);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return profiles;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return profiles;
    }

    //Calls getByID(ID) for an int ID passed as a string; returns null if it cannot be parsed
    public static ProvisioningProfile getProvisioningProfileByID(String StringID) {
        // -1 is the not-parsed marker. A null or non-numeric string leaves it unchanged, because
        // Integer.parseInt throws NumberFormatException for both.
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {

        }
        // The string "-1" also returns null, since its parsed value equals the marker.
        if (id != -1) {
            return getProvisioningProfileByID(id);
        } else {
            return null;
        }
    }

    //Returns the profile object for the passed ID if it has not been flagged as deleted
    public static ProvisioningProfile getProvisioningProfileByID(int id) {
        ProvisioningProfile profile = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT = "SELECT * FROM provisioning_profiles WHERE deleted=? AND provisioning_profile_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, 0);
            ps.setInt(2, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                profile = new ProvisioningProfile(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return profile;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return profile;
    }

    //Returns the profile object for the passed name if it has not been flagged as deleted
    public static ProvisioningProfile getProvisioningProfileByName(String name) {
        ProvisioningProfile profile = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT = "SELECT * FROM provisioning_profiles WHERE deleted=? AND display_name = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, 0);
            ps.setString(2, name);
            rs = DataSource.executeQuery(ps);
            // If several non-deleted rows share the name, only the first row returned is used, and
            // with no ORDER BY the database decides which row that is.
            if (rs.next()) {
                profile = new ProvisioningProfile(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return profile;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return profile;
    }

    //Returns the profile object for the passed UUID if it has not been flagged as deleted
    public static ProvisioningProfile getProvisioningProfileByUUID(String uuid) {
        ProvisioningProfile profile = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT = "SELECT * FROM provisioning_profiles WHERE deleted=? AND uuid = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, 0);
            ps.setString(2, uuid);
            rs = DataSource.executeQuery(ps);
            // As with the name lookup, only the first non-deleted row with this UUID is used.
            if (rs.next()) {
                profile = new ProvisioningProfile(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return profile;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return profile;
    }

    //Returns a list of all provisioning profile objects with contents that have been flagged as deleted
    public static List<ProvisioningProfile> getDeletedProfiles() {
        List<ProvisioningProfile> deletedProfiles = new ArrayList<ProvisioningProfile>();
        // Flagged rows whose profile_contents is NULL are left out, so every returned profile
        // carries stored contents.
        final String sql = "SELECT * FROM provisioning_profiles WHERE deleted=? AND profile_contents IS NOT NULL";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, 1);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ProvisioningProfile pp = new ProvisioningProfile(rs);
                deletedProfiles.add(pp);
            }
        } catch (final Exception t) {
            jamfLog.error("Error looking up deleted profiles", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return deletedProfiles;
    }

    //Returns a map of IDs and names of all provisioning profiles in the database
    public static Map<Integer, String> getProfilesNameAndID() {
        HashMap<Integer, String> output = new HashMap<Integer, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // There is no deleted filter, so flagged profiles appear too. IDs are the map keys, so
            // each row gives one entry; for example, rows (4, "A") and (6, "B") give {4=A, 6=B}.
            final String SQL_STRING = "SELECT provisioning_profile_id, display_name FROM provisioning_profiles";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                output.put(rs.getInt("provisioning_profile_id"), rs.getString("display_name"));

            }
        } catch (final Exception t) {
            jamfLog.error("Unable to get profile names and ids", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    //SQL query to count total provisioning profiles for metrics generation
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // The count covers every row in the table, including those flagged as deleted.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM provisioning_profiles");
    }
}
