/*
 * Builds the InstallApplication command for a device, filling the Command dictionary by app type:
 * App Store apps by store ID, purchase method and Options, in-house apps by a manifest URL, and
 * DEP QuickAdd packages by a per-device manifest URL with NotManaged set. prepareForDeployment may
 * replace the app with the Self Service app or a QuickAdd package, so it has to run before
 * buildPlist and getAccompanyingCommandsDevices for them to see the replacement. Follow-up
 * requests are chosen per device type, and two static helpers pick between VPPLicense and VPPCode.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The command to install an app to a MDM capable device. Is populated based on the app type.
 */
public class InstallApplication extends MDMResponsePlistAction {

    private App app = null;
    private static final Logger jamfLog = Logger.getLogger(InstallApplication.class);
    /**
     * When true, ManagementFlags is forced to 5 whatever the app's own settings are; the short
     * constructor leaves it false.
     */
    private boolean overrideManagementFlags = false;

    public InstallApplication(String commandUUID, AppleMDMCapable device, App app) {
        this(commandUUID, device, app, false);
    }

    public InstallApplication(String commandUUID, AppleMDMCapable device, App app, boolean overrideMGMTFlags) {
        super(commandUUID, device);
        this.app = app;
        this.overrideManagementFlags = overrideMGMTFlags;
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");

        switch (app.getType()) {
            case AppStore:
                // The store ID must be numeric; parseLong throws NumberFormatException otherwise,
                // which aborts the build.
                long itunesId = Long.parseLong(app.getiTunesID());
                commandDictionary.setInteger("iTunesStoreID", itunesId);

                // Determine the purchase method for this device and app combination.
                PurchaseMethod pm = getPurchaseMethodForDeviceAndApp(getDevice(), app.getiTunesID());

                if (getDevice().getManageableType() == DeviceType.USER) { // only apply for computers
                    commandDictionary.setInteger("PurchaseMethod", 1);
                }

                // Options is created for every App Store install; the purchase method computed
                // above goes into it only for IOS devices.
                Dict options = plist.createDict();
                commandDictionary.put("Options", options);
                boolean notManaged = false;
                // NotManaged is true only when the target's MDMCapableType is User; every other
                // target gets false.
                if (getDevice().getMDMCapableType() == MDMCapableType.User) {
                    notManaged = true;
                }
                options.setBool("NotManaged", notManaged);
                if (getDevice().getManageableType() == DeviceType.IOS) {
                    options.setInteger("PurchaseMethod", pm.getValue());
                }
                changeAppManagementState(commandDictionary);
                break;
            // In-house apps get the management takeover key first, then a manifest URL built for
            // this device's UDID.
            case InHouse:
                changeAppManagementState(commandDictionary);
                commandDictionary.setString("ManifestURL", app.getManifestURL(getDevice().getUdid()));
                break;
            // QuickAdd packages skip the takeover check and are always sent with NotManaged true
            // in their own Options dictionary.
            case DEPQuickAdd:
                jamfLog.debug("Device UDID: " + getDevice().getUdid());
                jamfLog.debug("App UID: " + app.getUniqueID());
                String url = app.getDEPQuickAddManifestURL(getDevice().getUdid());
                commandDictionary.setString("ManifestURL", url);
                jamfLog.debug(url);

                Dict depOptions = plist.createDict();
                commandDictionary.put("Options", depOptions);
                depOptions.setBool("NotManaged", true);
                break;
            default:
                break;
        }

        // Bit 0 is set when the app is removed with the MDM profile and bit 2 when app data backup
        // is prevented; e.g. remove only gives 1, prevent backup only gives 4, both give 5.
        int flags = (app.isRemoveAppWhenMDMProfileIsRemoved() ? 1 : 0 ) | (app.isPreventBackupOfAppData() ? 1 << 2 : 0);
        if (overrideManagementFlags) {
            flags = 5;
        }
        commandDictionary.setInteger("ManagementFlags", flags);
        return plist;
    }

    /**
     * Add ChangeManagementState key to plist.
     *
     * @param commandDictionary Main dictionary for commands.
     */
    private void changeAppManagementState(Dict commandDictionary) {
        // Check if app is MobileDeviceApp and to takeover
        if (app instanceof MobileDeviceApp && getDevice() instanceof MobileDeviceShell
                && ((MobileDeviceApp) app).doTakeOverManagement()) {
            // Check if iOS version is at least iOS 9
            MobileDeviceShell mds = (MobileDeviceShell) getDevice();
            if (mds.isIosVersionAtLeast(MobileDeviceOS.iOS9)) {
                // Below iOS 9, or for any other app or device type, the key is left out of the
                // command.
                commandDictionary.setString("ChangeManagementState", "Managed");
            }
        }
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.InstallApplication;
    }

