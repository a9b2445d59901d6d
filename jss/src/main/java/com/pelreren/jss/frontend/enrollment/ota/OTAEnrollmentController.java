/*
 * Servlet entry point for device enrollment traffic. Every HTTP method reads the whole body as CMS
 * signed data, tags the request with an enrollment kind taken from the servlet path, and builds
 * the matching OTAEnrollmentStep, which is then asked shouldProcessStep and either run or told to
 * reject. User-initiated and tethered enrollments span two requests, tracked by a marker in the
 * HTTP session: the first request gets a SCEP step and sets the marker, and the next gets the MDM
 * profile step and clears it. Any exception clears the marker and answers 500.
 */
package com.pelreren.jss.frontend.enrollment.ota;

import com.pelreren.jss.frontend.enrollment.MobileDeviceEnrollmentHelper;
import com.pelreren.jss.frontend.enrollment.cloud.ComputerDEPEnrollmentHelper;
import com.pelreren.jss.frontend.enrollment.cloud.DEPEnrollmentHelper;
import com.pelreren.jss.frontend.enrollment.cloud.DEPEnrollmentStep;
import com.pelreren.jss.frontend.enrollment.cloud.MobileDeviceDEPEnrollmentHelper;
import com.pelreren.jss.frontend.enrollment.configurator.ConfiguratorEnrollmentStep;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramDevice;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramDeviceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestageHelper;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

