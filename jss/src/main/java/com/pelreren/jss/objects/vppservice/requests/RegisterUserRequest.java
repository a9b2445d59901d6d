/*
 * Holds the client user id, email, managed Apple ID and token for a RegisterUser call, plus a
 * separate integer user id. It names that operation through getService and builds a
 * RegisterUserResponse from the reply text via the base class.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.google.gson.annotations.SerializedName;
import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.RegisterUserResponse;

public class RegisterUserRequest extends VppServiceRequest<RegisterUserResponse>
{
	private String clientUserIdStr = null;
	private String email = null;
	private String sToken = null;
	/**
	 * Gson reads and writes this field under the key managedAppleID, with a capital D, while the
	 * Java field and its accessors use managedAppleId.
	 */
	@SerializedName("managedAppleID")
	private String managedAppleId = null;
	/**
	 * This is a primitive int, so it can never be null, and it reads -1 until setJssUserId is
	 * called.
	 */
	private int jssUserId = -1;
	
	protected RegisterUserResponse createResponse(String responseContents)
	{
		RegisterUserResponse resp = super.createResponse(responseContents, RegisterUserResponse.class);
		return resp;
	}

	public VppServiceConnection.VppServices getService()
	{
		return VppServiceConnection.VppServices.RegisterUser;
	}
	
	public String getClientUserIdStr() {
		return clientUserIdStr;
	}

	public void setClientUserIdStr(String clientUserIdStr) {
		this.clientUserIdStr = clientUserIdStr;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getsToken() {
		return sToken;
	}

	public void setsToken(String sToken) {
		this.sToken = sToken;
	}

	public int getJssUserId() {
		return jssUserId;
	}

	public void setJssUserId(int jssUserId) {
		this.jssUserId = jssUserId;
	}
	
	public String getManagedAppleId() {
		return managedAppleId;
	}

	public void setManagedAppleId(String managedAppleId) {
		this.managedAppleId = managedAppleId;
	}
}
