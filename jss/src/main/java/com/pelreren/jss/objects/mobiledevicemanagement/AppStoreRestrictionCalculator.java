package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.mdm.actions.responses.InviteToProgram;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Decides whether an App Store restriction is in force for a device and whether a given MDM action
 * needs the App Store despite it.
 */
public final class AppStoreRestrictionCalculator {

    private Logger jamfLog = Logger.getLogger(AppStoreRestrictionCalculator.class);

    /**
     * True when at least one profile that disallows app installs is in scope for the device; an
     * empty profile list gives false.
     */
    public boolean isAppStoreRestrictionRequired(MobileIOSDevice device) {
        List<IOSConfigurationProfile> profiles = new ArrayList<IOSConfigurationProfile>();
        for (IOSConfigurationProfile profile : IOSConfigurationProfileHelper.getProfiles()) {
            if (!profile.isAllowAppInstalls()) {
                profiles.add(profile);
            }
        }
        try {
            return (DeployableObject.getInScope(device, profiles).size() > 0);
        }
        catch (NamingException e) {
            jamfLog.error("Error while accessing profiles in scope for iOS device: " + device.getID() + ". Reason: " + e.getMessage());
            return false;
        }
    }

    /**
     * verifies whether including an app store restriction profile is needed, given what type of action we're about to send.
     *
     * @param device
     * @param mdmAction
     * @return whether we need to include an app store restriction profile
     */
    public boolean isAppStoreRequired(MobileIOSDevice device, MDMResponsePlistAction mdmAction) {
        //fill in full details so we can check the version
        MobileDeviceHelper.getInstance(device).fillMobileDeviceDetails(device);
        // Set on every branch below; false unless the device is restricted and the action matches
        // the rule for its iOS version.
        boolean appStoreIsRequired;

        //check whether the App Store is restricted on the device
        if (!device.isAppStoreRestricted())
            appStoreIsRequired = false;
            //check iOS version and action
        else {
            // On iOS 9 and later only InviteToProgram counts; on earlier versions the request type
            // decides, so the two branches never both apply.
            if ((device.isIosVersionAtLeast(MobileDeviceOS.iOS9) && (mdmAction instanceof InviteToProgram))) {
                //starting in iOS 9, only an InviteToProgram requires the App Store
                appStoreIsRequired = true;
            } else if (!device.isIosVersionAtLeast(MobileDeviceOS.iOS9) && mdmAction.getRequestType().isCommandRequiringAppStore()) {
                //for 8.x and below, check command needing the app store
                appStoreIsRequired = true;
            } else {
                //this action does not need the App Store
                appStoreIsRequired = false;
            }
        }

        return appStoreIsRequired;
    }
}
