/*
 * Builds a RemoveProfile MDM command and, for focus-mode flows, queues follow-up commands.
 * prepareForDeployment works out the profile identifier from the device type and the command's
 * profile ID and stores it, so it must run before buildPlist writes that identifier as Identifier.
 * getOverrideCommand reads the inherited follow-up instruction and eyes-up state, queues the
 * matching follow-up for this device, and passes it to the focus monitor before deferring to the
 * parent. Unless the command is the special eyes-up case, ProfileList and CertificateList requests
 * follow.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.client.communication.focus.CasperFocusCommandFactory;
import com.pelreren.jss.client.communication.focus.CasperFocusCommandFactoryImpl;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusEyesUpState;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusTransitionStates;
import com.pelreren.jss.focus.FocusMonitorHelper;
import com.pelreren.jss.mdm.actions.MDMResponseAction;
import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.Map;

public class RemoveProfile extends MDMResponsePlistAction {

    /**
     * Assigned only at the end of prepareForDeployment and null before it.
     */
    private String profileIdentifier;

    public RemoveProfile(String commandUUID, AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {
        super(commandUUID, device, mdmc);
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        commandDictionary.setString("Identifier", profileIdentifier);
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.RemoveProfile;
    }

    @Override
    public MDMCommandRequest[] getAccompanyingCommands() {
        // In the special eyes-up case the parent's accompanying commands are used and no profile
        // or certificate list is requested.
        if (isCasperEyesUpSpecialCommand()) {
            return super.getAccompanyingCommands();
        } else {
            return new MDMCommandRequest[]{
                new MDMCommandRequest(MDMCommand.ProfileList),
                new MDMCommandRequest(MDMCommand.CertificateList)
            };
        }
    }

    @Override
    public MDMResponseAction getOverrideCommand() {

        CasperFocusCommandFactory comFac = CasperFocusCommandFactoryImpl.getInstance();
        Map<AppleMDMCapable, String> focusFollowUpCommands = null;

        // Only the RemoveUrlLock and InstallAppLock instructions, compared by their enum toString,
        // produce a follow-up here; any other value leaves the map null.
        if (casperFocusFollowUpInstruction != null) {
            if (casperFocusFollowUpInstruction.equals(CasperFocusTransitionStates.RemoveUrlLock.toString())) {
                focusFollowUpCommands = MDMHelper.addToQueue(comFac.buildFollowUpRemoveUrlLockCommand(casperFocusFollowUpInstruction, casperFocusEyesUpState), CollectionUtils.linkedListWithObjects(new AppleMDMCapable[]{super.getDevice()}), 0);
            } else if (casperFocusFollowUpInstruction.equals(CasperFocusTransitionStates.InstallAppLock.toString())) {
                focusFollowUpCommands = MDMHelper.addToQueue(comFac.buildFollowUpInstallAppLockCommand(casperFocusFollowUpInstruction, casperFocusEyesUpState), CollectionUtils.linkedListWithObjects(new AppleMDMCapable[]{super.getDevice()}), 0);
            }
        }

        // This check runs after the instruction check and overwrites its map, so when eyes-up is
        // being disabled only this map is handed on, though the earlier addToQueue call has
        // already been made.
        if (casperFocusEyesUpState != null && casperFocusEyesUpState.equals(CasperFocusEyesUpState.DisablingEyesUp.toString())) {
            focusFollowUpCommands = MDMHelper.addToQueue(comFac.buildFollowUpDisableEyesUpCommand(casperFocusFollowUpInstruction), CollectionUtils.linkedListWithObjects(new AppleMDMCapable[]{super.getDevice()}), 0);
        }

        // insert the secondary commands if necessary
        if (focusFollowUpCommands != null) {
            // Only the map's values, the queued command entries, go to the focus monitor, tied to
            // this device.
            FocusMonitorHelper.getInstance().insertSecondaryCommands(focusFollowUpCommands.values(), getDevice());
        }
        // The parent's override is returned whether or not anything was queued.
        return super.getOverrideCommand();
    }

    @Override
    public boolean prepareForDeployment(AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {

        // The parent's result is returned unchanged, because the lookups below only choose the
        // identifier and never fail preparation.
        boolean success = super.prepareForDeployment(device, mdmc);
        // The command's profile UDID is the fallback, kept when no branch below replaces it, for
        // example a macOS device whose profile ID matches no stored profile.
        String profileIdentifier = mdmc.getProfileUDID();

        if (device.getManageableType() == DeviceType.IOS) {
            // For iOS devices a command that needs the App Store takes precedence over every
            // profile ID check below.
            if (mdmc.getCommand().isCommandRequiringAppStore()) {
                profileIdentifier = "com.pelreren.applicationaccess.restrictappstore.profile";
            } else if (mdmc.getProfileID() == MDMConstants.INSTALL_PROFILE_EDU) {
                profileIdentifier = "com.pelreren.education.Profile";
            } else {
                // A stored profile's payload identifier wins over the app-lock and URL-lock IDs,
                // which apply only when no profile exists for the ID.
                IOSConfigurationProfile profile = IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(mdmc.getProfileID(), true);
                if (profile != null) {
                    profileIdentifier = profile.getPayloadIdentifier();
                }
                else if (mdmc.getProfileID() == MDMConstants.INSTALL_APP_LOCK_PROFILE) {
                    profileIdentifier = "com.pelreren.applock";
                } else if (mdmc.getProfileID() == MDMConstants.INSTALL_URL_LOCK_PROFILE) {
                    profileIdentifier = "com.pelreren.urllock";
                }

                // profile ID -7 always targets the restricted App Store profile
                if (mdmc.getProfileID()==MDMConstants.INSTALL_APP_STORE_RESTRICTION) {
                    profileIdentifier = "com.pelreren.applicationaccess.restrictappstore.profile";
                }
            }
        } else if (device.getManageableType() == DeviceType.IOS_USER) {
            // For IOS_USER devices only the education whitelist and home screen IDs change the
            // identifier; any other ID keeps the UDID.
            if (mdmc.getProfileID() == MDMConstants.INSTALL_PROFILE_EDU_WHITELIST) {
                profileIdentifier = "com.pelreren.education.whitelist.Profile";
            }
            else if (mdmc.getProfileID() == MDMConstants.INSTALL_PROFILE_EDU_HOMESCREEN) {
                profileIdentifier = "com.pelreren.education.homescreen.Profile";
            }
        } else {
            // Any device type other than IOS and IOS_USER is looked up as an OS X configuration
            // profile, and its identifier is read from that profile's payloads.
            OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(mdmc.getProfileID(), true);
            if (profile != null) {
                profileIdentifier = profile.getPayloads().getPayloadIdentifier();
            }
        }

        // The local variable shadows the field, so this is the only place the field receives the
        // resolved identifier.
        this.profileIdentifier = profileIdentifier;

        return success;
    }
}