    /**
     * A profile ID of -5 marks the Self Service app on iOS devices; -6 marks a DEP QuickAdd app on computers.
     *
     * @param device The MDM capable device which will install this.
     * @param mdmc   The command object.
     * @return success
     */
    @Override
    public boolean prepareForDeployment(AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {
        boolean success = super.prepareForDeployment(device, mdmc);
        try {
            switch (device.getManageableType()) {
                case IOS:
                    MobileDeviceApp mda = new MobileDeviceApp();
                    // For a Self Service request on iOS, the app given at construction is replaced
                    // by the Self Service app fetched from its helper.
                    if (mdmc.getProfileID() == MDMConstants.INSTALL_SELF_SERVICE_APP) {
                        mda = MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp();
                        this.app = mda;
                    }
                    break;
                case COMPUTER:
                    // A QuickAdd request builds a fresh MacApp typed DEPQuickAdd with its unique
                    // ID taken from the command's profile UDID, so buildPlist then takes its
                    // DEPQuickAdd branch.
                    if (mdmc.getProfileID() == MDMConstants.INSTALL_DEP_QUICK_ADD_PKG) {
                        app = new MacApp();
                        app.setType(App.AppType.DEPQuickAdd);
                        app.setUniqueID(mdmc.getProfileUDID());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            success = false;
            jamfLog.error(e,e);
        }
        return success;
    }

    @Override
    public List<Tuple<MDMCommandRequest, AppleMDMCapable>> getAccompanyingCommandsDevices() {
        List<Tuple<MDMCommandRequest, AppleMDMCapable>> commands = new ArrayList<>();

        // Follow-up requests depend on the target type; types other than IOS and USER get none.
        switch (getDevice().getManageableType()) {
            case IOS:
                MobileDeviceShell shell = (MobileDeviceShell) getDevice();
                // Only request the app lists once no other apps are pending on the device
                if (!MDMHelper.areOtherAppsPending(shell, app.getID())) {
                    commands.add(new Tuple<>(new MDMCommandRequest(MDMCommand.InstalledApplicationList, app), getDevice()));
                    commands.add(new Tuple<>(new MDMCommandRequest(MDMCommand.ManagedApplicationList, app), getDevice()));
                }
                if (app.isManagedAppConfigurationValid()) {
                    // App configuration and per-app VPN requests do not depend on the pending
                    // check or on each other, so an iOS install can queue from zero to four
                    // follow-ups.
                    commands.add(new Tuple<>(new MDMCommandRequest(MDMCommand.SettingsManagedAppConfiguration, app, true), getDevice()));
                }
                if (app.isPerAppVpnConfigured()) {
                    commands.add(new Tuple<>(new MDMCommandRequest(MDMCommand.SettingsMobileDevicePerAppVpn, app), getDevice()));
                }
                break;
            case USER:
                // For a user token the list request is addressed to the computer the token belongs
                // to, not to the token itself.
                commands.add(new Tuple<>(new MDMCommandRequest(MDMCommand.InstalledApplicationList, app), ((UserPushToken) getDevice()).getComputer()));
                break;
            default:
                break;
        }
        return commands;
    }

    /**
     * Returns VPPLicense straight away for an iOS device that qualifies for device-based
     * assignment and already holds a license for this app on its serial number; otherwise it finds
     * the user behind the device or token and defers to getPurchaseMethodForUserAndApp.
     */
    public static PurchaseMethod getPurchaseMethodForDeviceAndApp(AppleMDMCapable mdmCapable, String itunesId) {
        User user = null;
        if (mdmCapable != null) {
            switch (mdmCapable.getManageableType()) {
                case IOS:
                    MobileDeviceShell mds = (MobileDeviceShell) mdmCapable;
                    // An ID that does not parse, including null, leaves adamId at -1 and the
                    // license check runs with that value.
                    long adamId = -1;
                    try {
                        adamId = Long.valueOf(itunesId);
                    } catch (Exception ex) {
                        // Swallow
                    }
                    if (VppDeviceAssignmentHelper.isEligibleForDeviceBasedAssignment(mds) && VPPLicenseHelper.hasLicenseAssigned(adamId, mds.getSerialNumber())) {
                        return PurchaseMethod.VPPLicense;
                    }
                    user = UserHelper.getUserForObject((ManagementShell) mdmCapable);
                    break;
                case USER:
                    UserPushToken upt = (UserPushToken) mdmCapable;
                    user = UserHelper.getUserByUsername(upt.getUserShortName());
                    break;
                default:
                    break;
            }
        }
        // A null target, or a type other than IOS and USER, reaches here with a null user, which
        // yields VPPCode.
        return getPurchaseMethodForUserAndApp(user, itunesId);
    }

    public static PurchaseMethod getPurchaseMethodForUserAndApp(User user, String itunesId) {
        // Without a user or a store ID no user assignment can be looked up, so the method falls
        // back to VPPCode.
        if (user == null || itunesId == null || itunesId.isEmpty()) {
            return PurchaseMethod.VPPCode;
        }

        long adamId = -1;
        try {
            adamId = Long.valueOf(itunesId);
        } catch (Exception ex) {
           // Swallow
        }
        // Any non-null assignment for this user and ID counts as a license; e.g. a user with an
        // assignment for ID 123 gets VPPLicense, one without gets VPPCode.
        boolean hasLicense = VppAssignmentHelper.isUserAssignedItem(user, adamId) != null;
        return hasLicense ? PurchaseMethod.VPPLicense : PurchaseMethod.VPPCode;
    }
}
