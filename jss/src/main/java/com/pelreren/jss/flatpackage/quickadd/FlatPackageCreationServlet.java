/*
 * Serves a macOS enrollment package download for the invitation and login stored in the HTTP
 * session. doGet first checks that the invitation is valid and that the caller may enroll. It then
 * picks the account to embed, from a directory lookup by e-mail for e-mail invitations or by name
 * otherwise. It builds the package with QuickAddPackageBuilder and streams it into the response.
 * Only after the package is written does it clear the enrollment login and, for single-use
 * invitations, mark the invitation as downloaded.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.FlatPackage;
import com.pelreren.flatpackage.FlatPackageAlgorithmException;
import com.pelreren.flatpackage.FlatPackageXMLException;
import com.pelreren.jss.objects.appleconnect.AppleConnectHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationStatus;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.server.ArtifactVersionManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class FlatPackageCreationServlet extends HttpServlet {

    private static Logger jamfLog = Logger.getLogger(FlatPackageCreationServlet.class);
    private static final long serialVersionUID = -3926726732901572436L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        // Both values are read from the session, so an enrollment login and invitation selection
        // must already have been stored there; either may be null.
        Account user = (Account) (request.getSession()).getAttribute(AccountHelper.UserLoginType.OSXEnrollLogin.toString());      
        ComputerInvitation invite = (ComputerInvitation) request.getSession().getAttribute("osxEnrollmentInvitation");

        if (invite != null && invite.isValid()) {
            boolean isValidUser = false;
            if (user != null) {
                // The Computer instance only supplies its create-privilege name; sites lists the
                // sites where the user holds that privilege, and an empty list means none.
                Computer c = new Computer();
                List<Integer> sites = user.getSitesWithPrivileges(c.getPrivilegeCreate());
                // Any one of the three checks below is enough to accept a logged-in user.
                if (AppleConnectHelper.isEnabled()) {
                    isValidUser = true;
                }
                if (user.isDirectoryUser()) {
                    isValidUser = true;
                }
                if (!sites.isEmpty()) {
                    isValidUser = true;
                }
            } else if (invite != null && invite.isValid() && invite.getComputerInvitationType() == ComputerInvitationType.EMAIL) {
                //For email invitation creation...
                isValidUser = true;
            }


            Account outputUser = null;
            if (isValidUser) {

                // Figure out which user to use for the enrollment.
                if (invite.getComputerInvitationType() == ComputerInvitationType.EMAIL) {

                    // invite.getInvitationUser() is the user's e-mail address
                    outputUser = getUserFromEmail(invite.getInvitationUser());

                    // They may be trying to log in with an internal user who has no email. See if we can get that name
                    if (outputUser == null && SSOSettingsHelper.isSsoEnabledForEnrollment()) {
                        // The logged-in account is used only when SSO is enabled for enrollment;
                        // otherwise outputUser stays null and the package is built without an
                        // account.
                        outputUser = user;
                    }

                } else {
                    // Look up the invited user by name, falling back to the logged in user
                    outputUser = AccountHelper.getUserByName(invite.getInvitationUser(), true);
                    // For other invitation types the invited name is looked up first, and the
                    // logged-in account (possibly null for these types) is the fallback.
                    if (outputUser == null) {
                        outputUser = user;
                    }
                }

                try {
                    String osVersion = ArtifactVersionManager.getOSXVersionFromRequest(request);
                    String fileName = EnrollmentHelper.getEnrollment().getLocalizedEnrollmentProcessText(request).getQuickAddName();
                    // A blank localized name falls back to the default package file name.
                    if (fileName.trim().equals("")) {
                        fileName = "QuickAdd.pkg";
                    }
                    
                    FlatPackage pkg = QuickAddPackageBuilder.createEnrollmentPackage(invite, outputUser, osVersion, fileName);
                    // The package is written before any session or invitation changes, so an
                    // IOException here skips them: the login stays in the session and the
                    // invitation keeps its status.
                    pkg.writeToStream(response);
                    
                    HttpSession session = request.getSession();
                    // Removing the enrollment login means a further download needs a new login,
                    // unless the invitation is of the e-mail type.
                    session.removeAttribute(AccountHelper.UserLoginType.OSXEnrollLogin.toString());
                    // Invitations that allow several uses keep their status so they can be
                    // downloaded again.
                    if (!invite.isMultipleUsesAllowed()) {
                        ComputerInvitationHelper.updateInvitationLastAction(invite.getID(), ComputerInvitationStatus.PKGDOWNLOADED);
                    }
                    
                } catch (FlatPackageAlgorithmException e) {
                    // Package build errors are only logged, and the session login and invitation
                    // status are left as they were.
                    jamfLog.error(e);
                } catch (FlatPackageXMLException e) {
                    jamfLog.error(e);
                }
            } else {
                jamfLog.debug("Invalid User");
                // Invalidating the session also drops the stored invitation before the client is
                // sent back to the enroll page.
                request.getSession().invalidate();
                response.sendRedirect("enroll");
            }
        } else {
            // With no valid invitation, this branch logs one debug line and sends neither a body
            // nor a redirect.
            jamfLog.debug("FlatPackage no valid invitation");
        }



    }

    /**
     * Takes in string email and returns a Jamf Account entry matching
     * any user in directory service matching said email
     *
     * @param email the e-mail address to look up
     * @return Jamf Account entry matching the email address
     */
    private Account getUserFromEmail(String email) {

        Account outputUser = null;
        // The directory lookup result is turned into an Account, and null is returned when nothing
        // matches.
        LDAPObject o = LDAPLookupHelper.lookupUserByEmail(email);
        if (o != null) {
            outputUser = o.toAccount();
        }
        return outputUser;
    }



}
