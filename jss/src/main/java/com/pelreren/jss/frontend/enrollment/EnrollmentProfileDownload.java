/*
 * Handles a POST that downloads an enrollment profile. It reads the ID from the request and the
 * account from the session, and loads the profile through MobileDeviceEnrollmentProfileHelper for
 * that account. It picks MDM access rights that match the profile's targeted iOS version, then
 * builds an iOS MDMProfile through MDMProfileFactory and streams it to the response through
 * ConfigurationUtils.
 */
package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.enrollment.EnrollmentWriter;
import com.pelreren.jss.mdm.enrollment.MDMProfile;
import com.pelreren.jss.mdm.enrollment.MDMProfileFactory;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRightsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ConfigurationUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Sends a device enrollment profile, selected by the "profileID" request parameter,
 * to the logged-in account as a .mobileconfig attachment.
 */
public class EnrollmentProfileDownload extends HttpServlet {
    private static final Logger jamfLog = Logger.getLogger(EnrollmentProfileDownload.class);
    private static final long serialVersionUID = 1L;

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession();

        // A missing parameter also ends up as -1, because Integer.parseInt throws
        // NumberFormatException for null as well as for non-numeric text.
        String tetheredIDString = request.getParameter("profileID");
        int tetheredID = -1;
        try {
            tetheredID = Integer.parseInt(tetheredIDString);
        } catch (NumberFormatException e) {
            //do nothing
        }
        // The attribute is null when nobody is logged in, and the next check stops the request in
        // that case.
        Account u = (Account) session.getAttribute("user");

        if (tetheredID == -1 || u == null) {
            jamfLog.warn("Unable to download profile with ID " + tetheredID);
            // Only a warning is logged; nothing is written to the response, so the client gets an
            // empty reply.
            return;
        }

        EnrollmentProfile profile = MobileDeviceEnrollmentProfileHelper.getInstance().read(tetheredID, u);
        if (profile != null) {
            // The iOS4 rights are the default, so a target string that matches none of the four
            // versions, such as an empty one, still gets iOS4 rights.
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
                // don't write profile remotely
                config.setWriteProfileEnabled(false);
                // The profile name becomes the file name as it stands; a profile named "Staff"
                // downloads as Staff.mobileconfig.
                response.setHeader("Content-Disposition", "attachment;filename=\"" + profile.getName() + ".mobileconfig\"");
                ConfigurationUtils.writeToResponse(config, response, null, null, null);
            } catch (ConfigurationProfileException e) {
                // A failure is only logged; by then the Content-Disposition header may already be
                // set, but no profile body is written.
                jamfLog.error(e, e);
            }
        } else {
            profile = MobileDeviceEnrollmentProfileHelper.getInstance().read(tetheredID, u);
            if (profile != null) {
                try {
                    EnrollmentWriter.writeProfile(request, response, profile.getInvitation(), true);
                } catch (Exception e) {
                    jamfLog.error(e, e);
                }
            }
        }
    }
}
