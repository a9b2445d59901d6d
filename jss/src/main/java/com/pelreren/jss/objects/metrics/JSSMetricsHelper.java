/*
 * Keeps the single row of metrics-collection settings in the jss_metrics table, caches it in a
 * static field, and schedules a repeating submission task from it. refresh reads the row into
 * metric and then calls scheduleMetricsSubmission, which cancels any earlier task and, if
 * collection is enabled, schedules a JSSMetricsRunnable. buildRequestContent and
 * buildMetricsRequest gather version, UUID, licence type and device counts, plus frequency
 * distributions and a long list of named settings at the Full level; marshalJSSMetricsRequest
 * turns a request into XML. The static metric, scheduledMetricsTask and dbValues fields are shared
 * by every caller, and metric must be loaded by refresh before the request builders or
 * isCollectionEnabled are used.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.communication.beans.FrequencyDistributions;
import com.pelreren.communication.beans.JSSMetricsRequest;
import com.pelreren.communication.beans.JSSSettings;
import com.pelreren.communication.beans.JSSSummaryRequest;
import com.pelreren.communication.beans.MetricHolder;
import com.pelreren.communication.beans.RequestCommandData;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationService;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.frontend.landingpages.JSSSummaryHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckIn;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurity;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollection;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.pushproxy.PushProxySettingsHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeInterface;
import com.pelreren.jss.objects.system.clustering.Clustering;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.system.sso.SSOProviders;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.system.tomcat.TomcatSettingsHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCodeHelper;
import com.pelreren.jss.security.certificateauthority.renewal.RenewalReportingHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ServerUtils;
import com.pelreren.jss.utils.StringUtils;

import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * A CRUDHelper for the metrics row where create and delete always refuse, so the row is only
 * written by update (truncate and reinsert) and loaded by read.
 */
public class JSSMetricsHelper extends CRUDHelper<JSSMetrics>
{
	private static Logger jamfLog = Logger.getLogger(JSSMetricsHelper.class);
	/**
	 * Cached copy of the stored row; null until refresh has run, and read by getJSSMetrics, the
	 * scheduler and the request builders.
	 */
	private static JSSMetrics metric = null;
	/**
	 * Handle of the currently scheduled submission task; replaced on every scheduling call and
	 * cancelled by removeExistingMetricsTask.
	 */
	private static Future<?> scheduledMetricsTask = null;

	/**
	 * Database variables loaded on the first getDBValue call and kept for the life of the process;
	 * nothing in this class clears them.
	 */
	private static Map<String, String> dbValues = null;

	public JSSMetricsHelper()
	{
		super(new JSSMetrics());
	}

	@Override
	protected boolean create(JSSMetrics metric)
	{
		// Always false: a row is created only by update, which empties the table and inserts the
		// new one.
		return false;
	}

	@Override
	protected boolean update(JSSMetrics metric)
	{
		PreparedStatement ps = null;
		boolean output = true;
		try
		{
			// A blank UUID is replaced with a random one on the passed object itself, so both the
			// stored row and the caller's object hold the same identifier.
			if (StringUtils.isBlank(metric.getJssUuid()))
				metric.setJssUuid(UUID.randomUUID().toString());

			// delete all old rows
			String STATEMENT_TRUNCATE = "TRUNCATE jss_metrics";
			// Emptying the table first keeps it at exactly one row after the insert; if the insert
			// then throws, the table stays empty and the method returns false.
			ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
			DataSource.execute(ps);

			String STATEMENT_INSERT = "INSERT INTO jss_metrics(collection_level,jss_uuid,run_every_millis,last_successful_submission,last_successful_submission_data,jn_dev)" + "VALUES (?,?,?,?,?,?)";
			ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);

			// SET UP ALL of the values
			ps.setInt(1, metric.getMetricsCollectionLevel().getValue());
			ps.setString(2, metric.getJssUuid());
			ps.setLong(3, metric.getRunInterval());
			// The calendar is stored as epoch milliseconds, so getLastSuccessfulSubmission must
			// not be null; a null ends in the catch block and a false result.
			ps.setLong(4, metric.getLastSuccessfulSubmission().getTimeInMillis());
			ps.setBytes(5, metric.getLastSuccessfulSubmissionData());
			// The boolean flag is stored as the integer 1 or 0.
			ps.setInt(6, (metric.isJnDev()) ? 1 : 0);

			// EXECUTE SQL statement
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			// Any failure in truncate, prepare or insert is logged and reported as false rather
			// than thrown.
			jamfLog.error(e, e);
			output = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return output;
	}

