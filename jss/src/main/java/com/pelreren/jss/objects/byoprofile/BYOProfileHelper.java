/*
 * Persists BYO profiles and the data attached to them, and finds which profile applies to a site,
 * invite, device or account. The profile row itself goes through the repository via the two
 * transformers. Localized messages and app assignments are written with direct SQL to
 * byo_profile_localizations and byo_profile_applications, keyed on the profile id. The ten
 * configuration slots are delegated to BYOProfileConfigurationHelper by id. Reads convert an
 * entity and then fillOutProfile loads messages, configurations and apps onto it. Writes save
 * configurations first so their ids are on the profile before the entity is built, then replace
 * the apps and call redeploy.
 */
package com.pelreren.jss.objects.byoprofile;

import com.google.common.collect.Lists;
import com.pelreren.jss.dal.entity.BYOProfileEntity;
import com.pelreren.jss.dal.repository.BYOProfileRepository;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.ExchangeActiveSync;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.mdm.ipcu.payloads.WiFi;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.byoprofileconfiguration.BYOProfileConfigurationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.LocalizationUtils;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A CRUDHelper for the BYOProfile class.
 */
@Component
public class BYOProfileHelper extends CRUDHelper<BYOProfile> {

    @Autowired
    private BYOProfileRepository byoProfileRepository;

    @Autowired
    private BYOProfileEntityToBYOProfileTransformer byoProfileEntityToBYOProfileTransformer;

    @Autowired
    private BYOProfileToBYOProfileEntityTransformer byoProfileToBYOProfileEntityTransformer;

    /**
     * Stores the ten configuration records; this class only keeps their ids on the profile and
     * asks this helper to read, create or update them.
     */
    @Autowired
    private BYOProfileConfigurationHelper byoProfileConfigurationHelper;

    /**
     * Sole option value that getSitesAsSelectOptions adds when no site can be offered; it is
     * distinct from -1, which this class treats as the id of an unsaved profile.
     */
    public static final int NO_SITES_AVAILABLE = -2;
    private static final Logger jamfLog = Logger.getLogger(BYOProfileHelper.class);

    /**
     * The constructor for the BYOProfileHelper class.
     */
    public BYOProfileHelper() {
        this(new BYOProfile(true));
    }

    /**
     * The constructor for the BYOProfileHelper class.
     *
     * @param profile a BYOProfile object
     */
    public BYOProfileHelper(BYOProfile profile) {
        super(profile);
    }

    /**
     * Create new profile.
     *
     * @param profile BYOProfile object to create
     * @return boolean indicating success of method
     */
    @Override
    protected boolean create(BYOProfile profile)  {
        // Configurations are saved first so the ids returned by createOrUpdateConfiguration are
        // set on the profile before the transformer copies them into the entity.
        updateConfigurations(profile);
        BYOProfileEntity byoProfileEntity = byoProfileToBYOProfileEntityTransformer.apply(profile);
        byoProfileRepository.save(byoProfileEntity);
        // The id assigned on save is copied back before the localizations, updateApps and
        // redeploy, which all key their rows and targets on profile.getID().
        profile.setID(byoProfileEntity.getId());
        updateLocalizations(profile);
        // success turns false only when the app insert fails, since redeploy as written returns
        // true.
        boolean success = updateApps(profile);
        success &= redeploy(profile);
        return success;
    }

    @Override
    protected BYOProfile read(int id) {
        // -1 marks an unsaved profile, so no lookup is made and null is returned.
        if (id != -1) {
            BYOProfileEntity byoProfileEntity = byoProfileRepository.findOne(id);
            if (byoProfileEntity != null) {
                BYOProfile profile = byoProfileEntityToBYOProfileTransformer.apply(byoProfileEntity);
                // The entity carries only the profile row; messages, configurations and apps are
                // loaded from their own tables.
                fillOutProfile(profile);
                return profile;
            }
        }
        return null;
    }

