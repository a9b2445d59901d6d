/*
 * Request for the ListVppUsers service whose optional filters stay null until set. Its
 * includeRetired filter is held as a String.
 */
package com.pelreren.jss.objects.vppservice.parallel.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableRequest;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListUsersResponse;

public class ListUsersRequest extends ParallelizableRequest<ListUsersResponse>
{
	/**
	 * Every field added here must also be copied in ParallelizableRequestFactory.copy, or the
	 * batch sub-requests will lose it.
	 */
	private String sinceModifiedToken = null;
	private String includeRetired = null;
	private String sToken = null;
	
	@Override
	protected ListUsersResponse createResponse(String responseContents)
	{
		// The base class builds the typed ListUsersResponse from the raw text.
		ListUsersResponse resp = super.createResponse(responseContents, ListUsersResponse.class);
		return resp;
	}

	/**
	 * Names the service the connection sends this request to.
	 */
	@Override
	public VppServiceConnection.VppServices getService() { return VppServiceConnection.VppServices.ListVppUsers; }

	public String getSinceModifiedToken() { return sinceModifiedToken; }
	public void setSinceModifiedToken(String sinceModifiedToken) { this.sinceModifiedToken = sinceModifiedToken; }
	
	public String getIncludeRetired() { return includeRetired; }
	public void setIncludeRetired(String includeRetired) { this.includeRetired = includeRetired; }
	
	public String getsToken() { return sToken; }
	public void setsToken(String sToken) { this.sToken = sToken; }
}