	@Override
	protected boolean delete(JSSMetrics metric)
	{
		// Always false; the metrics row is never removed through this helper.
		return false;
	}

	@Override
	protected JSSMetrics read(int id)
	{
		// This default object is what callers get when the table is empty or the query fails.
		JSSMetrics metric = new JSSMetrics();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Execute Query and build using ResultSet
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM jss_metrics";
			// The id argument is ignored; every row of the table is selected.
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			rs = DataSource.executeQuery(ps);

			// Each row replaces the previous result, so the last row returned wins; with update
			// keeping one row, that is the only row.
			while (rs.next())
				metric = new JSSMetrics(rs);
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return metric;
	}

	/**
	 * Records the time and payload of a successful submission directly in the table without
	 * touching the cached metric. The payload is encoded with EncodingUtils.DEFAULT_CHARSET; a
	 * null calendar or payload throws inside the try, is logged, and nothing is written.
	 */
	public static void updateLastSubmissionTime(GregorianCalendar gregorianCalendar, String submissionData)
	{
		PreparedStatement ps = null;
		String SQL_STRING = null;
		try
		{
			// There is no WHERE clause, so every row is updated; with the single-row table that is
			// the one stored row.
			SQL_STRING = "UPDATE jss_metrics SET " + "last_successful_submission = ?, " + "last_successful_submission_data = ?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);

			// SET UP ALL of the values
			ps.setLong(1, gregorianCalendar.getTimeInMillis());
			ps.setBytes(2, submissionData.getBytes(EncodingUtils.DEFAULT_CHARSET));

			// EXECUTE SQL statement
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	@Override
	public void refresh()
	{
		// The row must be cached before scheduleMetricsSubmission runs, because scheduling does
		// nothing while getJSSMetrics is null and takes its interval from this row; the id 0 is
		// ignored by read.
		metric = new JSSMetricsHelper().read(0);
		super.refresh();
		scheduleMetricsSubmission();
		// Only in debug mode are the scheduled futures listed, as a diagnostic after rescheduling.
		if (ServerUtils.getJAMFDebugOption(ServerUtils.DebugOptions.DebugOn))
		{
			try
			{
				ThreadPool.listCurrentScheduledFutures();
			}
			catch (Exception e)
			{
				// debug listing only; failures are ignored
			}
		}
	}

	/**
	 * Returns the row cached by refresh, or null if refresh has not run yet.
	 */
	public static synchronized JSSMetrics getJSSMetrics()
	{
		return metric;
	}

	/**
	 * Collects frequency distributions from every registered CRUD helper whose parent object is
	 * not one-to-one, skipping helpers that return null (this class among them), then appends the
	 * volume purchase code distributions that come from outside the CRUDHelper registry.
	 */
	public static FrequencyDistributions getAllObjectCounts()
	{
		FrequencyDistributions counts = new FrequencyDistributions();

		List<FreqWrapper> metricTemp = new ArrayList<FreqWrapper>();
		for (CRUDHelper<?> helper : CRUDHelper.getCRUDHelpers())
		{
			if (!helper.getParentObject().isOneToOneObject()) // we don't want
																// to report one
																// to one
																// objects as
																// frequency
																// distributions
			{
				metricTemp = helper.getFrequencyDistributionMetric();
				if (metricTemp != null)
					counts.getFrequencyDistribution().addAll(metricTemp);
			}
		}

		// Add in extras that are not inherited from CRUDHelper:
		counts.getFrequencyDistribution().addAll(VolumePurchaseCodeHelper.getFrequencyDistributionMetric());

		return counts;
	}

	/**
	 * Wraps the metrics request for the cached row in a RequestCommandData inside a new
	 * RequestContent.
	 */
	public static RequestContent buildRequestContent()
	{
		RequestContent requestContent = new RequestContent();
		RequestCommandData requestCommandData = new RequestCommandData();
		requestCommandData.setJssMetrics(buildMetricsRequest());
		requestContent.setCommandData(requestCommandData);
		return requestContent;
	}

	public static JSSMetricsRequest buildMetricsRequest()
	{
		return buildMetricsRequest(getJSSMetrics());
	}

	/**
	 * Builds the request for the given row. The UUID is always read from the cached row, while the
	 * collection level that decides how much is sent is read from the metric argument.
	 */
	public static JSSMetricsRequest buildMetricsRequest(JSSMetrics metric)
	{
		JSSMetricsRequest metricRequest = new JSSMetricsRequest();
		metricRequest.setJssVersion(Versions.getJssVersion());
		metricRequest.setJssUuid(getJSSMetrics().getJssUuid());
		// A server without a valid activation code has no validator and so no licence type to send
		ActivationCodeInterface acValidator = ActivationCodeHelper.getActivationCode().getACValidator();
		// A null validator leaves the licence type unset in the request.
		if (acValidator != null)
		{
			metricRequest.setLicenseType(acValidator.getLicenseType());
		}

		// These five device counts are sent at every collection level.
		metricRequest.setManagedDevices(MobileDeviceHelper.getManagedMobileDeviceCount());
		metricRequest.setManagedPersonalDevices(MobileDeviceHelper.getManagedPersonalDeviceCount());
		metricRequest.setManagedMacs(ComputerHelper.getManagedComputerCount());
		metricRequest.setInventoryOnlyDevices(MobileDeviceHelper.getInventoryOnlyMobileDeviceCount());
		metricRequest.setInventoryOnlyMacs(ComputerHelper.getUnmanagedComputerCount());
		// Only the Full level adds the per-object frequency distributions and the settings list;
		// any other level sends just version, UUID, licence type and the counts above.
		if (metric.getMetricsCollectionLevel() == JSSMetrics.CollectionLevel.Full)
		{
			metricRequest.setFrequencyDistributions(getAllObjectCounts());
			metricRequest.setJssSettings(buildJSSSettings());
		}
		return metricRequest;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		// Returns null so getAllObjectCounts skips this helper when it walks all CRUD helpers.
		return null;
	}

	/**
	 * Builds a flat list of named string, boolean and integer MetricHolder entries by appending
	 * them to the list returned by getJssObjectCount on the new JSSSettings, which is then
	 * returned.
	 */
	private static JSSSettings buildJSSSettings()
	{
		JSSSettings jssSettings = new JSSSettings();
		List<MetricHolder> metricHolderList = jssSettings.getJssObjectCount();
		JssCacheConfigurationService jssCacheConfigurationService = SpringBridge.beans().getJssCacheConfigurationService();
		// The minimal summary supplies the operating system, Tomcat, Java and database details and
		// the managed counts used below.
		JSSSummaryRequest jssSummaryRequest = new JSSSummaryHelper().buildSummaryRequestMinimal();

		metricHolderList.add(MetricWrapper.createString("Operating_System", jssSummaryRequest.getOperatingSystem()));
		metricHolderList.add(MetricWrapper.createString("Tomcat Version", jssSummaryRequest.getTomcatVersion()));
		metricHolderList.add(MetricWrapper.createString("Tomcat_URI_Encoding", TomcatSettingsHelper.getTomcatSettings().getUriEncoding()));
		metricHolderList.add(MetricWrapper.createString("Java_Version", jssSummaryRequest.getJavaVersion()));
		metricHolderList.add(MetricWrapper.createString("Java_Vendor", jssSummaryRequest.getJavaVendor()));
		metricHolderList.add(MetricWrapper.createString("Java_Home", jssSummaryRequest.getJavaHome()));
		metricHolderList.add(MetricWrapper.createString("Database_Type", jssSummaryRequest.getDatabaseType()));
		metricHolderList.add(MetricWrapper.createString("Database_Driver", jssSummaryRequest.getDatabaseDriver()));
		// The database version comes from the lazily loaded database variables; a missing
		// "version" key gives null.
		metricHolderList.add(MetricWrapper.createString("Database Version", getDBValue("version")));
		metricHolderList.add(MetricWrapper.createBool("4-Byte_Characters_Supported",DataSource.isUtf84byteCapable()));

		metricHolderList.add(MetricWrapper.createInt("Managed_Computer_Count", jssSummaryRequest.getManagedComputerCount()));
		metricHolderList.add(MetricWrapper.createInt("Managed_Mobile_Device_Count", jssSummaryRequest.getManagedMobileDeviceCount()));
		metricHolderList.add(MetricWrapper.createBool("Push_Certificates_Enabled", jssSummaryRequest.getClientSecuritySettings().isPushNotificationEnabled()));
		SSOSettings ssoSettings = SSOSettingsHelper.getSsoSettings();
		metricHolderList.add(MetricWrapper.createBool("SSO_Is_Enabled", ssoSettings.isEnabledJss()));
		// The provider name is added only when SSO is enabled; the Other provider is sent with a
		// prefix, so a custom type name "Custom" becomes "Other: Custom".
		if (ssoSettings.isEnabledJss() && SSOProviders.Other.providerName().equals(ssoSettings.getProviderName()))
			metricHolderList.add(MetricWrapper.createString("SSO_Provider_Name", "Other: " + ssoSettings.getOtherProviderTypeName()));
		else if (ssoSettings.isEnabledJss())
			metricHolderList.add(MetricWrapper.createString("SSO_Provider_Name", ssoSettings.getProviderName()));

		Clustering clustering = ClusteringHelper.getClustering();
		metricHolderList.add(MetricWrapper.createBool("Clustering_Enabled", clustering.isClusteringEnabled()));

		ComputerInventoryCollection computerInventoryCollection = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
		metricHolderList.add(MetricWrapper.createBool("Collect_Application_Usage", computerInventoryCollection.isMonitorApplicationUsage()));
		metricHolderList.add(MetricWrapper.createBool("Collect_SWID", computerInventoryCollection.isIncludeSWID()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Fonts", computerInventoryCollection.isIncludeFonts()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Plugins", computerInventoryCollection.isIncludePlugins()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Package_Receipts", computerInventoryCollection.isIncludePackages()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Software_Updates", computerInventoryCollection.isIncludeSWU()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Accounts", computerInventoryCollection.isIncludeAccounts()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Home_Directory_Sizes", computerInventoryCollection.isCalculateSizes()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Hidden_Accounts", computerInventoryCollection.isIncludeHiddenAccounts()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Printers", computerInventoryCollection.isIncludePrinters()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Services", computerInventoryCollection.isIncludeServices()));
		metricHolderList.add(MetricWrapper.createBool("Collect_Synced_Mobile_Devices", computerInventoryCollection.isCollectSycnedMobileDeviceInfo()));
		metricHolderList.add(MetricWrapper.createBool("Update_Location_From_LDAP", computerInventoryCollection.isUpdateLDAPInfoOnComputerInventorySubmissions()));

		ClientCheckIn checkin = ClientCheckInHelper.getClientCheckIn();
		metricHolderList.add(MetricWrapper.createInt("Checkin_Frequency", checkin.getCheckInFrequency()));
		metricHolderList.add(MetricWrapper.createBool("Login_Logout_Hooks", checkin.isCreateHooks()));
		metricHolderList.add(MetricWrapper.createBool("Hook_Log", checkin.isHookLog()));
		metricHolderList.add(MetricWrapper.createBool("Hook_Check_For_Policies", checkin.isHookPolicies()));
		metricHolderList.add(MetricWrapper.createBool("Hook_Hide_Restore", checkin.isHookHideRestore()));
		metricHolderList.add(MetricWrapper.createBool("Hook_Enforce_Managed_Preferences", checkin.isHookMCX()));
		metricHolderList.add(MetricWrapper.createBool("Run_In_Background", checkin.isBackgroundHooks()));
		metricHolderList.add(MetricWrapper.createBool("Hook_Display_Status", checkin.isHookDisplayStatus()));
		metricHolderList.add(MetricWrapper.createBool("Create_Startup_Script", checkin.isCreateStartupScript()));
		metricHolderList.add(MetricWrapper.createBool("Startup_Log", checkin.isStartupLog()));
		metricHolderList.add(MetricWrapper.createBool("Startup_Check_For_Policies", checkin.isBackgroundHooks()));
		metricHolderList.add(MetricWrapper.createBool("Enable_SSH", checkin.isStartupSSH()));
		metricHolderList.add(MetricWrapper.createBool("Startup_Enforce_Managed_Preferences", checkin.isStartupMCX()));
		metricHolderList.add(MetricWrapper.createBool("Flush_History_On_ReEnroll", checkin.isFlushManagementHistoryOnRemanage()));
		metricHolderList.add(MetricWrapper.createBool("Flush_Location_Information_On_ReEnroll", checkin.isFlushLocationInformationOnRemanage()));

		ClientSecurity clientSecurity = ClientSecurityHelper.getJSSClientSecurity();
		metricHolderList.add(MetricWrapper.createBool("Certificate_Based_Communication_Enabled", clientSecurity.isEnableCertificateCommunication()));
		metricHolderList.add(MetricWrapper.createBool("Push_Notifications_Enabled", clientSecurity.isEnablePushNotifications()));
		metricHolderList.add(MetricWrapper.createBool("Certificate_Must_Be_Valid", clientSecurity.isCertificateValid()));
		metricHolderList.add(MetricWrapper.createInt("Max_Clock_Skew", clientSecurity.getMaxClockSkew()));
		// Enum values such as the self-service type are sent by their constant name().
		metricHolderList.add(MetricWrapper.createString("Mobile Device Self Service Type", MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().getSelfServiceType().name()));

		metricHolderList.add(MetricWrapper.createBool("Push_Proxy_Enabled", PushProxySettingsHelper.isConfigured()));
		metricHolderList.add(MetricWrapper.createBool("GSX_Enabled", SpringBridge.beans().getGSXConnectionHelper().getGSXConnection().isEnableGSX()));

		MobileDeviceInventoryCollection mobileDeviceInventoryCollection = MobileDeviceInventoryCollectionHelper.getInventoryCollection();
		metricHolderList.add(MetricWrapper.createString("Mobile_Device_Inventory_Frequency", mobileDeviceInventoryCollection.getFrequency()));
		metricHolderList.add(MetricWrapper.createBool("Mobile_Device_Collect_Unmanaged", mobileDeviceInventoryCollection.isCollectUnmanagedApps()));
		metricHolderList.add(MetricWrapper.createBool("Mobile_Device_Update_User_From_LDAP", mobileDeviceInventoryCollection.isUpdateLDAPInfoOnMobileDeviceInventorySubmissions()));
		metricHolderList.add(MetricWrapper.createBool("Mobile_Device_Monitor_iBeacons", mobileDeviceInventoryCollection.isMonitorBeacons()));
		metricHolderList.add(MetricWrapper.createBool("Education_Profile_Feature_Status", EduFeatureSettingsHelper.getInstance().getSettings().isEnableEducationProfile()));

		metricHolderList.add(MetricWrapper.createBool("Ehcache", jssCacheConfigurationService.isEhcache()));
		metricHolderList.add(MetricWrapper.createBool("Memcached", jssCacheConfigurationService.isMemcached()));
		metricHolderList.add(MetricWrapper.createString("Self_Service_Login_Level", SelfServiceHelper.getSelfService().getUserLoginLevelType().name()));

		// Certificate renewal metrics are appended at the end of the list.
		metricHolderList.addAll(new RenewalReportingHelper().getMetrics());

		return jssSettings;
	}

	/**
	 * Loads the database variable map on first use and answers later calls from the same map, so
	 * values read once are not refreshed. The check and assignment are not synchronized.
	 */
	private static String getDBValue(String key)
	{
		if (dbValues == null)
			dbValues = VerifyDatabaseSchema.getDatabaseVariables();
		return dbValues.get(key);
	}

	public static void scheduleMetricsSubmission()
	{
		// Uses a 10000 ms delay, so the first submission waits ten seconds after scheduling.
		scheduleMetricsSubmission(10000L);
	}

	/**
	 * Synchronized so that cancelling the old task and scheduling a new one cannot interleave
	 * between callers. Nothing happens until refresh has cached the row. The old task is always
	 * cancelled first, so switching collection to Off, or this node ceasing to be the cluster
	 * master, stops submissions at the next call.
	 */
	protected static synchronized void scheduleMetricsSubmission(long delayMillis)
	{
		if (getJSSMetrics() != null)
		{
			try
			{
				removeExistingMetricsTask();
				if (isCollectionEnabled())
				{
					// The delay and the row's run interval are both passed in milliseconds; the
					// returned handle is kept so the next call can cancel it.
					scheduledMetricsTask = ThreadPool.submitSchedule(new JSSMetricsRunnable(), delayMillis, getJSSMetrics().getRunInterval(), TimeUnit.MILLISECONDS);
				}
			}
			catch (Exception e)
			{
				// Scheduling failures are logged and leave no task stored in this call.
				jamfLog.error(e, e);
			}
		}
	}

	/**
	 * Cancels the stored task with interruption allowed and returns whether cancel succeeded,
	 * which is false when no task exists. The finally block purges cancelled tasks from the thread
	 * pool even if cancel throws.
	 */
	private static boolean removeExistingMetricsTask()
	{
		boolean isCanceled = false;
		try
		{
			if (scheduledMetricsTask != null)
				isCanceled = scheduledMetricsTask.cancel(true);
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			ThreadPool.purgeCancelledTasks();
		}
		return isCanceled;
	}

	/**
	 * Marshals a request to formatted XML under a root element named "metrics". A new JAXBContext
	 * is built on every call, and marshalling errors propagate to the caller.
	 */
	public static String marshalJSSMetricsRequest(JSSMetricsRequest jssMetricsRequest) throws Exception
	{
		JAXBContext jc = JAXBContext.newInstance(String.class, JSSMetricsRequest.class);
		Marshaller marshaller = jc.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		StringWriter stringWriter = new StringWriter();
		// The request is wrapped in a JAXBElement so the root element gets the name "metrics",
		// with Object as the declared type.
		JAXBElement jaxbElement = new JAXBElement(new QName("metrics"), Object.class, jssMetricsRequest);
		marshaller.marshal(jaxbElement, stringWriter);

		return stringWriter.toString();
	}

	public static boolean isCollectionEnabled()
	{
		// Collection runs only when the level is not Off and either clustering is off or this node
		// is the cluster master; for example, level Full on a non-master cluster node gives false.
		// getJSSMetrics must already be non-null.
		return (getJSSMetrics().getMetricsCollectionLevel() != JSSMetrics.CollectionLevel.Off && (!ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode()));
	}
}
