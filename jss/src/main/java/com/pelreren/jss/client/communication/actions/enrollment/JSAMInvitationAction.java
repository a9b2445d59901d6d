/*
 * Issues a new Jsam enrollment invitation to an authenticated user who passes the privilege check
 * on the Jsam create and update permissions. processContent creates the invitation and returns its
 * string in the response.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.JSAMInvitationResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.AuthenticationException;
import com.pelreren.jss.exceptions.authentication.InvalidPermissionsException;
import com.pelreren.jss.objects.invitation.jsaminvitation.JsamInvitation;
import com.pelreren.jss.objects.jsam.Jsam;

import java.util.Collections;
import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.jsaminvitationrequest")
public class JSAMInvitationAction extends ClientCommunicationAction
{
	private static String CREATE_PERMISSION = new Jsam().getPrivilegeCreate();
	private static String UPDATE_PERMISSION = new Jsam().getPrivilegeUpdate();
	
	@Override
	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		JSAMInvitationResponse jsamInvitationResponse = new JSAMInvitationResponse();
		// createInvite builds the invitation; only its invitation string goes back to the caller.
		JsamInvitation invitation = JsamInvitation.createInvite();
		
		jsamInvitationResponse.setInvitation(invitation.getInvitation());
		
		ResponseCommandData commandData = new ResponseCommandData();
		commandData.setJsamInvitation(jsamInvitationResponse);
		
		getResponseContent().setCommandData(commandData);
		
		return Collections.singletonList(getResponseContent());
	}

	@Override
	public boolean isValidSignatureRequired()
	{
		// No valid signature is needed, because access rests entirely on the user check in
		// verifyContent.
		return false;
	}

	@Override
	public void verifyContent(boolean isSigantureValid) throws JSSCommunicationException
	{
		// A missing user is an authentication failure, while a user who fails the privilege check
		// is a permission failure.
		if (getUser() == null)
			throw new AuthenticationException();
		else if (!getUser().isPrivileged(CREATE_PERMISSION, UPDATE_PERMISSION))
			throw new InvalidPermissionsException();			
	}
}
