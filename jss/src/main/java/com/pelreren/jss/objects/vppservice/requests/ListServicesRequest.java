/*
 * Describes a ListServices call, which carries no fields of its own, and builds a
 * ListServicesResponse from the reply text via the base class.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.ListServicesResponse;

public class ListServicesRequest extends VppServiceRequest<ListServicesResponse>
{
	/**
	 * Yields null in place of the inherited contents, so any caller of getContents must cope with
	 * null for this request.
	 */
	protected String getContents() 
	{
		return null;
	}
	
	protected ListServicesResponse createResponse(String responseContents)
	{
		return super.createResponse(responseContents, ListServicesResponse.class);
	}
	
	public VppServiceConnection.VppServices getService()
	{
		return VppServiceConnection.VppServices.ListServices;
	}
}
