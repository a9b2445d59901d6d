/*
 * Holds the fixed values shared by the mobile device management code, plus a few helpers that
 * build server URLs from them. Each command maps to one access bit through accessRightsMap, so the
 * rights needed for a command can be looked up. Alongside sit status and error values, app install
 * states, fixed profile UUIDs and payload identifiers, and negative install codes. The URL getters
 * read the server's HTTPS base through SpringBridge on each call and append a relative path. They
 * need the Spring context to be ready, and MobileUserCheckinHelper uses the education identifiers
 * and codes here to install and match per-user profiles.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MDMConstants {
	/**
	 * Each access bit is a distinct power of two, from 1 up to 4096, so rights combine with | and
	 * are tested with &. For example, AccessBitQueryDeviceInformation (16) |
	 * AccessBitAppManagement (4096) gives 4112, and 4112 & AccessBitEraseDevice (8) is 0.
	 */
	public static final int AccessBitQueryConfigurationProfileList = 1 << 0;
	public static final int AccessBitManageConfigurationProfiles = 1 << 1;
	public static final int AccessBitDeviceLockClearPasscode = 1 << 2;
	public static final int AccessBitEraseDevice = 1 << 3;
	public static final int AccessBitQueryDeviceInformation = 1 << 4;
	public static final int AccessBitQueryDeviceInformationNetwork = 1 << 5;
	public static final int AccessBitQueryProvisioningProfileList = 1 << 6;
	public static final int AccessBitManageProvisioningProfiles = 1 << 7;
	public static final int AccessBitQueryInstalledApplicationList = 1 << 8;
	public static final int AccessBitQueryRestrictions = 1 << 9;
	public static final int AccessBitQuerySecurityInfo = 1 << 10;
	public static final int AccessBitApplySettings = 1 << 11;
	public static final int AccessBitAppManagement = 1 << 12;
	
	/**
	 * Maps a command to the single access bit it needs, so several commands can share one bit. A
	 * command missing from the map gets null from get(), not 0, so unboxing the result to an int
	 * without a check throws.
	 */
	public static final Map<MDMCommand, Integer> accessRightsMap;
	
	static {
		// ImmutableMap.Builder rejects a repeated key when build() runs, so putting the same
		// command twice would fail class initialization and leave MDMConstants unusable.
		ImmutableMap.Builder<MDMCommand, Integer> builder = ImmutableMap.builder();
		builder.put(MDMCommand.DeviceInformation, AccessBitQueryDeviceInformation);
		builder.put(MDMCommand.ProfileList, AccessBitQueryConfigurationProfileList);
		// DeviceLock, ClearPasscode and ClearRestrictionsPassword all require the same
		// lock-and-passcode bit (4).
		builder.put(MDMCommand.DeviceLock, AccessBitDeviceLockClearPasscode);
		builder.put(MDMCommand.EraseDevice, AccessBitEraseDevice);
		builder.put(MDMCommand.ClearPasscode, AccessBitDeviceLockClearPasscode);
		builder.put(MDMCommand.CertificateList, AccessBitQuerySecurityInfo);
		builder.put(MDMCommand.ProvisioningProfileList, AccessBitQueryProvisioningProfileList);
		builder.put(MDMCommand.InstalledApplicationList, AccessBitQueryInstalledApplicationList);
		builder.put(MDMCommand.Restrictions, AccessBitQueryRestrictions);
		builder.put(MDMCommand.InstallProfile, AccessBitManageConfigurationProfiles);
		builder.put(MDMCommand.ReinstallProfile, AccessBitManageConfigurationProfiles);
		builder.put(MDMCommand.RemoveProfile, AccessBitManageConfigurationProfiles);
		builder.put(MDMCommand.InstallProvisioningProfile, AccessBitManageProvisioningProfiles);
		builder.put(MDMCommand.RemoveProvisioningProfile, AccessBitManageProvisioningProfiles);
		builder.put(MDMCommand.SecurityInfo, AccessBitQuerySecurityInfo);
		// QueryResponses is checked against the same device-information bit (16) as
		// DeviceInformation itself.
		builder.put(MDMCommand.QueryResponses, AccessBitQueryDeviceInformation);
		builder.put(MDMCommand.Settings, AccessBitApplySettings);
		builder.put(MDMCommand.SettingsEnableVoiceRoaming, AccessBitApplySettings);
		builder.put(MDMCommand.SettingsDisableVoiceRoaming, AccessBitApplySettings);
		builder.put(MDMCommand.SettingsEnableDataRoaming, AccessBitApplySettings);
		builder.put(MDMCommand.SettingsDisableDataRoaming, AccessBitApplySettings);
		builder.put(MDMCommand.SettingsEnableDiagnosticSubmission, AccessBitApplySettings);
		builder.put(MDMCommand.SettingsDisableDiagnosticSubmission, AccessBitApplySettings);
		builder.put(MDMCommand.SettingsEnableAppAnalytics, AccessBitApplySettings);
		builder.put(MDMCommand.SettingsDisableAppAnalytics, AccessBitApplySettings);
		builder.put(MDMCommand.InstallApplication, AccessBitAppManagement);
		builder.put(MDMCommand.InstallMedia, AccessBitAppManagement);
		builder.put(MDMCommand.ApplyRedemptionCode, AccessBitAppManagement);
		builder.put(MDMCommand.ManagedApplicationList, AccessBitAppManagement);
		builder.put(MDMCommand.ManagedMediaList, AccessBitAppManagement);
		builder.put(MDMCommand.RemoveApplication, AccessBitAppManagement);
		builder.put(MDMCommand.RemoveMedia, AccessBitAppManagement);
		// Mirroring start and stop fall under the settings bit (2048), like the roaming,
		// diagnostic and analytics toggles above.
		builder.put(MDMCommand.RequestMirroring, AccessBitApplySettings);
		builder.put(MDMCommand.StopMirroring, AccessBitApplySettings);
		// Both activation lock bypass commands are gated by the device-information query bit, not
		// a separate right.
		builder.put(MDMCommand.ActivationLockBypassCode, AccessBitQueryDeviceInformation);
		builder.put(MDMCommand.ClearActivationLockBypassCode, AccessBitQueryDeviceInformation);
		builder.put(MDMCommand.ClearRestrictionsPassword, AccessBitDeviceLockClearPasscode);
		// AvailableOSUpdates is placed under the app-management bit (4096).
		builder.put(MDMCommand.AvailableOSUpdates, AccessBitAppManagement);
		// After build() the map can no longer change, so it can be shared across threads without
		// copying.
		accessRightsMap = builder.build();
	}
	
	/**
	 * Status strings are plain text values; comparisons against them are case-sensitive and exact.
	 */
	public static final String StatusAcknowledged = "Acknowledged";
	public static final String StatusIdle = "Idle";
	public static final String StatusNotNow = "NotNow";
	public static final String StatusError = "Error";
	public static final String StatusCommandFormatError = "CommandFormatError";
	
	public static final int BYOSubcommandErrorCode = -5;

	/**
	 * Error codes 1 to 4 are distinct small positive ints, separate from the negative values used
	 * for BYOSubcommandErrorCode and the install codes.
	 */
	public static final int FeedbackTokenError = 1;
	
	public static final int MobileDeviceManagementCommandError = 2;
	
	public static final int InstallProfileError = 3;
	
	public static final int InstallApplicationUserCanceledError = 4;
	
	//##################
	// DeviceInformation
	//##################
	public static final String DeviceInformationQueryUDID = "UDID";
	/**
	 * Every device-information key is a distinct literal, and a lookup by key only matches with
	 * exact spelling and case.
	 */
	public static final String DeviceInformationQueryDeviceName = "DeviceName";
	public static final String DeviceInformationQueryOSVersion = "OSVersion";
	public static final String DeviceInformationQueryBuildVersion = "BuildVersion";
	public static final String DeviceInformationQueryModelName = "ModelName";
	public static final String DeviceInformationQueryProductName = "ProductName";
	public static final String DeviceInformationQueryModel = "Model";
	public static final String DeviceInformationQuerySerialNumber = "SerialNumber";
	public static final String DeviceInformationQueryDeviceCapacity = "DeviceCapacity";
	public static final String DeviceInformationQueryAvailableDeviceCapacity = "AvailableDeviceCapacity";
	public static final String DeviceInformationQueryBatteryLevel = "BatteryLevel";
	public static final String DeviceInformationQueryCellularTechnology = "CellularTechnology";
	public static final String DeviceInformationQueryIMEI = "IMEI";
	public static final String DeviceInformationQueryMEID = "MEID";
	public static final String DeviceInformationQueryModemFirmwareVersion = "ModemFirmwareVersion";
	public static final String DeviceInformationQueryICCID = "ICCID";
	public static final String DeviceInformationQueryBluetoothMAC = "BluetoothMAC";
	public static final String DeviceInformationQueryWiFiMAC = "WiFiMAC";
	public static final String DeviceInformationQueryCurrentCarrierNetwork = "CurrentCarrierNetwork";
	public static final String DeviceInformationQuerySIMCarrierNetwork = "SIMCarrierNetwork";
	public static final String DeviceInformationQueryCarrierSettingsVersion = "CarrierSettingsVersion";
	public static final String DeviceInformationQueryPhoneNumber = "PhoneNumber";
	public static final String DeviceInformationQueryDataRoamingEnabled = "DataRoamingEnabled";
	public static final String DeviceInformationQueryDiagnosticSubmissionEnabled = "DiagnosticSubmissionEnabled";
	public static final String DeviceInformationQueryAppAnalyticsEnabled = "AppAnalyticsEnabled";
	public static final String DeviceInformationQueryIsRoaming = "IsRoaming";
	public static final String DeviceInformationQuerySubscriberMCC = "SubscriberMCC";
	public static final String DeviceInformationQuerySubscriberMNC = "SubscriberMNC";
	public static final String DeviceInformationQuerySIMMCC = "SIMMCC";
	public static final String DeviceInformationQuerySIMMNC = "SIMMNC";
	public static final String DeviceInformationQueryCurrentMCC = "CurrentMCC";
	public static final String DeviceInformationQueryCurrentMNC = "CurrentMNC";
	public static final String DeviceInformationQuerySubscriberCarrierNetwork = "SubscriberCarrierNetwork";
	public static final String DeviceInformationQueryVoiceRoamingEnabled = "VoiceRoamingEnabled";
	
	public static final String AppStatusPending = "Pending";
	public static final String AppStatusNeedsRedemption = "NeedsRedemption";
	public static final String AppStatusRedeeming = "Redeeming";
	public static final String AppStatusPrompting = "Prompting";
	public static final String AppStatusPromptingForUpdate = "PromptingForUpdate";
	public static final String AppStatusPromptingForManagement = "PromptingForManagement";
	public static final String AppStatusQueued = "Queued";
	public static final String AppStatusInstalling = "Installing";
	public static final String AppStatusManaged = "Managed";
	public static final String AppStatusManagedButUninstalled = "ManagedButUninstalled";
	public static final String AppStatusUnknown = "Unknown";
	public static final String AppStatusUserInstalledApp = "UserInstalledApp";
	public static final String AppStatusUserRejected = "UserRejected";
	public static final String AppStatusFailed = "Failed";
	public static final String AppStatusUnusedRedemptionCode = "UnusedRedemptionCode";
	public static final String AppStatusInstalled = "Installed";
	
	/**
	 * Holds eight of the app states that are not yet final, from Pending through
	 * PromptingForManagement. Managed, Installed, Failed, UserRejected and the other final states
	 * are left out. The set is a mutable HashSet with no order, so a membership test is its only
	 * dependable use.
	 */
	public static final Set<String> PendingAppStatuses = Sets.newHashSet(
		AppStatusPending,
		AppStatusNeedsRedemption,
		AppStatusRedeeming,
		AppStatusPrompting,
		AppStatusPromptingForUpdate,
		AppStatusInstalling,
		AppStatusQueued,
		AppStatusPromptingForManagement
	);

	/**
	 * Holds exactly the two failure states, UserRejected and Failed, in that order.
	 */
	public static final List<String> FailedAppStatuses = CollectionUtils.linkedListWithObjects(
			AppStatusUserRejected,
			AppStatusFailed
	);
	
	/**
	 * The profile UUIDs differ only in their last hex digit, which runs from 0 to E, so adding a
	 * new one means picking an unused digit.
	 */
	public static final String profileUUIDEnrollment = "00000000-0000-0000-A000-4A414D460000";
	public static final String profileUUIDSelfService = "00000000-0000-0000-A000-4A414D460001";
	public static final String profileUUIDSelfServiceInner = "00000000-0000-0000-A000-4A414D460002";
	public static final String profileUUIDMDM = "00000000-0000-0000-A000-4A414D460003";
	public static final String profileUUIDMDMInner = "00000000-0000-0000-A000-4A414D460004";
	public static final String profileUUIDSCEP = "00000000-0000-0000-A000-4A414D460005";
	public static final String profileUUIDSCEPInner = "00000000-0000-0000-A000-4A414D460006";
	public static final String profileUUIDAppLock = "00000000-0000-0000-A000-4A414D460007";
	public static final String profileUUIDAppLockInner = "00000000-0000-0000-A000-4A414D460008";
	
	/**
	 * The OTA value sits between the app-lock and URL-lock UUIDs in numbering but is listed after
	 * them in definedProfileUUIDs.
	 */
	public static final String profileOTAProfileServices = "00000000-0000-0000-A000-4A414D460009";
	
	public static final String profileUUIDUrlLock = "00000000-0000-0000-A000-4A414D46000A";
	public static final String profileUUIDUrlLockInner = "00000000-0000-0000-A000-4A414D46000B";
	
	public static final String PROFILE_UUID_EDU = "00000000-0000-0000-A000-4A414D46000C";
	/**
	 * Paired with INSTALL_PROFILE_EDU_WHITELIST when MobileUserCheckinHelper queues install or
	 * remove commands for the whitelist profile.
	 */
	public static final String PROFILE_UUID_EDU_WHITELIST = "00000000-0000-0000-A000-4A414D46000D";
	/**
	 * Paired with INSTALL_PROFILE_EDU_HOMESCREEN in the same way for the home screen profile.
	 */
	public static final String PROFILE_UUID_EDU_HOMESCREEN = "00000000-0000-0000-A000-4A414D46000E";
	
	/**
	 * This payload UUID differs from the profile UUIDs in its fourth group and is not part of
	 * definedProfileUUIDs.
	 */
	public static final String PAYLOAD_UUID_JSS_MANAGED_CERT = "00000000-0000-0000-B000-4A414D460000";
	
	public static final String PAYLOAD_IDENTIFIER_APPLOCK = "com.pelreren.applock";
	public static final String PAYLOAD_IDENTIFIER_URLLOCK = "com.pelreren.urllock";
	public static final String PAYLOAD_IDENTIFIER_EYESUP = "com.pelreren.eyesup";
	
	
	/*
	 * 	AppLock has different names for the Profile and Payload identifiers
	 */
	public static final String PAYLOAD_IDENTIFIER_APPLOCK_PROFILE = PAYLOAD_IDENTIFIER_APPLOCK + ".Profile";
	/**
	 * Built by appending ".Profile" to the URL-lock identifier, the same way as the app-lock
	 * profile identifier above.
	 */
	public static final String PAYLOAD_IDENTIFIER_URLLOCK_PROFILE = PAYLOAD_IDENTIFIER_URLLOCK + ".Profile";
	
	public static final String PAYLOAD_IDENTIFIER_ENCRYPTED_PROFILE_SERVICE = "com.pelreren.encrypted-profile-service";
	public static final String PAYLOAD_IDENTIFIER_ENCRYPTED_PROFILE_SERVICE_SCEP1 = "com.pelreren.encrypted-profile-service-scep1";
	public static final String PAYLOAD_IDENTIFIER_ENCRYPTED_PROFILE_SERVICE_SCEP2 = "com.pelreren.encrypted-profile-service-scep2";
	public static final String PAYLOAD_IDENTIFIER_SELF_SERVICE_WEB_CLIP = "com.pelreren.selfservice.WebClip";
	public static final String PAYLOAD_IDENTIFIER_SELF_SERVICE_WEB_CLIP_PROFILE = "com.pelreren.selfservicewebclip";

	// edu experience
	public static final String PAYLOAD_IDENTIFIER_EDU = "com.pelreren.education";
	/**
	 * The education profile identifiers are all built by appending suffixes to
	 * PAYLOAD_IDENTIFIER_EDU, so changing that base changes all three derived values.
	 */
	public static final String PAYLOAD_IDENTIFIER_EDU_PROFILE = PAYLOAD_IDENTIFIER_EDU + ".Profile";
	/**
	 * Gives "com.pelreren.education.whitelist.Profile". MobileUserCheckinHelper matches device
	 * profile lists against this exact string.
	 */
	public static final String PAYLOAD_IDENTIFIER_EDU_WHITELIST_PROFILE = PAYLOAD_IDENTIFIER_EDU + ".whitelist" + ".Profile";
	/**
	 * Gives the education base plus ".homescreen.Profile". buildHomescreenForUser stamps it on the
	 * profile, and figureStuffOut looks for it in the device's profile list.
	 */
	public static final String PAYLOAD_IDENTIFIER_EDU_HOMESCREEN_PROFILE = PAYLOAD_IDENTIFIER_EDU + ".homescreen" + ".Profile";

	public static final String MOBILE_DEVICE_SELF_SERVICE_BUNDLE_ID = "com.pelreren.selfservice";

	public static final String APP_STORE_RESTRICTION_PROFILE_IDENT = "com.pelreren.applicationaccess.restrictappstore.profile";
	public static final String APP_STORE_RESTRICTION_PAYLOAD_IDENT = "com.pelreren.applicationaccess.restrictappstore.payload";
	/**
	 * Neither fixed app-store UUID here is included in definedProfileUUIDs.
	 */
	public static final String APP_STORE_LIFT_RESTRICTION_UUID = "5C308951-B74A-4C18-A225-FDCE2228E937";
	public static final String SPECIFIED_APPlICATION_LIST_COMMAND_UUID = "8F06B711-3162-4DE5-A81C-ECE53C417CDB";
	
	// ota
	public static final String PAYLOAD_IDENTIFIER_ENCRYPTED_TETHERED_PROFILE_SERVICE = "com.pelreren.encrypted-tethered-profile-service.ota";
	

	/**
	 * Lists 15 reserved profile UUIDs: every profile UUID above except
	 * PAYLOAD_UUID_JSS_MANAGED_CERT and the two app-store UUIDs. The array itself is not final in
	 * content, so any caller can overwrite its elements.
	 */
	public static final String definedProfileUUIDs[] = new String[] {
		MDMConstants.profileUUIDEnrollment,
		MDMConstants.profileUUIDSelfService,
		MDMConstants.profileUUIDSelfServiceInner,
		MDMConstants.profileUUIDMDM,
		MDMConstants.profileUUIDMDMInner,
		MDMConstants.profileUUIDSCEP,
		MDMConstants.profileUUIDSCEPInner,
		MDMConstants.profileUUIDAppLock,
		MDMConstants.profileUUIDAppLockInner,
		MDMConstants.profileUUIDUrlLock,
		MDMConstants.profileUUIDUrlLockInner,
		MDMConstants.profileOTAProfileServices,
		MDMConstants.PROFILE_UUID_EDU,
		MDMConstants.PROFILE_UUID_EDU_WHITELIST,
		MDMConstants.PROFILE_UUID_EDU_HOMESCREEN,
	};
	
	/**
	 * Lists 14 reserved identifiers. It leaves out PAYLOAD_IDENTIFIER_EYESUP,
	 * MOBILE_DEVICE_SELF_SERVICE_BUNDLE_ID and both app-store restriction identifiers, so checking
	 * membership here does not cover those.
	 */
	public static final String definedProfileIdentifiers[] = new String[] {
		MDMConstants.PAYLOAD_IDENTIFIER_APPLOCK,
		MDMConstants.PAYLOAD_IDENTIFIER_APPLOCK_PROFILE,
		MDMConstants.PAYLOAD_IDENTIFIER_URLLOCK,
		MDMConstants.PAYLOAD_IDENTIFIER_URLLOCK_PROFILE,
		MDMConstants.PAYLOAD_IDENTIFIER_ENCRYPTED_PROFILE_SERVICE,
		MDMConstants.PAYLOAD_IDENTIFIER_ENCRYPTED_PROFILE_SERVICE_SCEP1,
		MDMConstants.PAYLOAD_IDENTIFIER_ENCRYPTED_PROFILE_SERVICE_SCEP2,
		MDMConstants.PAYLOAD_IDENTIFIER_SELF_SERVICE_WEB_CLIP,
		MDMConstants.PAYLOAD_IDENTIFIER_SELF_SERVICE_WEB_CLIP_PROFILE,
		MDMConstants.PAYLOAD_IDENTIFIER_ENCRYPTED_TETHERED_PROFILE_SERVICE,
		MDMConstants.PAYLOAD_IDENTIFIER_EDU,
		MDMConstants.PAYLOAD_IDENTIFIER_EDU_PROFILE,
		MDMConstants.PAYLOAD_IDENTIFIER_EDU_WHITELIST_PROFILE,
		MDMConstants.PAYLOAD_IDENTIFIER_EDU_HOMESCREEN_PROFILE
	};
	
	/**
	 * Relative paths with no leading slash; the getters below add a "/" only when the server base
	 * lacks a trailing one.
	 */
	public static final String CheckInEmpty = "mdm/CheckInURL";
	public static final String CheckInWithInvitation = "mdm/CheckInURL?invitation=";
	public static final String ServerURL = "mdm/ServerURL";

	public static final String ComputerURL = "computer/mdm";
	
	/**
	 * Install codes are negative, from -2 to -10, and are passed as profile IDs, as
	 * MobileUserCheckinHelper does with -9 and -10.
	 */
	public static final int INSTALL_SELF_SERVICE_WEB_CLIP = -2;
	public static final int INSTALL_APP_LOCK_PROFILE = -3;
	public static final int INSTALL_URL_LOCK_PROFILE = -4;
	// -5 is also the byo subcommand error code
	public static final int INSTALL_SELF_SERVICE_APP = -5;
	public static final int INSTALL_DEP_QUICK_ADD_PKG = -6;
	public static final int INSTALL_APP_STORE_RESTRICTION = -7;
	public static final int INSTALL_PROFILE_EDU = -8;
	public static final int INSTALL_PROFILE_EDU_WHITELIST = -9;
	public static final int INSTALL_PROFILE_EDU_HOMESCREEN = -10;
	
	/**
	 * Holds -2, the same value as INSTALL_SELF_SERVICE_WEB_CLIP.
	 */
	public static final int MDM_PROFILE_ID = -2;
	
	public static final int INVALID_REQUEST_ERROR = 12021;
	public static final int STORE_DISABLED_ERROR = 12031;
	
	public static final String getCheckInURLEmpty() {
		String mdmJSSURI = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
		
		if(mdmJSSURI.endsWith("/")) {
			return mdmJSSURI + CheckInEmpty;
		} else {
			return mdmJSSURI + "/" + CheckInEmpty;
		}
	}
	
	public static final String getCheckInURLWithInvitation(String invitation) {
		String mdmJSSURI = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
		
		if(mdmJSSURI.endsWith("/")) {
			return mdmJSSURI + CheckInWithInvitation + invitation;
		} else {
			return mdmJSSURI + "/" + CheckInWithInvitation + invitation;
		}
	}
	
	/**
	 * Uses the same slash handling as the check-in getters and yields base + "/mdm/ServerURL".
	 */
	public static final String getServerURL() {
		String mdmJSSURI = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
		
		if(mdmJSSURI.endsWith("/")) {
			return mdmJSSURI + ServerURL;
		} else {
			return mdmJSSURI + "/" + ServerURL;
		}
	}
	
	/**
	 * Yields base + "/computer/mdm", so computers use one path for both check-in and server.
	 */
	public static final String getComputerCheckInURL() {
		String mdmJSSURI = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
		
		if(mdmJSSURI.endsWith("/")) {
			return mdmJSSURI + ComputerURL;
		} else {
			return mdmJSSURI + "/" + ComputerURL;
		}
	}
	
	/**
	 * Returns exactly the computer check-in URL, so changing ComputerURL changes both getters.
	 */
	public static final String getComputerServerURL() {
		return getComputerCheckInURL();
	}
	
	/**
	 * True only for the two encrypted profile service identifiers, the direct and the tethered OTA
	 * one. A null argument returns false because equals is called on the constant.
	 */
	public static boolean isMDMProfile(String profileIdentifier) {
		return PAYLOAD_IDENTIFIER_ENCRYPTED_PROFILE_SERVICE.equals(profileIdentifier) ||
				PAYLOAD_IDENTIFIER_ENCRYPTED_TETHERED_PROFILE_SERVICE.equals(profileIdentifier);
	}

	/**
	 * The private constructor stops the class from being instantiated, so its members are used
	 * only as static values.
	 */
	private MDMConstants(){}
}
