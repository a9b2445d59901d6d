/*
 * Returns a signed MDM enrollment profile for a computer that is already known. verifyContent
 * requires a matched device, and a valid signature is required. processContent builds the profile
 * XML with an invitation tied to the device's UDID, encodes it in the default charset, signs it,
 * and wraps it in an MDM profile response. The static createMDMProfile and signProfile turn their
 * checked failures into ContentProcessingException.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.MDMProfileResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.communication.ContentProcessingException;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.exceptions.security.PKIException;
import com.pelreren.jss.mdm.enrollment.MDMInvitationHelper;
import com.pelreren.jss.mdm.enrollment.MDMProfile;
import com.pelreren.jss.mdm.enrollment.MDMProfileFactory;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRights;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.IOException;
import java.util.List;

import org.bouncycastle.cms.CMSException;

@ActionMapping(command = "com.pelreren.jamf.mdmprofilerequest")
public class MDMProfileAction extends ClientCommunicationAction
{
	@Override
	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		MDMProfileResponse profileBean = new MDMProfileResponse();		

		// getDevice is non-null here, because verifyContent rejects requests that matched no
		// device.
		String profile = createMDMProfile(getDevice());
		byte[] profileBytes = profile.getBytes(EncodingUtils.DEFAULT_CHARSET);

		byte[] signedBytes = signProfile(profileBytes);

		profileBean.setProfile(signedBytes);

		return prepareResponse(profileBean);
	}

	public static String createMDMProfile(ManagementShell shell) throws ContentProcessingException
	{
		// The access rights come from the computer settings, matching the COMPUTER device type
		// used for both the profile and the signature.
		int accessRights = MDMAccessRights.getComputerAccessRights();
		// The invitation is created first, for the shell's UDID, so it exists even if building the
		// profile fails afterwards.
		String invitation = MDMInvitationHelper.createInvitationForUUID(shell.getUdid());
		
		MDMProfile profile;
		try
		{
			// Building and serializing each map ConfigurationProfileException to their own
			// message, so the error shows which stage failed.
			profile = MDMProfileFactory.createMDMProfileWithoutCA(accessRights, DeviceType.COMPUTER, invitation);
		}
		catch (ConfigurationProfileException e)
		{
			throw new ContentProcessingException("Could not create MDM Profile", e);
		}
		
		try
		{
			String profileString = profile.toXML();
			return profileString;
		}
		catch (ConfigurationProfileException e)
		{
			throw new ContentProcessingException("Could not write MDM Profile to xml", e);
		}
	}
	
	public static byte[] signProfile(byte[] profileBytes) throws ContentProcessingException
	{
		try
		{
			// The profile is signed for the computer device type, and all three checked signing
			// exceptions get the same message.
			return SecurityUtils.signConfigurationProfileResponse(profileBytes, DeviceType.COMPUTER);
		}
		catch (IOException e)
		{
			throw new ContentProcessingException("Could not sign the MDM Profile", e);
		}
		catch (CMSException e)
		{
			throw new ContentProcessingException("Could not sign the MDM Profile", e);
		}
		catch (PKIException e)
		{
			throw new ContentProcessingException("Could not sign the MDM Profile", e);
		}
	}

	@Override
	public boolean isValidSignatureRequired()
	{
		// This action needs a valid signature.
		return true;
	}

	@Override
	public void verifyContent(boolean isSigantureValid) throws JSSCommunicationException
	{
		// Only the presence of a device is checked here.
		if (getDevice() == null)
			throw new DeviceNotFoundException();
	}
	
	private List<ResponseContent> prepareResponse(MDMProfileResponse response)
	{
		ResponseContent content = getResponseContent();
		// The command type is set to the MDM profile response type along with a fresh command data
		// holder.
		content.setCommandType(CommandType.COM_PELREREN_JAMF_MDMPROFILERESPONSE);
		content.setCommandData(new ResponseCommandData());
		content.getCommandData().setMDMProfile(response);

		return CollectionUtils.arrayListWithObjects(new ResponseContent[]{content});
	}
}
