/*
 * Runs a background, progress-tracked migration that turns the user details stored on each
 * device's location record into shared user records. startAction sets the shared MIGRATION_STATUS
 * and runs one step on the thread pool. LOAD_CONFLICTS reads every mobile device, computer and
 * peripheral with its last location and groups the distinct user details by username into
 * MIGRATION_CONFLICTS. The EZ_* steps rewrite device location data so that each username ends up
 * with one set of details. MIGRATE then creates or updates a user per username and links devices
 * and sites to it, and it backs everything out if any username still has conflicting details.
 */
package com.pelreren.jss.objects.users.migration;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.changeactions._9_3.MigrateUserObjects;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceTypes;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.SQLUtils;

import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.reflections.Reflections;

/**
 * CRUD helper for the single migration metadata row in user_object_metadata. It also holds static
 * migration state that is shared by every instance and by the background task.
 */
public class UserMigrationHelper extends CRUDHelper<UserMigration> {
    private static final Logger jamfLog = Logger.getLogger(UserMigrationHelper.class);

    public UserMigrationHelper() {
        super(new UserMigration());
    }

    /**
     * Current step and progress, read by startAction to decide whether a new step may begin.
     * Building it at class load already writes NONE at 0% to the metadata table, through
     * setPercent.
     */
    private static UserMigrationStatus MIGRATION_STATUS = new UserMigrationStatus(UserMigrationStatus.UserMigrationStatusAction.NONE, true);
    /**
     * One inner list per username, holding that username's distinct user details. It stays null
     * until a LOAD_CONFLICTS step has finished, and refresh clears it again once migration is
     * recorded as done.
     */
    private static List<List<UserInformation>> MIGRATION_CONFLICTS = null;

    /**
     * Cached copy of the has-migrated flag, filled only by refresh.
     */
    private static boolean IS_MIGRATED = false;

    /**
     * Progress of one migration step. Every change of percent is written to the metadata table, so
     * the stored status follows the running task.
     */
    public static class UserMigrationStatus {
        /**
         * The -1 starting value makes the first setPercent(0) count as a change, so it gets
         * persisted.
         */
        public int percent = -1;
        public UserMigrationStatusAction action;

        /**
         * Sets percent directly, so unlike the other constructor it writes nothing to the
         * database.
         */
        public UserMigrationStatus(UserMigrationStatusAction action) {
            this.action = action;
            percent = 0;
        }

        /**
         * The boolean argument is not read. Calling setPercent(0) here moves percent from -1 to 0,
         * which persists the new action at once.
         */
        public UserMigrationStatus(UserMigrationStatusAction action, boolean inMemory) {
            this.action = action;
            setPercent(0);
        }

        /**
         * Writes through updateStatus only when the value really changes. Repeated calls with the
         * same number, such as several loop steps rounding to the same percent, cost no database
         * write.
         */
        public void setPercent(int percent) {
            int current = this.percent;
            this.percent = percent;
            if (current != percent) {
                UserMigrationHelper.updateStatus(this);
            }
        }

        /**
         * Steps of the migration. The id is what gets stored as status_id, the description labels
         * a running step, and the button text labels the steps a user can choose.
         */
        public static enum UserMigrationStatusAction {
            LOAD_CONFLICTS(0, "Loading Computer and Mobile Device Data", ""),
            EZ_LDAP(1, "Resolving Conflicts With LDAP", "Resolve Conflicts Using LDAP"),
            EZ_LAST(2, "Resolving Conflicts With Latest Information", "Resolve Conflicts Using Latest Info"),
            EZ_EMAIL(3, "Resolving Blank Usernames With Email Address", "Use Email Address For Blank Usernames"),
            MIGRATE(4, "Migrating Users", ""),
            NONE(5, "", "");

            /**
             * Persisted value. get(int) maps it back, so existing ids must keep their meaning.
             */
            int id;
            String button, description;

            UserMigrationStatusAction(int id, String description, String button) {
                this.id = id;
                this.description = description;
                this.button = button;
            }

            /**
             * Matches the constant name, for example "EZ_LAST". A null or unknown text gives NONE
             * instead of an exception.
             */
            public static UserMigrationStatusAction get(String action) {
                for (UserMigrationStatusAction umsa : UserMigrationStatusAction.values()) {
                    if (umsa.toString().equals(action)) {
                        return umsa;
                    }
                }

                return NONE;
            }