public class OTAEnrollmentController extends HttpServlet
{
    /**
     * Request attribute names set by markEnrollmentType and read by determineStep. OTAEnrollment
     * is set but never read; such requests reach determineStep's last branch.
     */
    public static final String UserInitiatedEnrollment = "UserInitiatedEnrollment";
    public static final String OTAEnrollment = "OTAEnrollment";
    public static final String CloudEnrollment = "CloudEnrollment";
    public static final String ConfiguratorEnrollment = "ConfiguratorEnrollment";
    private static final long serialVersionUID = 1L;
    private static final Logger jamfLog = Logger.getLogger(OTAEnrollmentController.class);
    /**
     * Session attribute name, also stored as its own value; only its presence is tested.
     */
    public static final String SESSION_MARKER = "MDM_SESSION_MARKER";

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doProcess(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doProcess(request, response);
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doProcess(request, response);
    }

    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doProcess(request, response);
    }

    protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            // The body must be a CMS SignedData structure; anything else makes the constructor
            // throw and ends in the 500 branch below.
            byte[] contents = IOUtils.toByteArray(request.getInputStream());
            CMSSignedData signedData = new CMSSignedData(contents);
            // Must come before determineStep, which picks its branch from the attributes set here.
            markEnrollmentType(request);
            OTAEnrollmentStep s = determineStep(request, response, signedData);
            //process the OTA Enrollment Step
            if (s.shouldProcessStep())
                s.processStep();
            else
                s.processRejection();
        }
        catch (Exception e)
        {
            // Clearing the marker means a client whose request failed mid-flow starts again at the
            // SCEP stage on its next request instead of skipping it.
            unmarkSession(request);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            jamfLog.error(e, e);
        }
    }

    private OTAEnrollmentStep determineStep(HttpServletRequest request, HttpServletResponse response, CMSSignedData signedData)
    {

        if (request.getAttribute(CloudEnrollment) != null)
        {
            // The signed payload is a property list; its SERIAL value is looked up among
            // DEP-registered devices.
            DefaultData data = new DefaultData((byte[])signedData.getSignedContent().getContent());
            String serialNumber = (String)data.get("SERIAL");
            DeviceEnrollmentPrestage prestage = getPrestage(serialNumber);

            // A device with no DEP record or prestage, or whose lookup failed, is handled as a
            // Configurator enrollment, using the same invitation lookup as the Configurator path.
            if (prestage == null)
            {
                // no prestage for this device, fall back to configurator enrollment
                MobileDeviceInvitation invitation = OTAEnrollmentController.getInvitation(request, signedData);
                return new ConfiguratorEnrollmentStep(request, response, signedData, new MobileDeviceEnrollmentHelper(request, invitation));
            }
            else
            {
                DEPEnrollmentHelper<?> helper;
                // Only computer prestages get the parsed payload passed along; every other
                // prestage type is treated as a mobile device.
                if (prestage instanceof ComputerPrestage)
                    helper = new ComputerDEPEnrollmentHelper(prestage, request, data);
                else
                    helper = new MobileDeviceDEPEnrollmentHelper(prestage, request);
                return new DEPEnrollmentStep(request, response, signedData, helper);
            }
        }
        else if (request.getAttribute(ConfiguratorEnrollment) != null)
        {
            MobileDeviceInvitation invitation = OTAEnrollmentController.getInvitation(request, signedData);
            MobileDeviceEnrollmentHelper helper = new MobileDeviceEnrollmentHelper(request, invitation);
            return new ConfiguratorEnrollmentStep(request, response, signedData, helper);
        }
        else if (request.getAttribute(UserInitiatedEnrollment) != null)
        {
            MobileDeviceInvitation invitation = OTAEnrollmentController.getInvitation(request, signedData);
            UserInitiatedHelper helper = new UserInitiatedHelper(invitation);
            // Two-request flow. Request one finds no marker, sets it and returns the SCEP step;
            // request two finds it, clears it and returns the MDM step; a third starts over with
            // SCEP. The marker lives in the session, so the client must keep the same session
            // between requests.
            if (!hasBeenMarked(request))
            {
                markSession(request);
                return new UserInitiatedSCEPStep(request, response, signedData, helper, invitation);
            }
            else
            {
                unmarkSession(request);
                return new UserInitiatedMDMStep(request, response, signedData, helper, invitation);
            }
        }
        else
        {
            // The CHALLENGE value selects the enrollment profile; when the lookup fails, ep is
            // null and is still handed to the helper and the step.
            EnrollmentProfile ep = getEnrollmentProfile(signedData);
            TetheredEnrollmentHelper helper = new TetheredEnrollmentHelper(ep);
            if (!hasBeenMarked(request))
            {
                markSession(request);
                return new TetheredProfileSCEPStep(request, response, signedData, helper, ep);
            }
            else
            {
                unmarkSession(request);
                return new MDMProfileEnrollmentStep(request, response, signedData, helper);
            }
        }
    }

    /**
     * The path the device was sent to names the kind of enrollment that determineStep reads:
     * /cloudenroll (DEP), /configuratorenroll, /enroll/profile (user-initiated, EnrollmentWriter)
     * and /otaenroll/ (tethered).
     */
    private static void markEnrollmentType(HttpServletRequest request)
    {
        String path = request.getServletPath();
        // The first two paths match by prefix and the user-initiated path must match exactly, so a
        // path such as /enroll/profile/x takes the tethered branch.
        if (path.startsWith("/cloudenroll"))
            request.setAttribute(CloudEnrollment, Boolean.TRUE);
        else if (path.startsWith("/configuratorenroll"))
            request.setAttribute(ConfiguratorEnrollment, Boolean.TRUE);
        else if (path.equals("/enroll/profile"))
            request.setAttribute(UserInitiatedEnrollment, Boolean.TRUE);
        else
            request.setAttribute(OTAEnrollment, Boolean.TRUE);
    }

    private boolean hasBeenMarked(HttpServletRequest request)
    {
        // getSession() creates a session when none exists, so the first request of a flow always
        // starts one.
        return request.getSession().getAttribute(SESSION_MARKER) != null;
    }

    private void markSession(HttpServletRequest request)
    {
        request.getSession().setAttribute(SESSION_MARKER, SESSION_MARKER);
    }

    private void unmarkSession(HttpServletRequest request)
    {
        request.getSession().removeAttribute(SESSION_MARKER);
    }

    private static EnrollmentProfile getEnrollmentProfile(CMSSignedData signedData)
    {
        EnrollmentProfile ep = null;
        try
        {
            // Any exception from parsing the payload or from the lookup is logged and turned into
            // a null profile.
            ep = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByInvitation(getChallenge(signedData));
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        return ep;
    }

    private static String getChallenge(CMSSignedData signedData)
    {
        // Parses the signed payload again on each call; a missing key gives null.
        DefaultData data = new DefaultData((byte[])signedData.getSignedContent().getContent());
        return (String)data.get("CHALLENGE");
    }

    private static MobileDeviceInvitation getInvitation(HttpServletRequest request, CMSSignedData signedData)
    {
        HttpSession session = request.getSession();
        // Sources in priority order: the CHALLENGE in the signed payload, then an invitation
        // stored earlier in this session, then an invitation request parameter.
        String invitation = getChallenge(signedData);
        if (StringUtils.isBlank(invitation))
            invitation = (String)session.getAttribute("invitation");
        if (StringUtils.isBlank(invitation))
            invitation = request.getParameter("invitation");
        if (StringUtils.isNotBlank(invitation))
        {
            // Stored back in the session so later requests in the same session find it even
            // without a CHALLENGE or parameter. If all three sources are blank the result is null.
            session.setAttribute("invitation", invitation);
            return MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitationString(invitation);
        }
        return null;
    }

    private static DeviceEnrollmentPrestage getPrestage(String serialNumber)
    {
        DeviceEnrollmentProgramDevice device = null;
        DeviceEnrollmentPrestage prestage = null;
        try
        {
            device = DeviceEnrollmentProgramDeviceHelper.getDeviceBySerialNumber(serialNumber);
            // A serial unknown to the DEP device records means no prestage.
            if (device == null)
                return null;
            // IOS devices get a mobile device prestage; any other device type is looked up as a
            // computer prestage.
            if (device.getDeviceType() == DeviceType.IOS)
            {
                prestage = MobileDevicePrestageHelper.getPrestageForDevice(device);
            }
            else
            {
                prestage = ComputerPrestageHelper.getPrestageForDevice(device);
            }
            // If this call throws, the catch still returns the prestage found above. A lookup that
            // throws earlier yields null, and so the Configurator fallback.
            prestage.getLocationInformation().forceChangeOn();
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        return prestage;
    }
}
