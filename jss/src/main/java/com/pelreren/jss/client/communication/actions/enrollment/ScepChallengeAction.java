/*
 * Answers a SCEP challenge request by telling the client whether an external CA is proxied and
 * which challenge to present. The PKI settings are read once and used for both fields. Callers may
 * be unsigned when they come with a user account or a valid computer invitation; otherwise a valid
 * signature is required, and no other content checks are made.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.ScepChallengeResponse;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.mdm.ipcu.MicrosoftSCEPChallengeConfiguration;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationHelper;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.pki.PKIHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.scepchallengerequest")
public class ScepChallengeAction extends ClientCommunicationAction
{
	@Override
	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		ScepChallengeResponse response = new ScepChallengeResponse();

		PKI pki = new PKIHelper().read(0, null);
		response.setIsExternalCAEnabled(pki.isProxyExternalScep());

		response.setScepChallenge(getChallenge(pki));

		return prepareResponse(response);
	}

	@Override
	public boolean isValidSignatureRequired()
	{
		// A computer that enrolls has no certificate to sign with yet: it shows its invitation or
		// an account instead. Any other caller must be a device that signs.
		if (getUser() != null)
		{
			return false;
		}
		// The invitation string is looked up only when one was sent; a missing, unknown or invalid
		// invitation means the caller must sign.
		ComputerInvitation invitation = (getInvitationString() == null) ? null : ComputerInvitationHelper.getByInvitation(getInvitationString());
		return (invitation == null) || !invitation.isValid();
	}

	@Override
	public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
	{
		//no verification.
	}

	private List<ResponseContent> prepareResponse(ScepChallengeResponse response)
	{
		ResponseContent content = getResponseContent();
		
		content.setCommandType(CommandType.COM_PELREREN_JAMF_SCEPCHALLENGERESPONSE);
		content.setCommandData(new ResponseCommandData());
		content.getCommandData().setScepChallenge(response);
		
		return CollectionUtils.arrayListWithObjects(content);
	}

	private String getChallenge(PKI pki)
	{
		// Without external SCEP proxying no challenge is looked up and this initial value is
		// returned.
		String challenge = "";
		if (pki != null && pki.isProxyExternalScep())
		{
			// The exact value $MSSCEPCHALLENGE in the settings means a fresh challenge is obtained
			// through the event notification center from the Microsoft SCEP challenge
			// configuration; any other value is sent as it is stored.
			if (pki.getScepChallenge().equals("$MSSCEPCHALLENGE"))
			{
				challenge = JAMFEventNotificationCenter.getInstance().notifyForMSScepChallenge(MicrosoftSCEPChallengeConfiguration.lookupForManagementFrameworkSettings());
			}
			else
			{
				challenge = pki.getScepChallenge();
			}
		}
		return challenge;
	}
}
