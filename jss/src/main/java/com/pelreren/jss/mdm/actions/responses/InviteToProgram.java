/*
 * Builds an InviteToProgram command that carries a VPP user account's invitation URL under a fixed
 * program ID. When the override command is requested, it can also queue an App Store restriction
 * profile install for iOS devices that need one. It then defers to the parent's override logic.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponseAction;
import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.CollectionUtils;

public class InviteToProgram extends MDMResponsePlistAction
{
    /**
     * Supplies the invitation URL; it must be non-null by the time buildPlist runs, or reading the
     * URL fails.
     */
    private VPPUserAccount account;

    public InviteToProgram(String commandUUID, AppleMDMCapable device, VPPUserAccount account)
    {
        super(commandUUID, device);
        this.account = account;
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.InviteToProgram;
    }

    @Override public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");

        commandDictionary.setString("ProgramID", "com.apple.cloudvpp");
        // The URL is read from the account each time the plist is built, so it reflects the
        // account's value at build time rather than at construction.
        commandDictionary.setString("InvitationURL", account.getItunesInviteURL());

        return plist;
    }

    @Override public MDMResponseAction getOverrideCommand()
    {
        // Only MobileIOSDevice instances are considered. The device is then re-fetched by ID
        // through the helper, so the restriction flag comes from the helper's record rather than
        // the object held by this action. If the lookup returns null, nothing extra is queued.
        if (getDevice() instanceof MobileIOSDevice)
        {
            MobileIOSDevice md = MobileIOSDeviceHelper.getInstance().getDevice(getDevice().getID());
            if (md != null && md.isRequiresAppStoreRestriction())
            {
                IOSConfigurationProfile profile = Restrictions.getAppStoreRestrictionProfile();
                MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                deployProfile.setCommand(MDMCommand.InstallProfile);

                deployProfile.setProfileID(MDMConstants.INSTALL_APP_STORE_RESTRICTION);
                deployProfile.setProfileUDID(profile.getPayloadUUID());

                // Queues a separate InstallProfile command for just this device, built from the
                // App Store restriction profile's payload UUID. It is a side effect of asking for
                // the override and does not replace this command.
                MDMHelper.addToQueue(deployProfile, CollectionUtils.arrayListWithObjects(md), 600);
            }
        }
        // Whatever was queued above, the return value is always the parent's override.
        return super.getOverrideCommand();
    }
}
