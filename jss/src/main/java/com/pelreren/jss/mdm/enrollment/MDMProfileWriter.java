package com.pelreren.jss.mdm.enrollment;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.PushNotificationCapable;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileEndpoint;
import com.pelreren.jss.utils.ConfigurationUtils;
import com.pelreren.jss.utils.LocalizationUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * All overloads cast the device to AppleMDMCapable and PushNotificationCapable, so the generic
 * bounds alone are not enough; a device lacking either interface fails with ClassCastException.
 */
public class MDMProfileWriter
{
    private static Logger jamfLog = Logger.getLogger(MDMProfileWriter.class);

    /**
     * Generate MDM Profile
     * @param response The servlet response
     * @param device The device the profile will be created for
     * @param signingCertificate The certificate to sign the profile with
     * @throws ServletException And {@link IOException}
     * @throws IOException And {@link IOException}
     */
    public static <T extends CRUDObject & MDMEnrollable> void writeProfile(final HttpServletResponse response, final T device, final X509Certificate signingCertificate) throws ServletException, IOException
    {
        // No invitation is attached when this overload is used.
        writeProfile(response, device, signingCertificate, null);
    }

    /**
     * Generate MDM Profile
     * @param response The servlet response
     * @param device The device the profile will be created for
     * @param signingCertificate The certificate to sign the profile with
     * @param invitation The invitation associated with the profile
     * @throws ServletException And {@link IOException}
     * @throws IOException And {@link IOException}
     */
    public static <T extends CRUDObject & MDMEnrollable> void writeProfile(final HttpServletResponse response, final T device, final X509Certificate signingCertificate, final String invitation) throws ServletException, IOException
    {
        // Defaults the profile to user removable.
        writeProfile(response, device, signingCertificate, invitation, true);
    }

    /**
     * Generate MDM Profile
     * @param response The servlet response
     * @param device The device the profile will be created for
     * @param signingCertificate The certificate to sign the profile with
     * @param invitation The invitation associated with the profile
     * @param removable Whether or not this MDM profile is removable by the user
     * @throws ServletException And {@link IOException}
     * @throws IOException And {@link IOException}
     */
    public static <T extends CRUDObject & MDMEnrollable> void writeProfile(final HttpServletResponse response, final T device, final X509Certificate signingCertificate, final String invitation, final boolean removable) throws ServletException, IOException
    {
        try
        {
            // The profile is built before anything is written, so a factory failure leaves the
            // response body untouched and only the status is set.
            final Configuration mdmProfile = MDMProfileFactory.createMDMProfile(((AppleMDMCapable) device).getMdmAccessRights(), ((PushNotificationCapable) device).getManageableType(), invitation, removable);
            // The null argument is passed through unchanged; the device is passed again as the
            // signing context.
            ConfigurationUtils.writeToResponse(mdmProfile, response, null, signingCertificate, (AppleMDMCapable) device);
        }
        catch(ConfigurationProfileException e)
        {
            jamfLog.error("Unable to write mdm profile", e);
            // Only ConfigurationProfileException is turned into a 500; IOException and
            // ServletException propagate to the caller.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Used to generate the MDM Profile for SilentMDMInvitations (Invitation Codes and Enrollment).
     * The user removability of the profile is taken from the device.
     *
     * @param request The servlet request, used to determine the locale
     * @param personal True when generating a Profile for USER https://<serverURL>/mdm
     */
    public static <T extends CRUDObject & MDMEnrollable> void writeProfile(final HttpServletRequest request, final HttpServletResponse response, final T device, final X509Certificate signingCertificate, final String invitation, final boolean personal) throws ServletException, IOException
    {
        try
        {
            final Locale locale = LocalizationUtils.getLocale(request);
            // This factory overload passes null where the other omits it and fixes the flag to
            // true; removability comes from the device, not from a caller argument.
            final Configuration mdmProfile = MDMProfileFactory.createMDMProfile(((AppleMDMCapable) device).getMdmAccessRights(), null, ((PushNotificationCapable) device).getManageableType(), true, invitation, locale, personal, ((ConfigurationProfileEndpoint) device).isMDMProfileUserRemovable());
            // Requires the device to also be a ConfigurationProfileEndpoint, via the cast in the
            // previous step.
            ConfigurationUtils.writeToResponse(mdmProfile, response, null, signingCertificate, (AppleMDMCapable) device);
        }
        catch(ConfigurationProfileException e)
        {
            jamfLog.error("Unable to write mdm profile", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