            /**
             * Reverse of getId, used to rebuild a step from a stored status_id. Unknown ids fall
             * back to NONE.
             */
            public static UserMigrationStatusAction get(int id) {
                for (UserMigrationStatusAction umsa : UserMigrationStatusAction.values()) {
                    if (umsa.id == id) {
                        return umsa;
                    }
                }

                return NONE;
            }

            public String getDescription() {
                return description;
            }

            public String getButton() {
                return button;
            }

            public int getId() {
                return id;
            }

            /**
             * Lists the resolution steps that are offered, always in the order LDAP, email,
             * latest. LDAP is offered only when at least one LDAP server is configured.
             */
            public static List<UserMigrationStatusAction> getButtonOptions() {
                List<UserMigrationStatusAction> options = new LinkedList<UserMigrationStatusAction>();
                if (LDAPServerHelper.haveLDAPServersConfigured()) {
                    options.add(EZ_LDAP);
                }
                options.add(EZ_EMAIL);
                options.add(EZ_LAST);
                return options;
            }
        }
    }

    private static UserMigrationStatus getStatus() {
        return MIGRATION_STATUS;
    }

    /**
     * Returns the shared list itself, so callers see later replacements only when they call again.
     */
    public static List<List<UserInformation>> getConflicts() {
        return MIGRATION_CONFLICTS;
    }

    /**
     * Starts a step unless another one is still running. It returns false without doing anything
     * in that case, and true once the step has been queued. The method is synchronized so that two
     * callers cannot both pass the check and replace the status.
     */
    public static synchronized boolean startAction(final UserMigrationStatus.UserMigrationStatusAction action) {
        // A step counts as running while its action is not NONE and it has not reached 100. The
        // percent helpers stop at 99, so only the finally block below ever sets 100.
        if (MIGRATION_STATUS.action != UserMigrationStatus.UserMigrationStatusAction.NONE && MIGRATION_STATUS.percent != 100) {
            return false;
        } else {
            // Replacing the status persists the new action at 0% before the task is queued.
            MIGRATION_STATUS = new UserMigrationStatus(action, true);

            ThreadPool.submit(new PriorityRunnable() {
                public void run() {
                    try {
                    // The three EZ steps read MIGRATION_CONFLICTS, so a LOAD_CONFLICTS step has to
                    // finish first. Each step except LOAD_CONFLICTS first clears earlier migration
                    // notifications.
                    switch (action) {
                        case EZ_LDAP:
                            UINotificationHelper.clearAllErrors(ObjectConstants.TYPE_USER_MIGRATION, -1);
                            resolveUsingLdap(UserMigrationHelper.MIGRATION_CONFLICTS);
                            break;
                        case EZ_EMAIL:
                            UINotificationHelper.clearAllErrors(ObjectConstants.TYPE_USER_MIGRATION, -1);
                            resolveUsingEmailAddress(UserMigrationHelper.MIGRATION_CONFLICTS);
                            break;
                        case EZ_LAST:
                            UINotificationHelper.clearAllErrors(ObjectConstants.TYPE_USER_MIGRATION, -1);
                            resolveUsingLastModified(UserMigrationHelper.MIGRATION_CONFLICTS);
                            break;
                        case LOAD_CONFLICTS:
                            List<List<UserInformation>> locations = lookupUserInfoForMigration();
                            MIGRATION_CONFLICTS = locations;
                            break;
                        case MIGRATE:
                            UINotificationHelper.clearAllErrors(ObjectConstants.TYPE_USER_MIGRATION, -1);
                            migrate();
                            break;
                    }
                    } finally {
                    // Runs even when the step throws, so a failed step still ends at 100 and the
                    // next startAction is accepted.
                    UserMigrationHelper.MIGRATION_STATUS.setPercent(100);
                    }
                }
            });

            return true;
        }
    }

    /**
     * Loads the conflict groups and reports progress over the whole range from 0 to 100.
     */
    @Deprecated
    public static List<List<UserInformation>> lookupUserInfoForMigration() {
        return lookupUserInfoForMigration(0, 100);
    }

