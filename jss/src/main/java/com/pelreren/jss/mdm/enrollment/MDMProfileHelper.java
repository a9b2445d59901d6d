package com.pelreren.jss.mdm.enrollment;

import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileEndpoint;
import com.pelreren.jss.objects.configurationprofile.InstalledProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;

/**
 * Future Generic Helper to deal with obtaining MDM Profile features/capabilities from a device
 */
public abstract class MDMProfileHelper
{
    /**
     * Private constructor on an abstract class, so the helper can be neither instantiated nor
     * subclassed outside this file; all members are static.
     */
    private MDMProfileHelper()
    {
    }

    /**
     * Given a ManagementShell that is ConfigurationProfileEndpoint, and MDMEnrollable, returns which entity (if any) can remove the mdm profile from the device
     * <br>
     * Note: It's unclear if a device could exist in a state where the MDM Profile is present but the Certificate is NOT present yet as well,
     * so we're defensively returning {@link MDMProfileRemovalPolicy#NotEnrolled} for that case.
     *
     * @param device a ManagementShell that is both ConfigurationProfileEndpoint and MDMEnrollable
     * @param <T> ManagementShell and MDMEnrollable
     * @return MDMProfileRemovalPolicy describing if "jss" can remove, and/or "user" can remove the MDM Profile
     */
    public static <T extends ManagementShell & MDMEnrollable> MDMProfileRemovalPolicy getMDMProfileRemovalPolicy(final T device)
    {
        boolean isMDMEnrolled = false;
        final Object enrollmentObject = device.getEnrollmentObject();

        boolean isMDMProfileUserRemovalDisallowed = true;
        // A device with no enrollment object at all is treated as not removable by the issuer,
        // unless later overridden by the CRUDObject check.
        boolean isMDMProfileMDMRemovalDisallowed = enrollmentObject == null;

        if(enrollmentObject instanceof CRUDObject)
        {
            final CRUDObject enrollmentCRUDObject = (CRUDObject) enrollmentObject;
            // Any enrollment object other than this one ID leaves issuer removal allowed; a
            // non-CRUDObject enrollment object keeps the null-based default.
            isMDMProfileMDMRemovalDisallowed = enrollmentCRUDObject.getObjectID() == ObjectConstants.TYPE_COMPUTER_DEP_PRESTAGE; //313 is the Casper Management Profile ID we assign alongside enrollment when requiring mdm
        }

        // Unchecked cast: callers must pass a device that also implements
        // ConfigurationProfileEndpoint, or this throws ClassCastException.
        final ConfigurationProfileEndpoint comp = (ConfigurationProfileEndpoint) device;
        for(final InstalledProfile ip : comp.getInstalledConfigurationProfiles())
        {
            // No break, so if several MDM profiles are installed the last one in iteration order
            // decides both flags.
            if(MDMConstants.isMDMProfile(ip.getProfileID()))
            {
                /* defensively verify mdm certificate, so secondary
                 * determination can be made to fetch cert or avoid fetch */
                isMDMEnrolled = device.getMDMCertificate() != null;
                // Only an installed MDM profile sets this; with none found it stays true, but the
                // NotEnrolled branch returns first anyway.
                isMDMProfileUserRemovalDisallowed = ip.isRemovalDisallowed();
            }
        }

        // Order matters: enrollment is checked first, then user removal, then issuer removal, so
        // Always wins over ByIssuer when both apply. ByUser is never returned here.
        if(!isMDMEnrolled) return MDMProfileRemovalPolicy.NotEnrolled;
        else if(!isMDMProfileUserRemovalDisallowed) return MDMProfileRemovalPolicy.Always;
        else if(!isMDMProfileMDMRemovalDisallowed) return MDMProfileRemovalPolicy.ByIssuer;
        else return MDMProfileRemovalPolicy.Never;
    }

    /**
     * @param device a ManagementShell that is both ConfigurationProfileEndpoint and MDMEnrollable
     * @param <T> ManagementShell and MDMEnrollable
     * @return boolean describing whether "jss" can remove the MDM Profile
     */
    public static <T extends ManagementShell & MDMEnrollable> boolean isMDMProfileMDMRemovable(final T device)
    {
        /* this method defensively returns true if it CAN be mdm removable under ANY policy */

        final MDMProfileRemovalPolicy mdmProfileRemovalPolicy = MDMProfileHelper.getMDMProfileRemovalPolicy(device);
        // NotEnrolled counts as removable, so an unenrolled device reports true.
        return mdmProfileRemovalPolicy == MDMProfileRemovalPolicy.NotEnrolled
                || mdmProfileRemovalPolicy == MDMProfileRemovalPolicy.Always
                || mdmProfileRemovalPolicy == MDMProfileRemovalPolicy.ByIssuer;
    }

    /**
     * @param device a ManagementShell that is both ConfigurationProfileEndpoint and MDMEnrollable
     * @param <T> ManagementShell and MDMEnrollable
     * @return boolean describing whether "user" can remove the MDM Profile
     */
    public static <T extends ManagementShell & MDMEnrollable> boolean isMDMProfileUserRemovable(final T device)
    {
        final MDMProfileRemovalPolicy mdmProfileRemovalPolicy = MDMProfileHelper.getMDMProfileRemovalPolicy(device);
        // ByIssuer is excluded because the user cannot remove a profile only its issuer may
        // remove.
        return mdmProfileRemovalPolicy == MDMProfileRemovalPolicy.NotEnrolled
                || mdmProfileRemovalPolicy == MDMProfileRemovalPolicy.Always;
    }

    /**
     * ByUser is declared but not produced by getMDMProfileRemovalPolicy.
     */
    public enum MDMProfileRemovalPolicy
    {
        /** The MDM Profile can never be removed */
        Never, //  gets the mdm profile--not removable by anyone
        /**
         * The MDM Profile can be removed by the issuing authority only (E.G. Casper)<br>
         * This is important to understand, for disowning devices-V-releasing devices (the MDM Association is broken, but the device remains in inventory)
         */
        ByIssuer, // gets the mdm profile--not removable by user (SilentMDMInvitations)
        /** The MDM Profile can be removed by an Admin through the UI, and possibly by the user themselves depending on the removal policy */
        ByUser,
        /** The MDM Profile can always be removed by any authority including the user, through any interface (SelfService, DreamWeaver, possibly the Device itself) */
        Always, // invited from device with the silent profile removal flag
        /**
         * The MDM Profile isn't installed on the device<br>
         * In which case, future invitations would always install and be capable of being removed by all entities
         */
        NotEnrolled;
    }
}
