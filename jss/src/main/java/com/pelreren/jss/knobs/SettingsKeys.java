/*
 * Names each custom setting the server reads from the jss_custom_settings table, pairing every
 * constant with the exact string stored in that table's settings_key column. Knobs turns each
 * row's key string into a constant through getForKey. Any string not listed here becomes Unknown,
 * so all such rows share one map slot. The reverse lookup map is built once, when the enum loads,
 * and cannot change afterwards.
 */
package com.pelreren.jss.knobs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SettingsKeys 
{     
	//VPP Service Modules
	VPP_Monitor_Frequency("com.pelreren.jss.objects.vppservice.VPP_Monitor_Frequency"),
	VPP_Assignment_Skip_Resume_Installs("com.pelreren.jss.objects.vppservice.VPP_Assignment_Skip_Resume_Installs"),
	VPP_Service_URL_Override("com.pelreren.jss.objects.vppservice.VPP_Service_URL_Override"),
	VPP_Update_Licenses_In_Parallel("com.pelreren.jss.objects.vppservice.VPP_Update_Licenses_In_Parallel"),
	VPP_Assignment_Num_Threads("com.pelreren.jss.objects.volumepurchaseprogramassignments.VPP_Assignment_Num_Threads"),
	VPP_Assignment_Batch_Size("com.pelreren.jss.objects.volumepurchaseprogramassignments.VPP_Assignment_Batch_Size"),
	VPP_Assignment_Batch_Lookup_Failover_Enabled("com.pelreren.jss.objects.volumepurchaseprogramassignments.VPP_Assignment_Batch_Lookup_Failover_Enabled"),
	
	//DEP Service Modules
	DEP_Service_URL_Override("com.pelreren.jss.objects.streamlinedenrollment.service.comm.DEP_Service_URL_Override"),
	
	//Initial Inventory Watcher Timers for MobileDevices
	Initial_Inventory_Watcher_quickPushPeriod("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.quickPushPeriod"),
	Initial_Inventory_Watcher_quickPushInterval("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.quickPushInterval"),
	Initial_Inventory_Watcher_slowPushPeriod("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.slowPushPeriod"),
	Initial_Inventory_Watcher_slowPushInterval("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.slowPushInterval"),
	Initial_Inventory_Watcher_quickDepPushInterval("com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher.quickDepPushInterval"),
	/**
	 * Unlike its neighbours, this key sits directly under the mobiledevicemanagement package name
	 * rather than under InitialInventoryWatcher. The stored settings_key must match this exact
	 * string, case included, or the row resolves to Unknown.
	 */
	Initial_Inventory_Watcher_FailedToNotNowPeriod("com.pelreren.jss.objects.mobiledevicemanagement.Initial_Inventory_Watcher_FailedToNotNowPeriod"),
	
	//Deleted Profile Cleanup Monitor Timers
	Deleted_Profile_Cleanup_Interval("com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue.Deleted_Profile_Cleanup_Interval"),
	Deleted_Profile_Cleanup_Hour("com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue.Deleted_Profile_Cleanup_Hour"),
	
	//Patch Settings
	JAMF_NATION_PATCH_API_URL_OVERRIDE("com.pelreren.jss.patch"),
	PATCH_MONITOR_RUN_PERIOD_SECONDS("com.pelreren.jss.patch.monitor.period"),
	SOFTWARE_TITLE_NUM_DEVICES_OPTIMIZATION_THRESHOLD("com.pelreren.jss.patch.SOFTWARE_TITLE_NUM_DEVICES_OPTIMIZATION_THRESHOLD"),
	PATCH_CALCULATION_BATCH_THRESHOLD("com.pelreren.jss.patch.PATCH_CALCULATION_BATCH_THRESHOLD"),
	PATCH_QUERY_BATCH_THRESHOLD("com.pelreren.jss.patch.PATCH_QUERY_BATCH_THRESHOLD"),
	PATCH_CALCULATION_MONITOR_RUN_PERIOD("com.pelreren.jss.patch.PATCH_CALCULATION_MONITOR_RUN_PERIOD"),
	/**
	 * The constant name and its key string need not match. Lookups go only by the string, so
	 * renaming a constant is harmless, but changing its string makes rows already stored under the
	 * old string resolve to Unknown.
	 */
	PATCH_DISABLE_CERT_VERIFICATION("com.pelreren.jss.patch.PatchNationService.DISABLE_CERT"),
	PATCH_CERT_O_OVERRIDE("com.pelreren.jss.patch.security.o"),
	PATCH_CERT_C_OVERRIDE("com.pelreren.jss.patch.security.c"),
	PATCH_CERT_CRL_OVERRIDE("com.pelreren.jss.patch.security.crl"),
	
	// Deployable Object Definition Cache Settings
	Cache_Max_Inactive_Seconds("com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCache.interval"),
	Cache_Expiration_Interval("com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCacheManager.interval"),
	
	//CRL settings
	CRL_LIFETIME("com.pelreren.jss.security.certificateauthority.CRLUtility.crlLifetime"),
	
	//Focus Monitor
	FOCUS_MONITOR_ENABLE("com.pelreren.jss.focus.monitorEnable"),
	FOCUS_MONITOR_RUN_INTERVAL("com.pelreren.jss.focus.runInterval"),
	FOCUS_MONITOR_GRACE_PERIOD_AFTER_LAST_PUSH("com.pelreren.jss.focus.gracePeriodAfterLastPush"),
	FOCUS_MONITOR_MAX_DEVICES_TO_RECEIVE_PUSH_EACH_RUN_INTERVAL("com.pelreren.jss.focusMonitorMaxDevicesToReceivePushEachRunInterval"),
	FOCUS_MONITOR_MAX_ALLOWABLE_MONITOR_DURATION("com.pelreren.jss.focusMonitorMaxAllowableMonitorDuration"),
	
	//GSX CSR Settings
	GSX_CSR_TYPE("gsx_csr_type"),
	
	//EDU Profile monitor
	EDU_PROFILE_CLUSTER_MONITOR_SECONDS("com.pelreren.jss.edu.eduProfileClusterMonitorSeconds"),
	EDU_PROFILE_DEVICE_PUSH_DELAY_SECONDS("com.pelreren.jss.edu.eduProfileDevicePushDelaySeconds"),
	
	// App Usage Threshold
	APP_USAGE_LARGE_DATA_THRESHOLD("com.pelreren.jss.objects.computer.ComputerHelper.appUsageLargeDataThreshold"),
	
	// Deployable Object Settings
	DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC("com.pelreren.jss.object.deployable.deployableObjectDeferredScopeCalc"),
	
	//MDM Error Retry
	MDM_ERROR_RETRY_DELAY_SECONDS("com.pelreren.jss.objects.mobiledevicemanagement.mdmErrorRetryDelaySeconds"),
	
	//ASM User Matching memory limit percentage
	ASM_USER_MATCH_MEMORY_LIMIT_PERCENT("com.pelreren.jss.edu.rosterimport.memoryLimitPercent"),
	
	//ASM 
	ASM_API_URL("com.pelreren.jss.edu.asm.serviceUrl"),
	ASM_SESSION_TOKEN("com.pelreren.jss.asm.sessionToken"),
	
	/**
	 * New settings go in as constants before Unknown, each with a key string no other constant
	 * uses.
	 */
	POLICY_MAX_LOG_BYTES("com.pelreren.jss.objects.policy.maxLogBytes"),
	//Adding an enum to cover us with any invalid knobs
	Unknown("NA");
	

	/**
	 * Set once by the constructor; getKey exposes it, and byValueMap is indexed by it.
	 */
	private String key = null;

	private SettingsKeys(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

	/*
	 * This will be used for the lookup method and make sure it stays in synch
	 */
	private static final Map<String, SettingsKeys> byValueMap = getByValueMap();
	
	/**
	 * Runs during class initialisation, after every constant above exists, so values() is
	 * complete. Each constant is put under its key string. If two constants shared a string, the
	 * later one in declaration order would replace the earlier in the map, so every key must stay
	 * distinct.
	 */
	private static Map<String, SettingsKeys> getByValueMap()
	{
		Map<String, SettingsKeys> map = new HashMap<String, SettingsKeys>();

		for (SettingsKeys sk : SettingsKeys.values())
		{
			map.put(sk.getKey(), sk);
		}

		// Read-only, so the lookup table cannot drift from the constants after initialisation.
		return Collections.unmodifiableMap(map);
	}
	/**
	 * @param forKey the key string of the enum 
	 * @return SettingsKeys enum that corresponds to forKey
	 */
	public static SettingsKeys getForKey(String forKey)
	{
		// Exact, case-sensitive match on the whole string. For example,
		// "com.pelreren.jss.patch.monitor.period" yields PATCH_MONITOR_RUN_PERIOD_SECONDS.
		// "com.pelreren.jss.Patch.monitor.period", an unlisted string, or null (no null key is
		// ever stored) all yield Unknown, so callers never receive null.
		if(byValueMap.containsKey(forKey))
		{ 
			return byValueMap.get(forKey);
		}
		else
		{
			return Unknown;
		}
	}
}
