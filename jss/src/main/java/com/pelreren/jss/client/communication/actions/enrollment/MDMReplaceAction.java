/*
 * Handles an MDM replace request from a signature-verified device by recording whether its MDM
 * certificate is dirty, then answers with the base response content. verifyContent rejects
 * requests with no resolved device, and processContent relies on that because it reads the device
 * ID without a null check.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.mdmreplacerequest")
public class MDMReplaceAction extends ClientCommunicationAction
{

	private final static Logger jamfLog = Logger.getLogger(MDMReplaceAction.class);

	@Override
	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		RequestContent request = getRequestContent();
		boolean isDirty = false;
		// Only a START status marks the certificate dirty; every other status falls to the default
		// branch and clears the flag.
		switch (request.getCommandData().getMDMReplace().getStatus())
		{
		case START:
			isDirty = true;
			break;

		default:
			isDirty = false;
			break;
		}

		ComputerHelper.updateMdmCertDirty(isDirty, getDevice().getID());

		// The list holds the single response content from the base class, with no command data
		// added here.
		return CollectionUtils.arrayListWithObjects(getResponseContent());
	}

	@Override
	public boolean isValidSignatureRequired()
	{
		return true;
	}

	@Override
	public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
	{
		if (getDevice() == null)
			throw new DeviceNotFoundException();

	}

}
