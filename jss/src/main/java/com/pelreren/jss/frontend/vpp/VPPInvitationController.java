/*
 * Serves the invitation pages for GET and POST alike, choosing which JSP to include from the
 * invitation string, the session login and any submitted username and password. processRequest
 * resolves the invitation and the logged-in account or user. It then picks one page by priority:
 * requirements not met, access denied, login, the invitations landing page, or a single
 * invitation. proceedWithInvitation moves the invitation's last action forward and sets request
 * attributes (invite URL, failure text, device flag) that invitation.jsp reads. Without an
 * invitation parameter, the landing page lists, for each admin account, the user's invitation with
 * its program licenses.
 */
package com.pelreren.jss.frontend.vpp;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationLastAction;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VPPInvitationController extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(VPPInvitationController.class);

	/**
	 * Prefix for every included JSP. The trailing slash lets page names be appended directly.
	 */
	protected static final String PATH_TO_VPP_INVITATION_JSPS = "/WEB-INF/frontend/vppinvitation/";

	public static final String ATTRIBUTE_NAME_INVITE_URL = "inviteURL";
	/**
	 * Used both as the request parameter name and as the request attribute that carries the
	 * invitation UID to the page.
	 */
	public static final String ATTRIBUTE_NAME_INVITE_STRING = "invitation";

	/**
	 * Text that invitation.jsp shows when it cannot offer a link or when the invitation is in an
	 * unusable state.
	 */
	public static final String ATTRIBUTE_NAME_FAILURE_REASON = "errorText";

	/**
	 * Boolean attribute that tells invitation.jsp whether the invited user has any mobile device.
	 */
	public static final String ATTRIBUTE_NAME_HAS_DEVICE_ASSIGNED = "ATTRIBUTE_NAME_HAS_DEVICE_ASSIGNED";
	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		VPPInvitationUsage invitationUsage = null;
		Account account = null;

		String invitationID = request.getParameter(ATTRIBUTE_NAME_INVITE_STRING);

		log.debug("invitation: " + invitationID);

		// An empty parameter skips the lookup, but because it is not null it does not count as the
		// landing case, so it ends at access denied.
		boolean requestHasAnInvitationID = (invitationID!=null && !invitationID.isEmpty());
		if(requestHasAnInvitationID){
			invitationUsage = VPPInvitationUsageHelper.getInvitationByInvitationString(invitationID);
		}

		// This check wins over every other page in the dispatch below, even after a successful
		// login.
		boolean shouldDrawRequirementsNotMet = !VPPAdminAccountHelper.isAdminAccountConfigured();

		boolean shouldDrawLogin = false;

		boolean shouldRedirectLanding = (invitationID==null);

		boolean shouldDrawAccessDenied =  (invitationUsage==null) && !shouldRedirectLanding;

		HttpSession session = request.getSession();
		// The landing page accepts an existing self-service login of either type. An invitation
		// link reuses only a login made for invitations.
		if (shouldRedirectLanding) {
			account = (Account)session.getAttribute(AccountHelper.UserLoginType.OSXSelfService.toString());
			if (account == null) {
				account = (Account)session.getAttribute(AccountHelper.UserLoginType.IOSSelfService.toString());
			}
		} else {
			account  = (Account)session.getAttribute(AccountHelper.UserLoginType.VPPInvitation.toString());	
		}

		User user = null;

		// Login is needed for the landing page, for an unknown invitation, and for an invitation
		// that requires it. Otherwise the user comes from the VPP user account linked to the
		// invitation.
		if(shouldRedirectLanding || invitationUsage == null || invitationUsage.getInvitation().isLoginRequired()){
			if(user == null){
				String username = request.getParameter("username");
				String password = request.getParameter("password");
				// Submitted credentials are always authenticated as an invitation login. If that
				// fails, account keeps the session value read above.
				if(username!=null&&password!=null){
					try {
						account = AccountHelper.authenticate(request, AccountHelper.UserLoginType.VPPInvitation, false);
					} catch (InvalidLoginParameters e) {
						log.error("User could not be authenticated");
						log.debug("User could not be authenticated", e);
					}
				}else{
					// Without credentials, a username stored in the session can still identify the
					// user.
					username = (String) session.getAttribute("username");
					if(username!=null){

						user = UserHelper.getUserByUsername(username);
					}
				}

				// With neither a user nor an account, the login page is drawn. An account takes
				// precedence: its name is resolved to a user, replacing any match from the session
				// username.
				if(user==null&&account==null){
					shouldDrawLogin = true;

				} else if (account!=null) 
				{
					user =  UserHelper.getUserByUsername(account.getName());
				}
			}
		}else{
			//no login required
			VPPUserAccount linkedAccount = VPPInvitationUsageHelper.getVPPUserForInviteID(invitationUsage.getID());
			// When no VPP user account is linked, user stays null and is passed on as null.
			if (linkedAccount != null) {
				user = UserHelper.getUserById(linkedAccount.getUserObjectId());
			}
		}


		// Order matters here. An unknown invitation shows access denied even when a login would
		// also be needed, and the login page comes before both content pages.
		if(shouldDrawRequirementsNotMet){



			request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "requirementsNotMet.jsp").include(request, response);

		}else if(shouldDrawAccessDenied){ 

			request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "accessDenied.jsp").include(request, response);

		}else if(shouldDrawLogin){

			//draw the login

			if(!shouldRedirectLanding){

				// Done only for a real invitation, because the landing login has no invitation to
				// prefill from or mark as viewed.
				setUsernameAttributeSoUserDoesntHaveToTypeItInIfPossible(invitationUsage, request);

				// Only the first view moves the last action away from None, so later views never
				// overwrite a state that has moved further.
				if(invitationUsage.getLastAction() == VPPInvitationLastAction.None){

					VPPInvitationUsageHelper.updateInvitationLastAction(invitationUsage, VPPInvitationLastAction.UserViewedLoginPage);
				}

			}

			request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "vppInvitationLogin.jsp").include(request, response);

		}else if(shouldRedirectLanding){

			proceedWithInvitationsLanding(user, request, response);

		}else{

			proceedWithInvitation(invitationUsage, user, request, response);

		}
	}


	/**
	 * 
	 * Normal workflow 
	 */
	protected void proceedWithInvitation(VPPInvitationUsage invitationUsage, User user, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Each case only sets request attributes, updates the last action or clears the invitation
		// login. invitation.jsp is included after the switch for every case.
		switch(invitationUsage.getLastAction()){
		// An invitation that is already associated cannot be used again.
		case VPPUserAssociated: 
			request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Invitation already used.");

			break;
		case UserClickedVPPAssociationURL: 
		case VPPUserRegistered:
			//We need to check if the admin account is the same

			VPPUserAccount inviteAccount = VPPInvitationUsageHelper.getVPPUserForInviteID(invitationUsage.getID());

			//check to see if the current user is the user in the account
			if (inviteAccount != null) {
				// The linked user is read by ID so that its username can be compared with the
				// logged-in user.
				User existingAccountUser = new User();
				existingAccountUser.setID(inviteAccount.getUserObjectId());
				existingAccountUser = (User)existingAccountUser.read(null);

				// 21 selects the user's mobile devices
				boolean hasDeviceAssigned = !UserHelper.getObjectsForUser(user, ObjectConstants.TYPE_MOBILE_DEVICE).isEmpty();
				// Set before the ownership check, so the page gets the flag whether or not the
				// link is shown.
				request.setAttribute(ATTRIBUTE_NAME_HAS_DEVICE_ASSIGNED, hasDeviceAssigned);

				// The link is offered only when the linked username matches the current user's
				// name, ignoring case, and the VPP user belongs to the invitation's admin account.
				boolean sameAccountIsLoggedIn = (existingAccountUser.getUsername().equalsIgnoreCase(user.getName()) && inviteAccount.getAdminAccountID() == invitationUsage.getInvitation().getVppAdminAccountID());
				if (sameAccountIsLoggedIn)
				{
					//display the link button
					request.setAttribute(ATTRIBUTE_NAME_INVITE_URL, inviteAccount.getItunesInviteURL());	
				} else {

					request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Invitation belongs to someone else.");	
				}
			} else {

				log.error("VPP invitation with Apple VPP user registered but no known LDAP or JSS users.");
				request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Something went wrong. Please contact your IT administrator.");
			}
			break;

		case UserViewedLoginPage:
		case EmailSent:
		case MDMSent:
		case EmailFailed:
		case CreatedWithAPI:
			// These earlier states are advanced to UserLoggedIn and then fall through, so reaching
			// this page counts as logging in.
			VPPInvitationUsageHelper.updateInvitationLastAction(invitationUsage, VPPInvitationLastAction.UserLoggedIn);
			//fallthrough
		case UserLoggedIn:
			//fallthrough
		case VPPUserRegistrationFailed :
			// The logged-in user must be the invited user. On a mismatch the invitation login is
			// removed from the session, so a different account can sign in.
			if ((user!=null) && (user.getID() == invitationUsage.getUserId())) {

				VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), invitationUsage.getInvitation().getVppAdminAccountID());

				// Without a VPP user account for this user and admin account, neither a URL nor a
				// failure text is set.
				if (vppUser!=null) {

					if (vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated) {

						//user has been associated, no action required
						request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Your account setup is already complete.");

					} else {

						setupRequestForiTunesLinkButton(invitationUsage,request,vppUser);
					}
				}


			}else{
				//Wrong user logged in
				request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Invalid user.");
				HttpSession session = request.getSession();
				session.removeAttribute(AccountHelper.UserLoginType.VPPInvitation.toString());
			}



			break;

		default:
			// Any last action not listed above ends here. The text depends on whether the
			// invitation is still valid, and the invitation login is cleared in both cases.
			if(invitationUsage.isValid()){
				request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "Something went wrong. Please contact your IT administrator.");
			}else{
				request.setAttribute(ATTRIBUTE_NAME_FAILURE_REASON, "This invite is no longer valid. Please contact your IT administrator.");
			}
			HttpSession session = request.getSession();
			session.removeAttribute(AccountHelper.UserLoginType.VPPInvitation.toString());
			break;
		}

		request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "invitation.jsp").include(request, response);
	}



	/**
	 * Called when no invitation is given; lists the user's invitations with their licenses
	 */
	protected void proceedWithInvitationsLanding(User user, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// A HashMap keyed by invitation, so the page receives the invitations in no set order.
		Map<VPPInvitationUsage, List<VPPProgramLicense>> userLicenses = new HashMap<VPPInvitationUsage, List<VPPProgramLicense>>(); 

		// Every admin account is checked. Each one where the user has a VPP account with an
		// invitation adds one entry.
		for (VPPAdminAccount vppAccount : VPPAdminAccountHelper.getVPPAccounts()) {

			VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), vppAccount.getID());

			if(vppUser!=null){
				VPPInvitationUsage usage = VPPInvitationUsageHelper.getInvitationForVPPUser(vppUser);

				if(usage!=null){
					List<VPPAssociatedLicense> userAssociatedLicenses = VPPLicenseHelper.getLicensesForUser(vppUser);
					List<VPPProgramLicense> licenses = new ArrayList<VPPProgramLicense>();

					// Each associated license is resolved by its adam ID to the program license of
					// the same admin account.
					for (VPPAssociatedLicense l : userAssociatedLicenses) {
						licenses.add(VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(l.getAdamID(), vppAccount.getID()));
					}

					userLicenses.put(usage, licenses);
				}
			}

		}

		request.setAttribute("INVITATIONS", userLicenses);
		request.getRequestDispatcher(PATH_TO_VPP_INVITATION_JSPS + "invitations.jsp").include(request, response);
	}



	/**
	 * Sets the link and the invitation UID for the page and records VPPUserRegistered. On the next
	 * visit, that state sends the invitation through the ownership check.
	 */
	private void setupRequestForiTunesLinkButton(
			VPPInvitationUsage invitationUsage, HttpServletRequest request,
			VPPUserAccount vppUser) {
		request.setAttribute(ATTRIBUTE_NAME_INVITE_URL, vppUser.getItunesInviteURL());
		request.setAttribute(ATTRIBUTE_NAME_INVITE_STRING, invitationUsage.getInvitationUid());
		VPPInvitationUsageHelper.updateInvitationLastAction(invitationUsage, VPPInvitationLastAction.VPPUserRegistered);
	}

	/**
	 * Prefills the login form with the invited user's username unless StringUtils.isNumeric
	 * reports it as numeric.
	 */
	protected void setUsernameAttributeSoUserDoesntHaveToTypeItInIfPossible(
			VPPInvitationUsage invitationUsage, HttpServletRequest request) {
		String username = invitationUsage.getUser().getUsername();

		if(StringUtils.isNumeric(username)==false){
			request.setAttribute("username", username);
		}

	}

	/**
	 * GET and POST are handled the same way, so credentials and the invitation can arrive by
	 * either method.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
}
