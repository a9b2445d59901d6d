package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.enrollment.CAWriter;
import com.pelreren.jss.mdm.enrollment.EnrollmentWriter;
import com.pelreren.jss.mdm.enrollment.MDMProfile;
import com.pelreren.jss.mdm.enrollment.MDMProfileFactory;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRightsHelper;
import com.pelreren.jss.utils.ConfigurationUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Admin-console page for mobile device enrollment profiles; adds the legacy, invitation-based and
 * trust-profile downloads.
 */
public class MobileDeviceEnrollmentProfileHTMLResponse extends EnrollmentProfileHTMLResponse {

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceEnrollmentProfileHTMLResponse.class);

    /**
     * The targets, JSPs and helper set here tell the shared HTML response machinery which object
     * and pages this handler serves.
     */
    public MobileDeviceEnrollmentProfileHTMLResponse() {
        targetObject = new MobileDeviceEnrollmentProfile();
        respondToURI = "mobileDeviceEnrollmentProfiles.html";
        redirectParentURI = "mobileDeviceEnrollmentProfiles.html";
        includePageListObjects = "mobileDeviceSearchResults.jsp";
        includePageCRUDForObject = "enrollmentProfile.jsp";
        parentTabURI = "mobileDevices.html";
        helper = MobileDeviceEnrollmentProfileHelper.getInstance();
    }

    @Override
    public InputField.SelectOptions getTargetOSOptions() {
        // Only iOS4 to iOS6 are offered, although the legacy download also maps iOS7 access
        // rights.
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceOS.iOS4.toString());
        options.addOption(MobileDeviceOS.iOS5.toString());
        options.addOption(MobileDeviceOS.iOS6.toString());
        return options;
    }

    /**
     * Legacy approach - returns the enrollment profile as a .mobileconfig file built for the profile's target iOS
     * version.
     */
    protected int respondToDownloadLegacy() {
        // Starts from the iOS4 rights, so a target iOS matching none of the branches below still
        // gets iOS4 rights.
        int accessRights = MDMAccessRightsHelper.getMdmAccessRights().getiOS4AccessRights();
        if (profile.getTargetiOS().equals(MobileDeviceOS.iOS4.toString())) {
            accessRights = MDMAccessRightsHelper.getMdmAccessRights().getiOS4AccessRights();
        } else if (profile.getTargetiOS().equals(MobileDeviceOS.iOS5.toString())) {
            accessRights = MDMAccessRightsHelper.getMdmAccessRights().getiOS5AccessRights();
        } else if (profile.getTargetiOS().equals(MobileDeviceOS.iOS6.toString())) {
            accessRights = MDMAccessRightsHelper.getMdmAccessRights().getiOS6AccessRights();
        } else if (profile.getTargetiOS().equals(MobileDeviceOS.iOS7.toString())) {
            accessRights = MDMAccessRightsHelper.getMdmAccessRights().getiOS7AccessRights();
        }
        try {
            MDMProfile config = MDMProfileFactory.createMDMProfile(accessRights, profile, DeviceType.IOS);
            // Writing is switched off on the config, and ConfigurationUtils writes it into the
            // response instead.
            config.setWriteProfileEnabled(false);
            try {
                // Clears any headers or buffered output already on the response, so the file is
                // the whole body; it must run before the header is set.
                response.reset();
                // The profile name goes into the filename as is, so quotes or other special
                // characters in it reach the header unchanged.
                response.setHeader("Content-Disposition",
                        "attachment;filename=\"" + profile.getName() + ".mobileconfig\"");
                ConfigurationUtils.writeToResponse(config, response, null, null, null);
            } catch (ConfigurationProfileException e) {
                // Exception thrown, no response for you.
            } catch (IOException e1) {
                // No response for you
            }
            // Returned even when writing failed; profile and IO errors here are dropped without
            // logging.
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;

        } catch (Exception e) {
            e.printStackTrace();
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
        }

    }

    /**
     * This method supports downloading the MDM enrollment configuration from the admin console. It will call in to the
     * EnrollmentWriter to write the enrollment profile of the profile's invitation to the response.
     */
    protected int respondToDownloadProfile() {
        // The header must be set before EnrollmentWriter writes the body, since headers can't
        // change once the response is committed.
        try {
            response.setHeader("Content-Disposition", "attachment;filename=\"" + profile.getName() + ".mobileconfig\"");
            // The true flag is passed straight to EnrollmentWriter; what it controls is decided
            // there.
            EnrollmentWriter.writeProfile(request, response, profile.getInvitation(), true);
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
        } catch (Exception e) {
            jamfLog.error(e, e);
            // A failure sends bad request, but part of the body may already have been written.
            return HttpServletResponse.SC_BAD_REQUEST;
        }
    }

    /**
     * Custom action to handle downloading the trust profile
     */
    @Override
    protected int respondToCustomAction() {
        // "Trust Profile" must match the action text exactly, case included; any other action goes
        // to the parent.
        if (userAction.equals("Trust Profile")) {
            return respondToTrustDownload();
        }
        return super.respondToCustomAction();
    }

    /**
     * This method supports downloading the MDM enrollment configuration from the admin console. Profiles set to use
     * IPCU are written the legacy way.
     */
    @Override
    protected int respondToDownload() {
        // Profiles not set to use IPCU go through EnrollmentWriter with their invitation; IPCU
        // profiles are built by the legacy MDMProfile path.
        if (!profile.isUseIPCU()) {
            return respondToDownloadProfile();
        } else {
            return respondToDownloadLegacy();
        }
    }

    /**
     * This method supports downloading the trust profile from the admin console. It will call in to the CAWriter
     * to generate a configuration blob for the Certificate Authority (the CA trust profile)
     */
    @Override
    protected int respondToTrustDownload() {
        try {
            // Uses a fixed filename, so every trust download is saved under the same name
            // whichever profile page it came from.
            response.setHeader("Content-Disposition", "attachment;filename=\"Trust Profile.mobileconfig\"");
            CAWriter.writeProfile(request, response);
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
        } catch (IOException e) {
            jamfLog.error(e, e);
            return HttpServletResponse.SC_BAD_REQUEST;
        }
    }
}
