/*
 * Supplies the Mac enrollment request and response beans to the generic computer enrollment flow
 * of its superclass. The request is read lazily from the incoming command data and cached, and the
 * response is created on first use. Each setter updates both the cached field and the matching
 * bean in the request or response content, keeping the two in step.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.OSXEnrollmentRequest;
import com.pelreren.communication.beans.OSXEnrollmentResponse;
import com.pelreren.jss.client.communication.mapping.ActionMapping;

@ActionMapping(command = "com.pelreren.jamf.osxenrollmentrequest")
public class OSXEnrollmentAction extends ComputerEnrollmentAction<OSXEnrollmentRequest, OSXEnrollmentResponse>
{

	private OSXEnrollmentRequest request = null;
	private OSXEnrollmentResponse response = null;

	@Override
	protected OSXEnrollmentRequest getRequest()
	{
		if (request == null)
		{
			request = getRequestContent().getCommandData().getOsxEnrollment();
		}

		return request;
	}

	@Override
	public void setRequest(OSXEnrollmentRequest request)
	{
		this.request = request;
		getRequestContent().getCommandData().setOsxEnrollment(request);
	}

	@Override
	protected OSXEnrollmentResponse getResponse()
	{
		if (response == null)
		{
			response = new OSXEnrollmentResponse();
		}

		return response;
	}

	@Override
	public void setResponse(OSXEnrollmentResponse response)
	{
		this.response = response;
		getResponseContent().getCommandData().setOsxEnrollment(response);
	}
}
