package com.pelreren.jss.frontend.iosselfservice;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.enrollment.MDMProfile;
import com.pelreren.jss.mdm.enrollment.MDMProfileFactory;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRights;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRightsHelper;
import com.pelreren.jss.utils.ConfigurationUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Serves a fresh MDM profile for the requesting device. Its access rights are chosen for the
 * device's model identifier, OS build and personal flag.
 */
public class UpdateMDMProfile extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static Logger jamfLog = Logger.getLogger(UpdateMDMProfile.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        //Get the MobileDevice for the request
        MobileDevice md = SelfServiceWebClipServlet.getMobileDevice(request);
        //If we have a MobileDevice
        if (md != null) {
            //Get the MDMAccessRights object from the JSS instance
            MDMAccessRights rights = MDMAccessRightsHelper.getMdmAccessRights();
            //Get the access rights to use for the mobile device's model and software version
            int newAccessRights = rights.getAccessRightsForBuild(md.getModelIdentifier(), md.getOperatingSystemBuild(), md.isPersonal());
            // The profile is written before the device's stored rights change, so a failure
            // creating it leaves the stored rights untouched.
            try {
                //Create and write out the MDM profile
                MDMProfile config = MDMProfileFactory.createMDMProfile(newAccessRights, null, DeviceType.IOS);
                ConfigurationUtils.writeToResponse(config, response, null, null, md);
                //Update the mobile device's access rights now - if the profile is installed (and will allow updates to the software version in MDM) these will take effect
                md.setMdmAccessRights(newAccessRights);
                md.update(null);
            } catch (ConfigurationProfileException e) {
                jamfLog.error("Error creating MDM profile for update", e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            //If we don't have a MobileDevice, we should return a 400 status code
            jamfLog.warn("Couldn't find mobile device necessary to update MDM profile");
            // Sent when neither the udid parameter nor the session identifies a device.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
