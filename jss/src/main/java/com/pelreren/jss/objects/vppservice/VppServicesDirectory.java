/*
 * Caches, in static fields, the service URLs and error messages returned by a list-services call.
 * getServiceUrl and getErrorMessage fill the cache on first use, and VppServiceConnection
 * refreshes it when a reply reports a moved URL. The batch-limit getters refresh it when the last
 * successful update is more than five minutes old, then read their limits from the most recent
 * reply. A failed refresh only logs an error and keeps any earlier values.
 */
package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.objects.vppservice.beans.ErrorCode;
import com.pelreren.jss.objects.vppservice.reponses.ListServicesResponse;
import com.pelreren.jss.utils.DateUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Class responsible for managing all the VPP web-service URL's and Error Code messages.
 * They are queried from the URL that serves up the list instead of being hard-coded.
 */
public class VppServicesDirectory
{
	private static final Logger jamfLog = Logger.getLogger(VppServicesDirectory.class);

	/**
	 * Five minutes converted to milliseconds, which is 300000.
	 */
	private static final long UPDATE_INTERVAL = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
	/**
	 * Starts at 0, so shouldUpdate is true on the first batch-limit call.
	 */
	private static long lastTimeUpdated = 0;
	/**
	 * Stays null until the first successful update, after which each update replaces the whole map
	 * rather than editing it.
	 */
	private static ConcurrentMap<String, String> servicesMap = null;
	private static ConcurrentMap<Integer, String> errorCodeMap = null;
	private static ListServicesResponse mostRecentResponse = null;

	/**
	 * Gets the URL for the given service
	 *
	 * @param service the service you're looking for
	 * @return the URL for the given service
	 */
	public static String getServiceUrl(VppServiceConnection.VppServices service)
	{
		if (servicesMap == null)
		{
			updateServicesDirectory();
		}

		// Returns null when the update failed or the reply had no URL for that key.
		return servicesMap == null ? null : servicesMap.get(service.getValue());
	}

	/**
	 * Gets the error message for the given error number
	 *
	 * @param errorNumber the error you're looking for
	 * @return the error message associated with the error number
	 */
	public static String getErrorMessage(Integer errorNumber)
	{
		if (errorCodeMap == null)
		{
			updateServicesDirectory();
		}

		return errorCodeMap == null ? null : errorCodeMap.get((errorNumber));
	}

	/**
	 * Update our map of services and error messages.
	 */
	public static void updateServicesDirectory()
	{
		// Fresh maps are filled completely before being assigned, so a reader never sees a
		// half-built table.
		ConcurrentMap<String, String> workingMap = new ConcurrentHashMap<String, String>();
		ConcurrentMap<Integer, String> workingErrorMap = new ConcurrentHashMap<Integer, String>();
		try
		{
			ListServicesResponse resp = new VppServiceConnection().listServices();
			if (null != resp && resp.isSuccess())
			{
				// The ListServices key maps to the list URL itself, not to a URL taken from the
				// reply.
				workingMap.put(VppServiceConnection.VppServices.ListServices.getValue(), VppServiceConnection.getListServicesUrl());
				workingMap.put(VppServiceConnection.VppServices.ListVppUsers.getValue(), resp.getGetUsersSrvUrl());
				workingMap.put(VppServiceConnection.VppServices.ListLicenses.getValue(), resp.getGetLicensesSrvUrl());
				workingMap.put(VppServiceConnection.VppServices.GetUserInfo.getValue(), resp.getGetUserSrvUrl());
				workingMap.put(VppServiceConnection.VppServices.AssignLicense.getValue(), resp.getAssociateLicenseSrvUrl());
				workingMap.put(VppServiceConnection.VppServices.RegisterUser.getValue(), resp.getRegisterUserSrvUrl());
				workingMap.put(VppServiceConnection.VppServices.RevokeLicense.getValue(), resp.getDisassociateLicenseSrvUrl());
				workingMap.put(VppServiceConnection.VppServices.ClientConfig.getValue(), resp.getClientConfigSrvUrl());
				workingMap.put(VppServiceConnection.VppServices.RetireUser.getValue(), resp.getRetireUserSrvUrl());
				workingMap.put(VppServiceConnection.VppServices.ManageLicenses.getValue(), resp.getManageVPPLicensesByAdamIdSrvUrl());
				workingMap.put(VppServiceConnection.VppServices.ListAssets.getValue(), resp.getGetVPPAssetsSrvUrl());

				// The content metadata URL is optional in the reply, so its entry is added only
				// when the reply includes it.
				if (resp.getContentMetadataLookupUrl() != null)
				{
					workingMap.put(VppServiceConnection.VppServices.ContentMetadataLookup.getValue(), resp.getContentMetadataLookupUrl());
				}

				if (resp.getErrorCodes() != null)
				{
					for (ErrorCode ec : resp.getErrorCodes())
					{
						workingErrorMap.put(ec.getErrorNumber(), ec.getErrorMessage());
					}
				}

				mostRecentResponse = resp;
				servicesMap = workingMap;
				errorCodeMap = workingErrorMap;
				// The timestamp moves only on success, so after a failed refresh the next
				// batch-limit call tries again.
				lastTimeUpdated = DateTime.now().getMillis();
			}
			else
			{
				jamfLog.error("Error updating VPP webservice directory");
			}
		} catch (VppServiceException e)
		{
			jamfLog.error("Error updating VPP webservice directory", e);
		}
	}

	public static long getLastTimeUpdated()
	{
		return lastTimeUpdated;
	}

	public static int getMaxBatchDisassociateLicenseCount()
	{
		if(shouldUpdate(DateUtils.now()))
		{
			updateServicesDirectory();
		}

		if(mostRecentResponse != null && mostRecentResponse.getMaxBatchDisassociateLicenseCount() != null)
		{
			return mostRecentResponse.getMaxBatchDisassociateLicenseCount();
		}

		// Returns -1 when no successful reply exists or the reply lacks this limit.
		return -1;
	}

	public static int getMaxBatchAssociateLicenseCount()
	{
		if(shouldUpdate(DateUtils.now()))
		{
			updateServicesDirectory();
		}

		if(mostRecentResponse != null && mostRecentResponse.getMaxBatchAssociateLicenseCount() != null)
		{
			return mostRecentResponse.getMaxBatchAssociateLicenseCount();
		}
		return -1;
	}

	private static boolean shouldUpdate(long now)
	{
		// Example: with lastTimeUpdated=0, 0+300000 is less than any current time, so an update
		// runs; once an update succeeds, the next one waits until more than 300000 ms have passed.
		return getLastTimeUpdated() + UPDATE_INTERVAL < now;
	}
}
