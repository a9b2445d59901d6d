/*
 * Serves the iOS Self Service web clip for both GET and POST by finding the device, settling the
 * username, choosing one of four destinations and letting that destination write the response.
 * process resolves the device from the "udid" parameter or the session's "computerID", loads its
 * MDM commands and always sets a "username" request attribute, then getDestination picks DISABLED,
 * CATALOGXML, LOGIN or CATALOG. Three destinations include a JSP, while CATALOGXML marshals an
 * IOSSelfServiceXML through one lazily built JAXBContext shared by all requests. The session
 * attributes "username" and "computerID" carry state from one request to the next.
 */
package com.pelreren.jss.frontend.iosselfservice;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.frontend.iosselfservice.xml.IOSSelfServiceXML;
import com.pelreren.jss.objects.appleconnect.AppleConnectHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SelfServiceWebClipServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static Logger jamfLog = Logger.getLogger(SelfServiceWebClipServlet.class);
    /**
     * Built on first use by getJAXBContext; it stays null if creation fails, so the next call
     * tries again.
     */
    private static JAXBContext jaxbContext;

    /**
     * Each constant renders one outcome of getDestination for the request, response and possibly
     * null device passed in by process.
     */
    private enum IOSSelfServiceDestination {

        LOGIN {
            @Override
            public void processDestination(HttpServletRequest request, HttpServletResponse response, MobileDevice mobileDevice) throws ServletException, IOException {
                //check to see if Apple Connect is enabled
                if (AppleConnectHelper.isEnabled()) {
                    //log in and return to the servlet if we are successful
                    if (AppleConnectHelper.login(request, response, AccountHelper.UserLoginType.IOSSelfService)) {
                        // A successful Apple Connect login ends the method here, so the login page
                        // below is included only when Apple Connect is off or its login returns
                        // false.
                        return;
                    }
                }
                // The device is null for plain web access, and location data may be missing, so
                // both checks are needed before pre-filling the login form's username.
                if (mobileDevice != null && mobileDevice.getLocationInformation() != null) {
                    request.setAttribute("username", mobileDevice.getLocationInformation().getUsername());
                }
                request.getRequestDispatcher("/WEB-INF/frontend/iosselfservice/login.jsp").include(request, response);
            }
        },
        CATALOG {
            @Override
            public void processDestination(HttpServletRequest request, HttpServletResponse response, MobileDevice mobileDevice) throws ServletException, IOException {
                request.getRequestDispatcher("/WEB-INF/frontend/iosselfservice/catalog.jsp").include(request, response);
            }
        },
        DISABLED {
            @Override
            public void processDestination(HttpServletRequest request, HttpServletResponse response, MobileDevice mobileDevice) throws ServletException, IOException {
                // The 403 status is set before the include so the access-denied page goes out with
                // it.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                request.getRequestDispatcher("/WEB-INF/frontend/iosselfservice/accessDenied.jsp").include(request, response);
            }
        },
        CATALOGXML {
            @Override
            public void processDestination(HttpServletRequest request, HttpServletResponse response, MobileDevice mobileDevice) throws ServletException, IOException {
                // process always sets this attribute before dispatch, so it is never null here,
                // though it can be an empty string.
                generateXML(mobileDevice, (String) request.getAttribute("username"), response);
            }
        };

        public abstract void processDestination(HttpServletRequest request, HttpServletResponse response, MobileDevice mobileDevice) throws ServletException, IOException;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        /*Steps
         * 1 - Check if we know what device this is (getMobileDevice)
         * 1a - Fill MDM Commands if we found device
         * 2 - Check if we know what user is logged in (or returning to self service) (verifyUsername)
         * 3 - Check if there is a destination we should go to (getDestination)
         * 4 - Process the destination (processDestination)
         */
        MobileDevice d = getMobileDevice(request);
        // MDM commands are loaded only when a device was resolved; an unknown device skips this
        // step.
        if (d != null) MobileDeviceHelper.fillMDMCommands(d);
        // The account stored under the IOSSelfService login type's name; null when no one has
        // logged in this way, and getDestination treats null as not logged in.
        Account u = (Account) (request.getSession().getAttribute(AccountHelper.UserLoginType.IOSSelfService.toString()));
        // Username precedence: with login required, a session username wins; without login, a
        // non-blank username from the device's location data wins and is copied to the session;
        // otherwise the request parameter is used, and failing that an empty string.
        if (MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isRequireUsersToLogin() && request.getSession().getAttribute("username") != null) {
            request.setAttribute("username", request.getSession().getAttribute("username"));
        } else if (!MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isRequireUsersToLogin() && d != null && d.getLocationInformation() != null && StringUtils.isNotBlank(d.getLocationInformation().getUsername())) {
            request.setAttribute("username", d.getLocationInformation().getUsername());
            request.getSession().setAttribute("username", d.getLocationInformation().getUsername());
        } else if (request.getParameter("username") != null) {
            request.setAttribute("username", request.getParameter("username"));
        } else {
            request.setAttribute("username", "");
        }
        // Case-insensitive match on the model text; the attribute is set only when true, so its
        // absence means not an iPad.
        if (d != null && StringUtils.isNotBlank(d.getModel()) && d.getModel().toLowerCase().contains("ipad")) {
            request.setAttribute("isIPad", true);
        }
        // Runs after the username attribute is set, so login.jsp, catalog.jsp and the XML output
        // can all read it.
        getDestination(request, d, u).processDestination(request, response, d);
    }

    /**
     * The first matching rule wins. For example, an unknown device with web clip access allowed,
     * login required, no session account and a failed authentication falls past the first two
     * rules and gets LOGIN.
     */
    private IOSSelfServiceDestination getDestination(HttpServletRequest request, MobileDevice d, Account u) {
        //No self service if allow web clip access is false (AND they got here via the web, not from the constructed XML)
        if (d == null && !MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isAllowWebclipAccess()) {
            return IOSSelfServiceDestination.DISABLED;
        } else if (d != null && (!MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isRequireUsersToLogin() || (u != null)) && request.getRequestURI().contains("catalogxml")) {
            return IOSSelfServiceDestination.CATALOGXML;
            //If we require users to log in, and don't know who they are, take them to the login page
        } else if (MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isRequireUsersToLogin() && u == null && !verifyUsername(request)) {
            return IOSSelfServiceDestination.LOGIN;
            //Otherwise, take them to the catalog
        } else {
            return IOSSelfServiceDestination.CATALOG;
        }
    }

    /**
     * Authenticates the request as an IOSSelfService login and returns true only when an account
     * comes back. It keeps the session "username" in step: it is set to the account name on
     * success and removed on a null result or InvalidLoginParameters.
     */
    private boolean verifyUsername(HttpServletRequest request) {
        Account user;
        try {
            user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.IOSSelfService, false);
            if (user != null) {
                //If we are able to verify someone is that user, set their username to the username in the session
                request.getSession().setAttribute("username", user.getName());
            } else {
                //if we have a failed login, clear out the session and have them login instead
                request.getSession().removeAttribute("username");
            }
        } catch (InvalidLoginParameters e) {
            request.getSession().removeAttribute("username");
            return false;
        }
        return user != null;
    }

    /**
     * Synchronized so that concurrent first requests build only one context. A null return makes
     * the marshalling step in generateXML throw, which its catch turns into a 500.
     */
    private synchronized static JAXBContext getJAXBContext() {
        if (jaxbContext == null) {
            try {
                jaxbContext = JAXBContext.newInstance(IOSSelfServiceXML.class);
            } catch (JAXBException e) {
                jamfLog.error("Unable to create JAXB context for Self Service", e);
            }
        }
        return jaxbContext;
    }

    /**
     * Generates the iOS Self Service XML
     */
    private static void generateXML(MobileDevice md, String username, HttpServletResponse response) {
        // The device's self-service items, filtered for this username.
        AvailableSelfServiceObjects objects = MobileDeviceHelper.getDefaultInstance().getSelfServiceObjects(md, username);
        User user = UserHelper.getUserByUsername(username);
        // With no stored user, a transient User with only the username is built so that the VPP
        // invitation check below still has a user to check.
        if (user == null) {
            user = new User();
            user.setUsername(username);
        }
        // Pending VPP invitations put a placeholder app at the front of the app list as
        // NOT_INSTALLED, so IOSSelfServiceXML places it in one of its app lists.
        if (VPPInvitationUsageHelper.hasUnacceptedVppInvitations(user)) {
            MobileDeviceApp app = MobileDeviceApp.getMobileDeviceAppForPendingVppInvites();
            objects.addFirstIosApp(new AvailableSelfServiceObjects.DeployableWithStatus<>(app, AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED));
        }
        IOSSelfServiceXML ssXML = new IOSSelfServiceXML(objects, md);
        try {
            Marshaller jaxbMarshaller = getJAXBContext().createMarshaller();
            // Unformatted output keeps the XML compact.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            jaxbMarshaller.marshal(ssXML, response.getOutputStream());
        } catch (Exception e) {
            jamfLog.error("Unable to marshall content for Self Service", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Retrieves the mobile device using the passed parameters from the request or using the session variable
     */
    protected static MobileDevice getMobileDevice(HttpServletRequest request) {
        // A non-blank "udid" parameter is tried first; the session's "computerID" is only a
        // fallback when no device matches it.
        String deviceUDID = request.getParameter("udid");
        Integer deviceID = (Integer) request.getSession().getAttribute("computerID");
        MobileDevice d = null;
        if (StringUtils.isNotBlank(deviceUDID)) {
            d = MobileDeviceHelper.getDefaultInstance().getDeviceByUUID(deviceUDID);
        }
        if (d == null && deviceID != null) {
            d = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(deviceID);
        }
        // Saving the ID lets later requests without a udid, such as those to UpdateMDMProfile,
        // resolve the same device.
        if (d != null) {
            request.getSession().setAttribute("computerID", d.getID());
        }
        return d;
    }
}
