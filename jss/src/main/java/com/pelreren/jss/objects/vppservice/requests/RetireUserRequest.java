/*
 * Holds a user id and token for a RetireUser call, names that operation through getService, and
 * builds a RetireUserResponse from the reply text via the base class.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.RetireUserResponse;

public class RetireUserRequest extends VppServiceRequest<RetireUserResponse>
{
	/**
	 * Here the user id is a Long, wider than the Integer used by AssignLicenseRequest, and both
	 * fields start as null.
	 */
	private Long userId = null;
	private String sToken = null;
	
	protected RetireUserResponse createResponse(String responseContents)
	{
		RetireUserResponse resp = super.createResponse(responseContents, RetireUserResponse.class);
		return resp;
	}

	public VppServiceConnection.VppServices getService()
	{
		return VppServiceConnection.VppServices.RetireUser;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getsToken() {
		return sToken;
	}

	public void setsToken(String sToken) {
		this.sToken = sToken;
	}
}
