/*
 * Handles a device's reply to the ProfileList MDM command. loadPlist parses each reported profile
 * entry into a ProfileInformation record, and processUpdate then rebuilds the stored
 * installed-profile list for the reporting computer, mobile device or user token. For computers,
 * reported payload identifiers are matched against known active and deleted configuration
 * profiles, and only matched entries plus one fixed identifier are kept. For mobile devices every
 * reported entry is stored, and certain identifiers mark the device supervised, queue lock removal
 * or drive web clip install and removal. Previous install times are carried over by matching
 * against the old list before the device's update call saves the result.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.OSXInstalledConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceInstalledProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserCheckinHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ProfileList extends InventoryResponse {

    private static Logger jamfLog = Logger.getLogger(ProfileList.class);
    /**
     * Filled by loadPlist and read by every update path, including the IOS_USER case, so loadPlist
     * must have run before processUpdate.
     */
    private List<ProfileInformation> profileInformation;

    public ProfileList(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
    }

    @Override
    public boolean processUpdate(HttpServletRequest request, HttpServletResponse response) {

        boolean success = false;

        // Manageable types without a case here leave success false.
        switch (getDevice().getManageableType()) {
            case COMPUTER:
                Computer c = ComputerHelper.lookupDetailedComputer(getDevice().getID());
                success = updateProfileList(c);
                break;
            case IOS:
                MobileDevice md = MobileDeviceHelper.getInstance((MobileDevice) getDevice()).getDevice(getDevice().getID());
                success = updateProfileList(md);
                break;
            case USER:

                // Only the USER case treats the device as a user token; its computer is resolved
                // from the token rather than from getDevice().
                UserPushToken upt = (UserPushToken) getDevice();

                // a user token without a short name cannot be processed
                if (StringUtils.isBlank(upt.getUserShortName()))
                {
                    success = false;
                    break;
                }

                // The detailed computer is stored back on the token so the token and the update
                // below refer to the same record.
                Computer comp = ComputerHelper.lookupDetailedComputer(upt.getComputer().getID());
                upt.setComputer(comp);
                success = updateProfileList(comp, upt);
                break;
            case IOS_USER:
                // This case reports success unconditionally; the helper's outcome does not affect
                // the return value.
                MobileUserCheckinHelper.getInstance().figureStuffOut((MobileUserPushToken) getDevice(), profileInformation);
                success = true;
                break;
        }

        return success;
    }

    /**
     * A null token means the clear is not limited to a user, entries get no username, and
     * recalculation runs for the computer.
     */
    private boolean updateProfileList(Computer c) {
        return updateProfileList(c, null);
    }

    /**
     * Linear scan returning the first entry whose numeric ID matches, or null, which callers treat
     * as having no earlier install time.
     */
    private OSXInstalledConfigurationProfile getOSXProfileForID(List<OSXInstalledConfigurationProfile> profiles, int id) {
        for (OSXInstalledConfigurationProfile profile : profiles) {
            if (profile.getId() == id) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Linear scan matching on the identifier string rather than a numeric ID; returns the first
     * match or null.
     */
    private MobileDeviceInstalledProfile getMDProfileForID(List<MobileDeviceInstalledProfile> profiles, String id) {
        for (MobileDeviceInstalledProfile profile : profiles) {
            if (profile.getIdentifier().equals(id)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Rebuilds the computer's installed-profile list from the reported entries, scoped to the
     * token's user when one is given, then saves it and recalculates configuration profiles.
     * Returns the result of the save only; recalculation runs either way.
     */
    private boolean updateProfileList(Computer computer, UserPushToken upt) {

        // A separate copy is taken before clearing so earlier install times can still be looked up
        // once the computer's list is rebuilt.
        List<OSXInstalledConfigurationProfile> oldProfiles = new LinkedList<OSXInstalledConfigurationProfile>(computer.getInstalledConfigurationProfiles());

        // The short name passed here limits which existing entries are cleared; null is passed for
        // a computer-level report.
        computer.clearOSXInstalledConfigurationProfiles(upt == null ? null : upt.getUserShortName());
        List<OSXInstalledConfigurationProfile> profiles = computer.getInstalledConfigurationProfiles();

        // Active profiles are added before deleted ones, so for a shared payload identifier the
        // active profile is seen first and becomes the default choice.
        List<OSXConfigurationProfile> allProfiles = new ArrayList<OSXConfigurationProfile>(OSXConfigurationProfileHelper.getProfiles());
        allProfiles.addAll(OSXConfigurationProfileHelper.getDeletedProfiles());
        Map<String, OSXConfigurationProfile> profileMap = new HashMap<String, OSXConfigurationProfile>();

        for (OSXConfigurationProfile profile : allProfiles) {
            OSXConfigurationProfile previousProfile = profileMap.get(profile.getPayloadIdentifier());
            // When an identifier repeats, only the newer profile's scope is checked. Example:
            // active profile A out of scope and deleted profile B in scope share an identifier, so
            // B replaces A. If B were out of scope, A would stay.
            if (previousProfile != null) {

                // on duplicate payload identifiers, prefer the profile that is in scope
                try {
                    if (!DeployableObject.getInScope(computer, upt != null ? upt.getUserShortName() : "", CollectionUtils.arrayListWithObjects(profile)).isEmpty()) {
                        profileMap.put(profile.getPayloadIdentifier(), profile);
                    }
                } catch (NamingException e) {
                    // On a lookup failure the earlier profile for that identifier is kept.
                    jamfLog.error("", e);
                }

            } else {
                profileMap.put(profile.getPayloadIdentifier(), profile);
            }

        }

        for (ProfileInformation pi : profileInformation) {

            OSXInstalledConfigurationProfile oicp = new OSXInstalledConfigurationProfile();

            // Reported entries whose identifier is not in the map, or maps to a profile with ID 0
            // or below, produce no record unless they match the fixed identifier below.
            OSXConfigurationProfile cp = profileMap.get(pi.getPayloadIdentifier());

            //don't process profile here if no known profile with an ID was found
            if (cp != null && cp.getID() > 0) {
                oicp.setId(cp.getID());

                if (upt != null) {
                    // A blank short name leaves the record's username unset even when a token is
                    // present.
                    if (StringUtils.isNotBlank(upt.getUserShortName())) {
                        oicp.setUsername(upt.getUserShortName());
                    }
                }

                OSXInstalledConfigurationProfile oldCP = getOSXProfileForID(oldProfiles, cp.getID());
                // A stored time of -1 counts as unknown. Example: an old record with time 1000
                // keeps 1000, while an old record with -1 or no old record gets the current time.
                if (oldCP != null && oldCP.getLastInstallEpoch() != -1) {
                    oicp.setLastInstallEpoch(oldCP.getLastInstallEpoch());
                } else {
                    oicp.setLastInstallEpoch(DateUtils.now());
                }

                profiles.add(oicp);
            } else if (pi.getPayloadIdentifier().equals("00000000-0000-0000-A000-4A414D460003")) {
                oicp.setId(MDMConstants.MDM_PROFILE_ID);
                profiles.add(oicp);
            }
        }

        // Only the installed-profiles part of the computer is written.
        boolean result = computer.update(null, CRUDHelper.UpdateCriteria.INSTALLED_PROFILES);


        // recalculate for the user when known, otherwise for the computer
        if (upt != null)
            ComputerHelper.recalculateConfigurationProfiles(upt);
        else
            ComputerHelper.recalculateConfigurationProfiles(computer);

        return result;
    }

    /**
     * Rebuilds the mobile device's installed-profile list from every reported entry, acts on a few
     * special identifiers, adjusts web clip queueing, and saves the list with or without MDM
     * recalculation.
     */
    private boolean updateProfileList(MobileDevice md) {
        List<MobileDeviceInstalledProfile> oldProfiles = new LinkedList<MobileDeviceInstalledProfile>(md.getInstalledConfigurationProfiles());


        // When the device currently holds no profiles, the profiles saved with its previous report
        // are used to look up earlier install times instead.
        if (oldProfiles.isEmpty()) {

            // fall back to the profiles of the previous report
            int lastReportID = MobileDeviceHelper.getPreviousReportID(md.getID(), md.getReportID());
            oldProfiles.addAll(MobileDeviceHelper.lookupConfigurationProfiles(lastReportID));

        }

        boolean hasSSWebClip = false;

        // profiles is read after clearing and is the list the new records are appended to.
        md.clearProfiles();
        List<MobileDeviceInstalledProfile> profiles = md.getInstalledConfigurationProfiles();
        for (ProfileInformation pi : profileInformation) {
            MobileDeviceInstalledProfile mdip = new MobileDeviceInstalledProfile();
            mdip.setDisplayName(pi.getPayloadDisplayName());
            mdip.setIdentifier(pi.getPayloadIdentifier());
            mdip.setUuid(pi.getPayloadUUID());
            // String.valueOf on a Long stores a missing version as the text "null".
            mdip.setVersion(String.valueOf(pi.getPayloadVersion()));

            // carry the "Removal Disallowed" payload flag over
            mdip.setPayloadRemovalDisallowed(pi.isPayloadRemovalDisallowed());

            MobileDeviceInstalledProfile oldCP = getMDProfileForID(oldProfiles, pi.getPayloadIdentifier());
            // Same rule as for computers, but old records are matched by payload identifier
            // instead of numeric ID.
            if (oldCP != null && oldCP.getLastInstallEpoch() != -1) {
                mdip.setLastInstallEpoch(oldCP.getLastInstallEpoch());
            } else {
                mdip.setLastInstallEpoch(DateUtils.now());
            }

            // Seeing this identifier only ever sets supervised to true; its absence does not clear
            // the flag here.
            if (mdip.getIdentifier().equals("com.apple.configurator.chaperoneprofile")) {
                md.setSupervised(true);
            } else if (mdip.getIdentifier().equals("com.pelreren.selfservicewebclip")) {
                hasSSWebClip = true;
            } else if (mdip.getIdentifier().equals("com.pelreren.applock")) {
                // A removal command is queued unless lock info exists and reports a legitimate app
                // lock; a missing record counts as not legitimate.
                AppLockInfo appLockInfo = ClassroomHelper.getInstance().lookupAppLockIdentifierInfo(md.getId());
                boolean appLockShouldBeThere = false;
                if (appLockInfo != null) {
                    appLockShouldBeThere = appLockInfo.isLegitAppLock();
                }
                if (!appLockShouldBeThere) {
                    // The removal is flagged as self-service when the locked app's identifier
                    // equals the self service app's bundle ID.
                    boolean isSelfService = (appLockInfo != null && MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp().getBundleID().equals(appLockInfo.getIdentifier()));
                    ClassroomHelper.getInstance().queueAppLockRemovalCommand(md, isSelfService);
                }
            } else if (mdip.getIdentifier().equals("com.pelreren.urllock")) {
                // Same pattern for URL locks, except legitimacy is judged against this device.
                AppLockInfo appLockInfo = ClassroomHelper.getInstance().lookupAppLockIdentifierInfo(md.getId());
                boolean urlLockShouldBeThere = false;
                if (appLockInfo != null) {
                    urlLockShouldBeThere = appLockInfo.isLegitUrlLock(md);
                }
                if (!urlLockShouldBeThere) {
                    ClassroomHelper.getInstance().queueUrlLockRemovalCommand(md);
                }
            }

            // Every reported entry is stored, including the special identifiers handled above.
            profiles.add(mdip);
        }

        // Personal devices only ever get a removal of an existing web clip; install logic applies
        // to other devices.
        if (!md.isPersonal()) {

            //webclip handling
            MobileDeviceSelfService wc = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService();
            if (wc != null) {
                // no webclip and (web clip wanted or (self service app wanted and ios < 7))
                if (!hasSSWebClip && wc.isInstallWebClip() || (!hasSSWebClip && MDMHelper.isBeforeIos7(md) && wc.isInstallSelfServiceApp())) {
                    MobileDeviceSelfServiceHelper.addWebclipInstallToQueue(md);
                }
                // has webclip while the self service app is to be installed
                else if (hasSSWebClip && wc.isInstallSelfServiceApp() && (!MDMHelper.isBeforeIos7(md) || !wc.isInstallSelfServiceApp())) {
                    MobileDeviceSelfServiceHelper.addWebclipRemovalToQueue(md);
                }
            }
        } else {
            if (hasSSWebClip)
                MobileDeviceSelfServiceHelper.addWebclipRemovalToQueue(md);
        }

        // When an update is pending, MDM recalculation is left out of the criteria; otherwise it
        // is requested with the profile save.
        if (isUpdatePending()) {
            return md.update(null, CRUDHelper.UpdateCriteria.INSTALLED_PROFILES);
        } else {
            return md.update(null, CRUDHelper.UpdateCriteria.INSTALLED_PROFILES, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);
        }
    }

    @Override
    public void loadPlist(Plist plist) {

        // The parent's parsing runs first so inherited state is set before the profile entries are
        // read.
        super.loadPlist(plist);

        profileInformation = new ArrayList<ProfileInformation>();
        for (Object o : plist.getDict().getArray("ProfileList")) {
            try {
                // Each entry is cast to Dict inside the try, so a non-dictionary or unparsable
                // entry is logged at debug level and skipped without stopping the rest.
                profileInformation.add(new ProfileInformation((Dict) o));
            } catch (Exception e) {
                jamfLog.debug("Error parsing installed profile", e);
            }
        }
    }

    public List<ProfileInformation> getProfileInformation() {
        return profileInformation;
    }

    /**
     * One installed-profile entry read from the report; built only by loadPlist, and every value
     * comes straight from the entry's dictionary.
     */
    public class ProfileInformation {
        private Boolean removalPasscodePresent;
        private Boolean encrypted;
        private String payloadDescription;
        private String payloadDisplayName;
        private String payloadIdentifier;
        private String payloadOrganization;
        private Boolean payloadRemovalDisallowed;
        private String payloadUUID;
        private Long payloadVersion;
        private List<byte[]> signerCertificatesData;
        private List<Certificate> signerCertificates;
        private List<PayloadContent> payloadContent;

        private ProfileInformation(Dict dict) {
            removalPasscodePresent = dict.getBool("HasRemovalPasscode");
            encrypted = dict.getBool("IsEncrypted");
            payloadDescription = dict.getString("PayloadDescription");
            payloadDisplayName = dict.getString("PayloadDisplayName");
            payloadIdentifier = dict.getString("PayloadIdentifier");
            // A missing display name falls back to the payload identifier, so display name is null
            // only when both are missing.
            if (payloadDisplayName == null) {
                jamfLog.debug("Profile did not have a payloadDisplayName");
                payloadDisplayName = payloadIdentifier;
            }
            payloadOrganization = dict.getString("PayloadOrganization");
            payloadRemovalDisallowed = dict.getBool("PayloadRemovalDisallowed");
            payloadUUID = dict.getString("PayloadUUID");
            payloadVersion = dict.getInteger("PayloadVersion");
            payloadContent = new ArrayList<PayloadContent>();
            // Only dictionary items in PayloadContent become PayloadContent records; other items
            // are ignored and an absent array yields an empty list.
            if (dict.getArray("PayloadContent") != null) {
                for (Object o : dict.getArray("PayloadContent")) {
                    if (o instanceof Dict) {
                        Dict d = (Dict) o;
                        payloadContent.add(new PayloadContent(d));
                    }
                }
            }
            // Raw certificate bytes are kept here and parsed lazily; non-byte-array items are
            // ignored.
            signerCertificatesData = new ArrayList<byte[]>();
            if (dict.getArray("SignerCertificates") != null) {
                for (Object o : dict.getArray("SignerCertificates")) {
                    if (o instanceof byte[]) {
                        signerCertificatesData.add((byte[]) o);
                    }
                }
            }
        }

        public Boolean isRemovalPasscodePresent() {
            return removalPasscodePresent;
        }

        public Boolean isEncrypted() {
            return encrypted;
        }

        public String getPayloadDescription() {
            return payloadDescription;
        }

        public String getPayloadDisplayName() {
            return payloadDisplayName;
        }

        public String getPayloadIdentifier() {
            return payloadIdentifier;
        }

        public String getPayloadOrganization() {
            return payloadOrganization;
        }

        public Boolean isPayloadRemovalDisallowed() {
            return payloadRemovalDisallowed;
        }

        public String getPayloadUUID() {
            return payloadUUID;
        }

        public Long getPayloadVersion() {
            return payloadVersion;
        }

        public List<PayloadContent> getPayloadContent() {
            return payloadContent;
        }

        /**
         * Parses the stored bytes into certificates on first call and caches the list.
         * Certificates that fail to parse are logged and left out, and if the factory cannot be
         * created the cached list stays empty; later calls return the cache without retrying.
         */
        public synchronized List<Certificate> getSignerCertificates() {
            if (signerCertificates == null) {
                signerCertificates = new ArrayList<Certificate>();
                try {
                    // X.509 certificates are parsed through the Bouncy Castle provider returned by
                    // SecurityUtils.
                    CertificateFactory cf = CertificateFactory.getInstance("X509", SecurityUtils.getBouncyCastleProvider());
                    for (byte[] data : signerCertificatesData) {
                        try {
                            signerCertificates.add(cf.generateCertificate(new ByteArrayInputStream(data)));
                        } catch (Exception e) {
                            jamfLog.debug("Unable to parse signing certficate (1): ", e);
                        }
                    }
                } catch (Exception e) {
                    jamfLog.debug("Unable to parse signing certficate (2): ", e);
                }
            }
            return signerCertificates;
        }

        /**
         * One item of a profile's PayloadContent array, holding only the descriptive fields read
         * from its dictionary.
         */
        public class PayloadContent {
            private String payloadDescription;
            private String payloadDisplayName;
            private String payloadIdentifier;
            private String payloadOrganization;
            private String payloadType;
            private Long payloadVersion;

            private PayloadContent(Dict dict) {
                payloadDescription = dict.getString("PayloadDescription");
                payloadDisplayName = dict.getString("PayloadDisplayName");
                payloadIdentifier = dict.getString("PayloadIdentifier");
                payloadOrganization = dict.getString("PayloadOrganization");
                payloadType = dict.getString("PayloadType");
                payloadVersion = dict.getInteger("PayloadVersion");
            }

            public String getPayloadDescription() {
                return payloadDescription;
            }

            public String getPayloadDisplayName() {
                return payloadDisplayName;
            }

            public String getPayloadIdentifier() {
                return payloadIdentifier;
            }

            public String getPayloadOrganization() {
                return payloadOrganization;
            }

            public String getPayloadType() {
                return payloadType;
            }

            public Long getPayloadVersion() {
                return payloadVersion;
            }

        }
    }

    @Override
    public MDMCommand getMDMCommand() {
        // Identifies which MDM command this response class answers.
        return MDMCommand.ProfileList;
    }

}
