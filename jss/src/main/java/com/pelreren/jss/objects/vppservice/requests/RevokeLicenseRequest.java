/*
 * Holds a license id and token for a RevokeLicense call, names that operation through getService,
 * and builds a RevokeLicenseResponse from the reply text via the base class.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.RevokeLicenseResponse;

public class RevokeLicenseRequest extends VppServiceRequest<RevokeLicenseResponse>
{
	/**
	 * This is a Long like the licenseId in AssignLicenseRequest, and it stays null until
	 * setLicenseId is called.
	 */
	private Long licenseId = null;
	private String sToken = null;
	
	protected RevokeLicenseResponse createResponse(String responseContents)
	{
		RevokeLicenseResponse resp = super.createResponse(responseContents, RevokeLicenseResponse.class);
		return resp;
	}

	public VppServiceConnection.VppServices getService()
	{
		return VppServiceConnection.VppServices.RevokeLicense;
	}	
		
	public Long getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(Long licenseId) {
		this.licenseId = licenseId;
	}

	public String getsToken() {
		return sToken;
	}

	public void setsToken(String sToken) {
		this.sToken = sToken;
	}
}
