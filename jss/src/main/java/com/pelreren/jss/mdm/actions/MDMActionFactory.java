/*
 * Turns MDM traffic into action objects in both directions. createActionForRequest parses the
 * incoming plist, resolves the sender with lookupDevice, and then either picks a check-in action
 * from the MessageType or, for a command reply, finds the queued command by its UUID and passes
 * that command's type to createStatusAction. createActionForResponse maps a queued
 * MobileDeviceManagementCommand to the action for it, looking up apps, profiles, invitations and
 * wallpapers by the IDs that the command stores. Every method is static and no state is shared
 * beyond the logger. Callers on the response side get null wherever no action could be built.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.mdm.actions.requests.ActivationLockBypassCodeResult;
import com.pelreren.jss.mdm.actions.requests.ApplicationList;
import com.pelreren.jss.mdm.actions.requests.Authenticate;
import com.pelreren.jss.mdm.actions.requests.AvailableOSUpdates;
import com.pelreren.jss.mdm.actions.requests.BYOProfilePlistRequest;
import com.pelreren.jss.mdm.actions.requests.CasperFocusSpecifiedApplicationList;
import com.pelreren.jss.mdm.actions.requests.CertificateList;
import com.pelreren.jss.mdm.actions.requests.CheckOut;
import com.pelreren.jss.mdm.actions.requests.DeviceLocation;
import com.pelreren.jss.mdm.actions.requests.DeviceNameRequest;
import com.pelreren.jss.mdm.actions.requests.ForbiddenPlistAction;
import com.pelreren.jss.mdm.actions.requests.InvitationResult;
import com.pelreren.jss.mdm.actions.requests.ManagedApplicationListRequest;
import com.pelreren.jss.mdm.actions.requests.ManagedMediaListRequest;
import com.pelreren.jss.mdm.actions.requests.MirroringResponse;
import com.pelreren.jss.mdm.actions.requests.MobileUserTokenUpdate;
import com.pelreren.jss.mdm.actions.requests.OSUpdateStatusResult;
import com.pelreren.jss.mdm.actions.requests.ProfileList;
import com.pelreren.jss.mdm.actions.requests.ProvisioningProfileList;
import com.pelreren.jss.mdm.actions.requests.QueryResponses;
import com.pelreren.jss.mdm.actions.requests.ScheduleOSUpdateResult;
import com.pelreren.jss.mdm.actions.requests.ScheduleOSUpdateScanRequest;
import com.pelreren.jss.mdm.actions.requests.SecurityInfoRequest;
import com.pelreren.jss.mdm.actions.requests.StatusUpdatePlist;
import com.pelreren.jss.mdm.actions.requests.TokenUpdate;
import com.pelreren.jss.mdm.actions.requests.UserAuthenticate;
import com.pelreren.jss.mdm.actions.requests.UserListResult;
import com.pelreren.jss.mdm.actions.requests.UserTokenUpdate;
import com.pelreren.jss.mdm.actions.responses.*;
import com.pelreren.jss.mdm.actions.responses.DeviceInformation.DeviceInformationQueries;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.byoprofile.BYOProfileHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.ManagedAppConfigurationHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserTokenRepoImpl;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.WallpaperCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.WallpaperCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates.OSUpdateProcessManager;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.spring.SpringBridge;

import java.io.ByteArrayInputStream;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * Picks the handler of an MDM message and the action that answers a queued command.
 * <p>
 * A device's message is a plist. Check-in messages carry a MessageType (Authenticate,
 * TokenUpdate, CheckOut, UserAuthenticate); the rest are replies to a command, matched to the
 * command by its CommandUUID, and handled by the request class of that command. Messages on a
 * user's channel (a UserID key) are handled for that user. A device that is not known to the server
 * may only authenticate and check in; anything else it sends is forbidden.
 */
public class MDMActionFactory {

    private static final Logger jamfLog = Logger.getLogger(MDMActionFactory.class);

    private static final String MESSAGE_TYPE = "MessageType";

    // ----------------------------------------------------
    // Requests

