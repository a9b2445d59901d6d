/*
 * Hands out a distribution server invitation. verifyContent decides whether the caller may have
 * one, and processContent creates a new invitation and returns its invitation value in the
 * response. No valid signature is required, so access rests only on setup state and the user's
 * privileges.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.DistributionServerInvitationResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.AuthenticationException;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.invitation.distributionserverinvitation.DistributionServerInvitation;
import com.pelreren.jss.objects.invitation.distributionserverinvitation.DistributionServerInvitationHelper;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.distributionserverinvitationrequest")
public class DistributionServerInvitationAction extends ClientCommunicationAction {

    public List<ResponseContent> processContent() throws JSSCommunicationException {
        ResponseContent content = getResponseContent();
        DistributionServerInvitationResponse response = new DistributionServerInvitationResponse();

        // Only the invitation value of the created DistributionServerInvitation is copied into the
        // response.
        DistributionServerInvitation dsi = DistributionServerInvitation.createInvite();
        response.setInvitation(dsi.getInvitation());

        ResponseCommandData commandData = new ResponseCommandData();
        commandData.setDistributionServerInvitation(response);

        content.setCommandData(commandData);

        return CollectionUtils.arrayListWithObjects(content);
    }

    @Override
    public boolean isValidSignatureRequired() {
        return false;
    }

    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        boolean shouldHandoutInvite = false;

        // There are two ways through. Before initial setup is done, an invite is granted without
        // any user, but only while the invitation list is empty. Otherwise the caller must be a
        // user holding the create privilege of DistributionServer, which is read from a throwaway
        // instance.
        if (!InitializeServerThread.jamfSetupDone() && DistributionServerInvitationHelper.getInvitations().isEmpty()) {
            shouldHandoutInvite = true;
        } else if (getUser() != null && getUser().isPrivileged(new DistributionServer().getPrivilegeCreate())) {
            shouldHandoutInvite = true;
        }

        // Any request that matches neither case is refused with AuthenticationException.
        if (!shouldHandoutInvite) {
            throw new AuthenticationException();
        }
    }

}
