package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.frontend.iosselfservice.AvailableSelfServiceObjects;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Selector;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {

	private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

	// Order matters: a pending app is reported as pending even if it also needs an update, and an
	// update takes precedence over installed or not-installed.
	private AvailableSelfServiceObjects.SSDeployableStatus getAppStatus(MobileDevice md, MobileDeviceApp app) {
		if (md.isAppPending(app)) {
			return AvailableSelfServiceObjects.SSDeployableStatus.PENDING;
		} else if (md.isAppUpdateNeeded(app)) {
			return AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED;
		} else if (!md.isAppInstalled(app)) {
			return AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED;
		} else {
			return AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED;
		}
	}

	public static void recalculateGroupMembership(MobileDevice mobileDevice) {
		MobileDeviceGroup.recalculateDeviceMembership(mobileDevice);
	}

	public static void recalculateGroupMembershipForDeviceSite(MobileDevice mobileDevice) {
		MobileDeviceGroup.recalculateDeviceMembership(mobileDevice, true);
	}

	public static void updateExtensionAttributes(MobileDevice mobileDevice) {
		PreparedStatement ps = null;

		try {
			String DELETE_EAS = "DELETE FROM mobile_device_extension_attribute_values WHERE report_id=?";

			ps = DataSource.prepareStatementForExecute(DELETE_EAS);

			ps.setInt(1, mobileDevice.getReportID());

			// Existing rows are deleted before the insert batch, so the stored values are replaced
			// by exactly the device's current list; an empty list leaves the report with no
			// extension attribute rows.
			DataSource.execute(ps);

			String INSERT_EAS = "INSERT INTO mobile_device_extension_attribute_values (report_id, mobile_device_extension_attribute_id, value_on_client, date_value_epoch)  VALUES(?, ?, ?, ?)";

			// The delete statement is not closed before ps is reassigned; only the insert
			// statement reaches the finally block.
			ps = DataSource.prepareStatementForExecute(INSERT_EAS);

			List<MobileDeviceExtensionAttribute> eas = mobileDevice.getExtensionAttributes();

			for (MobileDeviceExtensionAttribute ea : eas) {
				ps.setInt(1, mobileDevice.getReportID());
				ps.setInt(2, ea.getID());
				ps.setString(3, ea.getValueOnClient());
				// The same client string is stored twice: raw as text, and parsed as a date in
				// epoch milliseconds so date comparisons can use the numeric column.
				ps.setLong(4, DateUtils.getStandardDateInMillis(ea.getValueOnClient()));
				ps.addBatch();
			}

			DataSource.executeBatch(ps);

		} catch (Exception e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}

	public static MobileDevice createDevice(MobileDeviceTypes type) {
		return getInstance(type.getHelperClass()).createNewObject();
	}

	// Resolves the concrete helper from the row's model identifier, so one query over mixed device
	// types yields objects of the matching subclass.
	private T createDevice(ResultSet rs) throws SQLException {
		MobileDeviceTypes type = getDeviceType(rs);
		MobileDeviceHelper<T> helper = getInstance(type.getHelperClass());
		return helper.createNewObject(rs);
	}

	// The type comes from the shell's model identifier; the new object is then filled from the
	// shell, so the shell must carry that identifier.
	public static MobileDevice createDevice(MobileDeviceShell shell) {
		MobileDeviceTypes type = MobileDeviceTypes.findByModelId(shell.getModelIdentifier());
		MobileDevice device = getInstance(type.getHelperClass()).createNewObject();
		device.inflate(shell);
		return device;
	}

	public static MobileDeviceTypes getDeviceType(ResultSet rs) {
		String modelId = "";
		// A missing column or read failure leaves modelId as the empty string, and the type is
		// then resolved from that value rather than failing.
		try {
			modelId = rs.getString("model_identifier");
		} catch (SQLException e) {
		}

		return getDeviceType(modelId);
	}

	public static MobileDeviceTypes getDeviceType(String modelId) {
		return MobileDeviceTypes.findByModelId(modelId);
	}

	public static List<MobileDeviceInstalledProfile> lookupConfigurationProfiles(int reportID) {
		List<MobileDeviceInstalledProfile> profiles = new LinkedList<MobileDeviceInstalledProfile>();

		// A negative report ID means the device has no report, so the lookup is skipped and an
		// empty list is returned.
		if (reportID < 0) {
			return profiles;
		}

		String SQL_STRING = "SELECT * FROM mobile_device_installed_profiles WHERE report_id = ? ORDER BY display_name";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, reportID);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				MobileDeviceInstalledProfile ip = new MobileDeviceInstalledProfile();
				ip.setDisplayName(rs.getString("display_name"));
				ip.setUuid(rs.getString("payload_uuid"));
				ip.setIdentifier(rs.getString("payload_identifier"));
				ip.setVersion(rs.getString("payload_version"));
				ip.setLastInstallEpoch(rs.getLong("last_install_epoch"));
				ip.setPayloadRemovalDisallowed(rs.getInt("removal_disallowed") == 1);
				profiles.add(ip);
			}

		} catch (Exception t) {
			jamfLog.error("Error looking up configuration profiles", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return profiles;
	}

	// Returns the newest report older than reportID for the device, counting only reports with
	// total_seconds above zero; -1 when none exists or the query fails.
	public static int getPreviousReportID(int mobileDeviceID, int reportID) {
		int prevReportID = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = ("SELECT MAX(report_id)" +
				" FROM reports" +
				" WHERE mobile_device_id = ?" +
				" AND total_seconds > 0" +
				" AND report_id < ?");
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, mobileDeviceID);
			ps.setInt(2, reportID);

			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				// MAX over no rows yields one row holding SQL NULL, which getInt reads as 0, so
				// wasNull is needed to tell "none" from a real ID of 0.
				prevReportID = rs.getInt(1);
				if (rs.wasNull()) {
					// No earlier report was found
					prevReportID = -1;
				}
			}
		} catch (Exception t) {
			jamfLog.error("Unable to get previous report id", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return prevReportID;
	}

	// Drops shells with a negative report ID in place, i.e. devices that have never reported.
	public static <T extends MobileDeviceShell> void removeInvalidReportIDs(List<T> matchingMobileDevices) {
		CollectionUtils.remove(matchingMobileDevices, new Selector<T>() {
			@Override
			public boolean matches(T o) {
				return o.getReportID() < 0;
			}
		});
	}

	@Deprecated
	public static void removePersonalDevices(List<MobileDeviceShell> matchingMobileDevices) {
		List<MobileDeviceShell> objectsToKeep = new LinkedList<MobileDeviceShell>();

		for (MobileDeviceShell md : matchingMobileDevices) {
			if (!md.isPersonal()) {
				objectsToKeep.add(md);
			}
		}

		matchingMobileDevices.clear();
		matchingMobileDevices.addAll(objectsToKeep);
	}

	// Same in-place filter as the shell version but for full device objects: personal devices are
	// removed.
	public static void removePersonalDevicesFromList(List<MobileDevice> matchingMobileDevices) {
		List<MobileDevice> objectsToKeep = new LinkedList<MobileDevice>();

		for (MobileDevice md : matchingMobileDevices) {
			if (!md.isPersonal()) {
				objectsToKeep.add(md);
			}
		}

		matchingMobileDevices.clear();
		matchingMobileDevices.addAll(objectsToKeep);
	}

	// The inverse filter: keeps only personal devices, in their original order.
	public static <T extends MobileDeviceShell> void removeInstitutionalDevices(List<T> matchingMobileDevices) {
		List<T> objectsToKeep = new LinkedList<T>();

		for (T md : matchingMobileDevices) {
			if (md.isPersonal()) {
				objectsToKeep.add(md);
			}
		}

		matchingMobileDevices.clear();
		matchingMobileDevices.addAll(objectsToKeep);
	}

	// The IN clause is built from the IDs into the SQL text rather than bound as parameters; a
	// failed query yields an empty result, not an exception.
	public static Collection<Integer> getManagedMobileDeviceIDs(Collection<Integer> mobileDeviceIDs) {
		List<Integer> results = new LinkedList<Integer>();

		String sql = "SELECT mobile_device_id FROM mobile_devices_denormalized " +
			"WHERE is_managed=1 AND mobile_device_id IN " + SQLUtils.generateInClause(mobileDeviceIDs);

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				results.add(rs.getInt("mobile_device_id"));
			}
		} catch (Exception t) {
			jamfLog.error("Error filtering mobile device IDs by is_managed", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		return results;
	}

	@Override
	public void readyForObjectView(MobileDevice mobileDevice) {
		fillMDMCommands(mobileDevice);
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		// Metrics are only collected through the iOS device helper
		if (!getParentObject().getClass().getSimpleName().equals("MobileIOSDevice")) {
			return null;
		}

		List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();
		// Every bucket labels its versions with an "iOS " prefix, including the Android rows.
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.Managed, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.Unmanaged, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagediPad, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier LIKE 'iPad%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagediPad, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier LIKE 'iPad%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagediPod, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier LIKE 'iPod%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagediPod, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier LIKE 'iPod%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagediPhone, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier LIKE 'iPhone%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagediPhone, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier LIKE 'iPhone%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagedAppleTV, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier LIKE 'AppleTV%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagedAppleTV, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier LIKE 'AppleTV%' GROUP BY os_version"));
		// The Android buckets are whatever matches none of the four Apple prefixes, so a new Apple
		// model prefix would be counted here until added to these exclusions.
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagedAndroid, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier NOT LIKE 'iPad%' AND model_identifier NOT LIKE 'iPod%'AND model_identifier NOT LIKE 'iPhone%'AND model_identifier NOT LIKE 'AppleTV%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagedAndroid, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier NOT LIKE 'iPad%' AND model_identifier NOT LIKE 'iPod%'AND model_identifier NOT LIKE 'iPhone%'AND model_identifier NOT LIKE 'AppleTV%'  GROUP BY os_version"));
		// The shared bucket ignores is_managed and overlaps the other buckets, so its counts are
		// not disjoint from them.
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.Shared, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_device_multiuser = 1 GROUP BY os_version"));
		return metrics;
	}

	// A set, so duplicate IDs collapse; on query failure the set is returned empty or partial.
	public static Set<Integer> getAllMobileDeviceIds() {
		Set<Integer> results = new HashSet<Integer>();

		PreparedStatement ps = null;
		ResultSet rs = null;

		String sql = "SELECT mobile_device_id FROM mobile_devices";

		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				results.add(rs.getInt("mobile_device_id"));
			}
		} catch (Exception t) {
			jamfLog.error("", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		return results;
	}

	// Falls back to the input when tryDecrypt returns null, so plain text passes through
	// unchanged.
	private static String decryptIfPossible(String str) {
		String decryptedStr = PasswordService.tryDecrypt(str);
		return decryptedStr != null ? decryptedStr : str;
	}

	public static void loadIBeaconProximities(Collection<MobileDeviceShell> matchingMobileDevices) {
		for (MobileDeviceShell device : matchingMobileDevices) {
			IBeaconHelper.applyIBeaconDeviceProximities(device);
		}
	}

	// Returns null both when no device has the ID and when the query fails; either pair element
	// may itself be null if the column is.
	public static Pair<String, String> lookupAPNTokenAndUDIDFromID(int id) {
		final String SQL = "SELECT apn_token, udid FROM mobile_devices WHERE mobile_device_id = ?";

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				return Pair.of(rs.getString("apn_token"), rs.getString("udid"));
			}
			return null;
		} catch (SQLException e) {
			jamfLog.error("Failed looking up apn_token and udid from id: " + id, e);
			return null;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
	}

}
