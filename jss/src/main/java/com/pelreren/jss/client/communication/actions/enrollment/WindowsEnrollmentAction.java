/*
 * Supplies the Windows enrollment request and response beans to the generic computer enrollment
 * flow of its superclass. The request is read lazily from the command data and cached, and the
 * response is created on first use; each setter stores the bean both in its field and in the
 * request or response content so the two stay in step.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.WindowsEnrollmentRequest;
import com.pelreren.communication.beans.WindowsEnrollmentResponse;
import com.pelreren.jss.client.communication.mapping.ActionMapping;

@ActionMapping(command = "com.pelreren.jamf.windowsenrollmentrequest")
public class WindowsEnrollmentAction extends ComputerEnrollmentAction<WindowsEnrollmentRequest, WindowsEnrollmentResponse>
{

	private WindowsEnrollmentRequest request = null;
	private WindowsEnrollmentResponse response = null;

	/**
	 * Only calls the superclass constructor; no state is set up here.
	 */
	public WindowsEnrollmentAction()
	{
		super();
	}

	@Override
	protected WindowsEnrollmentRequest getRequest()
	{
		if (request == null)
		{
			request = getRequestContent().getCommandData().getWindowsEnrollment();
		}

		return request;
	}

	@Override
	public void setRequest(WindowsEnrollmentRequest request)
	{
		this.request = request;
		getRequestContent().getCommandData().setWindowsEnrollment(request);
	}

	@Override
	protected WindowsEnrollmentResponse getResponse()
	{
		if (response == null)
		{
			response = new WindowsEnrollmentResponse();
		}

		return response;
	}

	@Override
	public void setResponse(WindowsEnrollmentResponse response)
	{
		this.response = response;
		getResponseContent().getCommandData().setWindowsEnrollment(response);
	}
}
