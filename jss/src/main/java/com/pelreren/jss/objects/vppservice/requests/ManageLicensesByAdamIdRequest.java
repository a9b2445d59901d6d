/*
 * Carries the inputs for a license-management call keyed by an Adam id string. It holds lists of
 * client user ids and serial numbers to associate, and lists of client user ids, license ids and
 * serial numbers to disassociate. It also holds a notify flag, a pricing value and a token.
 * getService reports the ManageLicenses operation, and createResponse builds a
 * ManageLicensesByAdamIdResponse from the reply text through the base class.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.ManageLicensesByAdamIdResponse;

import java.util.List;

public class ManageLicensesByAdamIdRequest extends VppServiceRequest<ManageLicensesByAdamIdResponse>
{
	/**
	 * None of these fields has an initializer, so each starts as null, the same as the explicit
	 * nulls in the sibling request classes.
	 */
	private String adamIdStr;
	private String pricingParam;
	private List<String> associateClientUserIdStrs;
	private List<String> associateSerialNumbers;
	private List<String> disassociateClientUserIdStrs;
	private List<String> disassociateLicenseIdStrs;
	private List<String> disassociateSerialNumbers;
	private Boolean notifyDisassociation;
	private String sToken;
	
	protected ManageLicensesByAdamIdResponse createResponse(String responseContents)
	{
		return super.createResponse(responseContents, ManageLicensesByAdamIdResponse.class);
	}
	
	public VppServiceConnection.VppServices getService()
	{
		return VppServiceConnection.VppServices.ManageLicenses;
	}

	public String getAdamIdStr() {
		return adamIdStr;
	}

	public void setAdamIdStr(String adamIdStr) {
		this.adamIdStr = adamIdStr;
	}

	public String getPricingParam() {
		return pricingParam;
	}

	public void setPricingParam(String pricingParam) {
		this.pricingParam = pricingParam;
	}

	public List<String> getAssociateClientUserIdStrs() {
		return associateClientUserIdStrs;
	}

	/**
	 * The setter stores the caller's list itself and the getter hands back that same reference.
	 * Changes made to the list after it is set are therefore visible through this request, and the
	 * same holds for every list field here.
	 */
	public void setAssociateClientUserIdStrs(List<String> associateClientUserIdStrs) {
		this.associateClientUserIdStrs = associateClientUserIdStrs;
	}

	public List<String> getAssociateSerialNumbers() {
		return associateSerialNumbers;
	}

	public void setAssociateSerialNumbers(List<String> associateSerialNumbers) {
		this.associateSerialNumbers = associateSerialNumbers;
	}

	public List<String> getDisassociateClientUserIdStrs() {
		return disassociateClientUserIdStrs;
	}

	public void setDisassociateClientUserIdStrs(List<String> disassociateClientUserIdStrs) {
		this.disassociateClientUserIdStrs = disassociateClientUserIdStrs;
	}

	public List<String> getDisassociateLicenseIdStrs() {
		return disassociateLicenseIdStrs;
	}

	public void setDisassociateLicenseIdStrs(List<String> disassociateLicenseIdStrs) {
		this.disassociateLicenseIdStrs = disassociateLicenseIdStrs;
	}

	public List<String> getDisassociateSerialNumbers() {
		return disassociateSerialNumbers;
	}

	public void setDisassociateSerialNumbers(List<String> disassociateSerialNumbers) {
		this.disassociateSerialNumbers = disassociateSerialNumbers;
	}

	public Boolean getNotifyDisassociation() {
		return notifyDisassociation;
	}

	public void setNotifyDisassociation(Boolean notifyDisassociation) {
		this.notifyDisassociation = notifyDisassociation;
	}

	public String getsToken() {
		return sToken;
	}

	public void setsToken(String sToken) {
		this.sToken = sToken;
	}
}