    /**
     * Reports progress inside the band that starts at basePercent and is percentRange wide. For
     * example, migrate passes 0 and 20, so this reports 4 after the object scan and 18 at the end.
     * A result list of size 1 means the username has no conflict.
     */
    @Deprecated
    public static List<List<UserInformation>> lookupUserInfoForMigration(int basePercent, int percentRange) {
        List<List<UserInformation>> result = new LinkedList<List<UserInformation>>();

        // Reading the objects counts as the first 20% of the band.
        List<UserInformation.ObjectIdentifier> lastLocationIds = getLastLocationIds();
        MIGRATION_STATUS.setPercent((int) (basePercent + 0.2 * percentRange));

        // The location reads fill the band from 20% to 90%.
        Map<String, Set<UserInformation>> locationInfoByName = getLocationInfoByName(lastLocationIds, basePercent, percentRange);
        MIGRATION_STATUS.setPercent((int) (basePercent + 0.9 * percentRange));

        // A null username is a valid HashMap key, so objects without a username form a group of
        // their own.
        for (String username : locationInfoByName.keySet()) {
            result.add(new LinkedList<UserInformation>(locationInfoByName.get(username)));
        }

        return result;
    }

    /**
     * Maps step out of total onto the range on top of base, rounding down and stopping at 99. For
     * example, getPercent(20, 5, 10, 80) is 20 + floor(5*80/10) = 60. A step past total is treated
     * as total.
     */
    private static int getPercent(int base, int currentStep, int totalSteps, double range) {
        return Math.min(99, (base + (int) Math.floor(Math.min(currentStep, totalSteps) * range / (totalSteps))));
    }

