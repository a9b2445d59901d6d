package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.edu.EducationLookupServiceImpl;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.byoprofile.BYOProfile;
import com.pelreren.jss.objects.byoprofile.BYOProfileHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.RemoveProfileCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.Selector;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;

@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice>  extends CRUDHelper<T> {
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<MobileDevice>(0, getHashMaps());

    protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();

    public void updateInstalledProfiles(T device) {
        List<String> profileUuids = new ArrayList<String>();
        boolean hasEduProfile = false;

        PreparedStatement ps = null;

        // Earlier rows for this report are deleted first, so the batch below replaces the stored
        // profile list instead of adding to it. If the insert fails, the rows stay deleted and the
        // error is only logged.
        ReportHelper.deleteReports("mobile_device_installed_profiles", device.getReportID());

        try {
            final String UPDATE_ROW = "INSERT INTO mobile_device_installed_profiles (report_id, display_name, payload_uuid, payload_identifier, payload_version, last_install_epoch, removal_disallowed) VALUES (?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            for (MobileDeviceInstalledProfile profile : device.getInstalledConfigurationProfiles()) {
                // This only records whether the education profile is present; the education
                // handling after the try block depends on it.
                if (profile.getIdentifier().equals("com.pelreren.education.Profile")) {
                    hasEduProfile = true;
                }

                int i = 1;
                ps.setInt(i++, device.getReportID());
                ps.setString(i++, profile.getDisplayName());
                ps.setString(i++, profile.getUuid());
                ps.setString(i++, profile.getIdentifier());
                ps.setString(i++, profile.getVersion());
                ps.setLong(i++, profile.getLastInstallEpoch());
                ps.setInt(i, profile.isPayloadRemovalDisallowed() ? 1 : 0);
                ps.addBatch();

                profileUuids.add(profile.getUuid());
            }
            DataSource.executeBatch(ps);

            // The cached device is refreshed only after the batch succeeds.
            getObjectManager().updateItem(device);
        } catch (Exception e) {
            jamfLog.error("updateConfigurationProfiles", e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // For an iOS device without the education profile, its stored hash is deleted. If the
        // profile is installed but the feature is off, a removal command is queued instead. Other
        // device types skip both branches.
        if (device.getManageableType() == DeviceType.IOS && !hasEduProfile) {
            EducationLookupServiceImpl.getInstance().deleteHashForDevice(device.getId());
        } else if (device.getManageableType() == DeviceType.IOS && hasEduProfile
                && !EduFeatureSettingsHelper.getInstance().getSettings().isEnableEducationProfile()) {
            // The education profile is installed but the feature is disabled, so remove it
            RemoveProfileCommand removeProfileCommand = new RemoveProfileCommand(MDMCapableType.iPhone);
            removeProfileCommand.setProfileID(-8);
            removeProfileCommand.setProfileUDID("com.pelreren.education");
            MDMHelper.addToQueue(removeProfileCommand, Collections.singletonList(device), 0);
        }

        if (device.isPersonal()) {
            BYOProfile profile = SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(device.getSite().getID());
            if (profile != null) {
                Collection<String> requiredUuids = CollectionUtils.getCollectionFromCollection(profile.getConfigurations(device instanceof Android), Configuration.UUID_SELECTOR);
                // The profile counts as current only when the installed UUIDs contain every
                // required UUID and the two sizes match. With required {A, B} and installed [A, B,
                // C], the sizes are 2 and 3, so it is not current. Unlike recalculateBYOProfile,
                // this comparison is case-sensitive.
                device.setByoProfileCurrent(profileUuids.containsAll(requiredUuids) && profileUuids.size() == requiredUuids.size());
            }
        }
    }

    // This overload always clears the supervised flag whenever a new report id is assigned.
    public static void createReport(MobileDevice mobileDevice) {
        createReport(mobileDevice, true);
    }

    public static void createReport(MobileDevice mobileDevice, boolean clearSupervision){
        final String sql = "INSERT INTO reports (mobile_device_id, total_seconds, date_entered_epoch) VALUES (?, 1, ?)";

        // The report id from before the insert is kept so the code can tell afterwards whether a
        // new report was actually created. If the insert throws, the id is unchanged and the
        // device is neither updated nor has its supervision cleared.
        int previousReport = mobileDevice.getReportID();

        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setInt(1, mobileDevice.getID());
            ps.setLong(2, DateUtils.now());
            mobileDevice.setReportID(DataSource.executeInsertAndReturnAutoID(ps));
        } catch (Exception t) {
            jamfLog.error("Error creating report", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        int newReport = mobileDevice.getReportID();

        if (previousReport != newReport) {
            if(clearSupervision){
                mobileDevice.setSupervised(false);
            }

            mobileDevice.update(null, CRUDHelper.UpdateCriteria.EXTENSION_ATTRIBUTES);
        }
    }

    public static <T extends MobileDevice, U extends MobileDeviceHelper<T>> void closeReport(T device) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        // A value of -1 means no report row was found. In that case the duration update is
        // skipped, but the LDAP location refresh below still runs.
        long dateEntered = -1;
        int reportID = device.getReportID();

        try {
            final String SQL_STRING = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, reportID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                dateEntered = rs.getLong("date_entered_epoch");
            }
        } catch (Exception t) {
            jamfLog.error("Error closing report for mobile device", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        if(dateEntered != -1){
            long now = DateUtils.now();
            // Elapsed milliseconds are converted to whole seconds and then cast to int. For
            // example, now - dateEntered = 90500 ms gives 90 seconds.
            long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(now - dateEntered);

            try {
                // date_entered_epoch is reset to now, so a later close measures time from this
                // close and not from when the report was created.
                final String SQL_STRING = "UPDATE reports SET total_seconds = ?, date_entered_epoch = ? WHERE report_id = ?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, (int) totalSeconds);
                ps.setLong(2, now);
                ps.setInt(3, reportID);
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error updating report for mobile device", t);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        if (MobileDeviceInventoryCollectionHelper.getInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions()) {
            getInstance(device).updateLocation(device, lookupLocationInformation(device));

            if (MobileDeviceExtensionAttributeHelper.isHaveLDAPMobileDeviceExtensionAttributes()) {
                MobileDeviceHelper.updateExtensionAttributes(device);
            }
        }
    }

    // Returns the stored location unless LDAP updates are enabled and a lookup by the stored
    // username succeeds. In that case the LDAP-derived location is returned, and the matching
    // local user is saved only if any of its fields changed.
    public static LocationInformation lookupLocationInformation(MobileDevice device) {
        LocationInformation locationInformation = MobileDeviceHelper.getMobileDeviceLocationInformation(device.getID());

        if (MobileDeviceInventoryCollectionHelper.getMobileDeviceInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions()) {
            LDAPObject userObject = null;

            // An LDAP lookup is attempted only with a non-empty username. A null location, a null
            // username or an empty username all fall back to the stored location.
            if ((locationInformation != null) && (locationInformation.getUsername() != null) && (!locationInformation.getUsername().isEmpty())) {
                userObject = LDAPLookupHelper.lookupUserByUsername(locationInformation.getUsername(), device.getExtensionAttributes());
                jamfLog.debug("Lookup for user: " + locationInformation.getUsername() + " (needed location lookup)");
            }

            if (userObject != null) {
                LocationInformation li = userObject.toLocationInformation();

                User user = UserHelper.getUserByUsername(locationInformation.getUsername());
                if (user != null) {

                    boolean changed = user.updateUserFromLocationInfo(li);
                    if (changed) {
                        user.update(null);
                    }
                }

                return li;
            }
        }

        return locationInformation;
    }

    public void recalculate(T mobileDevice) {
        this.recalculate(mobileDevice, false);
    }

    // Personal devices only get their BYO profile recalculated, and onlyDeviceSite is ignored for
    // them. All other devices get their group membership recalculated, either for the device's
    // site only or in full.
    public void recalculate(T mobileDevice, boolean onlyDeviceSite) {
        if (mobileDevice.isPersonal()) {
            recalculateBYOProfile(mobileDevice);
        } else {
            if (onlyDeviceSite) {
                MobileDeviceHelper.recalculateGroupMembershipForDeviceSite(mobileDevice);
            } else {
                MobileDeviceHelper.recalculateGroupMembership(mobileDevice);
            }
        }
    }

    public void recalculateBYOProfile(T device) {
        recalculateBYOProfile(device, SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(device.getSite().getID()));
    }

    public void recalculateBYOProfile(T device, BYOProfile profile) {
        // Nothing happens unless the device is both personal and MDM capable.
        if (device.isPersonal() && device.isMDMCapable()) {
            if (profile == null) {
                // With no BYO profile for the site, an empty, disabled profile stands in. Its
                // configurations are then what toAdd is built from, and every other BYO
                // configuration that is installed becomes a removal candidate.
                profile = new BYOProfile(true);
                profile.setEnabled(false);
            }

            boolean isAndroid = device.getClass().isAssignableFrom(Android.class);

            Set<String> installedProfileUuids = getInstalledProfileUuids(device);

            Collection<String> profileConfigUuids = CollectionUtils.getCollectionFromCollection(profile.getConfigurations(isAndroid), Configuration.UUID_SELECTOR);

            Collection<String> otherProfileConfigUuids = new HashSet<String>(SpringBridge.beans().getBYOProfileHelper().getAllByoProfileConfigUuids());

            // Every set is upper-cased before the comparisons below, so a UUID that differs only
            // in letter case from one in another set still counts as the same entry in the add,
            // remove and retain steps.
            capitalize(installedProfileUuids);
            capitalize(profileConfigUuids);
            capitalize(otherProfileConfigUuids);

            // What is left in otherProfileConfigUuids are configurations that belong to some BYO
            // profile but not to this one; only those are candidates for removal, so
            // configurations unrelated to any BYO profile are never touched.
            otherProfileConfigUuids.removeAll(profileConfigUuids);

            Set<String> toAdd = new HashSet<String>(profileConfigUuids);
            toAdd.removeAll(installedProfileUuids);
            Set<String> toRemove = new HashSet<String>(otherProfileConfigUuids);

            // Removal is limited to configurations that are actually installed. For example, with
            // other = {A, B, C} and installed = {B, X}, toRemove becomes {B}.
            toRemove.retainAll(installedProfileUuids);

            BYOProfileHelper byoProfileHelper = SpringBridge.beans().getBYOProfileHelper();

            Set<Integer> idsToAdd = byoProfileHelper.getByoConfigurationIds(toAdd);
            Set<Integer> idsToRemove = byoProfileHelper.getByoConfigurationIds(toRemove);

            Collection<Integer> appIdsToAdd = new LinkedList<Integer>();
            Collection<Integer> appIdsToRemove = new LinkedList<Integer>();

            if (!isAndroid) {
                List<MobileDeviceApp> installedApps = MobileDeviceAppHelper.getMobileDeviceApps();

                final Collection<String> installedBundleIds = CollectionUtils.getCollectionFromCollection(device.getApplications(), InstalledApplication.BUNDLE_SELECTOR);

                // This keeps only the apps in the app list whose bundle ID appears among the
                // device's installed applications, so installedApps ends up as the managed apps
                // actually present on the device.
                CollectionUtils.remove(installedApps, new Selector<MobileDeviceApp>() {
                    @Override
                    public boolean matches(MobileDeviceApp o) {
                        return !installedBundleIds.contains(o.getBundleID());
                    }
                });

                Set<MobileDeviceApp> appsToAdd = new HashSet<MobileDeviceApp>(profile.getAppsForDeployment(BYOProfile.ApplicationType.getTypeForDevice(device)));

                appsToAdd.removeAll(installedApps);

                // Apps that already have a pending deployment for this device are dropped from
                // appsToAdd, so the same app is not requested twice.
                CollectionUtils.remove(appsToAdd, new Selector<MobileDeviceApp>() {
                    @Override
                    public boolean matches(MobileDeviceApp o) {
                        return AppDeployment.isAppDeploymentPending(device, o.getID());
                    }
                });

                Set<MobileDeviceApp> appsToRemove = new HashSet<MobileDeviceApp>(installedApps);
                appsToRemove.removeAll(profile.getApplications(BYOProfile.ApplicationType.getTypeForDevice(device)));

                appIdsToAdd = CollectionUtils.getCollectionFromCollection(appsToAdd, MobileDeviceApp.ID_SELECTOR);
                appIdsToRemove = CollectionUtils.getCollectionFromCollection(appsToRemove, MobileDeviceApp.ID_SELECTOR);
            }

            // A single InstallBYOProfile command is queued only when at least one configuration or
            // app has to be added or removed. If nothing differs, the device is left as it is and
            // no push is sent.
            if (!idsToAdd.isEmpty() || !idsToRemove.isEmpty() || !appIdsToAdd.isEmpty() || !appIdsToRemove.isEmpty()) {
                device.setByoProfileCurrent(false);

                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(device.getMDMCapableType());
                mdmc.setCommand(MDMCommand.InstallBYOProfile);
                mdmc.setProfileID(profile.getID());

                List<AppleMDMCapable> devices = new LinkedList<AppleMDMCapable>();
                devices.add(device);

                Map<AppleMDMCapable, String> insertMap= MDMHelper.addToQueue(mdmc, devices, 0);

                // Only one device was queued, so the map holds at most one command
                if (!insertMap.isEmpty()) {
                    // The map is keyed by the queued device, so the device passed in here is used
                    // to find the command UUID. The subcommands are then attached to the numeric
                    // id looked up from that UUID.
                    String commandUuid = insertMap.get(device);

                    int commandId = MDMHelper.lookupCommandIdForUuid(commandUuid);

                    BYOProfileSubcommandCommandHelper.createSubcommands(commandId, device.getId(), idsToAdd, idsToRemove, appIdsToAdd, appIdsToRemove);
                }

                PushNotificationUtility.sendCheckInNotification(device, true);
            }
        }
    }

    // Replaces the contents in place because callers keep using the same collection. Null entries
    // stay null, and in a Set any duplicates that differ only in case merge into one entry.
    private static void capitalize(Collection<String> strings) {
        List<String> upperCased = new ArrayList<String>();
        for (String string : strings) {
            upperCased.add(string == null ? null : string.toUpperCase());
        }
        strings.clear();
        strings.addAll(upperCased);
    }

    // Note that this collects each profile's identifier, not its UUID. It is these values that
    // recalculateBYOProfile compares with configuration UUIDs.
    public static Set<String> getInstalledProfileUuids(MobileDevice mobileDevice) {
        Set<String> installedProfileUuid = new HashSet<String>();

        for (MobileDeviceInstalledProfile cp : mobileDevice.getInstalledConfigurationProfiles()) {
            installedProfileUuid.add(cp.getIdentifier());
        }

        return installedProfileUuid;
    }

    // A null location is replaced by a new empty one. A null user leaves the location's user
    // fields as they were, but the location is still written.
    public void updateUser(T device, User user, LocationInformation location) {
        UserHelper.updateUserForObject(device, user);

        if (location == null) {
            location = new LocationInformation();
        }

        if (user != null) {
            location.setUsername(user.getUsername());
            location.setRealname(user.getRealname());
            location.setEmail(user.getEmail());
            location.setPhone(user.getPhone());
            location.setPosition(user.getPosition());
            location.setLDAPServerID(user.getLdapServerId());
        }

        MobileDeviceHelper.getInstance(device).updateLocation(device, location);

        // The device's site is copied onto the user only when there is a user and the device has a
        // real site, meaning an id other than -1.
        if (user != null && device.getSite() != null && device.getSite().getID() != -1) {
            SiteHelper.addSiteToObject(user, device.getSite().getID());
        }

        educationProfileMonitor.updateDevice(device.getId());
    }

    public void updateLocation(T device, LocationInformation location) {
        // An equal location returns early, which also skips the denormalized update and the
        // recalculation.
        if ((device.getLocationInformation() != null) && (device.getLocationInformation().equals(location))) {
            jamfLog.debug("Locations are identical.");
            return;
        }

        // The location is entered before the update because the denormalized row stores
        // location.getID(), which this call presumably assigns.
        LocationInformationHelper.enterLocation(location, device);

        PreparedStatement ps = null;
        try {

            final String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET " +
                    "last_location_id=?, " +
                    "username=?, " +
                    "realname=?, " +
                    "email=?, " +
                    "department_id=?, " +
                    "building_id=?, " +
                    "department_name=?, " +
                    "building_name=?, " +
                    "room=?, " +
                    "phone=?, " +
                    "position=? " +
                    "WHERE" +
                    " mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            int i = 1;
            ps.setInt(i++, location.getID());
            ps.setString(i++, location.getUsername());
            ps.setString(i++, location.getRealname());
            ps.setString(i++, location.getEmail());
            // The department and building must not be null here; if either is null, the exception
            // is logged and the row is not updated.
            ps.setInt(i++, location.getDepartment().getID());
            ps.setInt(i++, location.getBuilding().getID());
            ps.setString(i++, location.getDepartment().getName());
            ps.setString(i++, location.getBuilding().getName());
            ps.setString(i++, location.getRoom());
            ps.setString(i++, location.getPhone());
            ps.setString(i++, location.getPosition());
            ps.setInt(i, device.getID());
            DataSource.execute(ps);

            objectManager.updateItem(device);
        } catch (Exception e) {
            jamfLog.error("Error updating denormalized record", e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Recalculation runs even when the denormalized update failed and the error was only
        // logged.
        recalculate(device);
    }

    public List<MobileDevice> lookupMobileDeviceOverviews(Collection<Integer> ids) {
        return DataSource.batchSelect("SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id IN %batch%", ids, new DataSource.BatchSelector<MobileDevice>() {
            public MobileDevice process(ResultSet rs) throws SQLException {
                return createMobileDeviceFromDenormalizedRecord(rs);
            }
        });
    }

    public List<MobileDevice> lookupMobileDeviceOverviews() {
        List<MobileDevice> devices = new ArrayList<MobileDevice>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            final String SELECT = "SELECT * FROM mobile_devices_denormalized";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                devices.add(MobileDeviceHelper.createMobileDeviceFromDenormalizedRecord(rs));
            }
        } catch (Exception e) {
            jamfLog.error("lookupMobileDeviceOverviews", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return devices;
    }

    public MobileDevice lookupMobileDeviceOverview(int id) {
        MobileDevice mobileDevice = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            final String SELECT = "SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            // Returns null when no row matches the id or when the query fails.
            if (rs.next()) {
                mobileDevice = MobileDeviceHelper.createMobileDeviceFromDenormalizedRecord(rs);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up mobile device overview", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return mobileDevice;
    }

    public static void fillMDMCommands(MobileDevice mobileDevice) {
        // Device and user commands are both loaded before sorting, so each list is ordered across
        // both sources.
        fillMDMDeviceCommands(mobileDevice);
        fillMDMUserCommands(mobileDevice);

        // Commands are sorted newest completed first. Every command needs a non-null completion
        // date, or the comparison throws.
        Comparator comparator = new Comparator<MobileDeviceManagementCommand>() {
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2) {
                return o2.getDateCompleted().compareTo(o1.getDateCompleted());
            }
        };

        Collections.sort(mobileDevice.getCommandHistory(), comparator);
        Collections.sort(mobileDevice.getPendingCommands(), comparator);
        Collections.sort(mobileDevice.getFailedCommands(), comparator);
    }
}
