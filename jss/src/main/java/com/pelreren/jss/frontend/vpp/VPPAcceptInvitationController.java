/*
 * Handles a POST that accepts an invitation by queuing an InviteToProgram management command for
 * the invited user's mobile devices. The invitation string resolves to a usage record and its
 * user. The target devices are the session's device if it belongs to that user, otherwise all of
 * the user's devices. After queuing, each device gets a check-in push notification, and the
 * invitation's last action becomes MDMSent. Every failed lookup, and any exception, ends with
 * status 400.
 */
package com.pelreren.jss.frontend.vpp;

import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationLastAction;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VPPAcceptInvitationController extends HttpServlet {

	private static final long serialVersionUID = -2935353752099751510L;
	private static final Logger jamfLog = Logger.getLogger(VPPAcceptInvitationController.class);

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			VPPInvitationUsage invitationUsage = null;
			User user = null;
			List<MobileDevice> mobileDevices = new ArrayList<MobileDevice>();
			String invitationID = request.getParameter("invitation");
			// A blank or missing invitation string leaves the usage null, so it gets the same
			// bad-request response as an unknown invitation.
			if (StringUtils.isNotBlank(invitationID)) {
				invitationUsage = VPPInvitationUsageHelper.getInvitationByInvitationString(invitationID);
			}

			if (invitationUsage == null) {
				jamfLog.error("Unable to look up invitation: " + invitationID + " for mobile self service.");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			user = invitationUsage.getUser();
			if (user == null) {
				jamfLog.error("User information not found for invitation: " + invitationID);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// 21 selects the user's mobile devices
			List<Integer> deviceIDsForUser = UserHelper.getObjectsForUser(user, ObjectConstants.TYPE_MOBILE_DEVICE);
			// A user with no mobile devices has nothing to send the command to, so the request
			// stops here.
			if (deviceIDsForUser.isEmpty()) {
				jamfLog.error("No mobile devices found for user: " + user.getUsername() + " while processing invitation: " + invitationID + ".");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// The session device ID is used only when it is positive and listed for this user. A
			// stale or foreign ID falls through to all of the user's devices.
			Integer deviceID = (Integer) request.getSession().getAttribute("computerID");
			if ((deviceID != null) && (deviceID > 0) && (deviceIDsForUser.contains(deviceID))) {
				mobileDevices.add(MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(deviceID));
			}

			if (mobileDevices.isEmpty()) {
				for (Integer mobileDeviceID : deviceIDsForUser) {
					mobileDevices.add(MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(mobileDeviceID));
				}
			}

			if (mobileDevices.isEmpty()) {
				jamfLog.error("No mobile devices found for user: " + user.getUsername() + " while processing invitation: " + invitationID + ".");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// The command carries the invitation's VPP user account ID as its profile ID. It is
			// queued once for every selected device.
			MobileDeviceManagementCommand inviteCommand = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
			inviteCommand.setCommand(MDMCommand.InviteToProgram);
			inviteCommand.setProfileID(invitationUsage.getVppUserAccountId());

			//add the command to the queue
			MDMHelper.addToQueue(inviteCommand, mobileDevices, 0);

			// Pushes are sent after queuing, so a device that checks in finds the command already
			// waiting.
			for (MobileDevice mobileDevice : mobileDevices) {
				//send a push notification
				PushNotificationUtility.sendCheckInNotification(mobileDevice, false);
			}
			// The last action changes only when queuing and every push have completed. An
			// exception before this point leaves it unchanged.
			VPPInvitationUsageHelper.updateInvitationLastAction(invitationUsage, VPPInvitationLastAction.MDMSent);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			// Exceptions from the lookups, the queuing or the notifications are logged and
			// answered with 400.
			jamfLog.error("", e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}


}
