/*
 * Holds the service directory: one URL per VPP service, the known error codes, and the largest
 * number of items one associate or disassociate batch may hold. Every field starts as null and has
 * only a getter, so a missing entry reads as null. isSuccess is overridden because this reply may
 * have no status, and the base check would count a missing status as a failure.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;
import com.pelreren.jss.objects.vppservice.beans.ErrorCode;

import java.util.List;

/**
 * Reply of the service configuration URL: the URL of each service, the error codes and the batch limits.
 */
public class ListServicesResponse extends VppServiceResponse
{
	private String getUsersSrvUrl = null;
	private String getLicensesSrvUrl = null;
	private String getUserSrvUrl = null;
	private String associateLicenseSrvUrl = null;
	private String registerUserSrvUrl = null;
	private String disassociateLicenseSrvUrl = null;
	private String clientConfigSrvUrl = null;
	private String retireUserSrvUrl = null;
	private String manageVPPLicensesByAdamIdSrvUrl = null;
	private String getVPPAssetsSrvUrl = null;
	private String contentMetadataLookupUrl = null;
	/**
	 * Each entry pairs an error number with its message; the list is null when the reply gives
	 * none.
	 */
	private List<ErrorCode> errorCodes = null;
	/**
	 * Both batch limits are Integer objects, so null means the directory gave no limit; unboxing
	 * them to int without a check would throw.
	 */
	private Integer maxBatchAssociateLicenseCount = null;
	private Integer maxBatchDisassociateLicenseCount = null;

	/**
	 * The configuration reply carries no status of its own; it is good when it
	 * reports no error.
	 */
	@Override
	public boolean isSuccess()
	{
		// With no status, the result depends only on the error number: status null and errorNumber
		// null gives true, and status null with any errorNumber gives false. When a status is
		// present, the base rule applies, so 0 gives true and -1 gives false.
		if (getStatus() == null)
		{
			return getErrorNumber() == null;
		}
		return super.isSuccess();
	}

	public String getGetUsersSrvUrl()
	{
		return getUsersSrvUrl;
	}

	public String getGetLicensesSrvUrl()
	{
		return getLicensesSrvUrl;
	}

	public String getGetUserSrvUrl()
	{
		return getUserSrvUrl;
	}

	public String getAssociateLicenseSrvUrl()
	{
		return associateLicenseSrvUrl;
	}

	public String getRegisterUserSrvUrl()
	{
		return registerUserSrvUrl;
	}

	public String getDisassociateLicenseSrvUrl()
	{
		return disassociateLicenseSrvUrl;
	}

	public String getClientConfigSrvUrl()
	{
		return clientConfigSrvUrl;
	}

	public String getRetireUserSrvUrl()
	{
		return retireUserSrvUrl;
	}

	public String getManageVPPLicensesByAdamIdSrvUrl()
	{
		return manageVPPLicensesByAdamIdSrvUrl;
	}

	public String getGetVPPAssetsSrvUrl()
	{
		return getVPPAssetsSrvUrl;
	}

	public String getContentMetadataLookupUrl()
	{
		return contentMetadataLookupUrl;
	}

	public List<ErrorCode> getErrorCodes()
	{
		return errorCodes;
	}

	public Integer getMaxBatchAssociateLicenseCount()
	{
		return maxBatchAssociateLicenseCount;
	}

	public Integer getMaxBatchDisassociateLicenseCount()
	{
		return maxBatchDisassociateLicenseCount;
	}
}