    public static MDMRequestAction<? extends MDMRequestDataLayer> createActionForRequest(byte[] requestContent, byte[] mdmSignature, String invitation, String contentType) throws JAXBException {
        // The raw bytes and the signature are passed on unchanged to every action next to the
        // parsed plist. A body that is not a readable plist ends here with a JAXBException that
        // reaches the caller.
        Plist plist = JAXBPlistParser.load(new ByteArrayInputStream(requestContent));
        Dict dict = plist.getDict();
        // The checks below treat a null from getString as an absent key. UserID and UserShortName
        // only matter when lookupDevice resolves a user's channel rather than the device itself.
        String udid = dict.getString("UDID");
        String userID = dict.getString("UserID");
        String userShortName = dict.getString("UserShortName");
        String messageType = dict.getString(MESSAGE_TYPE);

        // The lookup runs before the MessageType branch, so check-in actions also receive the
        // device. For a sender the server does not know, device is null.
        AppleMDMCapable device = lookupDevice(udid, userID, userShortName);

        if (messageType != null) {
            switch (messageType) {
                case "Authenticate":
                    return new Authenticate(mdmSignature, requestContent, device, plist, invitation);
                case "UserAuthenticate":
                    return new UserAuthenticate(mdmSignature, requestContent, device, plist, invitation);
                case "TokenUpdate":
                    // Without a UserID the update is for the device's own token. With one,
                    // lookupDevice returned the user's channel. That channel is a UserPushToken
                    // when it came from the computer path, which leads to UserTokenUpdate. Any
                    // other value, null included, leads to MobileUserTokenUpdate.
                    if (userID == null) {
                        return new TokenUpdate(mdmSignature, requestContent, device, plist, invitation);
                    }
                    if (device instanceof UserPushToken) {
                        return new UserTokenUpdate(mdmSignature, requestContent, device, plist, invitation);
                    }
                    return new MobileUserTokenUpdate(mdmSignature, requestContent, device, plist, invitation);
                case "CheckOut":
                    // Unlike the other check-in actions, CheckOut is built without the invitation.
                    return new CheckOut(mdmSignature, requestContent, device, plist);
                // An unrecognised MessageType is forbidden even when the device is known; it never
                // falls through to command-reply handling.
                default:
                    jamfLog.warn("Unknown MDM message type " + messageType + " from " + udid);
                    return new ForbiddenPlistAction(mdmSignature, requestContent, device, plist);
            }
        }

        // Only a message without a MessageType reaches this point. Such a reply is accepted only
        // from a known device, because the command lookup below is scoped to that device.
        if (device == null) {
            jamfLog.warn("MDM command reply from an unknown device " + udid);
            return new ForbiddenPlistAction(mdmSignature, requestContent, null, plist);
        }

        // A reply whose CommandUUID matches no command queued for this device is given
        // UnknownCommand. No case of createStatusAction matches that value, so the reply falls to
        // its default and is handled as a plain StatusUpdatePlist.
        MobileDeviceManagementCommand command = MDMHelper.getCommandByUUID(dict.getString("CommandUUID"), device);
        MDMCommand type = command == null ? MDMCommand.UnknownCommand : command.getCommand();
        return createStatusAction(type, mdmSignature, requestContent, device, plist);
    }

