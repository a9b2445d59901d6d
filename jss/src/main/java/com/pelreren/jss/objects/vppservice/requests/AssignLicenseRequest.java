/*
 * Carries the inputs for an AssignLicense call. Callers set identifiers, a pricing value and a
 * token through setters, getService names the AssignLicense operation, and createResponse turns
 * the reply text into an AssignLicenseResponse through the generic base-class method.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.AssignLicenseResponse;

public class AssignLicenseRequest extends VppServiceRequest<AssignLicenseResponse>
{
	/**
	 * Every field is a boxed type that starts at null, so a value that was never set stays
	 * distinct from 0.
	 */
	private Integer userId = null;
	private String clientUserIdStr = null;
	private Long adamId = null;
	private Long licenseId = null;
	private String pricingParam = null;
	private String sToken = null;
	
	/**
	 * Passes the concrete class so the inherited generic method can build a typed response from
	 * the raw reply text.
	 */
	protected AssignLicenseResponse createResponse(String responseContents)
	{
		return super.createResponse(responseContents, AssignLicenseResponse.class);
	}
	
	public VppServiceConnection.VppServices getService()
	{
		return VppServiceConnection.VppServices.AssignLicense;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getClientUserIdStr() {
		return clientUserIdStr;
	}

	public void setClientUserIdStr(String clientUserIdStr) {
		this.clientUserIdStr = clientUserIdStr;
	}

	public Long getAdamId() {
		return adamId;
	}

	public void setAdamId(Long adamId) {
		this.adamId = adamId;
	}

	public Long getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(Long licenseId) {
		this.licenseId = licenseId;
	}

	public String getPricingParam() {
		return pricingParam;
	}

	public void setPricingParam(String pricingParam) {
		this.pricingParam = pricingParam;
	}

	public String getsToken() {
		return sToken;
	}

	public void setsToken(String sToken) {
		this.sToken = sToken;
	}
}
