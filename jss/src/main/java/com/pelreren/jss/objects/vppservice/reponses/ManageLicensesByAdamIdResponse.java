/*
 * Holds the reply of manageVPPLicensesByAdamId: the pricing parameter, the product type and the
 * revocability of the asset, plus two lists of per-item results. Associations and Disassociations
 * have the same five fields: a client user ID string, a serial number, a license ID string, and
 * the item's own error number and message. ErrorCodeHelper reads those item errors, so a caller
 * checks each item apart from the reply's overall status.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

import java.util.List;

/**
 * Reply of the manageVPPLicensesByAdamId service: the product the licenses belong to and one
 * result per association and disassociation asked for, each with its own error when it failed.
 */
public class ManageLicensesByAdamIdResponse extends VppServiceResponse
{
	private String pricingParam = null;
	private Integer productTypeId = null;
	private String productTypeName = null;
	/**
	 * This is a Boolean, so null means the reply did not say; unboxing it without a check would
	 * throw.
	 */
	private Boolean isIrrevocable = null;
	/**
	 * Either list is null, not empty, when the reply holds no such results.
	 */
	private List<Associations> associations = null;
	private List<Disassociations> disassociations = null;

	public String getPricingParam()
	{
		return pricingParam;
	}

	public Integer getProductTypeId()
	{
		return productTypeId;
	}

	public String getProductTypeName()
	{
		return productTypeName;
	}

	public Boolean getIsIrrevocable()
	{
		return isIrrevocable;
	}

	public List<Associations> getAssociations()
	{
		return associations;
	}

	public List<Disassociations> getDisassociations()
	{
		return disassociations;
	}

	/**
	 * One association result. Its failure is recorded only in its own errorNumber and
	 * errorMessage, which ErrorCodeHelper.hasError checks.
	 */
	public static class Associations
	{
		private String clientUserIdStr = null;
		private String serialNumber = null;
		private String licenseIdStr = null;
		private Integer errorNumber = null;
		private String errorMessage = null;

		public String getClientUserIdStr()
		{
			return clientUserIdStr;
		}

		public String getSerialNumber()
		{
			return serialNumber;
		}

		public String getLicenseIdStr()
		{
			return licenseIdStr;
		}

		public Integer getErrorNumber()
		{
			return errorNumber;
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}
	}

	/**
	 * One disassociation result, with the same fields and error handling as Associations.
	 */
	public static class Disassociations
	{
		private String clientUserIdStr = null;
		private String serialNumber = null;
		private String licenseIdStr = null;
		private Integer errorNumber = null;
		private String errorMessage = null;

		public String getClientUserIdStr()
		{
			return clientUserIdStr;
		}

		public String getSerialNumber()
		{
			return serialNumber;
		}

		public String getLicenseIdStr()
		{
			return licenseIdStr;
		}

		public Integer getErrorNumber()
		{
			return errorNumber;
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}
	}
}
