/*
 * Stores, loads and soft-deletes macOS configuration profiles in the os_x_configuration_profiles
 * table, and answers lookups about them for other parts of the server. create inserts an empty row
 * only to obtain an ID and then relies on update to write every column, the serialised payload
 * XML, the MS SCEP settings and the site, and finally to start a scope calculation that may run on
 * the thread pool. delete marks the row deleted, then queues RemoveProfile MDM commands for the
 * computers or user push tokens that still report the profile as installed. The static list and
 * lookup queries all go through the same column list, and most of them load scope once rows are
 * read. Static caches of dock and restriction application catalogues are built lazily on first
 * use, and getInScopeProfiles filters all visible profiles for one computer and user through
 * several scope passes.
 */
package com.pelreren.jss.objects.osxconfigurationprofile;

import com.google.common.collect.Maps;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.mdm.ipcu.payloads.dock.OSXDockItemApplication;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.OSXRestrictionApplication;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableCalculator;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.Tuple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper for OSXConfigurationProfile rows: it is reached through the eagerly built singleton at
 * the bottom of the class, and the annotation lists the helpers it depends on.
 */
@DependsOn({LDAPServerHelper.class, SelfServiceNotificationHelper.class})
public class OSXConfigurationProfileHelper extends ConfigurationProfileHelper<OSXConfigurationProfile>
{

    private static final Logger jamfLog = Logger.getLogger(OSXConfigurationProfileHelper.class);
    // Deployment table returned by getDeploymentTable; getOSXConfigurationProfilesByLDAPServer
    // joins against the one named by the profile object instead.
    private static final String DEPLOYMENT_TABLE = "os_x_configuration_profile_deployment";
    private static final String PROFILE_TABLE = "os_x_configuration_profiles";
    private static final String PROFILE_TABLE_KEY = "os_x_configuration_profile_id";
    // Leaves out the setting column that update fills with profile XML, so the list and single-row
    // queries built from it do not fetch the payload blob, while read(int) and the LDAP join use
    // SELECT * and do. The key column appears twice in the list.
    private static final String
            SELECT_FIELD_LIST_NO_SETTING =
            "os_x_configuration_profile_id, display_name, description, level, deleted, deployment, icon_attachment_id, payload_identifier, payload_uuid, "
            + "redeploy_days_before_certificate_expires, last_save_epoch, redeployment_duration_minutes, force_users_to_view_description, "
            + "self_service_description, self_service_icon_id, install_button_text, featured, allow_remove, os_x_configuration_profile_id, hidden_profile";

    public OSXConfigurationProfileHelper()
    {
        // The base helper is handed a blank profile instance; getFrequencyDistributionMetric later
        // labels its metrics with the simple class name of getParentObject().
        super(new OSXConfigurationProfile());
    }