    /**
     * The request class for a reply to a command of the given type; commands whose reply carries
     * nothing but its status get the plain status update.
     */
    static MDMRequestAction<? extends MDMRequestDataLayer> createStatusAction(MDMCommand type, byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        // Each case maps a command type to the request class that parses its reply. Types with no
        // case of their own share the default.
        switch (type) {
            // All the device-information queries, whether batched or single, send their replies
            // through QueryResponses.
            case DeviceInformation:
            case DeviceInfoAccountHash:
            case DeviceInfoITunesActive:
            case DeviceInfoLastCloudBackupDate:
            case LastCloudBackupDate:
            case QueryResponses:
                return new QueryResponses(mdmSignature, requestContent, device, plist);
            case UpdateInventory:
                // the inventory commands after DeviceInformation carry the UpdateInventory UUID:
                // the key of the reply names the command it answers
                for (MDMCommand next : MDMHelper.updateInventoryOrder) {
                    if (plist.getDict().containsKey(next == MDMCommand.ManagedMediaList ? "Books" : next == MDMCommand.UserList ? "Users" : next.getCommandName())) {
                        return createStatusAction(next, mdmSignature, requestContent, device, plist);
                    }
                }
                // When no probed key is present, the reply is taken to answer DeviceInformation
                // itself.
                return new QueryResponses(mdmSignature, requestContent, device, plist);
            case InstalledApplicationList:
                // A reply to this command without the InstalledApplicationList array only updates
                // the command status and does not touch app inventory.
                if (plist.getDict().getArray("InstalledApplicationList") == null) {
                    return new StatusUpdatePlist(mdmSignature, requestContent, device, plist);
                }
                return new ApplicationList(mdmSignature, requestContent, device, plist);
            case ValidateApplications:
                return new CasperFocusSpecifiedApplicationList(mdmSignature, requestContent, device, plist);
            case ManagedApplicationList:
                return new ManagedApplicationListRequest(mdmSignature, requestContent, device, plist);
            case ManagedMediaList:
                return new ManagedMediaListRequest(mdmSignature, requestContent, device, plist);
            case ProfileList:
                return new ProfileList(mdmSignature, requestContent, device, plist);
            case ProvisioningProfileList:
                return new ProvisioningProfileList(mdmSignature, requestContent, device, plist);
            case CertificateList:
                return new CertificateList(mdmSignature, requestContent, device, plist);
            case SecurityInfo:
                return new SecurityInfoRequest(mdmSignature, requestContent, device, plist);
            case AvailableOSUpdates:
                return new AvailableOSUpdates(mdmSignature, requestContent, device, plist);
            case ScheduleOSUpdateScan:
                return new ScheduleOSUpdateScanRequest(mdmSignature, requestContent, device, plist);
            case ScheduleOSUpdate:
                return new ScheduleOSUpdateResult(mdmSignature, requestContent, device, plist);
            case OSUpdateStatus:
                return new OSUpdateStatusResult(mdmSignature, requestContent, device, plist);
            case UserList:
                return new UserListResult(mdmSignature, requestContent, device, plist);
            case DeviceLocation:
                return new DeviceLocation(mdmSignature, requestContent, device, plist);
            case DeviceName:
                return new DeviceNameRequest(mdmSignature, requestContent, device, plist);
            case ActivationLockBypassCode:
                return new ActivationLockBypassCodeResult(mdmSignature, requestContent, device, plist);
            case InviteToProgram:
                return new InvitationResult(mdmSignature, requestContent, device, plist);
            // Both mirroring commands share one reply handler.
            case RequestMirroring:
            case StopMirroring:
                return new MirroringResponse(mdmSignature, requestContent, device, plist);
            case InstallBYOProfile:
                return new BYOProfilePlistRequest(mdmSignature, requestContent, device, plist);
            // Commands whose reply carries nothing beyond its status, and UnknownCommand, land
            // here.
            default:
                return new StatusUpdatePlist(mdmSignature, requestContent, device, plist);
        }
    }

    /**
     * The device (or, with a user id, the user's channel on it) that the UDID names: a mobile
     * device first, else a computer; null when neither is known.
     */
    private static AppleMDMCapable lookupDevice(String udid, String userID, String userShortName) {
        // With no UDID there is nothing to look up, so the message is treated as coming from an
        // unknown device.
        if (udid == null) {
            return null;
        }
        // Mobile devices are searched first, so a UDID known both as a mobile device and as a
        // computer resolves to the mobile device.
        MobileDeviceShell mobileDevice = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID(udid);
        if (mobileDevice != null) {
            if (userID != null) {
                // The user is found by UserShortName when present, otherwise by UserID, and the
                // token lookup pairs that user with this mobile device.
                return MobileUserTokenRepoImpl.getInstance().lookupToken(mobileDevice, UserHelper.getUserByUsername(userShortName != null ? userShortName : userID));
            }
            return mobileDevice;
        }
        ComputerShell computer = ComputerHelper.getComputerByUDID(udid);
        // On a computer the channel is found by the raw UserID; UserShortName is not used on this
        // path.
        if (computer != null && userID != null) {
            return UserPushToken.lookupUserTokensForDeviceAndUserID(computer, userID);
        }
        // This is null when the UDID matches neither a mobile device nor a computer.
        return computer;
    }

    // ----------------------------------------------------
    // Responses

