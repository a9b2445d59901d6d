package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.selfservice.SelfServiceSessionIdentifier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Decides which Self Service page a request gets, setting up the session's computer, signed-in
 * user and local username on the way.
 */
public class VerifyRequester2 {

    private static Logger jamfLog = Logger.getLogger(VerifyRequester2.class);

    /**
     * Page codes returned by verifyRequester.
     */
    public static final int LoginPage = 0;
    public static final int IndexPage = 1;
    public static final int NoAccessPage = 2;
    public static final int NotificationsPage = 3;

    public VerifyRequester2() {
    }

    /**
     * The computer lookup runs before any login handling, so an unknown machine gets NoAccessPage
     * even with valid credentials.
     */
    public int verifyRequester(HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession();

        String username = request.getParameter("username");
        String password = request.getParameter("password");
        String macAddress = request.getParameter("en0");
        String altMacAddress = request.getParameter("en1");
        String uuid = request.getParameter("uuid");

        boolean authenticatedThisRequest = false;

        if (username != null) {
            session.setAttribute("username", username);
        }

        ComputerShell computer = null;

        // step one, do we have a computer object associated yet?  We need one
        if (session.getAttribute("computer") == null) { // no, so find one
            // Looked up by UDID first, then the en0 MAC, then the en1 MAC.
            computer = ComputerHelper.getComputerByUDID(uuid);

            if (computer == null) { // we didn't find it using UUID.  Try using MAC
                computer = ComputerHelper.getComputerByMACAddress(macAddress);

                if (computer == null) { // we didn't find it using MAC.  TRY AGAIN!
                    computer = ComputerHelper.getComputerByMACAddress(altMacAddress);

                    if (computer == null) { // total failure!
                        return NoAccessPage;
                    }
                }
            }
            // Only a managed computer's ID is kept, so an unmanaged one is searched for again on
            // every request and counts as having no computer in step three.
            if(computer.isManaged())
                session.setAttribute("computer", computer.getID());

        } else { // yes, so get it
            computer = ComputerHelper.getComputerByID((Integer) session.getAttribute("computer"));
        }

        // step two: is this is a public, no-login web account?
        int userLoginLevel = SelfServiceHelper.getSelfService().getUserLoginLevel();

        // Level 0 rebuilds the user from the computer's location data on every request,
        // overwriting whoever was stored, so after a logout the user comes back on the next
        // request when location data exists.
        if (userLoginLevel == 0) { // user is never required, just log them in by username
            jamfLog.debug("Users do not need to authenticate.");
            if (computer != null && computer.getLocationInformation() != null) {
                Account ssu = new Account();
                ssu.setName(computer.getLocationInformation().getUsername());
                ssu.setRealname(computer.getLocationInformation().getRealname());
                if (StringUtils.isNotBlank(ssu.getName())) {
                    this.addUsernameIfRequired(request, session, ssu.getName());
                }
                session.setAttribute("selfServiceUser", ssu);
            }

        } else if (session.getAttribute("selfServiceUser") != null && SSOSettingsHelper.isSsoEnabledForOSX() && session.getAttribute("selfServiceSessionIdentifier") == null) {
            // SSO is enabled and no session identifier is attached yet
            Account selfServiceUser = (Account) session.getAttribute("selfServiceUser");
            // Runs on each request until an identifier is attached; if addUsernameIfRequired
            // cannot attach one, this repeats.
            this.addUsernameIfRequired(request, session, selfServiceUser.getName());
            
        } else if (session.getAttribute("selfServiceUser") != null) {
            jamfLog.debug("Users is authenticated.");

            // they are already logged in, so fall through.

        } else if (userLoginLevel == 1
                   && request.getParameter("anonymous") != null
                   && request.getParameter("anonymous").equals("true")) { // is anonymous
            Account ssu = new Account();
            ssu.setName("anonymous");
            ssu.setRealname("Anonymous User");
            session.setAttribute("selfServiceUser", ssu);
        } else if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) { // attempt to authenticate the user
            try {
                Account user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.OSXSelfService, false);

                if (user != null) {
                    session = request.getSession();
                    authenticatedThisRequest = true;
                    // The password is cleared before the account is stored in the session.
                    user.setPassword("");
                    session.setAttribute("selfServiceUser", user);
                    this.addUsernameIfRequired(request, session, username);
                } else {
                    request.setAttribute("loginFailed", "true");
                }
            } catch (InvalidLoginParameters e) {
                jamfLog.error("Invalid Login Parameters", e);
            }
        }

        // default to the index page (if it is showing that is dictated by prior rules)
        int returnPage = this.getIndexOrNotificationPage(request);

        // step three: look for something to do

        // if the person has no access rights, send them to a login page
        if (userLoginLevel == 2 && session.getAttribute("selfServiceUser") == null) {
            returnPage = LoginPage;
        } else if (userLoginLevel == 1 && session.getAttribute("selfServiceUser") == null) {
            returnPage = this.getIndexOrNotificationPage(request);
        } // if they are logged out, log them out and send them to the login page
        else if (!authenticatedThisRequest && request.getRequestURI().endsWith("logout")) {
            logout(session);
            // Level 1 allows browsing without login, so it stays on the index instead of the login
            // page.
            if (userLoginLevel != 1) {
                return LoginPage;
            }
            returnPage = this.getIndexOrNotificationPage(request);
        } else if (session.getAttribute("computer") == null && session.getAttribute("selfServiceUser") == null) {
            returnPage = NoAccessPage;
        }

        // parse and remember the username who is logged in locally
        if (session.getAttribute("localUsername") == null) {
            String localUser = null;
            localUser = request.getParameter("localUsername");

            UserPushToken.lookupUserTokensForDeviceAndUsername(computer, localUser);
            session.setAttribute("localUsername", localUser);
        }
        return returnPage;
    }

    private int getIndexOrNotificationPage(HttpServletRequest request) {
        if (request.getRequestURI().endsWith("notifications")) {
            return NotificationsPage;
        } else {
            return IndexPage;
        }

    }

    /**
     * remove the self service login attributes from the session
     */
    private void logout(HttpSession session) {
        session.removeAttribute("username");
        session.removeAttribute("selfServiceUser");
    }

    /**
     * Attaches a session identifier for the computer's UDID and this username. Needs a managed
     * computer ID in the session and a non-blank ssVersion, taken from the request first, else the
     * session; otherwise does nothing.
     */
    protected void addUsernameIfRequired(HttpServletRequest request, HttpSession session, String username) {

        String version = request.getParameter("ssVersion") != null ? request.getParameter("ssVersion") : (String) session.getAttribute("ssVersion");
        Integer computerID = (Integer) session.getAttribute("computer");

        if (computerID != null && StringUtils.isNotBlank(version)) {
            ComputerShell shell = ComputerHelper.getComputerByID(computerID);
            String udid = (shell == null) ? null : shell.getUdid();
            if (udid != null) {
                SelfServiceSessionIdentifier sssi = new SelfServiceSessionIdentifier(udid, username);
                sssi.attachToSession(session);
            }
        }
    }
}
