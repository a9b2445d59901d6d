/*
 * Builds an iOS profile that locks a device to one app. A non-removable outer configuration
 * describes the lock and carries a single app-lock payload for the given bundle ID. The lock's
 * expiry date feeds both the description and the profile's removal date, and the institution name
 * comes from the activation code.
 */
package com.pelreren.jss.mdm.ipcu;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.iosrestrictions.AppLock;
import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;

import org.apache.log4j.Logger;

public class CasperFocusAppLockProfile
{
    private static final Logger jamfLog = Logger.getLogger(CasperFocusAppLockProfile.class);

    /**
     * Generates a profile to install on a device to lock the specified App.
     *
     * @param info Details of the App to lock
     *
     * @return installation profile
     */
    public static IOSConfigurationProfile generateInstallationProfile(AppLockInfo info)
    {
        String description = "App Lock Profile\n";
        description += "Bundle ID: " + info.getIdentifier() + "\n";
        // Expiry is optional; with none, the description has no expiry line and the removal date
        // below receives null.
        if (info.getExpires() != null)
        {
            description += "Expires: " + info.getExpires().getTime().toString() + "\n";
        }

        IOSConfigurationProfile profile = new IOSConfigurationProfile();

        Configuration config = profile.getPayloads();
        config.setPayloadRemovalDisallowed(true);
        config.setPayloadDescription(description);
        config.setPayloadDisplayName("App Lock");
        config.setPayloadIdentifier("com.pelreren.applock");
        // Ties the profile's removal date to the lock's expiry.
        config.setRemovalDate(info.getExpires());
        config.setPayloadOrganization(ActivationCodeHelper.getActivationCode().getInstitutionName());
        // UUID must be unique because multiple ConfigurationProfiles can be loaded onto one device
        config.setPayloadUUID("00000000-0000-0000-A000-4A414D460007");

        AppLock al = new AppLock();
        al.setIdentifier(info.getIdentifier());
        al.setPayloadDescription("Configures App Lock");
        al.setPayloadDisplayName("App Lock Profile from Casper Focus");
        al.setPayloadIdentifier("com.pelreren.applock.Profile");
        al.setPayloadOrganization(ActivationCodeHelper.getActivationCode().getInstitutionName());
        al.setPayloadType("com.apple.app.lock");
        // Fixed UUID, distinct from the outer configuration's, so every app lock profile generated
        // here carries the same identifiers.
        al.setPayloadUUID("00000000-0000-0000-A000-4A414D460008");
        al.setPayloadVersion(1);
        // Touch and rotation stay enabled while the app is locked.
        al.setDisableTouch(false);
        al.setDisableDeviceRotation(false);

        try
        {
            config.addPayload(al);
        }
        catch (ConfigurationProfileException e)
        {
            // The failure is only logged, so the returned profile can lack the app-lock payload.
            jamfLog.error(e,e);
        }

        return profile;
    }
}