    /**
     * Adds one BYOProfileMessaging per row to the messaging map, keyed by language code, so a
     * later row with the same code replaces an earlier one. Any failure is logged, and the rows
     * read before it stay in the map.
     */
    private void readLocalizations(BYOProfile profile) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM byo_profile_localizations WHERE byo_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, profile.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                BYOProfileMessaging messaging = new BYOProfileMessaging(rs);
                profile.getMessaging().put(messaging.getLanguageCode(), messaging);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            // Closes both the result set and the statement whether or not the query threw.
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Replaces each of the ten configuration objects with the record stored under the matching id;
     * the ids themselves were set by the entity transform.
     */
    private void readConfigurations(BYOProfile profile) {
        profile.setPasscodeConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getPasscodeConfigurationId()));
        profile.setWifiConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getWifiConfigurationId()));
        profile.setVpnConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getVpnConfigurationId()));
        profile.setExchangeConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getExchangeConfigurationId()));
        profile.setOpenInConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getOpenInConfigurationId()));
        profile.setCertificateConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getCertificateConfigurationId()));
        profile.setEmailConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getEmailConfigurationId()));
        profile.setContactsConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getContactsConfigurationId()));
        profile.setCalendarConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getCalendarConfigurationId()));
        profile.setSubscribedCalendarsConfiguration(byoProfileConfigurationHelper.readConfiguration(profile.getSubscribedCalendarsConfigurationId()));
    }

    /**
     * Update existing profile.
     *
     * @param profile BYOProfile object to update
     * @return boolean indicating success of method
     */
    @Override
    protected boolean update(BYOProfile profile) {
        // Unlike create, localizations can be written before the entity save here because the
        // profile already has its id.
        updateConfigurations(profile);
        updateLocalizations(profile);
        BYOProfileEntity byoProfileEntity = byoProfileToBYOProfileEntityTransformer.apply(profile);
        byoProfileRepository.save(byoProfileEntity);
        boolean success = updateApps(profile);
        success &= redeploy(profile);
        return success;
    }

    /**
     * Replaces the profile's localization rows as a whole: it deletes every row for the id, then
     * inserts one row per messaging entry. A failed delete is only logged, and the insert step
     * still runs.
     */
    private void updateLocalizations(BYOProfile profile) {
        PreparedStatement ps = null;
        try {
            //remove all existing localizations (if any)
            String SQL_STRING = "DELETE FROM byo_profile_localizations WHERE byo_profile_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, profile.getID());
            ps.execute();
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        // With no messages, the delete alone leaves this profile without localization rows and no
        // insert statement is prepared.
        if (profile.getMessaging().isEmpty()) {
            return;
        }

        String SQL_STRING = "INSERT INTO byo_profile_localizations (byo_profile_id, language_code, site_name, ios_message, android_message) VALUES (?, ?, ?, ?, ?)";
        try {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // One batched row per map entry; for example, entries for en and fr give two rows
            // sharing profile.getID().
            for (BYOProfileMessaging message : profile.getMessaging().values()) {
                ps.setInt(1, profile.getID());
                ps.setString(2, message.getLanguageCode());
                ps.setString(3, message.getSiteName());
                ps.setString(4, message.getIosUserMessage());
                ps.setString(5, message.getAndroidUserMessage());
                ps.addBatch();
            }
            // A batch failure is logged and not rethrown, so update and create carry on
            // regardless.
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Each slot's record is saved through createOrUpdateConfiguration, and the id it returns
     * replaces the profile's stored id. All ten are saved before any id is written back.
     */
    private void updateConfigurations(BYOProfile profile) {
        int passcodeId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getPasscodeConfigurationId(), profile.getPasscodeConfiguration());
        int wifiId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getWifiConfigurationId(), profile.getWifiConfiguration());
        int mailId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getExchangeConfigurationId(), profile.getExchangeConfiguration());
        int vpnId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getVpnConfigurationId(), profile.getVpnConfiguration());
        int openInId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getOpenInConfigurationId(), profile.getOpenInConfiguration());
        int configurationId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getCertificateConfigurationId(), profile.getCertificateConfiguration());
        int emailId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getEmailConfigurationId(), profile.getEmailConfiguration());
        int contactsId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getContactsConfigurationId(), profile.getContactsConfiguration());
        int calendarId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getCalendarConfigurationId(), profile.getCalendarConfiguration());
        int subscribedCalendarId = byoProfileConfigurationHelper.createOrUpdateConfiguration(profile.getSubscribedCalendarsConfigurationId(), profile.getSubscribedCalendarsConfiguration());
        profile.setPasscodeConfigurationId(passcodeId);
        profile.setWifiConfigurationId(wifiId);
        profile.setExchangeConfigurationId(mailId);
        profile.setVpnConfigurationId(vpnId);
        profile.setOpenInConfigurationId(openInId);
        profile.setCertificateConfigurationId(configurationId);
        profile.setEmailConfigurationId(emailId);
        profile.setContactsConfigurationId(contactsId);
        profile.setCalendarConfigurationId(calendarId);
        profile.setSubscribedCalendarsConfigurationId(subscribedCalendarId);
    }

    /**
     * Clears queued BYO configuration commands for all target devices in one call, then has each
     * device's helper recalculate its BYO profile against this one.
     */
    private boolean redeploy(BYOProfile profile) {
        List<MobileDevice> targets = profile.calculateTargetMobileDevices();
        List<Integer> deviceIDs = new LinkedList<Integer>();
        for (MobileDeviceShell target : targets) {
            deviceIDs.add(target.getID());
        }
        // The queue is cleared before the loop below, so commands queued during recalculation are
        // not removed by this call.
        MDMHelper.clearQueueForBYOConfigurationProfile(deviceIDs, true);
        for (MobileDevice device : targets) {
            MobileDeviceHelper.getInstance(device).recalculateBYOProfile(device, profile);
        }

        return true;
    }

    /**
     * Delete profile.
     *
     * @param profile BYOProfile object to delete
     * @return boolean indicating success of method
     */
    @Override
    protected boolean delete(BYOProfile profile) {
        //Let's remove the profile for all the devices
        handleDeviceMigration(profile);

        // Device migration has already run by this point, before the row is deleted. This path
        // reports no failure, so it returns true.
        BYOProfileEntity byoProfileEntity = byoProfileToBYOProfileEntityTransformer.apply(profile);
        byoProfileRepository.delete(byoProfileEntity);
        return true;
    }

    /**
     * Handles device migration when a BYOProfile is deleted.
     *
     * @param profile the BYOProfile we're deleting
     */
    protected void handleDeviceMigration(BYOProfile profile) {
        // Moves every device the profile targets to Site.NO_SITE, then recalculates each device's
        // BYO profile, passing the profile being deleted.
        Collection<MobileDevice> devices = profile.calculateTargetMobileDevices();
        // The site is changed before the loop, so each device is recalculated from its new site.
        SiteHelper.updateSiteForObjects(devices, Site.NO_SITE);
        for (MobileDevice device : devices) {
            MobileDeviceHelper.getInstance(device).recalculateBYOProfile(device, profile);
        }
    }

    /**
     * Returns the frequency of BYO profiles in the DB.
     *
     * @return the frequency distribution
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Returns one entry: the class's simple name, an empty second field, and the repository
        // count narrowed from long to int.
        String byoProfileType = BYOProfile.class.getSimpleName();
        List<FreqWrapper> countOfBYOProfiles = new ArrayList<>();
        countOfBYOProfiles.add( new FreqWrapper(byoProfileType, "", (int) byoProfileRepository.count()) );
        return countOfBYOProfiles;
    }

    /**
     * Expects profile.getID() to be set already, because the localization and app reads both key
     * on it.
     */
    private void fillOutProfile(BYOProfile byoProfile) {
        readLocalizations(byoProfile);
        readConfigurations(byoProfile);

        // Call readApps and set apps on profile.
        Map<Integer, List<MobileDeviceApp>> appMap = BYOProfileHelper.this.readApps(byoProfile);
        for (Integer type : appMap.keySet()) {
            List<MobileDeviceApp> apps = appMap.get(type);
            // Stored type values with no ApplicationType are skipped, as are null lists, so
            // unknown rows are dropped and the read does not fail.
            BYOProfile.ApplicationType appType = BYOProfile.ApplicationType.getForValue(type);
            if (apps != null && appType != null) {
                byoProfile.setApplications(appType, apps);
            }
        }
    }

    /**
     * Saves entities only. Unlike create and update, it writes no configurations, localizations or
     * apps and redeploys nothing. Lists.transform returns a lazy view, so the transformer runs as
     * the repository iterates.
     */
    public void batchSave(@Nonnull Collection<BYOProfile> byoProfiles) {
        List<BYOProfile> profiles = Lists.newArrayList(byoProfiles);
        List<BYOProfileEntity> byoProfilesEntities = Lists.transform(profiles, byoProfileToBYOProfileEntityTransformer);
        byoProfileRepository.batchSave(byoProfilesEntities);

    }

    /**
     * fillOutProfile runs for each entity, so every profile costs its own localization,
     * configuration and app queries.
     */
    public List<BYOProfile> getBYOProfiles() {
        List<BYOProfileEntity> profileEntities = byoProfileRepository.findAll();
        List<BYOProfile> byoProfiles = new ArrayList<>();
        for (BYOProfileEntity byoProfileEntity : profileEntities) {
            BYOProfile byoProfile = byoProfileEntityToBYOProfileTransformer.apply(byoProfileEntity);
            fillOutProfile(byoProfile);
            byoProfiles.add(byoProfile);
        }
        return byoProfiles;
    }

    /**
     * Scans all profiles and returns the first whose display name equals name exactly, with case
     * counting; it returns null when none match. Only the match is filled out.
     */
    public BYOProfile getBYOProfileByName(String name) {
        List<BYOProfileEntity> profileEntities = byoProfileRepository.findAll();
        for (BYOProfileEntity byoProfileEntity : profileEntities) {

            if (byoProfileEntity.getDisplayName().equals(name)) {
                BYOProfile byoProfile = byoProfileEntityToBYOProfileTransformer.apply(byoProfileEntity);
                fillOutProfile(byoProfile);
                return byoProfile;
            }
        }
        return null;
    }

    /**
     * Used by populateCertificates; an id of -1 returns null without a lookup.
     */
    public BYOProfile getBYOProfileByID(int id) {
        if (id != -1) {
            BYOProfile byoProfile = byoProfileEntityToBYOProfileTransformer.apply(byoProfileRepository.findOne(id));
            if (byoProfile != null) {
                fillOutProfile(byoProfile);
            }
            return byoProfile;
        }
        return null;
    }

    /**
     * Transforms every profile but fills out only the match, so a miss runs no child queries. The
     * first profile whose site, as SiteHelper.getSiteForObject reports it, has this id is
     * returned.
     */
    public BYOProfile getBYOProfileBySiteID(int siteID) {
        List<BYOProfileEntity> profileEntities = byoProfileRepository.findAll();
        for (BYOProfileEntity byoProfileEntity : profileEntities) {
            BYOProfile byoProfile = byoProfileEntityToBYOProfileTransformer.apply(byoProfileEntity);
            Site site = SiteHelper.getSiteForObject(byoProfile);
            if (site.getID() == siteID) {
                fillOutProfile(byoProfile);
                return byoProfile;
            }
        }
        return null;
    }

    /**
     * Resolves through the account's site, so all accounts on one site get that site's profile.
     */
    public BYOProfile getBYOProfileByAccount(Account account) {
        return getBYOProfileBySiteID(account.getSite().getID());
    }

    /**
     * Names the profile after the site; for example, a site called Sales gives "Sales Profile" and
     * Site.NO_SITE gives "Full JSS Profile". It then calls profile.create(null) and returns the
     * same object.
     */
    public BYOProfile createBYOProfileForSite(Site site) {
        String name = site.getName();
        if (site.equals(Site.NO_SITE)) {
            name = "Full JSS";
        }
        BYOProfile profile = new BYOProfile(true);
        profile.setName(name + " Profile");
        profile.create(null);
        return profile;
    }

    /**
     * Returns all the apps mapped to their ByoProfile type.
     *
     * @param profile The profile
     * @return The map
     */
    public Map<Integer, List<MobileDeviceApp>> readApps(BYOProfile profile) {
        // Works in two passes: first it collects app ids per type from the database, then it
        // resolves each id to an app after the result set is closed.
        Map<Integer, List<MobileDeviceApp>> applications = new HashMap<>();
        Map<Integer, List<Integer>> appIDs = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        String SQL_STRING = "SELECT mobile_device_app_id, application_type FROM byo_profile_applications WHERE byo_profile_id = ?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, profile.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int appType = rs.getInt("application_type");
                // Groups ids by application_type; for example, rows (app 5, type 1), (app 7, type
                // 1), (app 9, type 2) give {1: [5, 7], 2: [9]}.
                if (appIDs.get(appType) == null) {
                    appIDs.put(appType, new ArrayList<Integer>());
                }
                appIDs.get(appType).add(rs.getInt("mobile_device_app_id"));
            }
        } catch (SQLException e) {
            // On a query failure the groups collected so far are still resolved and returned.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        for (Integer appType : appIDs.keySet()) {
            ArrayList<MobileDeviceApp> appList = new ArrayList<>();
            // The list is put into the map before it is filled, so a type whose ids all fail
            // lookup maps to an empty list.
            applications.put(appType, appList);
            for (Integer id : appIDs.get(appType)) {
                MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(id);
                if (app != null) {
                    appList.add(app);
                }
            }
        }
        return applications;
    }


    /**
     * Updates the apps for a BYO Profile. This will first delete the existing
     * apps, then apply the updated the apps.
     *
     * @param profile values
     * @return A boolean indicating the success of the method.
     */
    public boolean updateApps(BYOProfile profile) {
        // first delete existing entries for the profile (if any)
        deleteApps(profile);

        // now apply the updates
        PreparedStatement ps = null;
        // Inserts rows for each ApplicationType in enum order, tagging each row with
        // type.getDBValue(), which fillOutProfile maps back through ApplicationType.getForValue.
        String SQL_STRING = "INSERT INTO byo_profile_applications (byo_profile_id, mobile_device_app_id, application_type) VALUES (?, ?, ?)";

        try {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            int profileId = profile.getID();
            for (BYOProfile.ApplicationType type : BYOProfile.ApplicationType.values()) {
                // getApplications must return a non-null list for each type, since the loop
                // iterates it directly.
                for (MobileDeviceApp app : profile.getApplications(type)) {
                    //profileId, appId, dbValue
                    ps.setInt(1, profileId);
                    ps.setInt(2, app.getID());
                    ps.setInt(3, type.getDBValue());
                    ps.addBatch();
                }
            }
            // batch the execution.
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            // Only a failure to prepare, bind or run the insert batch returns false; the result of
            // deleteApps is not checked.
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Deletes the apps assigned to a BYO profile.
     *
     * @param profile the profile whose apps are deleted.
     * @return A boolean indicating the success of the method.
     */
    public boolean deleteApps(BYOProfile profile) {
        PreparedStatement ps = null;
        String SQL_STRING = "DELETE FROM byo_profile_applications WHERE byo_profile_id = ?";
        // The statement is prepared outside the try, so only binding and execution failures are
        // caught and turned into false.
        ps = DataSource.prepareStatementForExecute(SQL_STRING);
        try {
            ps.setInt(1, profile.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Gets all UUIDs of configuration profiles across the various BYO configurations
     * @return A set of UUIDs in String form.
     */
    public Set<String> getAllByoProfileConfigUuids() {
        return byoProfileConfigurationHelper.getAllByoProfileConfigUuids();
    }

    /**
     * Gets the end-user configurations that have a configuration profile contained in the list of UUIDs.
     * @param uuids A Set of UUIDs in String format.
     * @return A set of IDs of configurations.
     */
    public Set<Integer> getByoConfigurationIds(Set<String> uuids) {
        // Delegates directly; the lookup from UUIDs to configuration ids lives in
        // BYOProfileConfigurationHelper.
        return byoProfileConfigurationHelper.getByoConfigurationIds(uuids);
    }

    /**
     * Ensures any cert payloads (if any) are included in the supplied config that is being sent to an
     * end-user's device for install.
     * @param byoProfileId The BYO profile id
     * @param config The profile being pushed to a device
     */
    public void populateCertificates(int byoProfileId, Configuration config) {
        // Collects each certificate UUID referenced by Wi-Fi, VPN and Exchange ActiveSync payloads
        // in config; other payload types add nothing.
        Set<String> certUuids = new HashSet<>();
        for (Payload payload : config) {
            String type = payload.getPayloadType();
            // Payloads are matched by their payload type string, and each cast relies on that
            // match.
            if ("com.apple.wifi.managed".equals(type)) {
                WiFi wifi = (WiFi) payload;
                addIfNotNull(certUuids, wifi.getPayloadCertificateUUID());
                // EAP settings may be absent, so the anchor UUIDs are read only when they are
                // present, through the List overload of addIfNotNull.
                if (wifi.getEAPClientConfiguration() != null)
                    addIfNotNull(certUuids, wifi.getEAPClientConfiguration().getPayloadCertificateAnchorUUID());
            } else if ("com.apple.vpn.managed".equals(type)) {
                VPN vpn = (VPN) payload;
                addIfNotNull(certUuids, vpn.getIPPayloadCertificateUUID());
                addIfNotNull(certUuids, vpn.getPayloadCertificateUUID());
                addIfNotNull(certUuids, vpn.getVPNPayloadCertificateUUID());
            } else if ("com.apple.eas.account".equals(type)) {
                ExchangeActiveSync eas = (ExchangeActiveSync) payload;
                addIfNotNull(certUuids, eas.getPayloadCertificateUUID());
                addIfNotNull(certUuids, eas.getSMIMEEncryptionCertificateUUID());
                addIfNotNull(certUuids, eas.getSMIMESigningCertificateUUID());
            }
        }
        // With no referenced certificates, the profile is never loaded.
        if (certUuids.isEmpty())
            return;
        BYOProfile profile = getBYOProfileByID(byoProfileId);
        // Only payloads from the profile's certificate configuration whose UUID is referenced are
        // copied in.
        for (Payload payload : profile.getCertificateConfiguration()) {
            if (certUuids.contains(payload.getPayloadUUID()))
                try {
                    // Index 0 places each certificate at the front of config; with two matches,
                    // the one found later ends up first.
                    config.addPayload(0, payload);
                } catch (ConfigurationProfileException e) {
                    jamfLog.error("couldn't add certificate payload (" + payload.getPayloadUUID() + ") for install", e);
                }
        }
    }

    /**
     * Adds value only when StringUtils.isEmpty is false for it.
     */
    private void addIfNotNull(Set<String> set, String value) {
        if (!StringUtils.isEmpty(value)) {
            set.add(value);
        }
    }

    /**
     * List form: a null list adds nothing, and each element is checked the same way as in the
     * single-value form.
     */
    private void addIfNotNull(Set<String> set, List<String> values) {
        if (values != null) {
            for (String value : values) {
                if (!StringUtils.isEmpty(value)) {
                    set.add(value);
                }
            }
        }
    }

    /**
     * Precedence is invite, then device, then account: the first non-null argument picks the site
     * and the rest are ignored. Returns null when all three are null.
     */
    private BYOProfile getProfileByInviteOrDeviceOrUser(MobileDeviceInvitation invite, ManagementShell device, Account user) {
        if (invite != null) {
            // An invite resolves by the site it enrolls into.
            return getBYOProfileBySiteID(invite.getEnrollIntoSiteID());
        }
        if (device != null) {
            return getBYOProfileBySiteID(device.getSite().getID());
        }
        if (user != null) {
            return getBYOProfileByAccount(user);
        }
        return null;
    }

    /**
     * False when no profile applies or when that profile has encryption disabled.
     */
    public boolean determineEncryptionEnablement(MobileDeviceInvitation invite, ManagementShell device, Account user) {
        BYOProfile byoProfile = getProfileByInviteOrDeviceOrUser(invite, device, user);
        return (byoProfile != null && byoProfile.isEncryptionEnabled());
    }

    /**
     * Starts from all language choices; with removeExisting, languages that already have messaging
     * are removed, leaving only new ones.
     */
    public InputField.SelectOptions getLanguageChoices(BYOProfile profile, boolean removeExisting) {
        InputField.SelectOptions options = LocalizationUtils.getLanguageChoices();
        if (removeExisting) {
            for (String lang : profile.getMessaging().keySet()) {
                options.removeOption(lang);
            }
        }
        return options;
    }

    /**
     * getAvailableSites leaves out every site that already has a profile, including this one. For
     * that reason a saved profile (id not -1) has its own site added back.
     */
    public InputField.SelectOptions getSitesAsSelectOptions(BYOProfile profile) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (Site site : getAvailableSites()) {
            options.addOption(site.getID(), site.getName());
        }
        if (profile.getID() != -1) { //we're editing a BYO profile so have to include its site
            Site site = profile.getSite();
            options.addOption(site.getID(), site.getName());
        }
        // Reachable only for an unsaved profile when every site, NO_SITE included, already has a
        // profile.
        if (options.isEmpty()) {
            options.addOption(NO_SITES_AVAILABLE, "No Available Sites");
        }
        return options;
    }

    /**
     * Checks each site plus Site.NO_SITE and keeps those without a profile; each check scans all
     * stored profiles.
     */
    public List<Site> getAvailableSites() {
        List<Site> sites = new ArrayList<Site>(SiteHelper.getSites());
        sites.add(Site.NO_SITE);
        List<Site> available = new ArrayList<Site>(sites.size());
        for (Site site : sites) {
            if (BYOProfileHelper.this.getBYOProfileBySiteID(site.getID()) == null) {
                available.add(site);
            }
        }
        return available;
    }
}
