/*
 * Stores iOS configuration profiles in the mobile_device_configuration_profiles table and looks
 * them up in many forms: by ID, name, payload UUID, attribute type, LDAP server or site. Saving a
 * profile writes its generated payload XML and flags, replaces its attribute rows, then
 * recalculates scope and deployment either on the thread pool or inline. Deleting only flags the
 * row as deleted, then clears queued commands for it and queues a RemoveProfile command to managed
 * devices whose latest inventory report lists the profile's payload UUID. A static, lazily filled
 * cache of restrictable iOS apps, read from an XML file in the web app, is shared by all callers.
 * Most lookups log database errors and return what was read so far, null, zero or false instead of
 * throwing.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.OSXRestrictionApplication;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.ServerUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@DependsOn({LDAPServerHelper.class, SelfServiceNotificationHelper.class})
public class IOSConfigurationProfileHelper extends ConfigurationProfileHelper<IOSConfigurationProfile> {

    private static final Logger jamfLog = Logger.getLogger(IOSConfigurationProfileHelper.class);

    // Table names used by the SQL here and handed to the parent helper through getDeploymentTable,
    // getProfileTable and getProfileTableKey.
    private static final String DEPLOYMENT_TABLE = "mobile_device_configuration_profile_deployment";
    private static final String PROFILE_TABLE = "mobile_device_configuration_profiles";
    private static final String PROFILE_TABLE_KEY = "mobile_device_configuration_profile_id";

    public IOSConfigurationProfileHelper() {
        super(new IOSConfigurationProfile());
    }

    // Builds the shared column list over the profile table with alias a, ending in a space so
    // callers can append a WHERE or JOIN clause directly; distinct=true adds DISTINCT for joins
    // that can repeat a profile row.
    private static String getSelectStatementPrefix(boolean distinct)
    {
        return "SELECT " + ((distinct) ? "DISTINCT " : "") + "a.mobile_device_configuration_profile_id, a.display_name, a.description, " +
                "a.deleted, a.deployment, a.icon_attachment_id, a.redeploy_days_before_certificate_expires, " +
                "a.redeployment_duration_minutes, a.payload_identifier, a.payload_uuid, a.is_signed, a.featured, a.self_service_description, " +
                "a.allow_installing_apps FROM " + PROFILE_TABLE + " a ";
    }

    @Override
    protected boolean create(IOSConfigurationProfile profile)
    {
        // success carries the outcome past the finally block so a failed create can be rolled back
        // by delete below.
        boolean success = true;

        PreparedStatement ps = null;
        try {

            // Inserting an all-default row only reserves an auto-increment ID; every real column
            // is filled in by update afterwards.
            String STATEMENT_INSERT = "INSERT INTO " + PROFILE_TABLE + " () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            // The ID must be set before super.create and update, because update's WHERE clause and
            // the attribute rows are keyed by it.
            profile.setID(DataSource.executeInsertAndReturnAutoID(ps));
            super.create(profile);
            success = update(profile);
        } catch (Exception e)
        {
            jamfLog.error("Error inserting IOSConfigurationProfile:", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Rollback is a soft delete: the reserved row is kept but flagged deleted, and delete also
        // clears queued commands and attribute rows for the new ID.
        if (!success) {
            delete(profile);
        }

        return success;
    }

    @Override
    protected IOSConfigurationProfile read(int id)
    {
        // Stays null when no row matches or the query fails; iconId stays -1 in the same cases.
        IOSConfigurationProfile profile = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        int iconId = -1;

        try {

            String STATEMENT_SELECT_BY_ID = getSelectStatementPrefix(false) + " WHERE mobile_device_configuration_profile_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                profile = new IOSConfigurationProfile(rs);
                iconId = rs.getInt("icon_attachment_id");
            }
        } catch (Exception e)
        {
            jamfLog.error("Error reading IOSConfigurationProfile:", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // MS-SCEP settings and attribute rows are loaded only for a found profile, after the
        // result set is closed.
        if(profile != null)
        {
            fillMsScepConfigurations(profile);
            profile.setAttributes(getProfileAttributes(profile.getID()));
        }

        // Self Service data is read last, using the icon attachment ID taken from the row, or -1
        // when no row was read.
        readSelfServiceDependencies(profile, iconId);

        return profile;
    }

    @Override
    protected boolean update(IOSConfigurationProfile profile)
    {
        PreparedStatement ps = null;
        try {

            // -1 stands for no icon and is written as-is to icon_attachment_id when the profile
            // has none and the icon did not change.
            int iconID = -1;
            if (profile.getIcon() != null) {
                iconID = profile.getIcon().getID();
            }

            // When the icon changed, replaceIcon returns the attachment ID to store; -1 signals
            // failure and aborts the save with false before any profile column is written.
            if (profile.isIconChanged()) {
                iconID = IconHelper.replaceIcon(iconID, profile.getIconName(), profile.getIcon().getContents());

                if(iconID == -1) {
                    return false;
                }
            }

            String STATEMENT_UPDATE = "UPDATE " + PROFILE_TABLE +
                    " SET display_name=?, description=?, setting=?, deployment=?, icon_attachment_id=?, " +
                    "redeploy_days_before_certificate_expires=?, deleted=?, redeployment_duration_minutes=?, payload_identifier=?, payload_uuid=?, is_signed=?, " +
                    "featured=?, self_service_description=?, allow_installing_apps=? WHERE mobile_device_configuration_profile_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setString(1, profile.getName());
            ps.setString(2, profile.getDescription());

            // getPayloadContent builds the profile XML; a ConfigurationProfileException returns
            // false before the UPDATE runs, leaving the row unchanged.
            byte[] xml = new byte[0];

            try
            {
                xml = profile.getPayloadContent(null, null);
            } catch (ConfigurationProfileException e)
            {
                jamfLog.error("Error creating IOSConfigurationProfile xml", e);
                return false;
            }

            // Signed payloads are stored byte for byte; unsigned XML is decoded and re-encoded
            // with the platform default charset before storage.
            ps.setBytes(3, (profile.isSigned() ? xml : new String(xml).getBytes()));
            ps.setInt(4, profile.getDeploymentMethod());
            ps.setInt(5, iconID);
            ps.setInt(6, profile.getRedeployProfileBeforeCertificateExpiresInDays());
            // deleted is always written as 0, so saving a soft-deleted profile marks its row as
            // live again.
            ps.setInt(7, 0);
            ps.setLong(8, profile.getRedeploymentDuration());
            ps.setString(9, profile.getPayloadIdentifier());
            ps.setString(10, profile.getPayloadUUID());
            ps.setInt(11, profile.isSigned() ? 1 : 0);
            ps.setInt(12, profile.isFeatureOnMainPage() ? 1 : 0);
            ps.setString(13, profile.getSelfServiceDescription());
            ps.setInt(14, profile.isAllowAppInstalls() ? 1 : 0);
            ps.setInt(15, profile.getID());

            DataSource.execute(ps);

            // Child data is saved only after the main row is written, so it refers to an existing
            // profile ID.
            saveMsScepConfigurations(profile);

            // Each attribute is given the profile ID before insertProfileAttributes deletes the
            // old rows and inserts the current set.
            for(IOSConfigurationProfileAttribute attribute : profile.getAttributes())
            {
                attribute.setId(profile.getID());
            }

            insertProfileAttributes(profile.getAttributes(), profile.getID());

            super.update(profile);

            // Site membership is refreshed after the parent helper's update has run.
            SiteHelper.updateSiteForTargetObjectIfAware(profile);

            // With the setting on, its default being true, scope calculation is submitted to the
            // thread pool and update returns before devices are redeployed; with it off,
            // calculateAndDeploy runs on this thread. isRedployOnUpdate is passed to the
            // calculator in both cases.
            if (Knobs.getBooleanValue(SettingsKeys.DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC, true)) {
                ThreadPool.submit(new IOSConfigurationProfileScopeCalculator(profile, profile.isRedployOnUpdate()));
            } else {
                new IOSConfigurationProfileScopeCalculator(profile, profile.isRedployOnUpdate()).calculateAndDeploy();
            }

        } catch (Exception e)
        {
            // Any exception after the icon step returns false; writes that already ran in this
            // method, such as the main UPDATE, are not undone.
            jamfLog.error("Error updating IOSConfigurationProfile:", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected boolean delete(IOSConfigurationProfile profile)
    {
        // Soft delete: the row is only flagged deleted=1, and the method returns true even if that
        // update fails, since the error is only logged and the cleanup below still runs.
        jamfLog.debug("Deleting configuration profile!");
        PreparedStatement ps = null;
        try {

            // prepare statement
            String STATEMENT_UPDATE = "UPDATE " + PROFILE_TABLE + " SET deleted=? WHERE mobile_device_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setInt(1, 1);
            ps.setInt(2, profile.getID());

            // execute
            DataSource.execute(ps);

        } catch (Exception e) {

            jamfLog.error(e.toString());
            jamfLog.error("Error deleting IOSConfigurationProfile:", e);

        } finally {

            DataSource.closeStatement(ps);

        }

        // clear the mdm queue
        MDMHelper.clearQueueForIOSConfigurationProfile(profile.getID(), false);

        // remove the profile from its previous targets
        List<MobileDeviceShell> devicesToRemoveFrom = getDevicesWithProfileInstalled(profile);

        // RemoveProfile is queued only when some managed device's latest inventory lists this
        // payload UUID; the command carries both the profile ID and the payload UUID, and check-in
        // pushes follow so the devices contact the server.
        if(!devicesToRemoveFrom.isEmpty()) {
            MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
            removeProfile.setCommand(MDMCommand.RemoveProfile);
            removeProfile.setProfileID(profile.getID());
            removeProfile.setProfileUDID(profile.getPayloadUUID());

            try {
                MDMHelper.addToQueue(removeProfile, devicesToRemoveFrom, -1);
                PushNotificationUtility.sendCheckInNotifications(devicesToRemoveFrom, true);
            } catch (Exception e) {
                jamfLog.error("Exception removing profile: ", e);
            }
        }

        // MS-SCEP settings, attribute rows and the "dashboard" managed preferences for the
        // profile's UID are removed before the parent helper's delete runs.
        deleteMsScepConfigurations(profile);
        deleteProfileAttributes(profile.getID());

        //Remove managed preferences
        DefaultsCommand.defaultsDelete("dashboard", profile.getUID());

        super.delete(profile);

        return true;
    }

    // Returns shells for managed devices whose most recent inventory report, joined through
    // last_report_id, lists a profile with this payload UUID, so older reports don't count.
    // DISTINCT keeps one ID per device, and on a query error the IDs collected so far are still
    // converted.
    public static List<MobileDeviceShell> getDevicesWithProfileInstalled(IOSConfigurationProfile profile)
    {
        List<Integer> deviceIDs = new LinkedList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            String sqlCommand =
                    "SELECT DISTINCT(md.mobile_device_id) " +
                    "FROM mobile_devices_denormalized AS md " +
                    "INNER JOIN mobile_device_installed_profiles AS ip " +
                    "ON md.last_report_id = ip.report_id " +
                    "WHERE md.is_managed = 1 AND ip.payload_uuid = ?";

            ps = DataSource.prepareStatementForExecuteQuery(sqlCommand);

            ps.setString(1, profile.getPayloadUUID());

            rs = DataSource.executeQuery(ps);

            while(rs.next())
            {
                deviceIDs.add(rs.getInt(1));
            }

        } catch (Exception e)
        {
            jamfLog.error(e.toString(), e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(deviceIDs);
    }

    // Compares exact runtime classes, so a subclass of payloadClass does not match; a profile with
    // no payloads gives false.
    public static boolean contains(IOSConfigurationProfile profile, Class<? extends Payload> payloadClass)
    {
        for(Payload payload : profile.getPayloads())
        {
            if(payload.getClass().equals(payloadClass)) return true;
        }
        return false;
    }

    // Counts devices with InstallProfile commands for this profile in the MDM command table, each
    // device once however many commands it has; only rows with device_id above zero are counted,
    // and an error yields 0.
    public static int getTotalDevicesQueued(IOSConfigurationProfile profile)
    {
        int cnt = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SELECT = "SELECT COUNT(DISTINCT(device_id)) FROM mobile_device_management_commands WHERE device_id>0 AND command=? AND profile_id=? ";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setString(1, MDMCommand.InstallProfile.getCommandName());
            ps.setInt(2, profile.getID());
            rs = DataSource.executeQuery(ps);
            if(rs.next()) cnt = rs.getInt(1);
        } catch(Exception e)
        {
            jamfLog.error(e.toString(), e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return cnt;
    }

    // Non-deleted profiles with categories and scope loaded.
    public static List<IOSConfigurationProfile> getProfiles()
    {
        return getProfiles(true);
    }

    // Categories are always filled in; scope only when includeScope is true.
    @Override
    public List<IOSConfigurationProfile> getProfilesWithCategories(boolean includeScope)
    {
        List<IOSConfigurationProfile> profiles = getProfiles(includeScope);
        fillDetails(profiles);
        return profiles;
    }

    // Reads categories into each profile in place, one lookup per profile; an empty list does
    // nothing.
    public static void fillDetails(List<IOSConfigurationProfile> profiles)
    {
        for(IOSConfigurationProfile profile : profiles)
        {
            CategoryHelper.readCategoriesForObject(profile);
        }
    }

    public static List<IOSConfigurationProfile> getProfiles(boolean lookupScope)
    {
        return getProfiles(lookupScope, true);
    }

    // Returns non-deleted profiles ordered by display name; categories and scope are added after
    // the result set is closed and only when requested. On a query error the profiles read so far
    // are still returned.
    public static List<IOSConfigurationProfile> getProfiles(boolean lookupScope, boolean lookupDetails)
    {
        List<IOSConfigurationProfile> profiles = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = getSelectStatementPrefix(false) + " WHERE deleted=? ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, 0);
            rs = DataSource.executeQuery(ps);
            while(rs.next()) profiles.add(new IOSConfigurationProfile(rs));
        } catch(Exception t)
        {
            jamfLog.error("Error looking up iOS Configuration Profiles", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        if(lookupDetails) {
            fillDetails(profiles);
        }
        if(lookupScope)
        {
            DeployableObject.lookupScope(profiles);
        }
        return profiles;
    }

    // Reads every attribute row of every profile; an error leaves the list empty or partly filled.
    public static List<IOSConfigurationProfileAttribute> getProfileAttributes()
    {
        List<IOSConfigurationProfileAttribute> listOfAttributes = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM ios_configuration_profile_attributes ";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                listOfAttributes.add(new IOSConfigurationProfileAttribute(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return listOfAttributes;
    }

    // Like getProfileAttributes, but only rows whose attribute_type equals the type's numeric
    // value.
    public static List<IOSConfigurationProfileAttribute> getProfileAttributesForType(IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType attributeType)
    {
        List<IOSConfigurationProfileAttribute> listOfAttributes = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM ios_configuration_profile_attributes WHERE attribute_type=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, attributeType.getValue());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                listOfAttributes.add(new IOSConfigurationProfileAttribute(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return listOfAttributes;
    }

    // The join yields one row per matching attribute row, so DISTINCT collapses repeats of a
    // profile; the prefix's trailing space lets INNER JOIN follow it directly. Categories are
    // filled but scope is not, and no deleted filter is applied, though delete removes a profile's
    // attribute rows.
    public static List<IOSConfigurationProfile> getProfilesWithAttributeType(IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType attributeType)
    {
        List<IOSConfigurationProfile> listOfProfiles = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = getSelectStatementPrefix(true) + "INNER JOIN ios_configuration_profile_attributes USING(mobile_device_configuration_profile_id) WHERE attribute_type=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, attributeType.getValue());
            rs = DataSource.executeQuery(ps);
            while(rs.next()) listOfProfiles.add(new IOSConfigurationProfile(rs));
        } catch(Exception t)
        {
            jamfLog.error(t, t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        fillDetails(listOfProfiles);
        return listOfProfiles;
    }

    // Builds one option for each managed VPN payload flagged for per-app use, across profiles
    // carrying the PerAppVpn attribute; each pairs the payload's user-defined name with its VPN
    // UUID, so a profile with two such payloads yields two options.
    public static List<PerAppVpnSelectOption> getPerAppVpnOptions()
    {
        List<IOSConfigurationProfile> listOfProfiles = getProfilesWithAttributeType(IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType.PerAppVpn);
        List<PerAppVpnSelectOption> optionList = new ArrayList<>();
        for(IOSConfigurationProfile iosConfigurationProfile : listOfProfiles)
        {
            for(Payload payload : iosConfigurationProfile.getPayloads())
            {
                // The payload type string is checked before the cast to VPN below.
                if(payload.getPayloadType().equals("com.apple.vpn.managed"))
                {
                    VPN vpnPayload = (VPN)payload;
                    if(vpnPayload.isUseForPerAppVPN())
                    {
                        optionList.add(new PerAppVpnSelectOption(vpnPayload.getUserDefinedName(), vpnPayload.getVPNUUID()));
                    }
                }
            }
        }
        return optionList;
    }

    // True when at least one attribute row of the type exists; a query error leaves count at 0 and
    // gives false.
    public static boolean areProfilesWithTypeConfigured(IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType attributeType)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int count = 0;

        try {
            String SQL_STRING = "SELECT COUNT(*) FROM ios_configuration_profile_attributes WHERE attribute_type=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, attributeType.getValue());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("COUNT(*)");
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count > 0;
    }

    // Rows for a single profile; read uses this to fill a loaded profile's attributes.
    public static List<IOSConfigurationProfileAttribute> getProfileAttributes(int profileID)
    {
        List<IOSConfigurationProfileAttribute> listOfAttributes = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM ios_configuration_profile_attributes WHERE mobile_device_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, profileID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                listOfAttributes.add(new IOSConfigurationProfileAttribute(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return listOfAttributes;
    }

    // Replace semantics: all rows for profileID are deleted first, then every given attribute is
    // inserted in one batch under profileID, whatever ID the attribute objects hold. An empty list
    // leaves the profile with no attributes, and if the insert fails after the delete the old rows
    // stay removed.
    public static void insertProfileAttributes(List<IOSConfigurationProfileAttribute> profileAttributes, int profileID)
    {
        deleteProfileAttributes(profileID);
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "INSERT INTO ios_configuration_profile_attributes (mobile_device_configuration_profile_id, attribute_type) VALUES (?, ?) ";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            for (IOSConfigurationProfileAttribute iosConfigurationProfileAttribute : profileAttributes) {
                ps.setInt(1, profileID);
                ps.setInt(2, iosConfigurationProfileAttribute.getType().getValue());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    // Removes all attribute rows for the profile; called by delete and at the start of
    // insertProfileAttributes.
    public static void deleteProfileAttributes(int profileID)
    {
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "DELETE FROM ios_configuration_profile_attributes WHERE mobile_device_configuration_profile_id=? ";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, profileID);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    // Excludes soft-deleted profiles.
    public static IOSConfigurationProfile getIOSConfigurationProfileByID(int id)
    {
        return getIOSConfigurationProfileByID(id, false);
    }

    // With includeDeleted false the extra "AND deleted=?" clause is appended and bound to 0 as
    // parameter 2; with true only the ID is bound. A found profile gets its scope loaded, but
    // categories, attributes and MS-SCEP settings are not read here, unlike read.
    public static IOSConfigurationProfile getIOSConfigurationProfileByID(int id, boolean includeDeleted)
    {
        IOSConfigurationProfile profile = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = getSelectStatementPrefix(false) + " WHERE mobile_device_configuration_profile_id=?" + (includeDeleted ? "" : " AND deleted=?");
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            if(!includeDeleted) ps.setInt(2, 0);
            rs = DataSource.executeQuery(ps);
            if(rs.next()) profile = new IOSConfigurationProfile(rs);
        } catch(Exception t)
        {
            jamfLog.error("Error looking up iOS Configuration Profiles", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        if(profile != null)
            profile.lookupScope();
        return profile;
    }

    // Text that isn't a base-10 int gives null without a query, and "-1" also gives null because
    // -1 marks a failed parse; for example "42" looks up ID 42 while "abc" returns null.
    public static IOSConfigurationProfile getIOSConfigurationProfileByID(String StringID)
    {
        int id = -1;
        try
        {
            id = Integer.parseInt(StringID);
        } catch(NumberFormatException e)
        {
        }
        if(id != -1) return getIOSConfigurationProfileByID(id);
        return null;
    }

    // Exact display_name match among non-deleted profiles; if several share a name, the first row
    // the database returns wins, and scope is loaded for the match.
    public static IOSConfigurationProfile getIOSConfigurationProfileByName(String name)
    {
        IOSConfigurationProfile profile = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = getSelectStatementPrefix(false) + " WHERE display_name=? AND deleted=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, name);
            ps.setInt(2, 0);
            rs = DataSource.executeQuery(ps);
            if(rs.next()) profile = new IOSConfigurationProfile(rs);
        } catch(Exception t)
        {
            jamfLog.error("Error looking up iOS Configuration Profiles", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        if(profile != null)
            profile.lookupScope();
        return profile;
    }

    // Indexes every non-deleted profile, loaded with scope and categories, by the UUID of its
    // payload set and then looks up uuid. Guava's uniqueIndex throws if two profiles share a UUID
    // or a key is null, and the whole list is reloaded on every call.
    public static IOSConfigurationProfile getIOSConfigurationProfileByPayloadIdentifier(String uuid){
        ImmutableMap<String, IOSConfigurationProfile> byUuid = Maps.uniqueIndex(getProfiles(), new Function<IOSConfigurationProfile, String>() {
            @Override
            public String apply(IOSConfigurationProfile input) {
                return input.getPayloads().getPayloadUUID();
            }
        });
        return byUuid.get(uuid);
    }

    // Soft-deleted profiles only, in database order, without categories or scope.
    public static List<IOSConfigurationProfile> getDeletedProfiles() {

        List<IOSConfigurationProfile> deletedProfiles = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String sql = getSelectStatementPrefix(false) + " WHERE deleted=?";

            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setInt(1, 1);

            rs = DataSource.executeQuery(ps);


            while(rs.next()) {
                deletedProfiles.add(new IOSConfigurationProfile(rs));

            }
        } catch (Exception t)
        {
            jamfLog.error("Error looking up deleted profiles", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return deletedProfiles;
    }

    // Covers every profile row, deleted ones included, then adds an "EDU" entry under
    // MDMConstants.INSTALL_PROFILE_EDU, replacing any profile name already stored at that key.
    public static Map<Integer, String> getProfilesNameAndID()
    {
        HashMap<Integer, String> output = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String SQL_STRING = "SELECT mobile_device_configuration_profile_id, display_name FROM mobile_device_configuration_profiles";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);

            rs = DataSource.executeQuery(ps);

            while(rs.next())
            {
                output.put(rs.getInt("mobile_device_configuration_profile_id"), rs.getString("display_name"));
            }

        } catch(Exception t)
        {
            jamfLog.error("Unable to get profile names and ids", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        output.put(MDMConstants.INSTALL_PROFILE_EDU, "EDU");

        return output;
    }

    // True only when a different, non-deleted profile already uses this name; a match with the
    // same ID is the profile itself and is not a clash.
    public static boolean nameExists(IOSConfigurationProfile profile)
    {
        IOSConfigurationProfile existing = getIOSConfigurationProfileByName(profile.getName());
        return (existing != null && existing.getID() != profile.getID());
    }

    // An LDAP server maps to profiles whose deployment rows target it; a site maps through its
    // stored IDs for this object type, each looked up with deleted profiles excluded.
    @Override
    public List<IOSConfigurationProfile> getDependsOn(CRUDObject dependency) {
        List<IOSConfigurationProfile> profiles = new ArrayList();

        if (dependency instanceof LDAPServer) {
            profiles.addAll(getIOSConfigurationProfilesByLDAPServer(dependency.getID()));
        } else  if(dependency instanceof Site ) {
            Site site = (Site) dependency;
            for (Integer profileID : site.getIDsForType(ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE)) {
                profiles.add(getIOSConfigurationProfileByID(profileID));
            }
        }

        return profiles;
    }

    // Joins the deployment table on the profile key, so a profile appears once per deployment row
    // targeting the server; the deleted flag is not checked, and categories are filled afterwards.
    private static List<IOSConfigurationProfile> getIOSConfigurationProfilesByLDAPServer(int serverID) {
        List<IOSConfigurationProfile> profiles = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String sql = new StringBuilder().
                    append(getSelectStatementPrefix(false)).
                    append(" JOIN ").append(new IOSConfigurationProfile().getDeploymentTable()).append(" b on a.mobile_device_configuration_profile_id = b.mobile_device_configuration_profile_id ").
                    append(" WHERE b.target_ldap_server_id = ?").
                    toString();

            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setInt(1, serverID);

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                profiles.add(new IOSConfigurationProfile(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        fillDetails(profiles);

        return profiles;

    }

    // Emits rows under the parent object's class name: a total, a Self Service count, an automatic
    // count and one count per payload type. For example three profiles, one via Self Service,
    // holding two Wi-Fi payloads and one VPN payload give 3, 1 and 2, then 2 and 1 for those
    // types; payload-type rows follow unspecified HashMap order.
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> list = new ArrayList();
        // Scope isn't needed for these counts, so it is skipped; getProfiles still loads
        // categories.
        List<IOSConfigurationProfile> configs = getProfiles(false);
        Map<String, Integer> payloadCounts = new HashMap();
        int auto =0,selfService=0;

        for (IOSConfigurationProfile iosConfigurationProfile : configs){
            // Any deployment method other than Self Service is counted as automatic.
            if (iosConfigurationProfile.getDeploymentMethod()==IOSConfigurationProfile.DEPLOY_VIA_SELF_SERVICE){
                selfService++;
            }else{
                auto++;
            }
            for (Payload p:iosConfigurationProfile.getPayloads()){
                // Counts payloads, not profiles: one profile holding two payloads of a type adds
                // 2.
                if (payloadCounts.containsKey(p.getPayloadType())){
                    int old = payloadCounts.get(p.getPayloadType());
                    old++;
                    payloadCounts.put(p.getPayloadType(), old);
                }else{ 
                    payloadCounts.put(p.getPayloadType(),1);  
                }
            }
        }
            
        // The first row has an empty label and the number of non-deleted profiles.
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "", configs.size()));
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Make Available in Self Service", selfService));
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Install Automatically", auto));
        for (Map.Entry<String, Integer> p : payloadCounts.entrySet()){
            list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(),p.getKey(),p.getValue()));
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

    //Static Helper Methods
    private static final ConfigurationProfileHelper<IOSConfigurationProfile> INSTANCE = new IOSConfigurationProfileHelper();

    // One instance is created when the class loads and returned on every call.
    public static final ConfigurationProfileHelper<IOSConfigurationProfile> getInstance() {
        return INSTANCE;
    }
    
    // Static cache shared by every caller, keyed by bundle ID and filled by getAllIOSApps;
    // repeated loads add to and overwrite entries rather than starting empty.
    private static Map<String, OSXRestrictionApplication> appMap = new HashMap<>();

    // Built on the first getApplicationsList call and then returned as the same list object, so
    // changes a caller makes are seen by later callers.
    private static List<OSXRestrictionApplication> iosApplicationsList = null;
       
    // Display names, not bundle IDs, matched exactly and case-sensitively by
    // getDefaultApplicationsList.
    static String[] defaultAppNames = {"Notes","Mail","Photos","Reminders","Maps","Messages","Contacts","Music","Calendar","Videos","Safari"}; 
        
    /**
     * Returns a list of common predefined OSXRestrictions applications
     *
     * @return A sorted list of predefined OSXRestrictions applications
     */
    public static List<OSXRestrictionApplication> getDefaultApplicationsList(){
        
        // A new list on every call that keeps the sorted order of getApplicationsList; names not
        // present in the XML are simply absent.
        List<OSXRestrictionApplication> defaultApps = new LinkedList();
        List<String> defaultAppNameList = new ArrayList();
        
        //Add all of the applications in the list to defaultApps
        for(String defaultAppName : defaultAppNames){
            defaultAppNameList.add(defaultAppName);
        }
        
        for(OSXRestrictionApplication app : getApplicationsList()){
            if(defaultAppNameList.contains(app.getDisplayName())){
                defaultApps.add(app);
            }
        }
        
        return defaultApps;
    }
    
    /**
     * Returns a list of all predefined OSXRestrictions applications
     *
     * @return A sorted list of predefined OSXRestrictions applications
     */
    public static List<OSXRestrictionApplication> getApplicationsList() {
        // sort the set first so that we don't have to do it every time
        if (iosApplicationsList == null) {
            // Apps lacking a display name or bundle ID are dropped, so the comparator below never
            // meets a null name.
            iosApplicationsList = new ArrayList<>();
            Map<String, OSXRestrictionApplication> applicationMap = getAllIOSApps();
            for (OSXRestrictionApplication next : applicationMap.values()) {
                if (StringUtils.isNotBlank(next.getDisplayName()) && StringUtils.isNotBlank(next.getBundleID())) {
                    iosApplicationsList.add(next);
                }
            }

            // Case-insensitive sort by display name, so "maps" sorts before "Notes".
            Collections.sort(iosApplicationsList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    OSXRestrictionApplication p1 = (OSXRestrictionApplication) o1;
                    OSXRestrictionApplication p2 = (OSXRestrictionApplication) o2;
                    return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
                }
            });
        }
        return iosApplicationsList;
    }

    public static Map<String, OSXRestrictionApplication> getAllIOSApps() {
        // Resolves the app list shipped under the web app's WEB-INF/xml directory.
        String filePath = ServerUtils.getPathOfFile("WEB-INF/xml/iOSConfigurationProfileApps.xml");
        return getAllIOSApps(filePath);
    }
    // Reads the whole file into one string with line breaks dropped, parses it, and adds each
    // "whitelist" entry with a non-empty bundle ID to the shared appMap, a later entry replacing
    // an earlier one with the same bundle ID.
    public static Map<String, OSXRestrictionApplication> getAllIOSApps(String filePath) {
        // Read 
        StringBuffer sb = new StringBuffer();
        BufferedReader in = null;
        try {

            in = new BufferedReader(new FileReader(filePath));
            String lin;
            while ((lin = in.readLine()) != null) {
                sb.append(lin);
            }

        } catch (Exception e) {
            // If the file can't be opened or read, the cache is returned as it stands, which is
            // empty when no load has succeeded.
            return appMap;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                jamfLog.error("Error importing application list");
                jamfLog.debug("Restriction list import", e);
            }
        }
        
        String contents = sb.toString();
        
        DefaultData fileData = new DefaultData(contents);
        // The parsed top level is taken to hold a list under "whitelist"; the unchecked cast
        // relies on that shape.
        List<DefaultData> applications = (List<DefaultData>) fileData.get("whitelist");
        for (DefaultData applicationsData : applications) {
            OSXRestrictionApplication app = new OSXRestrictionApplication();
            app.parseXML(applicationsData);
            if (app.getBundleID() != null && !app.getBundleID().equals("")) {
                appMap.put(app.getBundleID(), app);
            }
        }
        return appMap;
    }
}
