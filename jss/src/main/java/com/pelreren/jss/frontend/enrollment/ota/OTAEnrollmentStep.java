/*
 * Base class for one stage of an over-the-air enrollment. It holds the servlet request and
 * response, the CMS request, the parsed payload and a device helper, and the controller drives it
 * through shouldProcessStep and then processStep or processRejection. processDevice is the shared
 * save routine: it finds or creates the device by UDID, copies identity fields from the payload,
 * applies the location, purchasing, user, site and attachment data supplied by the helper, and
 * saves through the helper. A subclass must set the payload with setPlist before processDevice
 * runs.
 */
package com.pelreren.jss.frontend.enrollment.ota;

import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.MDMEnrollmentDeviceHelper;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRightsHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

public abstract class OTAEnrollmentStep
{
    private static final Logger jamfLog = Logger.getLogger(OTAEnrollmentStep.class);
    private final HttpServletRequest request;

    private final HttpServletResponse response;

    private final CMSSignedData requestData;

    private DefaultData plist;

    private final MDMEnrollmentDeviceHelper<? extends MDMEnrollable> helper;

    public OTAEnrollmentStep(HttpServletRequest request, HttpServletResponse response, CMSSignedData requestData, MDMEnrollmentDeviceHelper<? extends MDMEnrollable> helper)
    {
        this.request = request;
        this.response = response;
        this.requestData = requestData;
        this.helper = helper;
    }

    public abstract boolean shouldProcessStep();

    public abstract void processStep() throws IOException, ServletException;

    /**
     * The default rejection writes nothing, leaving the response at the servlet container's
     * defaults.
     */
    public void processRejection() throws IOException, ServletException
    {
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public CMSSignedData getRequestData()
    {
        return requestData;
    }

    public byte[] getUnsigedRequestData()
    {
        // The signed content bytes exactly as sent, before any property list parsing.
        return (byte[])requestData.getSignedContent().getContent();
    }

    public void setPlist(DefaultData plist)
    {
        this.plist = plist;
    }

    public DefaultData getPlist()
    {
        return plist;
    }

    public MDMEnrollmentDeviceHelper<? extends MDMEnrollable> getHelper()
    {
        return helper;
    }

    protected boolean processDevice()
    {
        // Reads the payload unconditionally, so plist must already be set.
        String udid = (String)plist.get("UDID");
        boolean exists = true;

        MDMEnrollable device = getHelper().getDeviceByUDID(udid);
        // Only a new device gets the UDID assigned; an existing one keeps its record and has the
        // fields below overwritten.
        if (device == null)
        {
            exists = false;
            device = getHelper().createNewDevice();
            device.setUdid(udid);
        }

        String product = (String)plist.get("PRODUCT");

        device.setModelIdentifier(product);
        device.setSerialNumber((String)plist.get("SERIAL"));
        String osBuild = (String)plist.get("VERSION");
        device.setOperatingSystemBuild(osBuild);
        // Only mobile devices carry the personal flag, while the access-rights lookup that follows
        // uses the helper's flag for every device type.
        setPersonal(device);

        // get MDM access rights for the device's model and build
        device.setMdmAccessRights(MDMAccessRightsHelper.getMdmAccessRights().getAccessRightsForBuild(product, osBuild, getHelper().isPersonal()));

        // set the location information

        LocationInformation li = getHelper().getLocationInformation();

        // When keep-existing is off, a non-null helper location replaces the device's, and a
        // $SERIALNUMBER placeholder is left as it is.
        if (getHelper().isKeepExistingLocationInformation())
        {
            // An existing device that already has any location data keeps it, overriding the
            // helper's.
            if (exists && device.getLocationInformation().isAnyInformationPresent())
            {
                jamfLog.debug("Setting previous location information");
                li = device.getLocationInformation();
            }
            else if ((exists && !device.getLocationInformation().isAnyInformationPresent() || !exists) && li != null && li.getUsername() != null && li.getUsername().contains("$SERIALNUMBER"))
            {
                // The first clause of the test above always holds once the previous branch has
                // failed, so only the username decides. The whole username is replaced, not just
                // the placeholder: a helper username of "user-$SERIALNUMBER" becomes "ABC123" for
                // serial ABC123.
                jamfLog.debug("Setting serial number");
                li.setUsername(device.getSerialNumber());
            }
            else
            {
                jamfLog.debug("Location information not set. Location information null: " + (li == null) + ", Device exists: " + exists + ", Device location present: " + device.getLocationInformation().isAnyInformationPresent());
            }
        }

        if (li != null)
            device.setLocationInformation(li);

        // set the purchasing information
        PurchasingInformation pi = getHelper().getPurchasingInformation();
        // Empty purchasing data is not applied, so it cannot blank out what the device already
        // has.
        if (pi != null && !pi.isEmpty())
            device.setPurchasingInformation(pi);

        // The helper is notified before the save; exists chooses update or create.
        getHelper().aboutToUpdate();
        // save the device
        if (exists)
            getHelper().update();
        else
            getHelper().create();

        // create the user if needed and link it to the device
        if (UserHelper.hasUserMigrationOccurred() && li != null && !StringUtils.isBlank(li.getUsername()))
        {
            // Only after user migration and with a non-blank username. The user is looked up by
            // name, created from the location data if missing, then linked through the helper with
            // the same location data.
            User user = UserHelper.getUserByUsername(li.getUsername());
            if (user == null)
            {
                user = li.toUser();
                user.create(null);
            }
            getHelper().updateUser(user, li);
        }

        Site s = getHelper().getSite();
        // A new device always gets the helper's site; an existing one only when keep-existing site
        // membership is off. The user linked to the saved object is added to the same site unless
        // the site ID is -1.
        if ((!exists || !getHelper().isKeepExistingSiteMembership()) && s != null)
        {
            SiteHelper.updateSiteForObject(getHelper().getFinalObject(), new Site[] { s });
            User user = UserHelper.getUserForObject(getHelper().getFinalObject());
            if (user != null && s.getID() != -1)
                SiteHelper.addSiteToObject(user, s.getID());
        }

        // removeAll below changes the list the helper returned. Attachments already on the device
        // are dropped by equality so each is assigned once, and the device's own list is then
        // extended with the newly assigned ones.
        List<FileAttachment> attachments = getHelper().getAttachments();
        if (attachments != null)
        {
            // strip out from the list the attachments that are already assigned
            // to the device
            attachments.removeAll(device.getAttachments());
            // go through and assign all the remaining attachments
            FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
            for (FileAttachment fa : attachments)
            {
                fileAttachmentHelper.assignAttachmentToObject(fa, getHelper().getFinalObject());
            }
            device.getAttachments().addAll(attachments);
        }

        // Always true here; the shown processStep methods test it before writing the profile.
        return true;
    }

    private void setPersonal(MDMEnrollable device)
    {
        // Devices other than MobileDevice are left untouched.
        if (device instanceof MobileDevice)
        {
            MobileDevice md = (MobileDevice)device;
            md.setPersonal(getHelper().isPersonal());
        }
    }
}
