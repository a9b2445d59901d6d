/*
 * Request for the ListLicenses service whose optional filters stay null until set. The factory can
 * copy it for each batch.
 */
package com.pelreren.jss.objects.vppservice.parallel.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableRequest;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListLicensesResponse;

public class ListLicensesRequest extends ParallelizableRequest<ListLicensesResponse>
{
	/**
	 * Every field added here must also be copied in ParallelizableRequestFactory.copy, or the
	 * batch sub-requests will lose it.
	 */
	private String sinceModifiedToken = null;
	private Long adamId = null;
	private String pricingParam = null;
	private String sToken = null;
	private Boolean assignedOnly = null;
	
	/**
	 * Passes the response class to the base class, which builds the typed response from the raw
	 * response text.
	 */
	@Override
	protected ListLicensesResponse createResponse(String responseContents) { return super.createResponse(responseContents, ListLicensesResponse.class); }

	/**
	 * Names the service the connection sends this request to; producers also log it when a
	 * response is null.
	 */
	@Override
	public VppServiceConnection.VppServices getService() { return VppServiceConnection.VppServices.ListLicenses; }

	public String getSinceModifiedToken() { return sinceModifiedToken; }
	public void setSinceModifiedToken(String sinceModifiedToken) { this.sinceModifiedToken = sinceModifiedToken; }
	
	public Long getAdamId() { return adamId; }
	public void setAdamId(Long adamId) { this.adamId = adamId; }
	
	public String getPricingParam() { return pricingParam; }
	public void setPricingParam(String pricingParam) { this.pricingParam = pricingParam; }
	
	public String getsToken() { return sToken; }
	public void setsToken(String sToken) { this.sToken = sToken; }

	public Boolean getAssignedOnly() { return assignedOnly; }
	public void setAssignedOnly(Boolean assignedOnly) { this.assignedOnly = assignedOnly; }
}
