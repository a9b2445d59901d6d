/*
 * Holds the lookup values and token for a GetUserInfo call, names that operation through
 * getService, and builds a GetUserInfoResponse from the reply text via the generic createResponse
 * of the base class.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.GetUserInfoResponse;

public class GetUserInfoRequest extends VppServiceRequest<GetUserInfoResponse>
{
	/**
	 * AssignLicenseRequest keeps userId as an Integer, but this request keeps it as a String. All
	 * four fields start as null until their setters run.
	 */
	private String userId = null;
	private String clientUserIdStr = null;
	private String itsIdHash = null;
	private String sToken = null;
	
	protected GetUserInfoResponse createResponse(String responseContents)
	{
		return super.createResponse(responseContents, GetUserInfoResponse.class);
	}
	
	public VppServiceConnection.VppServices getService()
	{
		return VppServiceConnection.VppServices.GetUserInfo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getClientUserIdStr() {
		return clientUserIdStr;
	}

	public void setClientUserIdStr(String clientUserIdStr) {
		this.clientUserIdStr = clientUserIdStr;
	}

	public String getItsIdHash() {
		return itsIdHash;
	}

	public void setItsIdHash(String itsIdHash) {
		this.itsIdHash = itsIdHash;
	}

	public String getsToken() {
		return sToken;
	}

	public void setsToken(String sToken) {
		this.sToken = sToken;
	}
}
