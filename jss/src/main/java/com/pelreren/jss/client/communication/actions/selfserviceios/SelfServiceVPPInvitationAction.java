/*
 * Handles a device's self-service request about volume purchase invitations in two passes. First,
 * for each invitation ID in the request, it loads the invitation and finds the usage record
 * linking the resolved user to that invitation's admin account. It then queues an InviteToProgram
 * MDM command for the requesting device, prompts a check-in and marks the usage record as sent.
 * Second, it walks every VPP admin account and lists the invitations the same user can still act
 * on. The response carries that list, not the results of the sends, and the casts to MobileDevice
 * match what verifyContent enforces.
 */
package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SelfServiceVPPInvitationRequest;
import com.pelreren.communication.beans.SelfServiceVPPInvitationResponse;
import com.pelreren.communication.beans.VPPInvitation;
import com.pelreren.communication.beans.VPPInvitations;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationLastAction;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.selfservicevppinvitationsrequest")
public class SelfServiceVPPInvitationAction extends ClientCommunicationAction {

    private static final Logger jamfLog = Logger.getLogger(SelfServiceVPPInvitationAction.class);

    public List<ResponseContent> processContent() throws JSSCommunicationException {

        SelfServiceVPPInvitationRequest invitationRequest = getRequestContent().getCommandData()
                .getSelfServiceVPPInvitations();

        //start response
        SelfServiceVPPInvitationResponse invitationResponse = new SelfServiceVPPInvitationResponse();
        // Starts as an empty list so the send loop below does nothing when the request has no
        // invitations wrapper.
        List<VPPInvitation> invitationsToKickOff = new LinkedList<VPPInvitation>();

        if (invitationRequest.getInvitations() != null) {
            invitationsToKickOff = invitationRequest.getInvitations().getInvitation();
        }

        //check the user.
        User userWeCareAbout = null;
        // An authenticated account takes priority and is resolved to a User by its name; otherwise
        // the user tied to the device is used, and either lookup may leave this null.
        if (getUser() != null) {
            userWeCareAbout = UserHelper.getUserByUsername(getUser().getName());
        } else {
            userWeCareAbout = UserHelper.getUserForObject(getDevice());
        }
        jamfLog.debug("VPP Invites for " + userWeCareAbout);

        //check for invitations to send
        for (VPPInvitation invite : invitationsToKickOff) {
            jamfLog.debug("Attempt to send invite " + invite.getInvitationId());
            // IDs of zero or below are skipped without loading anything.
            if (invite.getInvitationId() > 0) {
                com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation vppInvite = new com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation();
                vppInvite.setID(invite.getInvitationId());
                // read returns the loaded entity, so its result replaces the ID-only object built
                // just above.
                vppInvite = vppInvite.read(null);
                jamfLog.debug("Found invite " + vppInvite);

                //find the matching usage record
                VPPInvitationUsage usage = VPPInvitationUsageHelper.getInvitationForUser(userWeCareAbout,
                        vppInvite.getVppAdminAccount());
                jamfLog.debug("Found user invite " + usage);
                // With no usage record for this user and admin account, nothing is queued and the
                // record's last action is left unchanged.
                if (usage != null) {
                    //build the command
                    MobileDeviceManagementCommand inviteCommand = new MobileDeviceManagementCommand(
                            MDMCapableType.iPhone);
                    inviteCommand.setCommand(MDMCommand.InviteToProgram);
                    // For this command the profile ID field carries the user's VPP user account ID
                    // from the usage record.
                    inviteCommand.setProfileID(usage.getVppUserAccountId());

                    jamfLog.debug("Sending invite to " + getDevice());
                    //send
                    List<MobileDevice> deviceAsList = Arrays.asList(new MobileDevice[]{(MobileDevice) getDevice()});
                    MDMHelper.addToQueue(inviteCommand, deviceAsList, 0);
                    // The check-in push comes after queueing so that the check-in it prompts finds
                    // the command waiting, and the usage record is marked MDMSent only after both
                    // steps.
                    PushNotificationUtility.sendCheckInNotification((PushCapableEndpoint) getDevice(), false);
                    VPPInvitationUsageHelper.updateInvitationLastAction(usage, VPPInvitationLastAction.MDMSent);
                }
            }
        }

        //creating invite list
        List<VPPInvitation> invitationBeans = new LinkedList<VPPInvitation>();
        VPPInvitation invitationBean = null;
        // Without a resolved user the invitation list stays empty, but a response is still built
        // and returned.
        if (userWeCareAbout != null) {
            //for each VPP admin account,
            for (VPPAdminAccount vppAccount : VPPAdminAccountHelper.getVPPAccounts()) {
                //see if the user is assigned to the VPP account
                VPPUserAccount vppUser = VPPUserAccountHelper
                        .getVPPUserAccountForUserIdAndVPPAdminAccountID(userWeCareAbout.getID(), vppAccount.getID());
                // Only users assigned to this admin account with status NotSetup or Registered are
                // checked; for example, a user in two accounts, one NotSetup with an invitation
                // and one with another status, yields one bean.
                boolean checkThisUserForAnInvite = vppUser != null && (vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.NotSetup || vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Registered);
                if (checkThisUserForAnInvite) {
                    //if they are in the VPP account
                    //look for an invitationUsage
                    VPPInvitationUsage usage = VPPInvitationUsageHelper.getInvitationForVPPUser(vppUser);
                    //we have an invite for this user, for the selected VPP account
                    if (usage != null && usage.getInvitation() != null) {
                        //add to our list
                        invitationBean = new VPPInvitation();
                        // Each bean pairs the invitation's ID with the admin account's name, which
                        // is sent as the organization name.
                        invitationBean.setInvitationId(usage.getInvitation().getID());
                        invitationBean.setOrgName(vppAccount.getName());
                        invitationBeans.add(invitationBean);
                    }
                }
            }
        }

        //wrap up and return
        VPPInvitations invitationListWrapper = new VPPInvitations();
        invitationResponse.setInvitations(invitationListWrapper);

        // The beans are added through the wrapper's list after the wrapper has been attached to
        // the response.
        invitationResponse.getInvitations().getInvitation().addAll(invitationBeans);


        //Fill out response
        getResponseContent()
                .setCommandType(CommandType.COM_PELREREN_JAMF_SELFSERVICEVPPINVITATIONSRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setSelfServiceVPPInvitations(invitationResponse);

        // The response always holds exactly one content element.
        return Arrays.asList(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // Throws if the device is missing or is not a MobileDevice, if login is REQUIRED and no
        // user is present, or if login is ANONYMOUS and credentials were given but no user was
        // resolved.
        SelfServiceiOSActionRequestVerifier.verify(isSignatureValid, getDevice(), getUser(), isCredentialsProvided());
    }

}
