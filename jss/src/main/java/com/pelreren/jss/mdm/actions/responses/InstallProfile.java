/*
 * Builds the InstallProfile MDM command response for iOS devices, iOS users, computers and
 * computer users, and records the install time afterwards. prepareForDeployment must run first: it
 * resolves the profile for the device's manageable type and fills in per-device variables. It then
 * stores the profile bytes, profile ID, payload identifier and whether signing is still needed in
 * fields. buildPlist later reads those fields and signs the payload if needed, and commandWritten
 * uses profileID or payloadIdentifier to stamp the install time in the database.
 * getAccompanyingCommands and getOverrideCommand decide what is queued with or after the install,
 * including follow-up commands driven by the inherited focus and eyes-up state fields.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.google.common.collect.ImmutableMap;
import com.pelreren.jss.client.communication.focus.CasperFocusCommandFactory;
import com.pelreren.jss.client.communication.focus.CasperFocusCommandFactoryImpl;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusEyesUpState;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusTransitionStates;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.edu.EducationProfileFactoryImpl;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.exceptions.mdm.SCEPChallengeBlankException;
import com.pelreren.jss.focus.FocusMonitorHelper;
import com.pelreren.jss.mdm.actions.MDMResponseAction;
import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.mdm.ipcu.CasperFocusAppLockProfile;
import com.pelreren.jss.mdm.ipcu.CasperFocusUrlLockProfile;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.HomeScreenLayout;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.HomeScreenLayoutPage;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.LastPageGenerator;
import com.pelreren.jss.mdm.ipcu.payloads.webcontent.WhitelistedBookmark;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserCheckinHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.InstallProfileCommand;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class InstallProfile extends MDMResponsePlistAction {
    private static final Logger jamfLog = Logger.getLogger(InstallProfile.class);

    /**
     * Profile bytes to send; set by prepareForDeployment or setPayload, and replaced by their
     * signed form in buildPlist when signProfile is true.
     */
    private byte[] payload;
    /**
     * Set from the command by two constructors, then overwritten in prepareForDeployment with the
     * resolved profile's ID; the computer install-time update matches on it.
     */
    private int profileID;
    /**
     * Matched against mobile_device_installed_profiles.payload_identifier by the iOS device
     * install-time update.
     */
    private String payloadIdentifier;
    /**
     * True when the resolved profile carries no signature of its own, so buildPlist signs it
     * before sending.
     */
    private boolean signProfile;
    /**
     * Optional; when set it replaces the computer's location username as the $USERNAME value for
     * computer profiles.
     */
    private String userName;

    public InstallProfile(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
    }

    public InstallProfile(String commandUUID, AppleMDMCapable device, String userName) {
        super(commandUUID, device);
        this.userName = userName;
    }

    public InstallProfile(String commandUUID, AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {
        super(commandUUID, device, mdmc);
        setProfileID(mdmc.getProfileID());
    }

    /**
     * Chains to the user-name constructor, so unlike the three-argument command constructor the
     * command is not passed on to the superclass.
     */
    public InstallProfile(String commandUUID, AppleMDMCapable device, String username, MobileDeviceManagementCommand mdmc) {
        this(commandUUID, device, username);
        setProfileID(mdmc.getProfileID());
    }


    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");

        // Signing happens at plist-build time; if it throws, the error is logged and the unsigned
        // payload is kept and sent.
        if (signProfile) {
            try {
                payload = SecurityUtils.signConfigurationProfileResponse(payload, this.getDevice().getManageableType());
            } catch (Exception e) {
                jamfLog.error("Unable to sign configuration profile response", e);
            }
        }
        commandDictionary.setData("Payload", payload);
        return plist;
    }


    public MDMCommand getRequestType() {
        return MDMCommand.InstallProfile;
    }

    @Override
    public MDMCommandRequest[] getAccompanyingCommands() {
        // Only plain installs queue ProfileList and CertificateList afterwards, so installed
        // profiles and certificates are reported again; eyes-up special commands and mobile user
        // tokens keep the superclass behaviour.
        if  (isCasperEyesUpSpecialCommand()) {
            return super.getAccompanyingCommands();
        } else if (this.getDevice() instanceof MobileUserPushToken) {
            return super.getAccompanyingCommands();
        } else {
            return new MDMCommandRequest[]{new MDMCommandRequest(MDMCommand.ProfileList), new MDMCommandRequest(MDMCommand.CertificateList)};
        }
    }

    @Override
    public MDMResponseAction getOverrideCommand() {
        // App lock installs are followed by a specified-application-list response, except when the
        // previous request carries the fixed command UUID or the app lock targets a built-in Apple
        // app.
        if (getProfileID() == MDMConstants.INSTALL_APP_LOCK_PROFILE && !"8F06B711-3162-4DE5-A81C-ECE53C417CDB".equalsIgnoreCase(getPreviousMDMRequestAction().getCommandUUID()) && !ClassroomHelper.getInstance().isAppLockForBuiltInAppleApp(getDevice())) {
            return new CasperFocusSpecifiedApplicationListResponse(getDevice());
        } else if (casperFocusFollowUpInstruction != null || casperFocusEyesUpState != null) {
            CasperFocusCommandFactory comFac = CasperFocusCommandFactoryImpl.getInstance();
            Map<AppleMDMCapable, String> focusFollowUpCommands = null;

            if (casperFocusFollowUpInstruction != null && casperFocusFollowUpInstruction.equals(CasperFocusTransitionStates.RemoveUrlLock.toString())) {
                focusFollowUpCommands = MDMHelper.addToQueue(comFac.buildFollowUpRemoveUrlLockCommand(casperFocusFollowUpInstruction, casperFocusEyesUpState), CollectionUtils.linkedListWithObjects(super.getDevice()), 0);
            } else if (casperFocusFollowUpInstruction != null && casperFocusFollowUpInstruction.equals(CasperFocusTransitionStates.InstallAppLock.toString())) {
                focusFollowUpCommands = MDMHelper.addToQueue(comFac.buildFollowUpInstallAppLockCommand(casperFocusFollowUpInstruction, casperFocusEyesUpState), CollectionUtils.linkedListWithObjects(super.getDevice()), 0);
            }

            if (casperFocusEyesUpState != null && casperFocusEyesUpState.equals(CasperFocusEyesUpState.EnablingEyesUp.toString())) {
                focusFollowUpCommands = MDMHelper.addToQueue(comFac.buildFollowUpEnableEyesUpCommand(casperFocusEyesUpMessage, casperFocusFollowUpInstruction), CollectionUtils.linkedListWithObjects(super.getDevice()), 0);
            } else if (casperFocusEyesUpState != null && casperFocusEyesUpState.equals(CasperFocusEyesUpState.DisablingEyesUp.toString())) {
                focusFollowUpCommands = MDMHelper.addToQueue(comFac.buildFollowUpDisableEyesUpCommand(casperFocusFollowUpInstruction), CollectionUtils.linkedListWithObjects(super.getDevice()), 0);
            }

            // Stays null when neither state string matches a known transition, and then nothing is
            // passed to the monitor.
            if (focusFollowUpCommands != null) {
                FocusMonitorHelper.getInstance().insertSecondaryCommands(focusFollowUpCommands.values(), getDevice());
            }
        }

        // Whichever branch ran, the returned command still comes from the superclass.
        return super.getOverrideCommand();
    }

    /**
     * Runs after the command is written and dispatches on manageable type to record the install
     * time; a null device, IOS_USER and any other type fall through without an update.
     */
    public void commandWritten() {
        if (getDevice() != null && getDevice().getManageableType() == DeviceType.COMPUTER) {
            updateProfileList(((ComputerShell) getDevice()));
        } else if (getDevice() != null && getDevice().getManageableType() == DeviceType.USER) {
            updateProfileList(((UserPushToken) getDevice()));
        } else if (getDevice() != null && getDevice().getManageableType() == DeviceType.IOS) {
            updateProfileList(((MobileDeviceShell) getDevice()).getID());
        }
    }

    /**
     * A computer-level install passes a null user name, which the shared update stores as an empty
     * string.
     */
    private void updateProfileList(ComputerShell computerShell) {
        updateProfileList(computerShell.getID(), null);
    }

    /**
     * A user-level install is keyed on the token's computer ID plus the user's short name.
     */
    private void updateProfileList(UserPushToken token) {
        updateProfileList(token.getComputer().getID(), token.getUserShortName());
    }

    private void updateProfileList(int compID, String userShortName) {
        // Blank or null names become the empty string, so computer-level rows are matched by
        // username = ''; failures are logged rather than thrown and the statement is closed in
        // finally.
        String username = "";
        if (StringUtils.isNotBlank(userShortName)) {
            username = userShortName;
        }
        PreparedStatement ps = null;
        try {
            final String SQL_STRING = "UPDATE os_x_installed_configuration_profiles SET last_install_epoch = ? WHERE computer_id = ? AND username = ? AND os_x_configuration_profile_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setLong(1, DateUtils.now());
            ps.setInt(2, compID);
            ps.setString(3, username);
            ps.setInt(4, profileID);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error updating os_x_installed_configuration_profiles", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    private void updateProfileList(int mobileDeviceID) {
        PreparedStatement ps = null;
        try {
            // The join limits the update to installed-profile rows from the device's last report,
            // via last_report_id; rows from older reports keep their old epoch.
            final String SQL_STRING = "UPDATE mobile_devices_denormalized as mdd JOIN mobile_device_installed_profiles as mdip ON mdd.last_report_id = mdip.report_id SET mdip.last_install_epoch = ? WHERE mdd.mobile_device_id = ? AND mdip.payload_identifier = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setLong(1, DateUtils.now());
            ps.setInt(2, mobileDeviceID);
            ps.setString(3, payloadIdentifier);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error updating mobile_device_installed_profiles", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Must run before buildPlist, since it fills payload, profileID, signProfile and
     * payloadIdentifier. Returns the superclass result, forced to false when the SCEP challenge is
     * blank or the profile cannot be loaded; device types not listed leave the fields as they
     * were.
     */
    public boolean prepareForDeployment(AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {
        boolean success = super.prepareForDeployment(device, mdmc);
        try {
            if (device.getManageableType() == DeviceType.IOS) {
                MobileDevice md = (MobileDevice) device;
                IOSConfigurationProfile iosCP = prepareMobileDeviceProfile(mdmc, md);
                // iOS device profiles need both a payload identifier and a UUID; an error status
                // is recorded for the command before the exception aborts deployment.
                if (StringUtils.isBlank(iosCP.getPayloadIdentifier()) || StringUtils.isBlank(iosCP.getPayloadUUID())) {
                    MDMHelper.enterAPNSResultStatusForCommand(mdmc.getUuid(), "Error", 3, "com.pelreren.apnsfeedbackerror", "The JSS has detected a payload id error", "The JSS has detected a payload id error", device);
                    throw new ConfigurationProfileException("Unknown payload identifier or UUID for iOS profile id " + iosCP.getID());
                }
                Map<String, String> findAndReplace = null; // not needed if we don't have a variable to insert
                // Device variables are only fetched when a payload contains a replacement
                // variable; otherwise getPayloadContent receives null.
                if (iosCP.getPayloads().containsReplacementVariable()) {
                    findAndReplace = getFindAndReplaceMap(device.getID(), iosCP);
                }
                profileID = iosCP.getID();
                payload = iosCP.getPayloadContent(findAndReplace, device);
                // Profiles that already carry a signature are sent as they are.
                signProfile = !iosCP.isSigned();
                payloadIdentifier = iosCP.getPayloadIdentifier();
            } else if (device.getManageableType() == DeviceType.IOS_USER) {
                IOSConfigurationProfile iosCP = prepareMobileUserProfile(mdmc, (MobileUserPushToken) device);
                profileID = iosCP.getID();
                // User profiles get no variable substitution and are built against the token's
                // mobile device shell.
                payload = iosCP.getPayloadContent(null, ((MobileUserPushToken) device).getMobileDeviceShell());
                signProfile = !iosCP.isSigned();
                payloadIdentifier = iosCP.getPayloadIdentifier();
            } else if (device.getManageableType() == DeviceType.COMPUTER || device.getManageableType() == DeviceType.USER) {
                // Computer and computer-user installs share one lookup by the command's profile
                // ID.
                OSXConfigurationProfile cp = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(mdmc.getProfileID());
                Configuration config = cp == null ? null : cp.getPayloads(); // payload content
                // Rejects a missing profile, one with no payloads, or one holding only the
                // metadata payload type; the error status is recorded first, then the exception
                // message tells "not found" apart from "no payloads".
                if (cp == null || config == null || config.getPayloadContent().isEmpty() || (config.isOnlyPayloadType("com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata"))) {
                    MDMHelper.enterAPNSErrorResultStatusForCommand(mdmc.getUuid(), "Error", 3, "com.pelreren.apnsfeedbackerror",
                            "This profile no longer exists or contains invalid payload data",
                            "This profile no longer exists or contains invalid payload data", device);
                    if (cp == null) {
                        throw new ConfigurationProfileException("Configuration profile id=" + mdmc.getProfileID() + " could not be found. Aborting deployment");
                    } else {
                        throw new ConfigurationProfileException("Configuration profile id=" + mdmc.getProfileID() + " contains no payloads. Aborting deployment.");
                    }
                }

                int deviceID;
                // Variables always resolve against a computer, so a user token is mapped to its
                // computer's ID.
                if (device.getManageableType() == DeviceType.COMPUTER) {
                    deviceID = device.getID();
                } else {
                    UserPushToken upt = (UserPushToken) device;
                    deviceID = upt.getComputer().getID();
                }

                Computer c = null;
                // the computer is only looked up when the profile has variables to replace;
                // otherwise the find and replace map stays empty
                if (cp.getPayloads().containsReplacementVariable()) {
                    c = ComputerHelper.lookupDetailedComputer(deviceID);
                }

                // Unlike the iOS path, the map is never null and stays empty when no computer was
                // looked up; each key "\\$ROOM" is the Java literal for the regular expression
                // \$ROOM, which matches the text $ROOM.
                Map<String, String> findAndReplace = new HashMap<String, String>();
                if (c != null) {
                    findAndReplace.put("\\$COMPUTERNAME", c.getName());
                    findAndReplace.put("\\$SERIALNUMBER", c.getSerialNumber());
                    findAndReplace.put("\\$EMAIL", c.getLocationInformation().getEmail());
                    // A user name given to the constructor wins over the computer's assigned
                    // username.
                    findAndReplace.put("\\$USERNAME", (userName == null ? c.getLocationInformation().getUsername() : userName));
                    findAndReplace.put("\\$PROFILE_IDENTIFIER", cp.getPayloads().getPayloadIdentifier());
                    findAndReplace.put("\\$REALNAME", c.getLocationInformation().getRealname());
                    // $REALNAME and $FULLNAME both resolve to the same real name.
                    findAndReplace.put("\\$FULLNAME", c.getLocationInformation().getRealname());
                    findAndReplace.put("\\$POSITION", c.getLocationInformation().getPosition());
                    findAndReplace.put("\\$ROOM", c.getLocationInformation().getRoom());
                    findAndReplace.put("\\$BUILDINGID", String.valueOf(c.getLocationInformation().getBuilding().getID()));
                    findAndReplace.put("\\$BUILDINGNAME", c.getLocationInformation().getBuilding().getName());
                    findAndReplace.put("\\$DEPARTMENTNAME", c.getLocationInformation().getDepartment().getName());
                    findAndReplace.put("\\$DEPARTMENTID", String.valueOf(c.getLocationInformation().getDepartment().getID()));
                    findAndReplace.put("\\$PHONE", c.getLocationInformation().getPhone());
                    findAndReplace.put("\\$UDID", c.getUdid());
                    findAndReplace.put("\\$MACADDRESS", c.getMacAddress());
                    findAndReplace.put("\\$JSSID", String.valueOf(c.getID()));
                    findAndReplace.put("\\$PROFILEJSSID", String.valueOf(cp.getID()));

                    findAndReplace.put("\\$SITEID", String.valueOf(c.getSite().getID()));
                    findAndReplace.put("\\$SITENAME", c.getSite().getName());

                    // Only LDAP-type extension attributes become variables, with HTML-encoded
                    // values; attribute ID 7, for example, is bound to $EXTENSIONATTRIBUTE_7.
                    for (ComputerExtensionAttribute extensionAttribute : ComputerHelper.getExtensionAttributeValues(c, ComputerExtensionAttribute.TYPE_LDAP)) {
                        findAndReplace.put("\\$EXTENSIONATTRIBUTE_" + extensionAttribute.getID(), HTMLEncoding.encodeHTML(extensionAttribute.getValueOnClient()));
                    }
                }
                profileID = cp.getID();
                payload = cp.getPayloadContent(findAndReplace, device);
                signProfile = !cp.isSigned();
                // The identifier comes from the payload configuration, not the profile object,
                // matching the $PROFILE_IDENTIFIER value above.
                payloadIdentifier = cp.getPayloads().getPayloadIdentifier();
            }
        } catch (SCEPChallengeBlankException scep) {
            success = false;
            jamfLog.error("Error getting SCEP challenge response from server", scep);
        } catch (ConfigurationProfileException e) {
            success = false;
            jamfLog.error("Error loading configuration profiles for device.", e);
        }
        return success;
    }

    /**
     * Builds user-level education profiles, either a whitelist or a home screen; any other profile
     * ID returns null.
     */
    private IOSConfigurationProfile prepareMobileUserProfile(AbstractCommand mdmc, MobileUserPushToken token) {
        IOSConfigurationProfile iosCP = null;
        if (mdmc.getProfileID() == MDMConstants.INSTALL_PROFILE_EDU_WHITELIST) {
            iosCP = MobileUserCheckinHelper.buildWhitelistForUser(token.getUser());
        } else if (mdmc.getProfileID() == MDMConstants.INSTALL_PROFILE_EDU_HOMESCREEN) {
            iosCP = MobileUserCheckinHelper.buildHomescreenForUser(token.getUser());
            // The last page of each home screen layout payload is generated for the inflated
            // device behind the token.
            MobileDevice md = token.getMobileDeviceShell().inflate();
            List<Payload> homescreenLayoutPayloads = iosCP.getPayloads().getPayloadContentForType("com.apple.homescreenlayout");
            for (Payload p : homescreenLayoutPayloads) {
                HomeScreenLayout homeScreenLayout = (HomeScreenLayout) p;
                HomeScreenLayoutPage lastPage = LastPageGenerator.from(homeScreenLayout).getLastPageFor(md);
                homeScreenLayout.addPage(lastPage);
            }
        }
        return iosCP;
    }

    /**
     * Chooses the profile source by comparing the command's profile ID with special constants:
     * self service, app lock, URL lock, App Store restriction and education profiles are
     * generated, and any other ID loads a stored profile.
     */
    private IOSConfigurationProfile prepareMobileDeviceProfile(AbstractCommand mdmc, MobileDevice md) {
        IOSConfigurationProfile iosCP = null;
        if (mdmc.getProfileID() == MDMConstants.INSTALL_SELF_SERVICE_WEB_CLIP) {
            iosCP = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().generateInstallationProfile(md);
        } else if (mdmc.getProfileID() == MDMConstants.INSTALL_APP_LOCK_PROFILE) {
            AppLockInfo info = ClassroomHelper.getInstance().lookupAppLockIdentifierInfo(md.getID());
            iosCP = CasperFocusAppLockProfile.generateInstallationProfile(info);
        } else if (mdmc.getProfileID() == MDMConstants.INSTALL_URL_LOCK_PROFILE) {
            List<WhitelistedBookmark> bookmarks = ClassroomHelper.getInstance().lookupUrlLockBookmarks(md.getID());
            // URL lock combines the bookmarks with the same app lock identifier info the app lock
            // branch uses.
            AppLockInfo info = ClassroomHelper.getInstance().lookupAppLockIdentifierInfo(md.getID());
            iosCP = CasperFocusUrlLockProfile.generateInstallationProfile(bookmarks, info);
        } else if (mdmc.getProfileID() == MDMConstants.INSTALL_APP_STORE_RESTRICTION) {
            iosCP = Restrictions.getAppStoreRestrictionProfile();
        } else if (mdmc.getProfileID() == MDMConstants.INSTALL_PROFILE_EDU) {
            // First, see if a profile is attached to the command
            if(mdmc instanceof InstallProfileCommand) {
                iosCP = ((InstallProfileCommand) mdmc).getConfigurationProfile();
            }
            // If no profile is attached, build one from the education profile factory
            if(iosCP == null) {
                iosCP = EducationProfileFactoryImpl.getInstance().createProfile(md);
            }
        } else {
            // As in the user path, each home screen layout payload gets one generated last page
            // appended; profiles without such payloads come back unchanged.
            iosCP = IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(mdmc.getProfileID());
            List<Payload> homescreenLayoutPayloads = iosCP.getPayloads().getPayloadContentForType("com.apple.homescreenlayout");
            for (Payload p : homescreenLayoutPayloads) {
                HomeScreenLayout homeScreenLayout = (HomeScreenLayout) p;
                HomeScreenLayoutPage lastPage = LastPageGenerator.from(homeScreenLayout).getLastPageFor(md);
                homeScreenLayout.addPage(lastPage);
            }
        }
        return iosCP;
    }


    /**
     * The three overloads chain from profile to device ID to device object, so every caller ends
     * in the same map builder.
     */
    public static Map<String, String> getFindAndReplaceMap(int deviceId, IOSConfigurationProfile iosCP) {
        return getFindAndReplaceMap(deviceId, iosCP.getPayloadIdentifier(), iosCP.getID());
    }

    public static Map<String, String> getFindAndReplaceMap(int deviceId, String payloadIdentifier, int profileID) {
        MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(deviceId);
        return getFindAndReplaceMap(md, payloadIdentifier, profileID);
    }

    public static Map<String, String> getFindAndReplaceMap(MobileDevice md, String payloadIdentifier, int profileID) {
        // Profile keys go in first, then the device's own map; ImmutableMap.Builder throws
        // IllegalArgumentException on duplicate keys and NullPointerException on null values, and
        // the result cannot be modified.
        return ImmutableMap.<String, String>builder()
                .put("\\$PROFILE_IDENTIFIER", payloadIdentifier)
                .put("\\$PROFILEJSSID", String.valueOf(profileID))
                .putAll(md.getFindAndReplaceMap())
                .build();
    }

    /**
     * Once buildPlist has run with signing on, this returns the signed bytes instead of the
     * prepared ones.
     */
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getProfileID() {
        return profileID;
    }

    public void setProfileID(int profileID) {
        this.profileID = profileID;
    }

    public String getPayloadIdentifier() {
        return payloadIdentifier;
    }

    public void setPayloadIdentifier(String payloadIdentifier) {
        this.payloadIdentifier = payloadIdentifier;
    }

    public boolean isSignProfile() {
        return signProfile;
    }

    public void setSignProfile(boolean signProfile) {
        this.signProfile = signProfile;
    }
}
