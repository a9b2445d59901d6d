/*
 * Handles POST requests that create a computer invitation for an account holding the "Add
 * Hardware" privilege, and returns the invitation as XML. doProcess authenticates the username and
 * password from the request and reads an optional lifetime and four flag parameters. It then
 * builds the invitation, optionally registers a computer record keyed by MAC addresses, and writes
 * the invitation's XML to the response body. GET is refused with 405, so all work happens on the
 * POST path.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ComputerInvitationServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger jamfLog = Logger.getLogger(ComputerInvitationServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Only POST is served; the Allow header tells the client which method to use instead.
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		response.setHeader("Allow", "POST");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doProcess(request, response);
	}

	private void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String username = request.getParameter("username");
		String password = request.getParameter("password");

		// Both fields must be non-null and non-empty. authenticate is still called below, but its
		// result only counts when credsPresent is true, so an empty password gets 403 whatever
		// authenticate returns.
		boolean credsPresent = (username != null && !username.equals("")) && (password != null && !password.equals(""));
		Account user = AccountHelper
				.authenticate(username, password, request.getRemoteAddr(), AccountHelper.UserLoginType.OSXEnrollLogin, false);

		if (!credsPresent || user == null || !user.isLegacyPrivileged("Add Hardware")) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		ComputerInvitation newInvite;
		String inviteLifetimeString = request.getParameter("lifetime");
		// -1 is passed on when lifetime is absent or empty. A non-numeric value makes parseLong
		// throw NumberFormatException out of doPost before any invitation is built.
		long inviteLifetime = -1;
		if (inviteLifetimeString != null && !inviteLifetimeString.equals("")) {
			inviteLifetime = Long.parseLong(inviteLifetimeString);
		}

		// Allow multiple uses default to false
		String allowMultipleUsesString = request.getParameter("allowMultipleUses");
		boolean allowMultipleUses = false;
		if (allowMultipleUsesString != null && !allowMultipleUsesString.equals("")) {
			// Only the exact lowercase string "true" turns a flag on, so "TRUE", "1" or "yes"
			// leave it false; the same rule holds for the three flags below.
			allowMultipleUses = allowMultipleUsesString.equals("true");
		}

		// create account default to false
		String createAccountString = request.getParameter("createAccount");
		boolean createAccount = false;
		if (createAccountString != null && !createAccountString.equals("")) {
			createAccount = createAccountString.equals("true");
		}

		// "Hide Account" from the login window default to false
		String hideAccountString = request.getParameter("hideAccount");
		boolean hideAccount = false;
		if (hideAccountString != null && !hideAccountString.equals("")) {
			hideAccount = hideAccountString.equals("true");
		}

		// enable SSH connections to the created account default to false
		String secureSSHString = request.getParameter("secureSSH");
		boolean secureSSH = false;
		if (secureSSHString != null && !secureSSHString.equals("")) {
			secureSSH = secureSSHString.equals("true");
		}

		// The invitation is built before the optional computer shell below and does not depend on
		// it, so it is returned even when no shell is created. sshUsername and sshPassword are
		// passed as read and may be null.
		newInvite = ComputerInvitation.createInvite(
				inviteLifetime,
				allowMultipleUses,
				request.getParameter("sshUsername"),
				request.getParameter("sshPassword"),
				createAccount,
				hideAccount,
				secureSSH,
				ComputerInvitationType.DEFAULT,
				""
		);

		//check for computer in database
		//create if needed
		if (request.getParameter("createShell") != null && request.getParameter("createShell").equals("true")) {
			String computerMac = "";
			String computerAltMac = "";
			String computerName = "";
			if (request.getParameter("mac") != null) {
				computerMac = request.getParameter("mac");
			}
			if (request.getParameter("altMac") != null) {
				computerAltMac = request.getParameter("altMac");
			}
			if (request.getParameter("computerName") != null) {
				computerName = request.getParameter("computerName");
			}
			// Missing mac, altMac or computerName parameters arrive here as empty strings. A
			// record returned by the lookup is left untouched; a new shell is created and
			// attributed to the authenticated user only when the lookup returns null.
			ComputerShell computerShell = ComputerHelper.getComputerByMACAddress(computerMac, computerAltMac);
			if (computerShell == null) {
				computerShell = new ComputerShell();
				computerShell.setAltMacAddress(computerAltMac);
				computerShell.setMacAddress(computerMac);
				computerShell.setName(computerName);
				computerShell.create(user);
			}
		}

		//write the invitation to the response
		OutputStream os = null;
		try {
			os = response.getOutputStream();
			// The XML is encoded with EncodingUtils.DEFAULT_CHARSET. Any failure is only logged,
			// leaving whatever was already written, and the finally block closes the stream either
			// way.
			os.write(newInvite.toXML().getBytes(EncodingUtils.DEFAULT_CHARSET));
		} catch (Exception e) {
			jamfLog.error("Error writing invitation", e);
			return;
		} finally {
			if (os != null) {
				os.close();
			}
		}

	}
}