    /**
     * The action that sends the queued command to the device; null when the command cannot be
     * sent (an unknown command, or its app, book or profile no longer exists).
     */
    public static MDMResponseAction createActionForResponse(MobileDeviceManagementCommand mdmc, AppleMDMCapable device) {
        String uuid = mdmc.getUuid();
        // Several commands build a separate response class when this flag is set and the usual one
        // otherwise.
        boolean android = device.getMDMCapableType() == MDMCapableType.Android;
        switch (mdmc.getCommand()) {
            case DeviceInformation:
            case UpdateInventory:
            case QueryResponses:
                // The three inventory commands share one response. The UUID handed to it is the
                // one that the replies later carry, which is why createStatusAction has to sort
                // UpdateInventory replies by their keys.
                return android ? new AndroidUpdateInventoryResponse(uuid, device) : new DeviceInformation(uuid, device);
            case DeviceInfoAccountHash:
                // Each of these three commands sends a single device-information query and differs
                // only in which query it names.
                return new IndividualDeviceInfomation(uuid, device, DeviceInformationQueries.ITunesStoreAccountHash);
            case DeviceInfoITunesActive:
                return new IndividualDeviceInfomation(uuid, device, DeviceInformationQueries.ITunesStoreAccountIsActive);
            case DeviceInfoLastCloudBackupDate:
                return new IndividualDeviceInfomation(uuid, device, DeviceInformationQueries.LastCloudBackupDate);
            case LastCloudBackupDate:
                return new LastCloudBackupDateResponse(uuid, device);
            case DeviceLocation:
                return new DeviceLocationResponse(uuid, device);
            case DeviceLock:
                return android ? new AndroidDeviceLockResponse(uuid, device) : new DeviceLock(uuid, device, mdmc);
            case ClearPasscode:
                return android ? new AndroidClearPasscodeResponse(uuid, device, mdmc) : new ClearPasscode(uuid, device);
            case EraseDevice:
                // The erase response takes the passcode stored on the queued command.
                return new EraseDeviceResponse(uuid, device, mdmc.getPasscode());
            case UnmanageDevice:
                // This command has a response only when the android flag is set; otherwise null is
                // returned and nothing is built.
                return android ? new AndroidUnmangeResponse(uuid, device) : null;
            case InstallBYOProfile:
                return android ? new AndroidBYOProfileResponse(mdmc, device) : new BYOProfileResponse(mdmc, device);
            case InstallProfile:
            case ReinstallProfile:
                return new InstallProfile(uuid, device, mdmc);
            case RemoveProfile:
                return new RemoveProfile(uuid, device, mdmc);
            case ProfileList:
                return new ProfileListResponse(uuid, device);
            case ProvisioningProfileList:
                return new ProvisioningProfileListResponse(uuid, device);
            case InstallProvisioningProfile:
                // The record is read when the command is sent, not when it is queued. The
                // profileID field on the command also carries app, product-key and invitation IDs
                // for other commands, as the cases below show.
                return new InstallProvisioningProfile(uuid, device, ProvisioningProfileHelper.getProvisioningProfileByID(mdmc.getProfileID()));
            case RemoveProvisioningProfile:
                // Removal commands carry an identifier string in profileUDID instead of a database
                // ID, so no record is looked up for them.
                return new RemoveProvisioningProfile(uuid, device, mdmc.getProfileUDID());
            case CertificateList:
                return new CertificateListResponse(uuid, device);
            case InstalledApplicationList:
                return new InstalledApplicationListResponse(uuid, device);
            case ValidateApplications:
                return new ValidateApplications(uuid, device);
            case ManagedApplicationList:
                return new ManagedApplicationListResponse(uuid, device);
            case InstallApplication:
                // The same profileID is read as a Mac app ID for a computer and as a mobile device
                // app ID for everything else.
                if (device.getManageableType() == com.pelreren.jss.objects.DeviceType.COMPUTER) {
                    return new InstallApplication(uuid, device, MacAppHelper.getMacAppByID(mdmc.getProfileID()));
                }
                return new InstallApplication(uuid, device, MobileDeviceAppHelper.getMobileDeviceAppByID(mdmc.getProfileID()));
            case RemoveApplication:
                return new RemoveApplication(uuid, device, mdmc.getProfileUDID());
            case ApplyRedemptionCode:
                return new ApplyRedemptionCode(uuid, device, MobileDeviceAppHelper.getMobileDeviceAppByID(mdmc.getProfileID()));
            case SettingsManagedAppConfiguration: {
                // A missing app stops the command with null. Otherwise its managed configuration
                // is fetched by the app's own ID.
                MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(mdmc.getProfileID());
                return app == null ? null : new ManagedAppConfigurationResponse(mdmc, device, app, ManagedAppConfigurationHelper.getManagedAppConfigurationByAppID(app.getID()), null);
            }
            case SettingsMobileDevicePerAppVpn:
                return new PerAppVpnResponse(uuid, device, MobileDeviceAppHelper.getMobileDeviceAppByID(mdmc.getProfileID()));
            case ManagedMediaList:
                return new ManagedMediaListResponse(uuid, device);
            case RemoveMedia:
                return new RemoveMedia(uuid, device);
            case SetupConfiguration:
                return new SetupConfigurationResponse(uuid, device);
            case MaximumResidentUsers:
                return new MaximumResidentUsersResponse(uuid, device);
            case DeviceConfigured:
                return new DeviceConfiguredResponse(uuid, device);
            case SecurityInfo:
                return new SecurityInfoResponse(uuid, device);
            case AvailableOSUpdates:
                return new AvailableOSUpdatesQuery(uuid, device);
            case ScheduleOSUpdateScan:
                return new ScheduleOSUpdateScanResponse(uuid, device, mdmc, false);
            case ScheduleOSUpdate:
                // A missing product key is passed on as null through orNull instead of stopping
                // the command. The install action comes from the command's stored attributes.
                return new ScheduleOSUpdateResponse(uuid, device, OSUpdateProcessManager.getProductKey(mdmc.getProfileID()).orNull(),
                        mdmc.getCommandAttributes().getOsUpdateInstallAction());
            case OSUpdateStatus:
                return new OSUpdateStatusResponse(uuid, device);
            case InviteToProgram:
                return new InviteToProgram(uuid, device, VPPInvitationUsageHelper.getVPPUserForInviteID(mdmc.getProfileID()));
            case ActivationLockBypassCode:
                return new ActivationLockBypassCode(uuid, device);
            case ClearActivationLockBypassCode:
                return new ClearActivationLockBypassCode(uuid, device);
            case ClearRestrictionsPassword:
                return new ClearRestrictionsPassword(uuid, device);
            case DeviceName:
                return new DeviceNameResponse(uuid, device, mdmc.getDeviceName());
            case Settings:
                return new MDMOptionsResponse(uuid, device);
            case SettingsEnableDataRoaming:
            case SettingsDisableDataRoaming:
            case SettingsEnableVoiceRoaming:
            case SettingsDisableVoiceRoaming:
            case SettingsEnableDiagnosticSubmission:
            case SettingsDisableDiagnosticSubmission:
            case SettingsEnableAppAnalytics:
            case SettingsDisableAppAnalytics:
                // These eight toggles share one response class, which receives the command itself
                // to tell them apart.
                return new ManagedSettingsResponse(uuid, device, mdmc.getCommand());
            case Wallpaper: {
                // The wallpaper record is read by the command's database id, not by its UUID. A
                // missing record gives null, and a where value that is not numeric makes parseInt
                // throw NumberFormatException.
                WallpaperCommand wallpaper = new WallpaperCommandHelper().read(mdmc.getId(), null);
                return wallpaper == null ? null : new WallpaperResponse(uuid, device, wallpaper.getIconId(), Integer.parseInt(wallpaper.getWhere()));
            }
            case RequestMirroring:
                // Mirroring reuses the command's deviceName and passcode fields for the values it
                // needs.
                return new RequestMirroringResponse(uuid, device, mdmc.getDeviceName(), mdmc.getPasscode());
            case StopMirroring:
                return new StopMirroringResponse(uuid, device);
            case EnableLostMode:
                return new EnableLostModeResponse(uuid, device);
            case DisableLostMode:
                return new DisableLostModeResponse(uuid, device);
            case LogOutUser:
                return new LogOutUser(uuid, device);
            case UserList:
                return new UserListResponse(uuid, device);
            // An unhandled command type is logged, and null is returned so that nothing is sent
            // for it.
            default:
                jamfLog.warn("No response action for MDM command " + mdmc.getCommand());
                return null;
        }
    }

    /**
     * The response that tells an Android device, after a check-in with nothing queued, whether it
     * must encrypt its storage, as its personal device profile says.
     */
    public static MDMResponseAction createAndroidEnforeEncryptionResponse(AppleMDMCapable device) {
        // The device must be a ManagementShell, or the cast throws ClassCastException. The
        // response is built with a null UUID, so it is tied to no queued command.
        boolean enforced = new BYOProfileHelper().determineEncryptionEnablement(null, (ManagementShell) device, null);
        // The server's HTTPS URL is sent along with the encryption flag.
        return new AndroidEnforceEncryptionResponse(null, device, enforced,
                SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps());
    }
}
