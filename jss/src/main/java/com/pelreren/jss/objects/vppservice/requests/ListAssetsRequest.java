/*
 * Holds a flag and a token for a ListAssets call, names that operation through getService, and
 * builds a ListAssetsResponse from the reply text via the base class.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.ListAssetsResponse;

public class ListAssetsRequest extends VppServiceRequest<ListAssetsResponse>
{
	/**
	 * This is a boxed Boolean, so besides true and false it stays null when the caller never sets
	 * it.
	 */
	private Boolean includeLicenseCounts = null;
	private String sToken = null;
	
	protected ListAssetsResponse createResponse(String responseContents)
	{
		return super.createResponse(responseContents, ListAssetsResponse.class);
	}
	
	public VppServiceConnection.VppServices getService()
	{
		return VppServiceConnection.VppServices.ListAssets;
	}

	public Boolean getIncludeLicenseCounts() {
		return includeLicenseCounts;
	}

	public void setIncludeLicenseCounts(Boolean includeLicenseCounts) {
		this.includeLicenseCounts = includeLicenseCounts;
	}

	public String getsToken() {
		return sToken;
	}

	public void setsToken(String sToken) {
		this.sToken = sToken;
	}
}