    // Two-step save: the insert gives the profile its ID, and update then writes the real values
    // into that row, because update's WHERE clause matches on the ID. It returns false if either
    // the insert or update fails, with the error logged.
    @Override
    protected boolean create(OSXConfigurationProfile p)
    {
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = "INSERT INTO os_x_configuration_profiles () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            p.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // Stamped before update runs, so the first save writes a current last_save_epoch even
            // when redeploy-on-update is off.
            p.setLastSavedEpoch(DateUtils.now());
            super.create(p);
            if (!update(p))
                return false;
        } catch (Exception e) {
            jamfLog.error("Error inserting OSXConfigurationProfile:", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    // Loads the full row including the setting column, then fills in payload fields that are not
    // stored as such. It returns null when no row has the ID or when the query throws, since the
    // exception is logged and p stays null.
    @Override
    protected OSXConfigurationProfile read(int id)
    {
        OSXConfigurationProfile p = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM os_x_configuration_profiles WHERE os_x_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                p = new OSXConfigurationProfile(rs);
            }
        } catch (Exception e) {
            jamfLog.error("Error reading OSXConfigurationProfile:", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (p == null) {
            return null;
        }
        // The payload description is copied from the profile description on every load, so the two
        // always match after a read.
        p.getPayloads().setPayloadDescription(p.getDescription());
        // A level of "computer" gives SYSTEM payload scope and the COMPUTER device type; any other
        // value, null included, falls to USER scope and the USER device type.
        if ("computer".equals(p.getLevel())) {
            p.getPayloads().setPayloadScope(Configuration.PayloadScope.SYSTEM.getValue());
            p.getPayloads().setDeviceType(DeviceType.COMPUTER);
        } else {
            p.getPayloads().setPayloadScope(Configuration.PayloadScope.USER.getValue());
            p.getPayloads().setDeviceType(DeviceType.USER);
        }
        // Both calls run only after a row was found, because each works on the loaded profile.
        fillMsScepConfigurations(p);
        readSelfServiceDependencies(p, p.getSelfServiceIconId());
        return p;
    }

    // Writes every column of an existing row, so the profile must already have its ID from create
    // or a read. The self-service icon and then the icon are saved first, and a failure in either
    // returns false before any SQL runs.
    @Override
    protected boolean update(OSXConfigurationProfile p)
    {
        if (!updateSelfServiceIcon(p)) {
            return false;
        }

        PreparedStatement ps = null;
        IconHelper iconHelper = new IconHelper();
        boolean success = iconHelper.insertIcon(p.getIcon());
        if (!success) {
            return false;
        }

        try {
            // When redeploy-on-update is set, the saved epoch moves to now, which gives the scope
            // calculation below a new timestamp; otherwise the previous value is written back
            // unchanged.
            if (p.isRedployOnUpdate()) {
                p.setLastSavedEpoch(DateUtils.now());
            }

            String STATEMENT_UPDATE =
                    "UPDATE os_x_configuration_profiles SET display_name=?, description=?, setting=?, deployment=?, icon_attachment_id=?, level=?, payload_identifier=?, redeploy_days_before_certificate_expires=?, deleted=?, last_save_epoch=?, redeployment_duration_minutes=?, install_button_text=?, force_users_to_view_description=?, featured=?, self_service_icon_id=?, self_service_description=?, allow_remove = ?, payload_uuid = ?, hidden_profile = ? WHERE os_x_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setString(1, p.getName());
            ps.setString(2, p.getDescription());

            // If XML generation throws, the error is logged and the empty array is stored, so the
            // row is still updated but its setting column becomes empty.
            byte[] xml = new byte[0];
            try {
                xml = p.getPayloadContent(null, null, true);
            } catch (ConfigurationProfileException ex) {
                jamfLog.error("Error creating OS X Config Profile xml", ex);
            }
            // Signed content is stored as raw bytes; unsigned content is decoded to a String and
            // re-encoded with the platform default charset.
            ps.setBytes(3, p.isSigned() ? xml : new String(xml).getBytes());
            ps.setInt(4, p.getDeploymentMethod());
            // icon_attachment_id is always written as -1; the icon ID goes into
            // self_service_icon_id at index 15 instead.
            ps.setInt(5, -1);
            ps.setString(6, p.getLevel());
            ps.setString(7, p.getPayloads().getPayloadIdentifier());
            ps.setInt(8, p.getRedeployProfileBeforeCertificateExpiresInDays());
            // deleted is always written as 0, so updating a soft-deleted profile makes it active
            // again.
            ps.setInt(9, 0);
            ps.setLong(10, p.getLastSavedEpoch());
            ps.setLong(11, p.getRedeploymentDuration());
            ps.setString(12, p.getInstallButtonText());
            ps.setInt(13, p.isForceUsersToViewDescription() ? 1 : 0);
            ps.setInt(14, p.isFeatureOnMainPage() ? 1 : 0);
            // -1 marks "no icon", the same sentinel selectMultiple checks before reading the icon
            // back.
            ps.setInt(15, p.getIcon() != null ? p.getIcon().getID() : -1);
            ps.setString(16, p.getSelfServiceDescription());
            ps.setInt(17, p.isUserRemovable() ? 1 : 0);
            ps.setString(18, p.getPayloadUUID());
            ps.setInt(19, p.isHiddenProfile() ? 1 : 0);
            ps.setInt(20, p.getID());

            DataSource.execute(ps);

            // These steps run only after the row write succeeded; an exception from any of them
            // makes update return false, even though the row is already changed.
            saveMsScepConfigurations(p);

            SiteHelper.updateSiteForTargetObjectIfAware(p);

            // The knob defaults to true, and then the scope calculation and deployment run on the
            // thread pool, so update returns before devices are targeted; with the knob off,
            // calculateAndDeploy runs here, and its exceptions are caught below.
            if (Knobs.getBooleanValue(SettingsKeys.DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC, true)) {
                ThreadPool.submit(new OSXConfigurationProfileScopeCalculator(p));
            } else {
                new OSXConfigurationProfileScopeCalculator(p).calculateAndDeploy();
            }
        } catch (Exception e) {
            jamfLog.error("Error updating OSXConfigurationProfile:", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // Reached only after the try block succeeded; the base update's result is not used, and
        // update returns true.
        super.update(p);

        return true;
    }

    // Soft delete: the row is kept with deleted=1, so getDeletedProfiles and
    // getOSXConfigurationProfileByID(id, true) can still find it. Removal commands are then queued
    // for devices that have the profile. Only the flag update can make this return false.
    @Override
    protected boolean delete(OSXConfigurationProfile p)
    {
        jamfLog.debug("Deleting configuration profile!");
        PreparedStatement ps = null;
        try {
            String STATEMENT_UPDATE = "UPDATE os_x_configuration_profiles SET deleted=? WHERE os_x_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setInt(1, 1);
            ps.setInt(2, p.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error deleting OSXConfigurationProfile:", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Clear the MDM queue for this profile
        MDMHelper.clearQueueForOSXConfigurationProfile(p.getID(), false);
        // The level must not be null here, because equals is called on it. A level other than
        // "computer" or "user" queues no removal commands.
        if (p.getLevel().equals("computer")) {
            // Uses the overload that keeps user-installed rows, so every computer with any install
            // row for the profile gets the command.
            List<ComputerShell> devicesToRemoveFrom = getComputersWithProfileInstalled(p);
            if (!devicesToRemoveFrom.isEmpty()) {
                MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.Computer);
                removeProfile.setCommand(MDMCommand.RemoveProfile);
                removeProfile.setProfileID(p.getID());
                // The command carries both the database ID and the payload UUID.
                removeProfile.setProfileUDID(p.getPayloads().getPayloadUUID());

                // A failure while queueing or pushing is only logged; delete still goes on and
                // returns true.
                try {
                    MDMHelper.addToQueue(removeProfile, devicesToRemoveFrom, -1);
                    PushNotificationUtility.sendCheckInNotifications(devicesToRemoveFrom, true);
                } catch (Exception e) {
                    jamfLog.error("Exception removing profile: ", e);
                }
            }
        } else if (p.getLevel().equals("user")) {
            // Each entry is a push token for one user on one computer, built by
            // getUsersWithProfileInstalled from the non-blank username rows.
            List<UserPushToken> usersToRemoveFrom = getUsersWithProfileInstalled(p);
            if (!usersToRemoveFrom.isEmpty()) {
                MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.User);
                removeProfile.setCommand(MDMCommand.RemoveProfile);
                removeProfile.setProfileID(p.getID());
                removeProfile.setProfileUDID(p.getPayloads().getPayloadUUID());

                try {
                    MDMHelper.addToQueue(removeProfile, usersToRemoveFrom, -1);
                    PushNotificationUtility.sendCheckInNotifications(usersToRemoveFrom, true);
                } catch (Exception e) {
                    jamfLog.error("Exception removing profile: ", e);
                }
            }
        }

        deleteMsScepConfigurations(p);
        DefaultsCommand.defaultsDelete("dashboard", p.getUID());

        // The icon is deleted only when the profile holds an icon object whose ID is still -1.
        if (p.getIcon() != null && p.getIcon().getID() == -1) {
            new IconHelper().delete(p.getIcon(), null);
        }

        super.delete(p);

        return true;
    }

    // Includes computers where only a user install is recorded.
    public static List<ComputerShell> getComputersWithProfileInstalled(OSXConfigurationProfile p)
    {
        return getComputersWithProfileInstalled(p, false);
    }

    // With excludeUserInstalled true, only rows with a blank username count, meaning installs that
    // are not tied to a user. DISTINCT keeps one ID per computer, and a query error leaves the IDs
    // read so far, possibly none, to be resolved.
    public static List<ComputerShell> getComputersWithProfileInstalled(OSXConfigurationProfile p, boolean excludeUserInstalled)
    {
        List<Integer> computerIDs = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String
                    SQL_STRING =
                    "SELECT DISTINCT(computer_id) FROM os_x_installed_configuration_profiles"
                    + " WHERE os_x_configuration_profile_id = ?";
            if (excludeUserInstalled) {
                SQL_STRING += (" AND username = ''");
            }
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, p.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computerIDs.add(rs.getInt("computer_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error select computer with configuration profile installed", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return ComputerHelper.getComputers(computerIDs);
    }

    // Resolves user-level installs to push tokens in three steps: read (computer_id, username)
    // pairs with a non-blank username, load all those computers with one getComputers call, then
    // look up the token for each pair. For example, rows (5,"a"), (5,"b") and (9,"c") produce up
    // to three tokens, and a pair whose lookup gives null or an ID of -1 adds nothing.
    public static List<UserPushToken> getUsersWithProfileInstalled(OSXConfigurationProfile p)
    {
        List<Tuple<Integer,String>> computerUsers = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT computer_id, username"
                    + " FROM os_x_installed_configuration_profiles"
                    + " WHERE os_x_configuration_profile_id = ?"
                    + " AND username <> ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, p.getID());
            // The empty string is bound rather than written into the SQL, so the query keeps only
            // rows with a non-blank username.
            ps.setString(2, "");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computerUsers.add(new Tuple<Integer,String>(rs.getInt("computer_id"),
                        rs.getString("username")));
            }
        } catch (Exception t) {
            jamfLog.error("Error select computer with configuration profile installed", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        List<UserPushToken> tokens = new ArrayList<>();
        List<Integer> computerIds = new ArrayList<>();
        for (Tuple<Integer, String> t : computerUsers) {
            computerIds.add(t.x);
        }

        List<ComputerShell> computers = ComputerHelper.getComputers(computerIds);
        // The nested loop matches by ID. A pair whose computer is not returned by getComputers
        // yields no token.
        for (Tuple<Integer, String> t : computerUsers) {
            for (ComputerShell c : computers) {
                if (c.getID() == t.x) {
                    UserPushToken token = UserPushToken.lookupUserTokensForDeviceAndUsername(c, t.y);
                    if (token != null && token.getID() != -1) {
                        tokens.add(token);
                    }
                }
            }
        }

        return tokens;
    }

    // Returns IDs of profiles installed on the computer either for everyone (a blank username) or
    // for the given user. Each ID appears once, and a query error returns what was read before it.
    public static List<Integer> getProfilesInstalled(int computerId, String username)
    {
        List<Integer> profileIds = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SELECT = "SELECT DISTINCT(os_x_configuration_profile_id) FROM "
                    + "os_x_installed_configuration_profiles WHERE computer_id=?"
                    + " AND (username = ''"
                    + " OR username = ?)";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, computerId);
            ps.setString(2, username);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                profileIds.add(rs.getInt("os_x_configuration_profile_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up profiles installed: ", t);
            return profileIds;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return profileIds;
    }

    // Needs an exact class match, so a payload of a subclass of payloadClass does not count.
    public static boolean contains(OSXConfigurationProfile profile, Class<? extends Payload> payloadClass)
    {
        for (Payload payload : profile.getPayloads()) {
            if (payload.getClass().equals(payloadClass)) {
                return true;
            }
        }

        return false;
    }

    // Shared runner for the list queries below. sql is executed with no bound parameters, so
    // callers may only splice in fixed text. A query error is logged, and the profiles read so far
    // are still returned and enriched.
    private static List<OSXConfigurationProfile> selectMultiple(String sql, boolean includeScope, boolean includeSelfServiceDependencies)
    {
        List<OSXConfigurationProfile> cps = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                cps.add(new OSXConfigurationProfile(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (includeScope) {
            // Scope is looked up for the whole list in one call instead of once per profile.
            DeployableObject.lookupScope(cps);
        }

        if (includeSelfServiceDependencies) {
            for (OSXConfigurationProfile profile : cps) {
                CategoryHelper.readCategoriesForObject(profile);
                // A self-service icon ID of -1 means no icon, and the profile gets null instead of
                // a read attempt.
                profile.setIcon(profile.getSelfServiceIconId() == -1 ? null : new IconHelper().read(profile.getSelfServiceIconId(), null));
                profile.setNotification(SelfServiceNotificationHelper.getNotificationForObject(profile));
            }
        }

        return cps;
    }

    public static List<OSXConfigurationProfile> getProfiles()
    {
        // Defaults to loading scope, which getInScopeProfiles needs for its scope passes.
        return getProfiles(true);
    }

    // Categories are read with one call per profile, after the list query has finished.
    @Override
    public List<OSXConfigurationProfile> getProfilesWithCategories(boolean includeScope)
    {
        List<OSXConfigurationProfile> profiles = getProfiles(includeScope);
        for (OSXConfigurationProfile profile : profiles) {
            CategoryHelper.readCategoriesForObject(profile);
        }
        return profiles;
    }

    // Excludes deleted and hidden profiles.
    public static List<OSXConfigurationProfile> getProfiles(boolean includeScope)
    {
        String
                SELECT =
                "SELECT " + SELECT_FIELD_LIST_NO_SETTING + " FROM " + PROFILE_TABLE + " WHERE deleted = 0 AND hidden_profile = 0";
        return selectMultiple(SELECT, includeScope, false);
    }

    // Same as getProfiles but keeps hidden profiles; deleted ones are still excluded.
    public static List<OSXConfigurationProfile> getProfilesIncludingHidden(boolean includeScope)
    {
        String
                SELECT =
                "SELECT " + SELECT_FIELD_LIST_NO_SETTING + " FROM " + PROFILE_TABLE + " WHERE deleted = 0";
        return selectMultiple(SELECT, includeScope, false);
    }

    // Deployment 1 is Self Service, as the metrics code notes; these profiles also get scope,
    // categories, icon and notification loaded.
    public static List<OSXConfigurationProfile> getSelfServiceProfiles()
    {
        String
                SELECT =
                "SELECT " + SELECT_FIELD_LIST_NO_SETTING + " FROM " + PROFILE_TABLE + " WHERE deployment = 1 AND deleted = 0 AND hidden_profile = 0";
        return selectMultiple(SELECT, true, true);
    }

    // Only fixed literals are spliced in; for example, computerLevel true and isSelfService false
    // give "deployment = 0 AND level = 'computer'".
    public static List<OSXConfigurationProfile> getProfiles(boolean computerLevel, boolean isSelfService)
    {
        String
                SELECT =
                "SELECT " + SELECT_FIELD_LIST_NO_SETTING + " FROM " + PROFILE_TABLE + " WHERE deployment = " + (isSelfService ? 1 : 0) + " AND level = '"
                        + (computerLevel ? "computer" : "user") + "'" + " AND deleted = 0" + " AND hidden_profile = 0";
        return selectMultiple(SELECT, true, false);
    }

    // Deleted profiles that are not hidden, at every level, with scope loaded.
    public static List<OSXConfigurationProfile> getDeletedProfiles()
    {
        String
                SELECT =
                "SELECT " + SELECT_FIELD_LIST_NO_SETTING + " FROM " + PROFILE_TABLE + " WHERE deleted = 1 AND hidden_profile = 0";
        return selectMultiple(SELECT, true, false);
    }

    // For example, computerLevel false adds "level = 'user'" to the deleted, non-hidden filter.
    public static List<OSXConfigurationProfile> getDeletedProfiles(boolean computerLevel)
    {
        String
                SELECT =
                "SELECT " + SELECT_FIELD_LIST_NO_SETTING + " FROM " + PROFILE_TABLE + " WHERE deleted = 1 AND hidden_profile = 0"
                        + " AND level = '" + (computerLevel ? "computer" : "user") + "'";
        return selectMultiple(SELECT, true, false);
    }

    // Excludes deleted rows.
    public static OSXConfigurationProfile getOSXConfigurationProfileByID(int id)
    {
        return getOSXConfigurationProfileByID(id, false);
    }

    // Unlike the name and UUID lookups, this one does not filter out hidden profiles.
    // includeDeleted true drops the deleted filter as well. It returns null when nothing matches
    // or the query throws; scope is loaded only for a found profile.
    public static OSXConfigurationProfile getOSXConfigurationProfileByID(int id, boolean includeDeleted)
    {
        OSXConfigurationProfile cp = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String
                    SELECT =
                    "SELECT " + SELECT_FIELD_LIST_NO_SETTING + " FROM " + PROFILE_TABLE + " WHERE " + PROFILE_TABLE_KEY + " = ?";
            if (!includeDeleted) {
                SELECT += " AND deleted = 0";
            }

            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                cp = new OSXConfigurationProfile(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (cp != null) {
            cp.lookupScope();
        }
        return cp;
    }

    // For example, "12" loads ID 12 while "12a" or null returns null without a query. Deleted
    // profiles are excluded.
    public static OSXConfigurationProfile getOSXConfigurationProfileByID(String StringID)
    {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
            return null;
        }

        return getOSXConfigurationProfileByID(id);
    }

    // Only the first matching row is used; uniqueness of names is not enforced by this query, and
    // nameExists is the check for it.
    public static OSXConfigurationProfile getOSXConfigurationProfileByName(String name)
    {
        OSXConfigurationProfile cp = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String
                    SELECT =
                    "SELECT " + SELECT_FIELD_LIST_NO_SETTING + " FROM " + PROFILE_TABLE + " WHERE display_name = ?" + " AND deleted = 0"
                            + " AND hidden_profile = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT);

            ps.setString(1, name);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                cp = new OSXConfigurationProfile(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        if (cp != null) {
            cp.lookupScope();
        }
        return cp;
    }

    // The argument is compared with the payload_uuid column. Deleted and hidden profiles are not
    // matched.
    public static OSXConfigurationProfile getOSXConfigurationProfileByPayloadIdentifier(String uuid)
    {
        OSXConfigurationProfile cp = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String
                    SELECT =
                    "SELECT " + SELECT_FIELD_LIST_NO_SETTING + " FROM " + PROFILE_TABLE + " WHERE payload_uuid = ?" + " AND deleted = 0"
                            + " AND hidden_profile = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT);

            ps.setString(1, uuid);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                cp = new OSXConfigurationProfile(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        if (cp != null) {
            cp.lookupScope();
        }
        return cp;
    }

    // Excludes the profile's own ID, so saving an existing profile under its current name does not
    // find itself. Deleted and hidden rows are ignored, and a query error gives false.
    public static boolean nameExists(OSXConfigurationProfile profile)
    {
        boolean exists = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String
                    SELECT =
                    "SELECT 1 FROM " + PROFILE_TABLE + " WHERE display_name = ? AND " + PROFILE_TABLE_KEY + " <> ?"
                            + " AND deleted = 0" + " AND hidden_profile = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setString(1, profile.getName());
            ps.setInt(2, profile.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                exists = true;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return exists;

    }

    // Static caches shared by all callers; they are filled on first use and no shown code clears
    // or refreshes them.
    private static Map<String, OSXDockItemApplication> dockApplicationMap = null;
    private static Map<String, OSXDockItemApplication> dockApplicationByPathMap = null;
    private static List<OSXDockItemApplication> dockApplicationList = null;

    // Returns null when no entry has that key.
    public static OSXDockItemApplication getDockApplicationByName(String appName)
    {
        return getDockApplicationMap().get(appName);
    }

    // Exact path match; null when absent.
    public static OSXDockItemApplication getDockApplicationByPath(String appPath)
    {
        return getDockApplicationByPathMap().get(appPath);
    }

    // Built once: entries lacking a name or path are dropped and the rest are sorted by name
    // ignoring case. The same list object is returned on every call, so a caller that changes it
    // changes the cache.
    public static List<OSXDockItemApplication> getDockApplicationList()
    {
        if (dockApplicationList == null) {
            dockApplicationList = new ArrayList<OSXDockItemApplication>();
            Map<String, OSXDockItemApplication> applicationMap = getDockApplicationMap();
            for (OSXDockItemApplication next : applicationMap.values()) {
                if (StringUtils.isNotBlank(next.getAppName()) && StringUtils.isNotBlank(next.getAppPath())) {
                    dockApplicationList.add(next);
                }
            }

            // sort from A -> Z
            Collections.sort(dockApplicationList, new Comparator<Object>()
            {
                @Override
                public int compare(Object o1, Object o2)
                {
                    OSXDockItemApplication p1 = (OSXDockItemApplication) o1;
                    OSXDockItemApplication p2 = (OSXDockItemApplication) o2;
                    return p1.getAppName().compareToIgnoreCase(p2.getAppName());
                }
            });
        }

        return dockApplicationList;
    }

    // Copies the catalogue into a new HashMap and builds the path index in the same pass, which is
    // why both maps are set together. If two apps share a path, the one visited later in HashMap
    // order replaces the earlier.
    private static Map<String, OSXDockItemApplication> getDockApplicationMap()
    {
        if (dockApplicationMap == null) {
            dockApplicationMap = new HashMap<>(OSXDockItemApplication.getAllDockApps());
            dockApplicationByPathMap = new HashMap<String, OSXDockItemApplication>();
            for (OSXDockItemApplication next : dockApplicationMap.values()) {
                dockApplicationByPathMap.put(next.getAppPath(), next);
            }
        }
        return dockApplicationMap;
    }

    private static Map<String, OSXDockItemApplication> getDockApplicationByPathMap()
    {
        // The path map is filled only as a side effect of building the name map.
        if (dockApplicationByPathMap == null) {
            getDockApplicationMap();
        }
        return dockApplicationByPathMap;
    }

    // Restriction application caches; the by-path map is the map returned by getAllSystemApps
    // itself, stored without a copy.
    private static Map<String, OSXRestrictionApplication> osxRestrictionApplicationsMap = null;
    private static Map<String, OSXRestrictionApplication> osxRestrictionApplicationsByPathMap = null;
    private static List<OSXRestrictionApplication> osxRestrictionApplicationsList = null;

    public static OSXRestrictionApplication getOSXRestrictionApplicationByName(String appName)
    {
        return getRestrictionApplicationsMap().get(appName);
    }

    // Sorted by display name ignoring case and built once. The blank checks repeat the filter
    // already applied when the name map was built.
    public static List<OSXRestrictionApplication> getRestrictionApplicationsList()
    {
        if (osxRestrictionApplicationsList == null) {
            osxRestrictionApplicationsList = new ArrayList<OSXRestrictionApplication>();
            Map<String, OSXRestrictionApplication> applicationMap = getRestrictionApplicationsMap();
            for (OSXRestrictionApplication next : applicationMap.values()) {
                if (StringUtils.isNotBlank(next.getDisplayName()) && StringUtils.isNotBlank(next.getBundleID())) {
                    osxRestrictionApplicationsList.add(next);
                }
            }

            // sort from A -> Z
            Collections.sort(osxRestrictionApplicationsList, new Comparator<Object>()
            {
                @Override
                public int compare(Object o1, Object o2)
                {
                    OSXRestrictionApplication p1 = (OSXRestrictionApplication) o1;
                    OSXRestrictionApplication p2 = (OSXRestrictionApplication) o2;
                    return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
                }
            });
        }

        return osxRestrictionApplicationsList;
    }

    // Keyed by display name. Apps without a display name or bundle ID are left out, and of two
    // apps with the same display name, the one visited later replaces the earlier.
    private static Map<String, OSXRestrictionApplication> getRestrictionApplicationsMap()
    {
        if (osxRestrictionApplicationsMap == null) {
            osxRestrictionApplicationsMap = new HashMap<String, OSXRestrictionApplication>();
            osxRestrictionApplicationsByPathMap = OSXRestrictionApplication.getAllSystemApps();
            jamfLog.debug("osxRestrictionApplicationsMap:" + osxRestrictionApplicationsByPathMap.size());
            for (OSXRestrictionApplication next : osxRestrictionApplicationsByPathMap.values()) {
                if (StringUtils.isNotBlank(next.getDisplayName()) && StringUtils.isNotBlank(next.getBundleID())) {
                    osxRestrictionApplicationsMap.put(next.getDisplayName(), next);
                }
            }
        }
        jamfLog.debug("osxRestrictionApplicationsMap:" + osxRestrictionApplicationsMap.size());
        return osxRestrictionApplicationsMap;
    }

    // Matches on the payload type string rather than the class, then casts, so each payload
    // carrying that type must be a VPN instance. Only VPNs flagged for per-app use are returned,
    // in payload order.
    public static List<VPN> getPerAppVPNs(OSXConfigurationProfile profile)
    {
        List<VPN> vpns = new ArrayList<>();
        for (Payload payload : profile.getPayloads()) {
            if ("com.apple.vpn.managed".equals(payload.getPayloadType())) {
                VPN vpn = (VPN) payload;
                if (vpn.isUseForPerAppVPN()) {
                    vpns.add(vpn);
                }
            }
        }

        return vpns;
    }

    // Finds profiles that refer to a dependency: for an LDAP server through the deployment table's
    // target_ldap_server_id, and for a Site through the site's list of profile IDs. Any other
    // dependency type gives an empty list.
    @Override
    public List<OSXConfigurationProfile> getDependsOn(CRUDObject dependency)
    {
        List<OSXConfigurationProfile> profiles = new ArrayList<>();
        if (dependency instanceof LDAPServer) {
            profiles.addAll(getOSXConfigurationProfilesByLDAPServer(dependency.getID()));
        } else if (dependency instanceof Site) {
            Site site = (Site) dependency;
            for (Integer profileID : site.getIDsForType(ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE)) {
                // Each ID goes through the lookup that excludes deleted profiles and loads scope.
                profiles.add(getOSXConfigurationProfileByID(profileID));
            }
        }
        return profiles;
    }

    // Joins profiles with deployment rows that target the server. A profile with several such rows
    // appears once per row, and deleted profiles are not filtered here, though hidden ones are.
    private static List<OSXConfigurationProfile> getOSXConfigurationProfilesByLDAPServer(int serverID)
    {
        List<OSXConfigurationProfile> profiles = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String
                    sql =
                    "SELECT a.* FROM " + PROFILE_TABLE + " a  JOIN " + new OSXConfigurationProfile().getDeploymentTable() + " b on a." + PROFILE_TABLE_KEY + " = b."
                            + PROFILE_TABLE_KEY + "  WHERE b.target_ldap_server_id = ? AND a.hidden_profile = 0";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                profiles.add(new OSXConfigurationProfile(rs));
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return profiles;
    }

    // Counts over non-hidden, non-deleted profiles, with no scope loaded. A profile that is
    // neither user nor computer level adds to no level count, and any deployment method other than
    // Self Service counts as automatic. The output order is: total, user level, computer level,
    // Self Service, automatic, then one entry per payload type in HashMap order.
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        List<FreqWrapper> list = new ArrayList<>();
        List<OSXConfigurationProfile> configs = getProfiles(false);
        int userLevel = 0;
        int computerLevel = 0;
        int auto = 0;
        int selfService = 0;
        Map<String, Integer> payloadCounts = Maps.newHashMap();
        for (OSXConfigurationProfile osxConfigurationProfile : configs) {
            if (osxConfigurationProfile.isUserLevel()) {
                userLevel++;
            } else if (osxConfigurationProfile.isComputerLevel()) {
                computerLevel++;
            }
            // deployment method 1 is Self Service
            if (osxConfigurationProfile.getDeploymentMethod() == ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE) {
                selfService++;
            } else {
                auto++;
            }

            // loop over payloads and count
            for (Payload p : osxConfigurationProfile.getPayloads()) {
                if (payloadCounts.containsKey(p.getPayloadType())) {
                    int old = payloadCounts.get(p.getPayloadType());
                    old++;
                    payloadCounts.put(p.getPayloadType(), old);
                } else {
                    payloadCounts.put(p.getPayloadType(), 1);
                }
            }

        }
        // The empty label carries the total number of profiles counted.
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "", configs.size()));
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "User Level", userLevel));
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Computer Level", computerLevel));
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Make Available in Self Service", selfService));
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Install Automatically", auto));

        for (Map.Entry<String, Integer> p : payloadCounts.entrySet()) {
            list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), p.getKey(), p.getValue()));
        }

        return list;
    }

    @Override
    public String getDeploymentTable()
    {
        return DEPLOYMENT_TABLE;
    }

    @Override
    public String getProfileTable()
    {
        return PROFILE_TABLE;
    }

    @Override
    public String getProfileTableKey()
    {
        return PROFILE_TABLE_KEY;
    }

    // Built during class initialisation, so every caller of getInstance shares one helper.
    private static final ConfigurationProfileHelper<OSXConfigurationProfile>
            INSTANCE =
            new OSXConfigurationProfileHelper();

    public static final ConfigurationProfileHelper<OSXConfigurationProfile> getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the profiles in scope for the given computer and user.
     */
    public static List<OSXConfigurationProfile> getInScopeProfiles(ComputerShell computer, String username)
            throws NamingException
    {
        // Scope is decided in stages. Both lists pass the Target filter, then ExclusionJSS, then
        // ExclusionLDAP and Limitation using the requested user. For self-service profiles only, a
        // second path applies Exclusion and Limitation with the computer's own user, and the
        // result is the union of both paths.
        List<OSXConfigurationProfile> scopedProfiles;

        // A computer with no report (ID -1) or that is not managed gets an empty list, and no
        // profiles are loaded.
        if (computer.getReportID() == -1 || computer.isManaged() == false) {
            jamfLog.debug("No objectsInScope for " + computer.getName());
            scopedProfiles = new ArrayList<OSXConfigurationProfile>();
            return scopedProfiles;
        }
        // Loads non-hidden, non-deleted profiles with scope, which the calculator needs.
        List<OSXConfigurationProfile> allProfiles = getProfiles();
        List<OSXConfigurationProfile> selfServiceProfiles = new ArrayList<OSXConfigurationProfile>();
        List<OSXConfigurationProfile> automaticProfiles = new ArrayList<OSXConfigurationProfile>();

        //split up automatic and selfservice lists
        for (OSXConfigurationProfile profile : allProfiles) {
            // Self-service profiles get the extra Exclusion/Limitation pass below that automatic
            // ones do not.
            if (profile.isSelfService()) {
                selfServiceProfiles.add(profile);
            } else {
                automaticProfiles.add(profile);
            }
        }

        // The target starts with the computer's own user, and the user is swapped later only for
        // the LDAP and limitation pass.
        DeployableTarget deployableTarget = new DeployableTarget().setComputer(computer).setUser(computer.getUser());
        DeployableCalculator<OSXConfigurationProfile> calculator = new DeployableCalculator<OSXConfigurationProfile>();

        //get the profiles scoped by target
        List<OSXConfigurationProfile>
                scopedAutomaticProfiles =
                calculator.getScoped(deployableTarget, automaticProfiles, false, DeployableObject.ScopeTargets.ScopeType.Target);
        List<OSXConfigurationProfile>
                scopedSelfServiceProfiles =
                calculator.getScoped(deployableTarget, selfServiceProfiles, false, DeployableObject.ScopeTargets.ScopeType.Target);

        //apply exclusions and limitations to the scoped self service profiles
        List<OSXConfigurationProfile>
                tmpSelfServiceProfiles =
                calculator.getScoped(deployableTarget, scopedSelfServiceProfiles, false, DeployableObject.ScopeTargets.ScopeType.Exclusion, DeployableObject.ScopeTargets.ScopeType.Limitation);

        scopedAutomaticProfiles =
                calculator.getScoped(deployableTarget, scopedAutomaticProfiles, false, DeployableObject.ScopeTargets.ScopeType.ExclusionJSS);
        scopedSelfServiceProfiles =
                calculator.getScoped(deployableTarget, scopedSelfServiceProfiles, false, DeployableObject.ScopeTargets.ScopeType.ExclusionJSS);

        //now pass in the user and do the same
        if ((deployableTarget.getUser() == null && !StringUtils.isBlank(username))
                || (deployableTarget.getUser() != null && !deployableTarget.getUser().getUsername().equals(username))) {
            User validateUser = UserHelper.getUserByUsername(username);
            // An unknown username is replaced by a placeholder user with the requested name.
            if (validateUser == null) {
                validateUser = new User();
                validateUser.setUsername(username);
            }
            deployableTarget.setUser(validateUser);
        }

        scopedAutomaticProfiles =
                calculator.getScoped(deployableTarget, scopedAutomaticProfiles, false, DeployableObject.ScopeTargets.ScopeType.ExclusionLDAP, DeployableObject.ScopeTargets.ScopeType.Limitation);
        scopedSelfServiceProfiles =
                calculator.getScoped(deployableTarget, scopedSelfServiceProfiles, false, DeployableObject.ScopeTargets.ScopeType.ExclusionLDAP, DeployableObject.ScopeTargets.ScopeType.Limitation);

        // A self-service profile that passed either path is included, which is why duplicates can
        // occur before the removal below.
        scopedSelfServiceProfiles.addAll(tmpSelfServiceProfiles);

        scopedProfiles = new ArrayList<OSXConfigurationProfile>();
        // Automatic profiles come first, so duplicate removal runs over that order.
        scopedProfiles.addAll(scopedAutomaticProfiles);
        scopedProfiles.addAll(scopedSelfServiceProfiles);

        CollectionUtils.removeDuplicates(scopedProfiles);

        return scopedProfiles;

    }
}