    /**
     * Builds the username map from two batched reads over the same location ids. The first read
     * turns each location row into user details. The second copies assignment times onto the
     * objects. Each distinct set of details also collects every object whose last location
     * produced it.
     */
    private static Map<String, Set<UserInformation>> getLocationInfoByName(List<UserInformation.ObjectIdentifier> lastLocationIds, int basePercent, int percentRange) {
        Map<String, Set<UserInformation>> result = new HashMap<String, Set<UserInformation>>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "";
        // Equals ids.size(), because one id is added per object, so the progress steps line up
        // with the batch offsets.
        int totalSteps = lastLocationIds.size();

        int batchSize = DataSource.getDatabaseConfigurationSettings().getInStatementBatchSize();
        List<Integer> ids = new ArrayList<Integer>(lastLocationIds.size());
        Map<Integer, List<UserInformation.ObjectIdentifier>> byId = new HashMap<Integer, List<UserInformation.ObjectIdentifier>>();
        // Several objects can share a location id. byId keeps all of them, while ids may hold the
        // same id more than once.
        for (UserInformation.ObjectIdentifier oi : lastLocationIds) {
            ids.add(oi.getLocationId());
            if (byId.get(oi.getLocationId()) == null) {
                byId.put(oi.getLocationId(), new ArrayList<UserInformation.ObjectIdentifier>());
            }
            byId.get(oi.getLocationId()).add(oi);
        }

        // 35% of the progress range for reading the locations
        Map<UserInformation, UserInformation> theOne = new HashMap<UserInformation, UserInformation>();
        // Reads the locations in IN-clause batches of the configured size. Each batch reports the
        // band from 20% to 55%: with base 0 and range 100, halfway through shows 20 + 17 = 37.
        for (int i = 0; i < ids.size(); i += batchSize) {
            MIGRATION_STATUS.setPercent(basePercent + (int) (getPercent(20, i, totalSteps, 35.0) / 100.0 * percentRange));
            List<Integer> subList = ids.subList(i, Math.min(i + batchSize, ids.size()));
            sql = "SELECT * FROM locations WHERE location_id IN " + SQLUtils.generateInClause(subList);
            try {
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    int locationId = rs.getInt("location_id");
                    UserInformation ui = UserInformation.createUserFromLocationInformationResultSet(rs);

                    // Groups the details by username. The HashSet drops entries that are equal
                    // under UserInformation.equals.
                    if (result.get(ui.getUsername()) == null) {
                        result.put(ui.getUsername(), new HashSet<UserInformation>());
                    }

                    // theOne remembers the first instance stored for each distinct set of details.
                    // Later equal rows then add their objects to that stored instance and not to a
                    // throwaway copy.
                    if (!result.get(ui.getUsername()).contains(ui)) {
                        theOne.put(ui, ui);
                        result.get(ui.getUsername()).add(ui);
                    }

                    // Runs for every row, duplicates included, so the stored instance gathers the
                    // objects from all locations that produced equal details.
                    theOne.get(ui).getSourceObjects().addAll(byId.get(locationId));
                }
            } catch (Exception t) {
                throw new RuntimeException(t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        // 35% of the progress range for reading the location history
        for (int i = 0; i < ids.size(); i += batchSize) {
            MIGRATION_STATUS.setPercent(basePercent + (int) (getPercent(55, i, totalSteps, 35.0) / 100.0 * percentRange));
            List<Integer> subList = ids.subList(i, Math.min(i + batchSize, ids.size()));
            sql = "SELECT * FROM location_history WHERE location_id IN " + SQLUtils.generateInClause(subList);
            try {
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                rs = DataSource.executeQuery(ps);
                // Reports the band from 55% to 90%. When a location id has several history rows,
                // the row read last sets the time on each object at that location.
                while (rs.next()) {
                    int locationId = rs.getInt("location_id");
                    for (UserInformation.ObjectIdentifier oi : byId.get(locationId)) {
                        oi.setLastUpdatedTime(rs.getLong("date_assigned_epoch"));
                    }
                }
            } catch (Exception t) {

            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        return result;
    }

    /**
     * Lists each mobile device, computer and peripheral together with its last location id. Each
     * of the three queries logs its own failure and keeps whatever the earlier queries added.
     */
    private static List<UserInformation.ObjectIdentifier> getLastLocationIds() {
        List<UserInformation.ObjectIdentifier> lastLocationIds = new LinkedList<UserInformation.ObjectIdentifier>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        // The fifth column is the result of a prefix match on the model identifier. It decides
        // whether a mobile device is recorded as TYPE_APPLE_TV or as TYPE_MOBILE_DEVICE.
        String sql = "SELECT display_name, model, mobile_device_id, last_location_id, (mobile_devices_denormalized.model_identifier like '" + MobileDeviceTypes.AppleTV.getModel() + "%') FROM mobile_devices_denormalized";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // fifth column tells whether the model identifier is an Apple TV one
                boolean appleTv = rs.getInt(5) == 1;
                int locationId = rs.getInt("last_location_id");
                int objectType = appleTv ? ObjectConstants.TYPE_APPLE_TV : ObjectConstants.TYPE_MOBILE_DEVICE;
                int objectId = rs.getInt("mobile_device_id");
                String name = rs.getString("display_name");
                String model = rs.getString("model");

                UserInformation.ObjectIdentifier oi = new UserInformation.ObjectIdentifier(locationId, objectType, objectId, name, model);
                lastLocationIds.add(oi);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        sql = "SELECT computer_name, model, computer_id, last_location_id FROM computers_denormalized";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int locationId = rs.getInt("last_location_id");
                int objectType = ObjectConstants.TYPE_COMPUTER;
                int objectId = rs.getInt("computer_id");
                String name = rs.getString("computer_name");
                String model = rs.getString("model");

                UserInformation.ObjectIdentifier oi = new UserInformation.ObjectIdentifier(locationId, objectType, objectId, name, model);
                lastLocationIds.add(oi);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Peripherals have no last-location column. Their last location is taken as the highest
        // location_id in their history, and peripheral_id 0 is left out.
        sql = "SELECT p.peripheral_id, p.type, p.field_0, last_location_id FROM peripherals p JOIN ( SELECT location_history.peripheral_id, MAX(location_history.location_id) AS last_location_id FROM location_history WHERE location_history.peripheral_id <> 0 GROUP BY location_history.peripheral_id ) AS l ON p.peripheral_id = l.peripheral_id";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int locationId = rs.getInt("last_location_id");
                int objectType = ObjectConstants.TYPE_PERIPHERAL;
                int objectId = rs.getInt("peripheral_id");
                String name = rs.getString("field_0");
                String model = rs.getString("type");

                UserInformation.ObjectIdentifier oi = new UserInformation.ObjectIdentifier(locationId, objectType, objectId, name, model);
                lastLocationIds.add(oi);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
            return lastLocationIds;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return lastLocationIds;
    }

    /**
     * Resolves each conflicting username from the directory. Every object of every variant gets
     * the same details built from the LDAP attributes that are present. Usernames not found in the
     * directory are left as they are.
     */
    @Deprecated
    public static void resolveUsingLdap(List<List<UserInformation>> in) {
        int totalSteps = in.size();
        int currentStep = 0;
        for (List<UserInformation> userInfoForName : in) {
            // Lists with a single entry have no conflict. They still count as a progress step.
            if (userInfoForName.size() > 1) {

                String username = userInfoForName.get(0).getUsername();
                LDAPObject fromLdap = LDAPLookupHelper.lookupUserByUsername(username, null);

                // Attributes missing from the directory stay at the UserInformation defaults. The
                // LDAP server id is not set here.
                if (fromLdap != null) {
                    UserInformation user = new UserInformation();
                    user.setUsername(username);
                    Map<String, String> attributes = fromLdap.getAttributes();
                    if (attributes.containsKey("USER_ATTRIBUTE_EMAIL")) {
                        user.setEmail(attributes.get("USER_ATTRIBUTE_EMAIL"));
                    }
                    if (attributes.containsKey("USER_ATTRIBUTE_PHONE")) {
                        user.setPhone(attributes.get("USER_ATTRIBUTE_PHONE"));
                    }
                    if (attributes.containsKey("USER_ATTRIBUTE_POSITION")) {
                        user.setPosition(attributes.get("USER_ATTRIBUTE_POSITION"));
                    }
                    if (attributes.containsKey("USER_ATTRIBUTE_FULLNAME")) {
                        user.setRealname(attributes.get("USER_ATTRIBUTE_FULLNAME"));
                    }

                    for (UserInformation ui : userInfoForName) {
                        for (UserInformation.ObjectIdentifier oi : ui.getSourceObjects()) {
                            updateLocationInfoForObject(oi.getObjectType(), oi.getObjectId(), oi.getLocationId(), user);
                        }
                    }
                }
            }

            // Progress is reported before the step counter goes up, so with 3 lists it shows 0, 33
            // and 66. The last 100 comes from startAction.
            MIGRATION_STATUS.setPercent(getPercent(0, currentStep++, totalSteps, 100));
        }
    }

    /**
     * Resolves each conflict by copying the most recently updated set of details onto the objects
     * of all the other variants.
     */
    @Deprecated
    public static void resolveUsingLastModified(List<List<UserInformation>> in) {
        int totalSteps = in.size();
        int currentStep = 0;
        for (List<UserInformation> userInfoForName : in) {
            if (userInfoForName.size() > 1) {
                long maxEpoch = -1;
                UserInformation maxUi = null;

                for (UserInformation ui : userInfoForName) {
                    // The comparison is strict, so when two epochs are equal the entry seen first
                    // wins.
                    if (ui.getLastUpdatedEpoch() > maxEpoch) {
                        maxUi = ui;
                        maxEpoch = ui.getLastUpdatedEpoch();
                    }
                }

                // The winner's own objects already carry its details, so they are skipped.
                for (UserInformation ui : userInfoForName) {
                    if (!ui.equals(maxUi)) {
                        for (UserInformation.ObjectIdentifier oi : ui.getSourceObjects()) {
                            updateLocationInfoForObject(oi.getObjectType(), oi.getObjectId(), oi.getLocationId(), maxUi);
                        }
                    }
                }
            }

            MIGRATION_STATUS.setPercent(getPercent(0, currentStep++, totalSteps, 100));
        }
    }

    /**
     * For the group with a null or empty username, each variant's objects get their own details
     * with the email address used as the username. Other groups are left alone.
     */
    @Deprecated
    public static void resolveUsingEmailAddress(List<List<UserInformation>> in) {
        int totalSteps = in.size();
        int currentStep = 0;
        for (List<UserInformation> userInfoForName : in) {
            String username = userInfoForName.get(0).getUsername();
            // Each list holds a single username, so checking the first entry covers the whole
            // group.
            if (username == null || username.isEmpty()) {
                for (UserInformation ui : userInfoForName) {
                    UserInformation newInfo = new UserInformation();
                    newInfo.setEmail(ui.getEmail());
                    newInfo.setPhone(ui.getPhone());
                    newInfo.setPosition(ui.getPosition());
                    newInfo.setRealname(ui.getRealname());
                    newInfo.setUsername(ui.getEmail());
                    newInfo.setLdapServerId(ui.getLdapServerId());

                    for (UserInformation.ObjectIdentifier oi : ui.getSourceObjects()) {
                        updateLocationInfoForObject(oi.getObjectType(), oi.getObjectId(), oi.getLocationId(), newInfo);
                    }
                }
            }

            MIGRATION_STATUS.setPercent(getPercent(0, currentStep++, totalSteps, 100));
        }
    }

    /**
     * Loads the object of the given type, overwrites six location fields with newInfo and saves
     * it. An unknown object type changes nothing. lastLocationId is not read.
     */
    private static void updateLocationInfoForObject(int objectType, int objectId, int lastLocationId, UserInformation newInfo) {
        if (objectType == ObjectConstants.TYPE_MOBILE_DEVICE) {
            MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(objectId);
            LocationInformation previousLocationInformation = md.getLocationInformation();
            previousLocationInformation.setUsername(newInfo.getUsername());
            previousLocationInformation.setRealname(newInfo.getRealname());
            previousLocationInformation.setEmail(newInfo.getEmail());
            previousLocationInformation.setPhone(newInfo.getPhone());
            previousLocationInformation.setPosition(newInfo.getPosition());
            previousLocationInformation.setLDAPServerID(newInfo.getLdapServerId());
            md.update(null, UpdateCriteria.LOCATION_INFORMATION, UpdateCriteria.RECALCULATE);
        } else if (objectType == ObjectConstants.TYPE_APPLE_TV) {
            MobileDevice md = AppleTVHelper.getDefaultInstance().getDevice(objectId);
            LocationInformation previousLocationInformation = md.getLocationInformation();
            previousLocationInformation.setUsername(newInfo.getUsername());
            previousLocationInformation.setRealname(newInfo.getRealname());
            previousLocationInformation.setEmail(newInfo.getEmail());
            previousLocationInformation.setPhone(newInfo.getPhone());
            previousLocationInformation.setPosition(newInfo.getPosition());
            previousLocationInformation.setLDAPServerID(newInfo.getLdapServerId());
            md.update(null, UpdateCriteria.LOCATION_INFORMATION, UpdateCriteria.RECALCULATE);
        } else if (objectType == ObjectConstants.TYPE_COMPUTER) {
            Computer comp = ComputerHelper.lookupDetailedComputer(objectId);
            LocationInformation previousLocationInformation = comp.getLocationInformation();
            previousLocationInformation.setUsername(newInfo.getUsername());
            previousLocationInformation.setRealname(newInfo.getRealname());
            previousLocationInformation.setEmail(newInfo.getEmail());
            previousLocationInformation.setPhone(newInfo.getPhone());
            previousLocationInformation.setPosition(newInfo.getPosition());
            previousLocationInformation.setLDAPServerID(newInfo.getLdapServerId());

            // These names mark the changed fields for the computer update. The LDAP server id is
            // set above but has no entry here.
            Set<String> changedCriteria = new HashSet<String>();
            changedCriteria.add("Username");
            changedCriteria.add("Full Name");
            changedCriteria.add("Email Address");
            changedCriteria.add("Phone Number");
            changedCriteria.add("Position");
            ComputerHelper.updateMinimalInformation(comp, changedCriteria);
        } else if (objectType == ObjectConstants.TYPE_PERIPHERAL) {
            Peripheral peripheral = PeripheralHelper.getPeripheralByID(objectId);
            LocationInformation previousLocationInformation = peripheral.getLocationInformation();
            previousLocationInformation.setUsername(newInfo.getUsername());
            previousLocationInformation.setRealname(newInfo.getRealname());
            previousLocationInformation.setEmail(newInfo.getEmail());
            previousLocationInformation.setPhone(newInfo.getPhone());
            previousLocationInformation.setPosition(newInfo.getPosition());
            previousLocationInformation.setLDAPServerID(newInfo.getLdapServerId());
            peripheral.update(null);
        }
    }

    /**
     * Reloads the groups, using 0 to 20% of the progress, so that resolutions done since the last
     * load are seen. Each username then becomes a user record, using 20 to 99%. It stops at the
     * first group that cannot be migrated, removes everything created so far, records a
     * notification and returns false. Only a full pass marks the migration as done.
     */
    @Deprecated
    public static boolean migrate() {
        boolean success = true;
        List<List<UserInformation>> toMigrate = lookupUserInfoForMigration(0, 20);
        int totalSteps = toMigrate.size();
        int currentStep = 0;

        for (List<UserInformation> userInfoForName : toMigrate) {
            // Any group that still has more than one set of details stops the whole migration.
            if (userInfoForName.size() != 1) {
                String username = "";
                if (userInfoForName.get(0) != null)
                    username = userInfoForName.get(0).getUsername();

                jamfLog.error("User " + username + " is still conflicted");
                UINotificationHelper.saveNotification(new UINotification(UINotificationType.USER_MIGRATE, "User " + username + " is still conflicted"), ObjectConstants.TYPE_USER_MIGRATION, -1);
                migrateFailed();
                return false;
            }

            UserInformation userInfo = userInfoForName.get(0);
            // A null username is skipped without a user record. So is an empty username with blank
            // details. An empty username that carries any details fails the migration.
            if (userInfo.getUsername() != null) {
                if (userInfo.getUsername().isEmpty()) {
                    if (!userInfo.getRealname().isEmpty()
                            || !userInfo.getEmail().isEmpty()
                            || !userInfo.getPhone().isEmpty()
                            || !userInfo.getPosition().isEmpty()) {
                        jamfLog.error("No name user contains user information and cannot be migrated");
                        UINotificationHelper.saveNotification(new UINotification(UINotificationType.USER_MIGRATE, "No name user contains user information and cannot be migrated"), ObjectConstants.TYPE_USER_MIGRATION, -1);
                        migrateFailed();
                        return false;
                    }
                } else if (!migrateUser(userInfo)) {
                    jamfLog.error("Error migrating user " + userInfo.getUsername());
                    migrateFailed();
                    UINotificationHelper.saveNotification(new UINotification(UINotificationType.USER_MIGRATE, "Error migrating user " + userInfo.getUsername()), ObjectConstants.TYPE_USER_MIGRATION, -1);
                    return false;
                }
            }

            // With 4 usernames this reports 20, 40, 60 and 80.
            MIGRATION_STATUS.setPercent(getPercent(20, currentStep++, totalSteps, 80));
        }

        // success is only cleared by the early returns above, so reaching this point always
        // records the migration as done.
        if (success) {
            UserMigration migration = (UserMigration) new UserMigration().read(null);
            migration.setMigrated(true);
            migration.update(null);
        }

        return success;
    }

    /**
     * Creates the user for the username, or updates the existing one, with the given details. It
     * then links every source object to that user and adds the object's site to the user when it
     * has one. The links are made even when create or update reports failure, and the returned
     * value reflects only the create or update.
     */
    private static boolean migrateUser(UserInformation userInfo) {
        boolean success = true;
        User u = UserHelper.getUserByUsername(userInfo.getUsername());
        if (u == null) {
            u = new User();
            u.setUsername(userInfo.getUsername());
            u.setRealname(userInfo.getRealname());
            u.setEmail(userInfo.getEmail());
            u.setPhone(userInfo.getPhone());
            u.setPosition(userInfo.getPosition());
            u.setLdapServerId(userInfo.getLdapServerId());
            success = u.create(null);
        } else {
            u.setUsername(userInfo.getUsername());
            u.setRealname(userInfo.getRealname());
            u.setEmail(userInfo.getEmail());
            u.setPhone(userInfo.getPhone());
            u.setPosition(userInfo.getPosition());
            u.setLdapServerId(userInfo.getLdapServerId());
            success = u.update(null);
        }

        for (UserInformation.ObjectIdentifier oi : userInfo.getSourceObjects()) {
            updateUserForObject(oi.getObjectType(), oi.getObjectId(), u);

            // Only a site with an id other than -1 is added.
            Sites sites = SiteHelper.getSitesForObject(oi.getObjectId(), oi.getObjectType());
            Site site = null;
            if (sites != null && sites.size() > 0)
                site = sites.getSingleSite();
            if (u != null && site != null && site.getID() != -1) {
                SiteHelper.addSiteToObject(u, site.getID());
            }
        }

        return success;
    }

    /**
     * Makes the object point at the user in user_objects, or removes its link when user is null.
     * Database errors are logged and not thrown.
     */
    private static void updateUserForObject(int objectType, int objectId, User user) {
        PreparedStatement ps = null;
        int rows;

        // making the assumption that there is only one instance of an object in this table
        try {
            if (user == null) {
                String STATEMENT_DELETE = "DELETE FROM user_objects WHERE object_type=? AND object_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, objectType);
                ps.setInt(2, objectId);

                DataSource.execute(ps);
            } else {
                String STATEMENT_UPDATE = "UPDATE user_objects SET user_object_id =? WHERE object_type=? AND object_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setInt(1, user.getID());
                ps.setInt(2, objectType);
                ps.setInt(3, objectId);
                rows = DataSource.execute(ps);
                // Zero updated rows means no link existed yet. More than one means duplicates.
                // Either way the rows for the object are replaced by exactly one new row.
                if (rows != 1) {
                    String STATEMENT_DELETE = "DELETE FROM user_objects WHERE object_type=? AND object_id=?";
                    ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                    ps.setInt(1, objectType);
                    ps.setInt(2, objectId);

                    DataSource.execute(ps);

                    String STATEMENT_INSERT = "INSERT INTO user_objects (object_type, object_id, user_object_id) VALUES(?, ?, ?)";
                    ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
                    ps.setInt(1, objectType);
                    ps.setInt(2, objectId);
                    ps.setInt(3, user.getID());

                    DataSource.execute(ps);
                }
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Removes the migration's output by emptying user_object and user_objects. Each delete ignores
     * its own failure so that the second one still runs.
     */
    private static void migrateFailed() {
        jamfLog.error("Migration failed. Backing out User records");
        PreparedStatement ps = null;
        String sql = "DELETE FROM user_object";

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);
        } catch (Exception t) {
            // Ignore
        } finally {
            DataSource.closeStatement(ps);
        }

        sql = "DELETE FROM user_objects";

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);
        } catch (Exception t) {
            // Ignore
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Reflects the stored flag as of the last refresh, not a live database read.
     */
    public static boolean hasUserMigrationOccurred() {
        return IS_MIGRATED;
    }

    /**
     * The single metadata row is never created or deleted through this helper, so create and
     * delete always report failure.
     */
    @Override
    protected boolean create(UserMigration object) {
        return false;
    }

    /**
     * Ignores the id and returns the first metadata row. If the table is empty, it runs the schema
     * step that recreates the metadata. It still returns a default UserMigration in that case and
     * after any error, not the recreated row.
     */
    @Override
    protected UserMigration read(int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT * FROM user_object_metadata";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                return new UserMigration(rs);
            } else {
                jamfLog.error("Migration metadata was deleted, recreating...");
                new MigrateUserObjects().process();
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return new UserMigration();
    }

    @Override
    protected boolean update(UserMigration object) {
        PreparedStatement ps = null;

        try {
            // Has no WHERE clause, so every row in the table gets the status and the migrated
            // flag.
            String sql = "UPDATE user_object_metadata SET status_id = ?, status_percent = ?, has_migrated = ?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, object.getStatus().action.id);
            ps.setInt(2, object.getStatus().percent);
            ps.setInt(3, object.isMigrated() ? 1 : 0);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error(t, t);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected boolean delete(UserMigration object) {
        return false;
    }

    /**
     * Writes only the status columns and leaves has_migrated unchanged. setPercent calls it on
     * every change.
     */
    protected static boolean updateStatus(UserMigrationStatus status) {
        PreparedStatement ps = null;

        try {
            String sql = "UPDATE user_object_metadata SET status_id = ?, status_percent = ?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, status.action.id);
            ps.setInt(2, status.percent);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error(t, t);
            return true;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    /**
     * Reloads the migrated flag from the database before the base refresh.
     */
    @Override
    public void refresh() {
        UserMigration migration = new UserMigrationHelper().read(-1);
        IS_MIGRATED = migration.isMigrated();
        // Deployable targets are refreshed only after migration. Until then the cached flag simply
        // stays false.
        if (IS_MIGRATED) {
            // Once migrated, the migration conflicts no longer matter
            MIGRATION_CONFLICTS = null;

            // Only trigger the DeployableObject refresh if we have migrated
            refreshDeployables();
        }

        super.refresh();
    }

    /**
     * Finds every DeployableObject subclass under the application package and refreshes its
     * targets. Each one is built through its no-argument constructor.
     */
    private void refreshDeployables() {
        Reflections reflections = new Reflections("com.pelreren.jss");
        Set<Class<? extends DeployableObject>> deployables = reflections.getSubTypesOf(DeployableObject.class);

        for (Class<? extends DeployableObject> deployable : deployables) {
            // Abstract classes cannot be instantiated, so they are skipped.
            if (!Modifier.isAbstract(deployable.getModifiers())) {
                try {
                    jamfLog.debug("Initializing deployable targets for : " + deployable.getSimpleName());
                    // A class that cannot be instantiated is logged and skipped, and the rest
                    // still run. Only these two checked exceptions are caught.
                    deployable.newInstance().refreshTargets();
                } catch (InstantiationException e) {
                    jamfLog.fatal("Failed to initialize " + deployable.getSimpleName());
                } catch (IllegalAccessException e) {
                    jamfLog.fatal("Failed to initialize " + deployable.getSimpleName());
                }
            }
        }
    }

    /**
     * Reports a single count: 1 once migration is cached as done, otherwise 0.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();
        metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Migrated", IS_MIGRATED ? 1 : 0));

        return metrics;
    }
}
