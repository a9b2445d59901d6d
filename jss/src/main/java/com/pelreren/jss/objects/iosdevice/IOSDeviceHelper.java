/*
 * Reads and writes the stored inventory of iOS-based devices and turns that inventory into queued
 * management commands. updateDevice saves an inventory report. It writes the details row, then for
 * each requested criterion replaces a per-report table (apps, books, profiles, certificates, OS
 * updates) by deleting the report's rows and batch-inserting the device's current list.
 * lookupDeviceDetails reads those same tables back onto a device object. The static recalculate
 * methods compare installed items against the profiles, apps and books in scope, queue install or
 * remove commands, and send one check-in push per call when anything was queued. OS update status
 * rows are keyed by device and product key; once a row is marked Installed, download-progress
 * updates no longer change it.
 */
package com.pelreren.jss.objects.iosdevice;

import com.google.common.collect.Maps;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.mdm.actions.requests.AvailableOSUpdates;
import com.pelreren.jss.mdm.actions.requests.MDMError;
import com.pelreren.jss.mdm.actions.requests.OSUpdateStatusResult;
import com.pelreren.jss.mdm.actions.requests.ScheduleOSUpdateResult;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.certs.InstalledCertificateUtil;
import com.pelreren.jss.objects.certs.MobileDeviceInstalledCertificate;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevice.InstalledEBook;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceInstalledProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceInstalledProvisioningProfile;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.OSUpdateStatus;
import com.pelreren.jss.objects.mobileiosdevice.SharedDeviceUserListHelperImpl;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.pushnotification.endpoints.AppleMDMPushCapableEndpoint;
import com.pelreren.jss.pushnotification.notifications.AppleMDMCheckInNotification;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EqualitySelector;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.Tuple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Helper class for all device types which run an iOS based operating system.
 */
public abstract class IOSDeviceHelper<T extends IOSDevice>
	extends MobileDeviceHelper<T>
{

	/**
	 * Shared static logger and the only field of this class. Every exception caught below is
	 * logged here and not rethrown, so callers see at most a false return.
	 */
	private final static Logger jamfLog = Logger
		.getLogger(IOSDeviceHelper.class);

	/**
	 * Hands the typed device to the superclass; the only state this class adds is the static
	 * logger.
	 */
	public IOSDeviceHelper(T object)
	{
		super(object);
	}


	/**
	 * Saves a reported inventory in a fixed order: purchasing and location first, then the details
	 * row, then the optional per-report tables, then the denormalized record, and last extension
	 * attributes and recalculation. It returns true even when a step fails, because each helper
	 * logs its own errors. For example, criteria of only APPLICATIONS and RECALCULATE still
	 * rewrite the details row and the denormalized record, because those two steps run
	 * unconditionally.
	 */
	@Override
	protected boolean updateDevice(T device, List<CRUDHelper.UpdateCriteria> criteria)
	{
		// Optional components.
		if (criteria.contains(CRUDHelper.UpdateCriteria.PURCHASING_INFO))
			PurchasingInformationHelper
				.enterPurchasingInformation(device.getPurchasingInformation(), device);
		// Location is written only when it is requested and the location object reports a change.
		// An unchanged location keeps its current location ID on the device.
		if (criteria.contains(CRUDHelper.UpdateCriteria.LOCATION_INFORMATION) &&
			device.getLocationInformation().isChanged())
		{
			LocationInformationHelper.enterLocation(device.getLocationInformation(), device);
			// Copies the ID of the entered location onto the device, so the device refers to the
			// location record just written.
			device.setLocationID(device.getLocationInformation().getID());
		}
		// Runs for every criteria set. Its boolean result is ignored, so a missing report ID (-1)
		// or a failed insert does not stop the optional steps that follow.
		updateDeviceDetails(device);

		// Optional lookups.
		if (criteria.contains(CRUDHelper.UpdateCriteria.SECURITY))
		{
			updateSecurityInformation(device);
		}
		if (criteria.contains(CRUDHelper.UpdateCriteria.APPLICATIONS))
		{
			updateApplications(device);
		}
		if (criteria.contains(CRUDHelper.UpdateCriteria.EBOOKS))
		{
			updateEBooks(device);
		}
		if (criteria.contains(CRUDHelper.UpdateCriteria.INSTALLED_PROFILES))
		{
			updateInstalledProfiles(device);
		}
		if (criteria.contains(CRUDHelper.UpdateCriteria.PROVISIONING_PROFILES))
		{
			updateProvisioningProfiles(device);
		}
		if (criteria.contains(CRUDHelper.UpdateCriteria.CERTIFICATES))
		{
			updateInstalledCertificates(device);
		}
		if (criteria.contains(CRUDHelper.UpdateCriteria.SOFTWARE_UPDATES))
		{
			updateAvailableOsUpdates(device);
		}
		if (criteria.contains(CRUDHelper.UpdateCriteria.SHARED_USERS))
		{
			SharedDeviceUserListHelperImpl.getInstance().updateUserList(device);
		}

		// Runs after all the optional tables above have been rewritten, and before extension
		// attributes and recalculation.
		writeDenormalizedRecord(device);

		// Optional components.
		if (criteria.contains(CRUDHelper.UpdateCriteria.EXTENSION_ATTRIBUTES))
			updateExtensionAttributes(device);
		// RECALCULATE takes precedence. When both flags are present, only the plain recalculate
		// runs and MDM_RECALCULATE is ignored.
		if (criteria.contains(CRUDHelper.UpdateCriteria.RECALCULATE))
			recalculate(device);
		else if (criteria.contains(CRUDHelper.UpdateCriteria.MDM_RECALCULATE))
		{
			// The true value is the onlyDeviceSite argument. The override further down passes it
			// straight to the superclass.
			recalculate(device, true);
		}

		return true;
	}

	/**
	 * Loads a device from several tables. The details row, extension attributes, certificates,
	 * profiles and provisioning profiles are keyed by report ID, while the app and book deployment
	 * queues are keyed by device ID. If no details row exists, the detail fields keep their
	 * current values and the remaining lookups still run. It returns false only when an
	 * SQLException escapes, and by then the device may already be partly filled.
	 */
	@Override
	public boolean lookupDeviceDetails(T device)
		throws SQLException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Selects by report ID, so the details come from whichever report ID is set on the
			// device before the call.
			String SQL_STRING = "SELECT * FROM mobile_device_details where report_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getReportID());
			rs = DataSource.executeQuery(ps);
			// Only the first matching row is read. updateDeviceDetails deletes the old row before
			// inserting, which keeps one row per report.
			if (rs.next())
			{
				device.setGuid(rs.getString("guid"));
				device.setIccid(rs.getString("iccid"));
				device.setImei(rs.getString("imei"));
				device.setPhoneNumber(rs.getString("phone_number"));
				device.setModelIdentifier(rs.getString("model_identifier"));
				device.setOperatingSystemVersion(rs.getString("os_version"));
				device.setOperatingSystemBuild(rs.getString("os_build"));
				device.setModemFirmware(rs.getString("modem_firmware"));
				device.setNetwork(rs.getString("network"));
				device.setCarrier(rs.getString("carrier"));
				device.setDiskSizeMB(rs.getInt("disk_size_mb"));
				device.setDiskAvailableMB(rs.getInt("disk_available_mb"));
				device.setDiskPercentFull(rs.getInt("disk_percent_full"));
				device.setComputerID(rs.getInt("computer_id"));
				device.setMeid(rs.getString("meid"));
				device.setCellularTechnology(rs.getInt("cellular_technology"));
				device.setIpAddress(rs.getString("ip_address"));
				device.setBatteryLevel(rs.getInt("battery_level"));
				device.setHardwareEncryptionCapabilities(rs.getInt("hardware_encryption_capabilities"));
				// Flag columns count as true only when they hold exactly 1. JDBC getInt returns 0
				// for SQL NULL, so a NULL column reads as false.
				device.setPasscodePresent(rs.getInt("passcode_present") == 1);
				device.setPasscodeIsCompliant(rs.getInt("passcode_is_compliant") == 1);
				device.setPasscodeIsCompliantWithProfile(rs.getInt("passcode_is_compliant_with_profile") == 1);
				device.setCarrierSettingsVersion(rs.getString("carrier_settings_version"));
				device.setCurrentMobileCountryCode(rs.getString("current_mobile_country_code"));
				device.setCurrentMobileNetworkCode(rs.getString("current_mobile_network_code"));
				device.setDataRoamingEnabled(rs.getInt("data_roaming_enabled") == 1);
				device.setDiagnosticSubmissionEnabled(rs.getInt("diagnostic_submission_enabled") == 1);
				device.setAppAnalyticsEnabled(rs.getInt("app_analytics_enabled") == 1);
				device.setHomeMobileCountryCode(rs.getString("home_mobile_country_code"));
				device.setHomeMobileNetworkCode(rs.getString("home_mobile_network_code"));
				device.setModelVersionNumber(rs.getString("model_version_number"));
				device.setRoaming(rs.getInt("is_roaming") == 1);
				device.setBlockLevelEncryptionCapable(rs.getInt("block_level_encryption") == 1);
				device.setFileLevelEncryptionCapable(rs.getInt("file_level_encryption") == 1);
				device.setDataProtected(rs.getInt("data_protection") == 1);
				device.setVoiceRoamingEnabled(rs.getInt("voice_roaming_enabled"));
				device.setLastBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_backup_time_epoch")));
				device.setLocales(rs.getString("locales"));
				device.setLanguages(rs.getString("languages"));
				device.setDeviceID(rs.getString("device_id"));
				device.setDeviceLocatorServiceEnabled(rs.getInt("device_locator_service_enabled") == 1);
				device.setDoNotDisturbInEffect(rs.getInt("do_not_disturb_in_effect") == 1);
				device.setCloudBackupEnabled(rs.getInt("cloud_backup_enabled") == 1);
				device.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));
				device.setActivationLockEnabled(rs.getInt("activation_lock_enabled") == 1);
				device.setiTunesStoreAccountActive(rs.getInt("itunes_store_account_is_active") == 1);
				device.setiTunesStoreAccountHash(rs.getString("itunes_store_account_hash"));
			}
			// Each result set is closed before ps and rs are reassigned to the next query. The
			// finally block closes whichever pair is open last, which also covers an exception
			// thrown part-way through.
			DataSource.closeResultSet(ps, rs);

			// These three helpers catch their own exceptions and return whatever they collected. A
			// failure there gives a partial or empty list instead of a false result.
			device.setApplications(getInstalledApplicationsForDevice(device));
			device.setInstalledEBooks(getInstalledEBooksForDevice(device));
			device.setAvailableOsUpdates(getAvailableOsUpdatesForDevice(device));

			// Each extension attribute row is handed whole to the device, which reads its own
			// columns from the current row.
			SQL_STRING = "SELECT * FROM mobile_device_extension_attribute_values WHERE report_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getReportID());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				device.setExtensionAttributeValueOnClient(rs);
			}
			DataSource.closeResultSet(ps, rs);

			// /////////////////////////////////////////////////////////
			// //////////////// BEGIN APPS ////////////////////////////
			// /////////////////////////////////////////////////////////
			// we are going to search for all apps in the queue
			// then we will set each status on the object, depending
			// on the value in DB, then pull them out again to split as needed
			List<String> pendingAndFailed = new LinkedList<>();
			// Pending and failed statuses are merged so that one IN query fetches both groups;
			// they are split again below.
			pendingAndFailed.addAll(MDMConstants.PendingAppStatuses);
			pendingAndFailed.addAll(MDMConstants.FailedAppStatuses);
			String inClause = SQLUtils.generateInClause(pendingAndFailed);
			// The queue query runs only when the generated clause is not the literal "(null)".
			if (!inClause.equals("(null)"))
			{
				// Queue rows are buffered and their result set is closed before the per-app
				// catalog lookups start, so no cursor stays open while those lookups run.
				List<Tuple<String, Integer>> stateAndIDs = new LinkedList<>();
				SQL_STRING = "SELECT current_state, mobile_device_app_id "
					+ "FROM mobile_device_app_deployment_queue "
					+ "WHERE device_id = ? AND current_state IN " + inClause;
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, device.getID());
				rs = DataSource.executeQuery(ps);
				while (rs.next())
				{
					Tuple<String, Integer> stateAndID = new Tuple<>(rs
						.getString("current_state"), rs.getInt("mobile_device_app_id"));
					stateAndIDs.add(stateAndID);
				}
				DataSource.closeResultSet(ps, rs);

				for (Tuple<String, Integer> stateAndID : stateAndIDs)
				{
					InstalledApplication installedApp;
					// Looks up catalog information by the app ID from the queue row. Apps the
					// lookup cannot find return null and are skipped entirely.
					installedApp = MobileDeviceAppHelper.getApplicationInformationForID(stateAndID.y);
					if (installedApp != null)
					{
						installedApp.setStatus(stateAndID.x);
						if (MDMConstants.FailedAppStatuses.contains(installedApp.getStatus()) ||
							"UserRejected".contains(installedApp.getStatus()))
						{
							// if it is failed OR user rejected, add to failed list

							device.addFailedApplication(installedApp);
						}
						else
						{
							// Any other status here came from the pending set, because the query
							// only returns pending or failed states.
							device.addPendingApplication(installedApp);
						}
					}
				}
			}

			// /////////////////////////////////////////////////////////
			// //////////////// BEGIN EBOOKS //////////////////////////
			// /////////////////////////////////////////////////////////
			// we are going to search for all ebooks in the queue that are not
			// in an OK state, then split them into failed and pending
			List<Integer> okIds = new ArrayList<>();
			// Collects the IDs of the OK states, so the query can select every book queue row
			// whose state is not OK.
			for (InstalledEBook.ManagementState state : InstalledEBook.ManagementState.OK_STATES)
			{
				okIds.add(state.getId());
			}
			inClause = SQLUtils.generateInClause(okIds);
			if (!inClause.equals("(null)"))
			{
				// Keyed by device ID like the app queue, not by report ID.
				SQL_STRING = "SELECT current_state, ibook_id " + "FROM ibook_deployment_queue "
					+ "WHERE device_id = ? AND current_state NOT IN " + inClause;
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, device.getID());
				rs = DataSource.executeQuery(ps);
				while (rs.next())
				{
					int bookId = rs.getInt("ibook_id");
					InstalledEBook.ManagementState state = InstalledEBook.ManagementState
						.getStateById(rs.getInt("current_state"));

					// Book queue rows whose book can no longer be found are skipped.
					EBook ebook = EBookHelper.getEBookByID(bookId);
					if (ebook != null)
					{
						// Non-OK states are split in two: FAILED_STATES become failed books, and
						// every other non-OK state becomes a pending book.
						if (InstalledEBook.ManagementState.FAILED_STATES.contains(state))
						{
							device.addFailedEBook(new InstalledEBook(ebook, state));
						}
						else
						{
							device.addPendingEBook(new InstalledEBook(ebook, state));
						}
					}
				}
				DataSource.closeResultSet(ps, rs);
			}

			// Certificates are rebuilt from whole rows and come back sorted by common name.
			SQL_STRING = "SELECT * FROM `mobile_device_installed_certificates` WHERE report_id = ? ORDER BY common_name";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getReportID());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				device.addCertificate(new MobileDeviceInstalledCertificate(rs));
			}
			DataSource.closeResultSet(ps, rs);

			// look up the profiles
			device.setProfiles(lookupConfigurationProfiles(device.getReportID()));

			// get the provisioning profiles
			SQL_STRING = "SELECT * FROM `mobile_device_installed_provisioning_profiles` WHERE report_id = ? ORDER BY display_name";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getReportID());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				// Only the display name, expiration epoch and UUID are restored. These are the
				// three columns updateProvisioningProfiles writes besides the report ID.
				MobileDeviceInstalledProvisioningProfile ipp = new MobileDeviceInstalledProvisioningProfile();
				ipp.setDisplayName(rs.getString("display_name"));
				ipp.setExpirationDate(DateUtils.getGCFromEpoch(rs.getLong("expiration_date_epoch")));
				ipp.setProfileUUID(rs.getString("profile_uuid"));
				device.addProvisioningProfile(ipp);
			}
			DataSource.closeResultSet(ps, rs);
		}
		catch (SQLException e)
		{
			// Logs the exception and reports failure. Anything already set on the device stays
			// set.
			jamfLog.error(e, e);
			return false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return true;
	}

	/**
	 * Single-device and batch queries share the joined mobile device query.
	 */
	@Override
	protected String getQuery()
	{
		return getMobileDeviceJoinedQuery();
	}

	@Override
	protected String getBatchQuery()
	{
		// The literal %batch% token is left in the IN clause; this method does not replace it.
		return getQuery() + " WHERE mobile_devices.mobile_device_id IN %batch%";
	}

	@Override
	protected String getManagedQuery()
	{
		// Limits the joined query to rows flagged managed.
		return getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1";
	}

	/**
	 * just updates security aspect
	 * @param device
	 */
	public void updateSecurityInformation(MobileDevice device)
	{
		// Rewrites only the security columns of the existing details row for the report; no row is
		// inserted if none exists. The capability value maps as follows: 1 sets block-level only,
		// 2 sets file-level only, and 3 sets both. Data protection is set only for 3 with a
		// passcode present. For example, capabilities 3 with no passcode writes block 1, file 1
		// and data protection 0. Capabilities 0 or any other value writes 0 for all three.
		PreparedStatement ps = null;
		try
		{
			String UPDATE_ROW = "UPDATE mobile_device_details SET "
				+ "hardware_encryption_capabilities=?, passcode_present=?, passcode_is_compliant=?, " +
				"passcode_is_compliant_with_profile=?, " + "block_level_encryption=?, file_level_encryption=?, " +
				"data_protection=? WHERE report_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			int i = 1;
			ps.setInt(i++, device.getHardwareEncryptionCapabilities());
			ps.setInt(i++, device.isPasscodePresent() ? 1 : 0);
			ps.setInt(i++, device.isPasscodeIsCompliant() ? 1 : 0);
			ps.setInt(i++, device.isPasscodeIsCompliantWithProfile() ? 1 : 0);
			// The block_level_encryption placeholder comes before file_level_encryption in this
			// UPDATE, so values 1 and 3 are tested first here.
			if (device.getHardwareEncryptionCapabilities() == 1 || device.getHardwareEncryptionCapabilities() == 3)
				ps.setInt(i++, 1);
			else
				ps.setInt(i++, 0);
			// File-level encryption is set for capability values 2 or 3.
			if (device.getHardwareEncryptionCapabilities() == 2 || device.getHardwareEncryptionCapabilities() == 3)
				ps.setInt(i++, 1);
			else
				ps.setInt(i++, 0);

			// data protection needs both encryption capabilities (3) and a passcode
			if (device.getHardwareEncryptionCapabilities() == 3 && device.isPasscodePresent())
				ps.setInt(i++, 1);
			else
				ps.setInt(i++, 0);

			// The report ID fills the eighth and last placeholder, so i is not incremented after
			// it.
			ps.setInt(i, device.getReportID());

			DataSource.execute(ps);

			// The object manager is refreshed only after the row update succeeds. Any exception
			// skips this step and is only logged.
			getObjectManager().updateItem(device);
		}
		catch (Exception e)
		{
			jamfLog.error("updateSecurityInformation", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Replaces the report's installed-app rows. The delete runs before the try block and
	 * unconditionally, so the stored list is replaced, not merged. INSERT IGNORE lets the database
	 * skip rows it would reject, such as duplicate keys, without failing the whole batch.
	 */
	private void updateApplications(T device)
	{
		PreparedStatement ps = null;
		ReportHelper.deleteReports("mobile_device_installed_applications", device.getReportID());
		try
		{
			String UPDATE_ROW = "INSERT IGNORE INTO mobile_device_installed_applications "
				+ "(report_id, application_name, application_short_version, application_version, "
				+ "application_price, purchased_by_apple_id, purchased_by_username, purchase_date_epoch, " +
				"purchase_price, application_icon_url, "
				+ "bundle_size, dynamic_size, identifier, management_flags, management_status, is_validated) VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			for (InstalledApplication app : device.getApplications())
			{
				int i = 1;
				ps.setInt(i++, device.getReportID());
				ps.setString(i++, app.getApplicationName());
				ps.setString(i++, app.getApplicationShortVersion());
				ps.setString(i++, app.getApplicationVersion());
				ps.setString(i++, app.getApplicationPrice());
				ps.setString(i++, app.getPurchasedByAppleId());
				ps.setString(i++, app.getPurchasedByUsername());
				// The purchase date is stored as epoch milliseconds. A null purchase date throws
				// here; the exception is logged below and the batch is never executed.
				ps.setLong(i++, app.getPurchaseDate().getTime().getTime());
				ps.setString(i++, app.getPurchasePrice());
				ps.setString(i++, app.getApplicationIconUrl());
				ps.setString(i++, app.getBundleSizeBytes());
				ps.setString(i++, app.getDynamicSizeBytes());
				ps.setString(i++, app.getIdentifier());
				ps.setInt(i++, app.getManagementFlags());
				ps.setString(i++, app.getStatus());
				// Sixteenth and last placeholder, so i is not incremented.
				ps.setInt(i, app.isValidated() ? 1 : 0);
				ps.addBatch();
			}
			DataSource.executeBatch(ps, true);
			getObjectManager().updateItem(device);
		}
		catch (Exception e)
		{
			jamfLog.error("updateApplications", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Replaces the report's installed-book rows in the same way as updateApplications: an
	 * unconditional delete, then one batch of inserts. Here a plain INSERT is used, so a rejected
	 * row fails the batch.
	 */
	private void updateEBooks(T device)
	{
		PreparedStatement ps = null;
		ReportHelper.deleteReports("ibooks_installed", device.getReportID());
		try
		{
			String UPDATE_ROW = "INSERT INTO ibooks_installed "
				+ "(report_id, title, version, itunes_id,  management_status, persistent_id, author, kind) VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?)";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			for (InstalledEBook book : device.getInstalledEBooks())
			{
				int i = 1;
				ps.setInt(i++, device.getReportID());
				ps.setString(i++, book.getTitle());
				ps.setString(i++, book.getVersion());
				ps.setLong(i++, book.getiTunesStoreID());
				// The management state and kind are stored as numeric IDs. The InstalledEBook row
				// constructor used by getInstalledEBooksForDevice reads the same table back.
				ps.setInt(i++, book.getManagedState().getId());
				ps.setString(i++, book.getPersistantId());
				ps.setString(i++, book.getAuthor());
				ps.setInt(i++, book.getKind().getValue());
				ps.addBatch();
			}
			DataSource.executeBatch(ps, true);

			getObjectManager().updateItem(device);
		}
		catch (Exception e)
		{
			jamfLog.error("updateEBooks", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Replaces the single details row for the report, then updates the activation lock bypass
	 * code. A report ID of exactly -1 returns false before anything is deleted or written. A
	 * failed insert also returns false and skips the activation code step.
	 */
	@Override
	protected boolean updateDeviceDetails(T device)
	{
		if (device.getReportID() == -1)
			return false;

		String sql = "INSERT INTO mobile_device_details (report_id, display_name, device_name, guid, iccid, imei, "
			+ "cellular_technology, last_backup_time_epoch, phone_number, "
			+ "model_identifier, os_version, os_build, modem_firmware, network, carrier, disk_size_mb, "
			+ "disk_available_mb, disk_percent_full, ip_address, computer_id, data_roaming_enabled, is_roaming, " +
			"carrier_settings_version, "
			+ "current_mobile_country_code, current_mobile_network_code, home_mobile_country_code, " +
			"home_mobile_network_code, "
			+ "username, hardware_encryption_capabilities, passcode_present, passcode_is_compliant, " +
			"passcode_is_compliant_with_profile, "
			+ "model_version_number, file_level_encryption, block_level_encryption, data_protection, " +
			"battery_level, meid, voice_roaming_enabled, locales, languages, device_id, "
			+ "device_locator_service_enabled, do_not_disturb_in_effect, " +
			"activation_lock_enabled, cloud_backup_enabled, last_cloud_backup_date_epoch, "
			+ "itunes_store_account_is_active, itunes_store_account_hash, diagnostic_submission_enabled, " +
			"app_analytics_enabled) "
			+ "VALUES("
			+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
			"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The VALUES list has 51 placeholders. Any column added to the list needs a matching
		// placeholder and a setter call in the same position.
		PreparedStatement ps = null;
		// Once they are here and processing, clean the old details for safety
		ReportHelper.deleteReports("mobile_device_details", device.getReportID());
		try
		{
			ps = DataSource.prepareStatementForAutoID(sql);
			int i = 1;
			ps.setInt(i++, device.getReportID());
			// The device name fills both display_name and device_name.
			ps.setString(i++, device.getName());
			ps.setString(i++, device.getName());
			ps.setString(i++, device.getGuid());
			ps.setString(i++, device.getIccid());
			ps.setString(i++, device.getImei());
			ps.setInt(i++, device.getCellularTechnology());
			// Dates are stored as epoch milliseconds. A null last backup date throws here and ends
			// the method with false.
			ps.setLong(i++, device.getLastBackupDate().getTime().getTime());
			ps.setString(i++, device.getPhoneNumber());
			ps.setString(i++, device.getModelIdentifier());
			ps.setString(i++, device.getOperatingSystemVersion());
			ps.setString(i++, device.getOperatingSystemBuild());
			ps.setString(i++, device.getModemFirmware());
			ps.setString(i++, device.getNetwork());
			ps.setString(i++, device.getCarrier());
			ps.setInt(i++, device.getDiskSizeMB());
			ps.setInt(i++, device.getDiskAvailableMB());
			ps.setInt(i++, device.getDiskPercentFull());
			ps.setString(i++, device.getIpAddress());
			ps.setInt(i++, device.getComputerID());
			ps.setInt(i++, device.isDataRoamingEnabled() ? 1 : 0);
			ps.setInt(i++, device.isRoaming() ? 1 : 0);
			ps.setString(i++, device.getCarrierSettingsVersion());
			ps.setString(i++, device.getCurrentMobileCountryCode());
			ps.setString(i++, device.getCurrentMobileNetworkCode());
			ps.setString(i++, device.getHomeMobileCountryCode());
			ps.setString(i++, device.getHomeMobileNetworkCode());
			// The username comes from the location information, not from the device itself.
			ps.setString(i++, device.getLocationInformation().getUsername());
			ps.setInt(i++, device.getHardwareEncryptionCapabilities());
			ps.setInt(i++, device.isPasscodePresent() ? 1 : 0);
			ps.setInt(i++, device.isPasscodeIsCompliant() ? 1 : 0);
			ps.setInt(i++, device.isPasscodeIsCompliantWithProfile() ? 1 : 0);
			ps.setString(i++, device.getModelVersionNumber());
			// The column list puts file_level_encryption before block_level_encryption, the
			// reverse of updateSecurityInformation. So the 2-or-3 test for file level comes first
			// here, and both methods store the same mapping.
			if (device.getHardwareEncryptionCapabilities() == 2 || device.getHardwareEncryptionCapabilities() == 3)
				ps.setInt(i++, 1);
			else
				ps.setInt(i++, 0);
			if (device.getHardwareEncryptionCapabilities() == 1 || device.getHardwareEncryptionCapabilities() == 3)
				ps.setInt(i++, 1);
			else
				ps.setInt(i++, 0);

			// data protection needs both encryption capabilities (3) and a passcode
			if (device.getHardwareEncryptionCapabilities() == 3 && device.isPasscodePresent())
				ps.setInt(i++, 1);
			else
				ps.setInt(i++, 0);
			// Battery level follows data_protection, matching the column list.
			ps.setInt(i++, device.getBatteryLevel());
			ps.setString(i++, device.getMeid());
			ps.setInt(i++, device.getVoiceRoamingEnabled());
			ps.setString(i++, device.getLocales());
			ps.setString(i++, device.getLanguages());
			ps.setString(i++, device.getDeviceID());
			ps.setInt(i++, device.isDeviceLocatorServiceEnabled() ? 1 : 0);
			ps.setInt(i++, device.isDoNotDisturbInEffect() ? 1 : 0);
			ps.setInt(i++, device.isActivationLockEnabled() ? 1 : 0);
			ps.setInt(i++, device.isCloudBackupEnabled() ? 1 : 0);
			ps.setLong(i++, device.getLastCloudBackupDate().getTime().getTime());
			ps.setInt(i++, device.isiTunesStoreAccountActive() ? 1 : 0);
			ps.setString(i++, device.getiTunesStoreAccountHash());
			ps.setInt(i++, device.isDiagnosticSubmissionEnabled() ? 1 : 0);
			ps.setInt(i++, device.isAppAnalyticsEnabled() ? 1 : 0);

			DataSource.execute(ps);
		}
		catch (Exception t)
		{
			jamfLog.error("Error updating mobile device details", t);
			// The old details row was already deleted before the try block, so a failed insert
			// leaves the report with no details row.
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		// Runs only after the details insert succeeds.
		updateActivationCode(device);

		return true;
	}

	/**
	 * Delegates to the superclass with the same arguments.
	 */
	@Override
	public void recalculate(T device, boolean onlyDeviceSite)
	{
		super.recalculate(device, onlyDeviceSite);
	}

	/**
	 * Stores the device's activation lock bypass code and, when it is new or has changed,
	 * queues the commands to apply it on the device.
	 */
	private static void updateActivationCode(IOSDevice device)
	{
		// get the current code on record
		if (StringUtils.isNotBlank(device.getActivationLockBypassCode()))
		{
			// Only runs when the device carries a non-blank bypass code. A null here means either
			// no stored row or a failed read, and both cases take the insert path below.
			String codeOnRecord = null;
			ResultSet rs = null;
			PreparedStatement ps = null;

			try
			{
				String SQL_STRING = "SELECT bypass_code_encrypted FROM mobile_device_activation_lock WHERE mobile_device_id = ?";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, device.getId());
				rs = DataSource.executeQuery(ps);
				if (rs.next())
				{
					// The code is stored encrypted and decrypted before it is compared with the
					// device's plain value.
					codeOnRecord = PasswordService.decrypt(rs.getString("bypass_code_encrypted"));
				}
			}
			catch (Exception t)
			{
				jamfLog.error("Unable to get the activate code bypass code for mobile device id " + device.getID(), t);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}

			// if not on the record, set it
			// or if changed
			boolean newCodeInserted = false;

			// No usable stored code: a new row is inserted with the current time and a
			// lock_cleared value of 0.
			if (StringUtils.isBlank(codeOnRecord))
			{
				try
				{
					String SQL_STRING = "INSERT INTO mobile_device_activation_lock"
						+ "(mobile_device_id, bypass_code_encrypted, date_entered_epoch, lock_cleared) VALUES(?,?, ?, ?)";
					ps = DataSource.prepareStatementForExecute(SQL_STRING);
					ps.setInt(1, device.getId());
					// The code is encrypted before it is stored; the comparison path above
					// decrypts it again.
					ps.setString(2, PasswordService.encrypt(device.getActivationLockBypassCode()));
					ps.setLong(3, DateUtils.now());
					ps.setInt(4, 0);
					DataSource.execute(ps);

					// because this was a new code inserted, we know it is not set on the device
					// so set it
					newCodeInserted = true;
				}
				catch (Exception t)
				{
					jamfLog.error("Unable to set the activate code bypass code for mobile device id " +
						device.getID(), t);
				}
				finally
				{
					DataSource.closeStatement(ps);
				}
			}
			else if (!StringUtils.equals(codeOnRecord, device.getActivationLockBypassCode()))
			{
				// The stored code differs from the reported one, so the row is overwritten,
				// date_entered_epoch is refreshed and lock_cleared is reset to 0.
				try
				{
					// update to new code, reset date and reset clear state so this will be picked up
					String SQL_STRING =
						"UPDATE mobile_device_activation_lock SET bypass_code_encrypted = ?, date_entered_epoch = ?, lock_cleared = ? WHERE mobile_device_id = ?";
					ps = DataSource.prepareStatementForExecute(SQL_STRING);
					ps.setString(1, PasswordService.encrypt(device.getActivationLockBypassCode()));
					ps.setLong(2, DateUtils.now());
					ps.setInt(3, 0);
					ps.setInt(4, device.getId());
					DataSource.execute(ps);

					// because we updated the code, it is new to the device, so set it again
					newCodeInserted = true;
				}
				catch (Exception t)
				{
					jamfLog.error("Unable to update the activate code bypass code for mobile device id " +
						device.getID(), t);
				}
				finally
				{
					DataSource.closeStatement(ps);
				}
			}

			// do we need to set it?
			if (newCodeInserted)
			{
				// attempt to clear the old code
				MobileDeviceManagementCommand clearCode = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				// Two commands are queued in order, first clearing the old bypass code and then
				// enabling activation lock, followed by a check-in push for the device.
				clearCode.setCommand(MDMCommand.ClearActivationLockBypassCode);
				MDMHelper.addToQueue(clearCode, Collections.singletonList(device), 0);

				// attempt to set the new code
				MobileDeviceManagementCommand enableActivationLock = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				// Queued after the clear command, with the same third argument of 0.
				enableActivationLock.setCommand(MDMCommand.EnableActivationLock);
				MDMHelper.addToQueue(enableActivationLock, Collections.singletonList(device), 0);

				// send a push
				MdmApnsConnectionHelper.sendCheckInNotification(device);
			}
		}
	}

	/**
	 * Replaces the report's provisioning profile rows with a delete followed by one batch insert.
	 * A null expiration date on any profile throws before the batch runs; the exception is logged,
	 * and the delete has already happened.
	 */
	public void updateProvisioningProfiles(IOSDevice device)
	{
		PreparedStatement ps = null;
		ReportHelper.deleteReports("mobile_device_installed_provisioning_profiles", device.getReportID());
		try
		{
			String UPDATE_ROW = "INSERT INTO mobile_device_installed_provisioning_profiles "
				+ "(report_id, display_name, expiration_date_epoch, profile_uuid) VALUES (?, ?, ?, ?)";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			for (MobileDeviceInstalledProvisioningProfile profile : device.getProvisioningProfiles())
			{
				int i = 1;
				ps.setInt(i++, device.getReportID());
				ps.setString(i++, profile.getDisplayName());
				// Expiration is stored as epoch milliseconds; lookupDeviceDetails converts it back
				// with getGCFromEpoch.
				ps.setLong(i++, profile.getExpirationDate().getTime().getTime());
				ps.setString(i, profile.getProfileUUID());
				ps.addBatch();
			}
			DataSource.executeBatch(ps);
			getObjectManager().updateItem(device);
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

	/**
	 * Replaces the report's certificate rows. Each certificate stores its common name, raw bytes,
	 * identity flag as 1 or 0, and expiration as epoch milliseconds. Failures are logged and the
	 * old rows are already deleted.
	 */
	public void updateInstalledCertificates(IOSDevice device)
	{
		PreparedStatement ps = null;

		device.getCertificates()
			.addAll(new InstalledCertificateUtil().deDuplicateCertificateList(device.getCertificates()));

		// Once they are here and processing, clean the old details for safety
		ReportHelper.deleteReports("mobile_device_installed_certificates", device.getReportID());
		try
		{
			String SQL_STRING = "INSERT INTO `mobile_device_installed_certificates` "
				+ "(`report_id`, `common_name`, `certificate_data`, `is_identity`, `expiration_date_epoch`) "
				+ "VALUES (?, ?, ?, ?, ?)";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			for (MobileDeviceInstalledCertificate cert : device.getCertificates())
			{
				int i = 1;
				ps.setInt(i++, device.getReportID());
				ps.setString(i++, cert.getCommonName());
				ps.setBytes(i++, cert.getCertificateData());
				ps.setInt(i++, cert.isIdentity() ? 1 : 0);
				// The expiration date here is read with a single getTime call, unlike the
				// calendar-based dates elsewhere in this class.
				ps.setLong(i, cert.getCertificateExpirationDate().getTime());
				ps.addBatch();
			}
			DataSource.executeBatch(ps);
			getObjectManager().updateItem(device);
		}
		catch (Exception t)
		{
			jamfLog.error("Error inserting installed certificate", t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	// ======================================================================
	// Mobile Device Management
	// ======================================================================

	/**
	 * Insert or update the OS Update status rows for the device
	 * 
	 * @param device The IOSDevice to be updated
	 * @param status List of UpdateStatus's from the MDM payload
	 */
	public void updateScheduledOSUpdates(T device, List<ScheduleOSUpdateResult.UpdateStatus> status)
	{
		// Upserts one os_updates_status row per reported status, keyed by device ID and product
		// key. A SELECT decides between UPDATE and INSERT, and each row runs as its own statement
		// rather than in a batch. Only SQLException is caught; any other runtime exception
		// propagates to the caller.
		String sql, errorLocalized, errorEnglish, errorDomain;
		int errorCode;
		// Declared outside the loop, so it is cleared at the end of every iteration. Without that
		// reset, one existing row would turn every later status into an UPDATE that might match
		// nothing.
		boolean exists = false;
		List<MDMError> errorChain;
		MDMError mdmError;
		PreparedStatement ps = null;
		sql = "SELECT * FROM os_updates_status WHERE mobile_device_id=? AND product_key=? LIMIT 1";
		String createSql = "INSERT INTO os_updates_status "
			+ "(mobile_device_id, product_key, install_action, status, error_code, error_domain," +
			" error_localized_description, error_english_description) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		String updateSql = "UPDATE os_updates_status SET install_action=?, status=?, error_code=?, error_domain=?, " +
			"error_localized_description=?, error_english_description=?  WHERE mobile_device_id=? AND product_key=?";
		try
		{
			for (ScheduleOSUpdateResult.UpdateStatus s : status)
			{
				// Defaults
				errorCode = -1;
				// Without an error chain, the row gets error code -1 and empty error strings.
				errorDomain = "";
				errorLocalized = "";
				errorEnglish = "";

				// Get the MDMError for the status.
				errorChain = s.getErrorChain();
				if (!errorChain.isEmpty())
				{
					// Only the last error in the chain is stored. For a chain of three errors,
					// index 2 supplies the code, domain and both descriptions.
					mdmError = errorChain.get(errorChain.size() - 1);

					errorCode = (int) mdmError.getErrorCode();
					errorDomain = mdmError.getErrorDomain();
					errorLocalized = mdmError.getLocalizedDescription();
					errorEnglish = mdmError.getUsEnglishDescription();
				}

				ps = DataSource.prepareStatementForExecute(sql);
				ps.setInt(1, device.getId());
				ps.setString(2, s.getProductKey());
				// The existence check only looks for at least one row, and LIMIT 1 stops the scan
				// at the first match.
				ResultSet rs = DataSource.executeQuery(ps);
				if (rs.next())
				{
					exists = true;
				}

				DataSource.closeResultSet(ps, rs);

				// Update if the row exists
				if (exists)
				{
					ps = DataSource.prepareStatementForExecute(updateSql);
					// In the UPDATE, the install action and status come first and the device ID
					// and product key fill the last two placeholders, unlike the INSERT below.
					ps.setInt(1, s.getInstallAction().getId());
					ps.setInt(2, s.getStatus().getId());
					ps.setInt(3, errorCode);
					ps.setString(4, errorDomain);
					ps.setString(5, errorLocalized);
					ps.setString(6, errorEnglish);
					ps.setInt(7, device.getId());
					ps.setString(8, s.getProductKey());
				}
				else
				{
					ps = DataSource.prepareStatementForExecute(createSql);
					ps.setInt(1, device.getId());
					ps.setString(2, s.getProductKey());
					ps.setInt(3, s.getInstallAction().getId());
					ps.setInt(4, s.getStatus().getId());
					ps.setInt(5, errorCode);
					ps.setString(6, errorDomain);
					ps.setString(7, errorLocalized);
					ps.setString(8, errorEnglish);
				}

				// Executes and closes the statement for each status before the next iteration
				// prepares a new one.
				DataSource.execute(ps);
				DataSource.closeStatement(ps);

				// Reset the exists boolean
				exists = false;
			}
		}
		catch (SQLException e)
		{
			jamfLog.error("Failed to create OS update status", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Update the download progress and status of the device's OS updates
	 * 
	 * @param device The IOSDevice to update
	 * @param statusList  Status of each OS update reported by the device
	 */
	public void updateOSUpdateStatus(T device, List<OSUpdateStatusResult.OSUpdateStatusInfo> statusList)
	{
		// Batch-updates download progress per product key. Rows already marked Installed are
		// excluded by the status<>? guard, so a late progress report cannot move them back.
		// Statuses without a matching row change nothing, because this method never inserts.
		PreparedStatement ps = null;
		String sql = "UPDATE os_updates_status SET is_downloaded=?, download_percentage=?, status=? " +
			"WHERE mobile_device_id=? AND product_key=? AND status<>?";

		try
		{
			ps = DataSource.prepareStatementForExecute(sql);

			for (OSUpdateStatusResult.OSUpdateStatusInfo status : statusList)
			{
				ps.setInt(1, (status.isDownloaded() ? 1 : 0));
				// Percent complete is stored as a float.
				ps.setFloat(2, status.getPercentComplete());
				ps.setInt(3, status.getStatus().getId());
				ps.setInt(4, device.getId());
				ps.setString(5, status.getProductKey());
				// The excluded status is Installed, which markOSUpdateInstalled sets.
				ps.setInt(6, OSUpdateStatus.Installed.getId());

				ps.addBatch();
			}

			DataSource.executeBatch(ps);
		}
		catch (SQLException e)
		{
			jamfLog.error("Failed to update the OS Update status", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

	}

	/**
	 * Whether the device has downloaded the OS update with the given product key.
	 */
	public boolean isOSUpdateDownloaded(T device, String productKey)
	{
		// Returns true only when a row exists and its is_downloaded value is exactly 1. A missing
		// row or a query error gives false.
		PreparedStatement ps = null;
		boolean isDownloaded = false;
		String sql = "SELECT is_downloaded FROM os_updates_status WHERE mobile_device_id=? AND product_key=?";

		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, device.getID());
			ps.setString(2, productKey);

			ResultSet rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				isDownloaded = (rs.getInt("is_downloaded") == 1);
			}
		}
		catch (SQLException e)
		{
			jamfLog.error("Failed to retrieve 'is_downloaded' value", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		return isDownloaded;
	}

	/**
	 * Mark the OS update as installed on the device.
	 */
	public void markOSUpdateInstalled(T device, String productKey)
	{
		// Sets the status to Installed regardless of its current value. After this call,
		// updateOSUpdateStatus skips the row.
		PreparedStatement ps = null;
		String sql = "UPDATE os_updates_status SET status=? WHERE mobile_device_id=? AND product_key=?";

		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, OSUpdateStatus.Installed.getId());
			ps.setInt(2, device.getId());
			ps.setString(3, productKey);

			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			jamfLog.error("Failed to update the OS Update status", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Return the product key of an available OS update recorded for the device's report,
	 * or an empty string if there is none.
	 */
	public String getOSUpdateProductKey(T device)
	{
		// Reads the available-updates table by report ID, not os_updates_status. Only the first
		// row is used. The query has no ORDER BY, so with several updates the database decides
		// which product key is returned.
		PreparedStatement ps = null;
		String productKey = "";
		String sql = "SELECT product_key FROM mobile_device_available_updates where report_id=?";

		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, device.getReportID());

			ResultSet rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				productKey = rs.getString("product_key");
			}
		}
		catch (SQLException e)
		{
			jamfLog.error("Failed to retrieve 'product_key' from mobile_device_available_updates", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		return productKey;
	}

	/**
	 * Replaces the report's available-update rows with a delete followed by a batch insert of the
	 * device's current list. It is written only when the SOFTWARE_UPDATES criterion is present.
	 */
	private void updateAvailableOsUpdates(T device)
	{
		ReportHelper.deleteReports("mobile_device_available_updates", device.getReportID());
		PreparedStatement ps = null;
		try
		{
			String sql = "INSERT INTO mobile_device_available_updates "
				+ "(report_id, product_key, human_readable_name, product_name, version, build, is_preview, " +
				"download_size, install_size, "
				+ "is_critical, is_configuration_data_update, is_firmware_update, restart_required, " +
				"allows_install_later) VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			ps = DataSource.prepareStatementForExecute(sql);

			for (AvailableOSUpdates.AvailableUpdate update : device.getAvailableOsUpdates())
			{
				int i = 1;
				ps.setInt(i++, device.getReportID());
				ps.setString(i++, update.getProductKey());
				ps.setString(i++, update.getHumanReadableName());
				ps.setString(i++, update.getProductName());
				ps.setString(i++, update.getVersion());
				ps.setString(i++, update.getBuild());
				// Each boolean property is stored as 1 or 0 in its own column.
				ps.setInt(i++, update.isPreview() ? 1 : 0);
				ps.setLong(i++, update.getDownloadSize());
				ps.setLong(i++, update.getInstallSize());
				ps.setInt(i++, update.isCritical() ? 1 : 0);
				ps.setInt(i++, update.isConfigurationDataUpdate() ? 1 : 0);
				ps.setInt(i++, update.isFirmwareUpdate() ? 1 : 0);
				ps.setInt(i++, update.isRestartRequired() ? 1 : 0);
				ps.setInt(i++, update.isAllowsInstallLater() ? 1 : 0);
				ps.addBatch();
			}

			DataSource.executeBatch(ps);
			getObjectManager().updateItem(device);
		}
		catch (Exception e)
		{
			jamfLog.error("updateApplications", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Builds one update object per row for the report. Errors are logged and whatever was read so
	 * far is returned, so the result is never null.
	 */
	public List<AvailableOSUpdates.AvailableUpdate> getAvailableOsUpdatesForDevice(T device)
	{
		List<AvailableOSUpdates.AvailableUpdate> results = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT * FROM mobile_device_available_updates WHERE report_id=?";

		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, device.getReportID());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				results.add(new AvailableOSUpdates.AvailableUpdate(rs));
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error selecting available updates", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return results;
	}

	/**
	 * Update the lost mode device location
	 * @param device
	 */
	public void updateLostModeLocation(MobileDevice device)
	{
		// Writes the lost-mode location straight onto the mobile_devices row for the device ID. A
		// null location time throws, and only SQLException is caught here.
		String sql = "UPDATE mobile_devices SET " + "lost_location_time=?, " + "lost_location_latitude=?, "
			+ "lost_location_longitude=? " + "WHERE mobile_device_id = ?";

		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setLong(1, device.getLostLocationTime().getTimeInMillis());
			ps.setDouble(2, device.getLostLocationLatitude());
			ps.setDouble(3, device.getLostLocationLongitude());
			ps.setInt(4, device.getId());

			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			jamfLog.error("Error updating lost mode location", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * clear off the 'lost mode' display info (message, phone and footnote)
	 * @param device
	 */
	public void clearLostModeDisplayData(MobileDevice device)
	{
		String sql = "UPDATE mobile_devices SET " + "lost_message=?, " + "lost_phone=?, " + "lost_footnote=? "
			+ "WHERE mobile_device_id = ?";

		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			// The three display fields are set to empty strings, not SQL NULL.
			ps.setString(1, "");
			ps.setString(2, "");
			ps.setString(3, "");
			ps.setInt(4, device.getId());

			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			jamfLog.error("Error clearing lost mode display data", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Queues install and remove commands for configuration profiles based on the device's scope.
	 */
	public static void recalculateConfigurationProfiles(IOSDevice device)
	{
		// Devices that are not MDM capable get no profile commands at all.
		if (!device.isMDMCapable())
			return;

		List<IOSConfigurationProfile> allProfiles = IOSConfigurationProfileHelper.getProfiles(true, false);

		List<IOSConfigurationProfile> toAdd = new ArrayList<>();
		List<IOSConfigurationProfile> toRemove = new ArrayList<>();
		// Installed profiles are matched by identifier. This set uses exact case, while the SCEP
		// refresh loop below compares identifiers ignoring case.
		Set<String> installedProfileUuid = new HashSet<>();
		for (MobileDeviceInstalledProfile cp : device.getInstalledConfigurationProfiles())
		{
			installedProfileUuid.add(cp.getIdentifier());
		}

		try
		{
			// Scope is computed for the device together with its user.
			List<IOSConfigurationProfile> profilesInScope = DeployableObject.getInScope(new DeployableTarget().setMobileDevice(device).setUser(device.getUser()), allProfiles);

			for (IOSConfigurationProfile profile : allProfiles)
			{
				// An in-scope profile is queued for install only if it is not installed and its
				// deployment method is automatic. An out-of-scope profile is queued for removal
				// only if it is installed. An installed profile still in scope is left alone.
				boolean hasProfile = installedProfileUuid.contains(profile.getPayloadIdentifier());
				if (profilesInScope.contains(profile))
				{
					if (!hasProfile && profile.getDeploymentMethod() == ConfigurationProfile.DEPLOY_AUTOMATICALLY)
					{
						toAdd.add(profile);
					}
				}
				else
				{
					if (hasProfile)
					{
						toRemove.add(profile);
					}
				}
			}

			// Re-adds installed SCEP profiles whose certificate is close to expiry. A profile
			// qualifies only when it is in the catalog, is not already queued, has a positive
			// redeploy window, contains a SCEP payload and reports that a refresh is available.
			for (MobileDeviceInstalledProfile cp : device.getInstalledConfigurationProfiles())
			{
				IOSConfigurationProfile profile = null;
				for (IOSConfigurationProfile candidate : allProfiles)
				{
					if (cp.getIdentifier().equalsIgnoreCase(candidate.getPayloadIdentifier()))
					{
						profile = candidate;
						break;
					}
				}
				if (profile != null && !toAdd.contains(profile) && profile.getRedeployProfileBeforeCertificateExpiresInDays() > 0 && IOSConfigurationProfileHelper.contains(profile, SCEP.class) && profile.isSCEPRefreshAvailable())
				{
					MobileDeviceInstalledCertificate scepCertificate = null;
					for (MobileDeviceInstalledCertificate certificate : device.getCertificates())
					{
						if (certificate != null && certificate.getCertificate() != null)
						{
							String subject = certificate.getCertificate().getSubjectX500Principal().toString();
							if (subject.contains(profile.getPayloadIdentifier()))
							{
								// The loop has no break, so when several certificate subjects
								// contain the identifier, the last one in the device's list is
								// used.
								scepCertificate = certificate;
							}

						}
					}
					if (scepCertificate != null)
					{
						Calendar refreshDate = Calendar.getInstance();
						refreshDate.setTime(scepCertificate.getCertificateExpirationDate());
						// The refresh date is the expiry date minus the configured days. For
						// example, with a 14-day window, a certificate expiring in 10 days gives a
						// refresh date 4 days ago, so the profile is redeployed; one expiring in
						// 30 days gives a date 16 days ahead, so nothing is queued.
						refreshDate.add(Calendar.DATE, -profile.getRedeployProfileBeforeCertificateExpiresInDays());
						if (refreshDate.before(Calendar.getInstance()))
						{
							toAdd.add(profile);//refresh the profile
						}
					}
				}
			}

			// All commands in this method target the single device, and the same list feeds the
			// final push.
			List<MobileDevice> changeList = new ArrayList<>();
			changeList.add(device);
			boolean pushNeeded = false;
			for (IOSConfigurationProfile profile : toAdd)
			{
				MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				deployProfile.setCommand(MDMCommand.InstallProfile);
				deployProfile.setProfileID(profile.getID());
				deployProfile.setProfileUDID(profile.getPayloadUUID());

				// A command is queued only if no InstallProfile is already pending for this
				// profile ID. pushNeeded becomes true only when something is actually queued.
				if (!MDMHelper.commandIsPending(MDMCommand.InstallProfile, profile.getID(), device))
				{
					MDMHelper.addToQueue(deployProfile, changeList, -1);
					pushNeeded = true;
				}
			}
			for (IOSConfigurationProfile profile : toRemove)
			{
				MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				removeProfile.setCommand(MDMCommand.RemoveProfile);
				removeProfile.setProfileID(profile.getID());
				removeProfile.setProfileUDID(profile.getPayloadUUID());

				// The same pending check applies to removals.
				if (!MDMHelper.commandIsPending(MDMCommand.RemoveProfile, profile.getID(), device))
				{
					MDMHelper.addToQueue(removeProfile, changeList, -1);
					pushNeeded = true;
				}
			}

			// Lookup to see if we have a profile that would restrict App Installation

			boolean hasProfileThatShouldRestrictAppStore = false;
			// The app store restriction profile is needed when any profile that is installed or
			// about to be installed disallows app installs.
			for (IOSConfigurationProfile profile : allProfiles)
			{
				boolean hasProfile = installedProfileUuid.contains(profile.getPayloadIdentifier());
				if ((hasProfile || toAdd.contains(profile)) && !profile.isAllowAppInstalls())
				{
					hasProfileThatShouldRestrictAppStore = true;
					break;
				}
			}

			// Whether the restriction profile is already installed is judged by this fixed
			// identifier.
			boolean hasSpecialAppStoreRestrictionPayload = installedProfileUuid.contains("com.pelreren.applicationaccess.restrictappstore.profile");

			if (hasProfileThatShouldRestrictAppStore && !hasSpecialAppStoreRestrictionPayload)
			{
				IOSConfigurationProfile profile = Restrictions.getAppStoreRestrictionProfile();
				MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				deployProfile.setCommand(MDMCommand.InstallProfile);
				deployProfile.setProfileID(MDMConstants.INSTALL_APP_STORE_RESTRICTION);
				deployProfile.setProfileUDID(profile.getPayloadUUID());

				// The restriction install is also held back while isRequiresAppStorePending
				// reports true for the device.
				if (!MDMHelper.commandIsPending(MDMCommand.InstallProfile, MDMConstants.INSTALL_APP_STORE_RESTRICTION, device) && !MDMHelper.isRequiresAppStorePending(device))
				{
					MDMHelper.addToQueue(deployProfile, changeList, -1);
					pushNeeded = true;
				}
			}
			else if (!hasProfileThatShouldRestrictAppStore && hasSpecialAppStoreRestrictionPayload)
			{
				// The restriction profile is removed once no installed or queued profile needs it.
				IOSConfigurationProfile profile = Restrictions.getAppStoreRestrictionProfile();
				MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				removeProfile.setCommand(MDMCommand.RemoveProfile);
				removeProfile.setProfileID(MDMConstants.INSTALL_APP_STORE_RESTRICTION);
				removeProfile.setProfileUDID(profile.getPayloadUUID());

				if (!MDMHelper.commandIsPending(MDMCommand.RemoveProfile, MDMConstants.INSTALL_APP_STORE_RESTRICTION, device))
				{
					MDMHelper.addToQueue(removeProfile, changeList, -1);
					pushNeeded = true;
				}
			}

			// One check-in push covers every command queued above.
			if (pushNeeded)
				PushNotificationUtility.sendCheckInNotifications(changeList, true);
		}
		catch (NamingException e)
		{
			// Only NamingException is caught. The message is logged without the stack trace, and
			// no push is sent.
			jamfLog.error("Error while accessing profiles in " + "scope for iOS device: " + device.getID() + ". " +
				"Reason: " + e.getMessage());
		}
	}


	/**
	 * Checks the apps installed on the Mobile device, and installs or removes them if the Mobile device needs new applications.
	 */
	public static void recalculateManagedApplications(IOSDevice device)
	{
		// Devices that are not MDM capable get no app commands.
		if (!device.isMDMCapable())
		{
			return;
		}

		List<MobileDeviceApp> toAdd = new ArrayList<>();
		List<MobileDeviceApp> toRemove = new ArrayList<>();
		List<MobileDeviceApp> installedManagedApps = new ArrayList<>();
		List<MobileDeviceApp> installedApps = new ArrayList<>();
		List<MobileDeviceApp> allCatalogApps = MobileDeviceAppHelper.getMobileDeviceApps(false, false);

		boolean pushNeeded;

		List<MobileDeviceApp> inScope;
		try
		{
			// If scope evaluation fails, the method logs the error and returns before anything is
			// queued.
			inScope = DeployableObject.getInScope(device, allCatalogApps);
		}
		catch (Exception e)
		{
			jamfLog.error("Error while recalculating app scope for " + "mobile device: " + device.getID() + ". " +
				"Message: " + e.getMessage());
			return;
		}
		// check each apps bundle ID and make sure we don't have more than one
		// if so, need to have only latest

		Map<String, List<MobileDeviceApp>> appsByBundleID = new HashMap<>();

		// In-scope apps are grouped by their exact bundle ID string so that only one catalog entry
		// per bundle ID stays in scope.
		jamfLog.debug("Looking for duplicate bundle IDs");
		for (MobileDeviceApp app : inScope)
		{
			if(!appsByBundleID.containsKey(app.getBundleID()))
			{
				jamfLog.debug("\tCreating empty ArrayList for " + app.getBundleID());
				appsByBundleID.put(app.getBundleID(), new ArrayList<>());
			}
			appsByBundleID.get(app.getBundleID()).add(app);
		}

		for(String bundleID : appsByBundleID.keySet())
		{
			List<MobileDeviceApp> versions = appsByBundleID.get(bundleID);
			if(versions.size() > 1)
			{
				jamfLog.debug("Sorting " + versions.size() + " versions of " + bundleID);
				// Sorting uses the apps' natural ordering, and every element except the last is
				// removed. For example, with three entries sorted as a, b, c, a and b leave
				// inScope and c stays.
				Collections.sort(versions);
				for (MobileDeviceApp app : versions)
				{
					jamfLog.debug("\t\t Version: " + app.getVersion());
				}

				jamfLog.debug("Removing " + (versions.size() - 1) + " versions of " + bundleID);
				for (int i=0; i<versions.size()-1; i++)
				{
					MobileDeviceApp app = versions.get(i);
					jamfLog.debug("Removing " + app.getVersion());
					// remove drops the first element equal to app from inScope. The grouped list
					// itself is left unchanged.
					inScope.remove(app);
				}
			}
		}

		// Keyed by lowercased identifier so that shouldTakeOverManagement can look up an installed
		// app's status by its bundle ID. A later installed app with the same lowercased identifier
		// replaces an earlier one.
		Map<String, InstalledApplication> installedAppsByBundleId = Maps.newHashMap();
		// last let's see what it has
		for (InstalledApplication installedApp : device.getApplications())
		{
			// Each installed app is first matched, ignoring case, against the in-scope apps. Every
			// matching in-scope entry is recorded as installed.
			installedAppsByBundleId.put(installedApp.getIdentifier().toLowerCase(), installedApp);
			boolean hit = false;
			for(MobileDeviceApp app : inScope)
			{
				jamfLog.debug("Found App in scope: " + app.getBundleID());
				jamfLog.debug("\t Version: " + app.getVersion());
				jamfLog.debug("\t Name: " + app.getName());
				if (app.getBundleID().equalsIgnoreCase(installedApp.getIdentifier()))
				{
					hit = true;
					installedApps.add(app);
				}
			}
			if (!hit)
			{
				// not in scope, but installed: match it against the whole catalog
				for (MobileDeviceApp catalogApp : allCatalogApps)
				{
					// An installed app not in scope is matched against the whole catalog, and the
					// first hit is recorded. This lets out-of-scope installed apps be found for
					// removal below.
					if (catalogApp.getBundleID().equalsIgnoreCase(installedApp.getIdentifier()))
					{
						installedApps.add(catalogApp);
						break;
					}
				}
			}
		}

		// ---------------------------------------------------

		for (MobileDeviceApp app : allCatalogApps)
		{
			// from all apps we have in the catalog, does the device already have it?
			boolean hasApp = installedApps.contains(app);

			// An in-scope app that is not deployed through self service is queued when it is
			// missing, or when it is an in-house app the device reports needs an update (the &&
			// binds tighter than ||). Otherwise the takeover rule may still queue it.
			if (inScope.contains(app))
			{
				// apps deployed via self service are not pushed automatically
				if (!app.isDeployedViaSelfService() && (!hasApp || app.getType() == App.AppType.InHouse && device
					.isAppUpdateNeeded(app)))
				{
					toAdd.add(app);
				}
				else if (shouldTakeOverManagement(device, installedAppsByBundleId, app, hasApp))
				{
					// Queues an install for an installed app whose management is being taken over.
					toAdd.add(app);
				}
			}
			else
			{
				// device is no longer in scope
				if (app.isDeployAsManagedApp() && hasApp)
				{
					// Out-of-scope apps are removed only if they are installed, deployed as
					// managed and not excluded from removal.
					if (!MobileDeviceAppHelper.isAppExcludedFromRemoval(app))
						toRemove.add(app);
				}
			}
		}

		// an app with the same bundle ID can end up both added and removed,
		// so just dedupe it
		toRemove.removeAll(CollectionUtils.intersection(toRemove, toAdd, new EqualitySelector<MobileDeviceApp>()
		{
			@Override
			public boolean equals(MobileDeviceApp o1, MobileDeviceApp o2)
			{
				// Two apps match when their bundle IDs are exactly equal. Any removal whose bundle
				// ID is also being installed is dropped, so the install wins.
				return o1.getBundleID().equals(o2.getBundleID());
			}
		}));

		// setup the list for the changes
		List<MobileDevice> changeList = new ArrayList<>(Collections.singletonList(device));
		// Each install ORs its result into this flag, so once any install is queued it stays true.
		pushNeeded = false;

		// process our installs (if any)
		for(MobileDeviceApp app : toAdd)
			pushNeeded |= sendInstallCommand(device, app);

		// process and needed removes
		for (MobileDeviceApp app : toRemove)
		{
			// Every remove command gets a fresh random UUID.
			MobileDeviceManagementCommand removeApp = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
			removeApp.setCommand(MDMCommand.RemoveApplication);
			removeApp.setProfileID(app.getID());
			removeApp.setProfileUDID(UUID.randomUUID().toString());

			try
			{
				// only remove apps that have a deployment status and no pending removal

				String status = AppDeployment.getStatusForAppDeploymentQueue(device, app.getID());
				// Apps with no entry in the app deployment queue are not removed. An exception for
				// one app is logged and the loop moves on to the next app.
				boolean hasStatus = (status != null);
				if (!MDMHelper.commandIsPending(MDMCommand.RemoveApplication, app.getID(), device) && hasStatus)
				{
					MDMHelper.addToQueue(removeApp, changeList, -1);
					pushNeeded = true;
				}
			}
			catch (Exception e)
			{
				jamfLog.error("Exception removing managed app: ", e);
			}
		}

		// One push covers every install and removal queued above.
		if (pushNeeded)
			PushNotificationUtility.sendCheckInNotifications(changeList, true);
	}

	/**
	 * Takeover applies only to managed-deploy apps that are installed, flagged for takeover, on
	 * iOS 9 or later, and reported with the exact status "Unmanaged". The map lookup is evaluated
	 * last, so it is only reached after hasApp is true, that is, for apps matched to an installed
	 * identifier.
	 */
	private static boolean shouldTakeOverManagement(IOSDevice device,
	                                                Map<String, InstalledApplication> installedAppsByBundleId,
	                                                MobileDeviceApp app, boolean hasApp)
	{
		// taking over management of an unmanaged app requires iOS 9 or later
		return app.isDeployAsManagedApp() &&
			hasApp &&
			app.doTakeOverManagement() &&
			device.isIosVersionAtLeast(MobileDeviceOS.iOS9) &&
			"Unmanaged".equals(
				installedAppsByBundleId.get(app.getBundleID().toLowerCase())
					.getStatus());
	}

	/**
	 * Queues an install command for the app, together with its provisioning profile if it has one,
	 * unless an install is already pending for the device.
	 *
	 * @param appToInstall The app that needs to be installed.
	 * @return True if the app was queued up, false if not.
	 */
	public static boolean sendInstallCommand(MobileDevice device, MobileDeviceApp appToInstall)
	{
		// The install command is built before the pending check but is only queued when neither
		// the management queue nor the app deployment queue already has one for this app. The
		// result is true whenever something is queued. When a provisioning profile ID is set, it
		// is also true whenever the profile step is attempted, even if that step queued nothing.
		boolean pushNeeded = false;

		MobileDeviceManagementCommand installCommand = getInstallCommand(appToInstall);

		try
		{
			// check if this new format queue has an entry
			boolean statusPending = AppDeployment.isAppDeploymentPending(device, appToInstall.getID());

			// Both queues are consulted: a pending InstallApplication command and a pending
			// deployment entry each block a new install.
			if (!MDMHelper.commandIsPending(MDMCommand.InstallApplication, appToInstall.getID(), device) && !statusPending)
			{
				//Add the needed provisioning profile, if provided
				if (appToInstall.getProvisioningProfileID() != -1)
				{
					// The provisioning profile command goes onto the queue before the install
					// command.
					queueProvisioningProfileForApp(appToInstall, Collections.singletonList(device), device);
					pushNeeded = true;
				}
				MDMHelper.addToQueue(installCommand, Collections.singletonList(device), -1);
				pushNeeded = true;

			}
		}
		catch (Exception e)
		{
			jamfLog.error("Exception deploying managed app: ", e);
		}

		return pushNeeded;
	}

	/**
	 * Returns an install command for a given MobileDeviceApp, which can be added to the queue.
	 *
	 * @param appToInstall The app that we would like installed.
	 * @return A MDMCommand with the appropriate UDID!
	 */
	private static MobileDeviceManagementCommand getInstallCommand(MobileDeviceApp appToInstall)
	{
		// Each call produces a new random UDID, so repeated installs of the same app get distinct
		// command identifiers.
		MobileDeviceManagementCommand installAppCommand = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
		installAppCommand.setCommand(MDMCommand.InstallApplication);
		installAppCommand.setProfileID(appToInstall.getID());
		installAppCommand.setProfileUDID(UUID.randomUUID().toString());
		return installAppCommand;
	}

	/**
	 * This method checks whether the MobileDeviceApp has a required provisioning profile which is NOT on the
	 * Mobile device.<br>
	 * If this case is true, this method will create a queue item for that provisioning profile.<br>
	 * Otherwise, or if not enough information is given, an error is logged.
	 *
	 * @param app          The app which may (or may not) have an associated provisioning profile
	 * @param deviceList   The devices which may need to be updated.
	 * @param mobileDevice The device whose installed provisioning profiles are checked.
	 */
	public static void queueProvisioningProfileForApp(MobileDeviceApp app, List<MobileDevice> deviceList, MobileDevice mobileDevice)
	{
		// All three arguments must be non-null; otherwise only an error is logged and nothing is
		// queued.
		if (app != null && mobileDevice != null && deviceList != null)
		{
			ProvisioningProfile pp = ProvisioningProfileHelper.getProvisioningProfileByID(app.getProvisioningProfileID());
			boolean hasPP = mobileDevice.hasInstalledProvisioningProfile(pp);
			if (pp != null && !hasPP)
			{
				MobileDeviceManagementCommand deployPP = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				deployPP.setCommand(MDMCommand.InstallProvisioningProfile);
				deployPP.setProfileID(pp.getID());
				deployPP.setProfileUDID(pp.getUUID());

				try
				{
					// The command is queued for every device in deviceList, although the
					// installed-profile check used only mobileDevice. Queueing errors are logged,
					// not rethrown.
					MDMHelper.addToQueue(deployPP, deviceList, -1);
				}
				catch (Exception e)
				{
					jamfLog.error("Exception adding provisioning profile to queue: ", e);
				}
			}
			else
			{
				jamfLog.error("No provisioning profile could be found for id=" + app.getProvisioningProfileID());
			}
		}
		else
			jamfLog.error("Not enough information was available to queue provisioning profile.");
	}

	/**
	 * Installs the automatically installed managed EBooks in scope for the device, and removes
	 * installed ones that are no longer in scope or no longer managed.
	 *
	 * @param device The device to recalculate managed EBooks for.
	 */
	public static void recalculateManagedEBooks(MobileDevice device)
	{
		// Devices that are not MDM capable get no book commands.
		if (!device.isMDMCapable())
			return;

		List<EBook> allEBooks = EBookHelper.getManagedEBooks();
		List<EBook> toAdd = new ArrayList<>();
		List<EBook> toRemove = new ArrayList<>();
		List<EBook> inScope = new ArrayList<>();

		try
		{
			// Scope failures are logged and the method returns before anything is queued.
			inScope = DeployableObject.getInScope(device, allEBooks);
		}
		catch (Exception e)
		{
			jamfLog.error("Error while recalculating managed eBooks for " + "mobile device: " + device.getID() + ". " +
				"Message: " + e.getMessage());
			return;
		}

		List<EBook> installedEBooks = new ArrayList<>();
		for (InstalledEBook installedEBook : device.getInstalledEBooks())
		{
			// Entries in the UNINSTALLED state do not count as installed.
			if (installedEBook.getManagedState() != InstalledEBook.ManagementState.UNINSTALLED)
			{
				EBook book = EBookHelper.getEBookByInstalledEBook(installedEBook);
				if (book != null)
				{
					installedEBooks.add(book);
				}

				// An installed book that maps to a known book but is no longer in the managed list
				// is queued for removal.
				if (book != null && !allEBooks.contains(book))
				{
					toRemove.add(book);
				}
			}
		}

		for (EBook ebook : allEBooks)
		{
			// An in-scope book is installed only when it installs automatically and is missing. An
			// out-of-scope book that is installed is removed.
			boolean hasEBook = installedEBooks.contains(ebook);
			// if in scope
			if (inScope.contains(ebook))
			{
				// install automatically if not installed yet
				if (ebook.isInstalledAutomatically() && !hasEBook)
				{
					toAdd.add(ebook);
				}
			}
			// if not in scope, delete if installed
			else
			{
				if (hasEBook)
				{
					toRemove.add(ebook);
				}
			}
		}

		// dedupe
		toRemove.removeAll(CollectionUtils.intersection(toRemove, toAdd, new EqualitySelector<EBook>()
		{
			@Override
			public boolean equals(EBook o1, EBook o2)
			{
				// Two books match by getITunesID when both report isIBookstore. Every other pair,
				// including a mixed one, is compared by getPersistentId. A removal matching a
				// planned install is dropped.
				if (o1.isIBookstore() && o2.isIBookstore())
				{
					// compare by iTunes ID if iBookstore book
					return o1.getITunesID().equals(o2.getITunesID());
				}
				else
				{
					// compare by persistent ID otherwise
					return o1.getPersistentId().equals(o2.getPersistentId());
				}
			}
		}));

		// setup the list for the changes
		List<MobileDevice> changeList = new ArrayList<>(Collections.singletonList(device));
		boolean pushNeeded = false;

		// process our adds
		for (EBook ebook : toAdd)
		{
			// if the ebook cannot install to this device, ignore it
			if (!ebook.canInstallAsManaged(device))
			{
				// Books that cannot install as managed on this device are skipped silently and do
				// not trigger a push.
				continue;
			}

			MobileDeviceManagementCommand deployEbook = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
			deployEbook.setCommand(MDMCommand.InstallMedia);
			deployEbook.setProfileID(ebook.getID());
			deployEbook.setProfileUDID(UUID.randomUUID().toString());

			// Unlike the app and profile paths, book installs and removals are queued without
			// checking for a command that is already pending.
			MDMHelper.addToQueue(deployEbook, changeList, -1);
			pushNeeded = true;
		}

		// process our removes
		for (EBook ebook : toRemove)
		{
			// Each removal gets a fresh random UUID, like the install commands above.
			MobileDeviceManagementCommand removeApp = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
			removeApp.setCommand(MDMCommand.RemoveMedia);
			removeApp.setProfileID(ebook.getID());
			removeApp.setProfileUDID(UUID.randomUUID().toString());
			MDMHelper.addToQueue(removeApp, changeList, -1);
			pushNeeded = true;
		}

		// One push covers all queued book commands.
		if (pushNeeded)
			PushNotificationUtility.sendCheckInNotifications(changeList, true);
	}

	/**
	 * Reads back the columns updateApplications writes, sorted by application name. The
	 * management_status column becomes the app's status, which shouldTakeOverManagement compares
	 * with "Unmanaged".
	 */
	public  List<InstalledApplication> getInstalledApplicationsForDevice(T device)
	{
		List<InstalledApplication> results = new ArrayList<>();
		String sql = "SELECT * FROM mobile_device_installed_applications WHERE report_id = ? ORDER BY " +
			"application_name";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, device.getReportID());
			rs = DataSource.executeQuery(ps);

			while(rs.next())
			{
				InstalledApplication installedApp = new InstalledApplication();
				installedApp.setApplicationName(rs.getString("application_name"));
				installedApp.setApplicationVersion(rs.getString("application_version"));
				installedApp.setApplicationShortVersion(rs.getString("application_short_version"));
				installedApp.setApplicationPrice(rs.getString("application_price"));
				installedApp.setApplicationIconUrl(rs.getString("application_icon_url"));
				installedApp.setPurchasedByAppleId(rs.getString("purchased_by_apple_id"));
				installedApp.setPurchasedByUsername(rs.getString("purchased_by_username"));
				installedApp.setPurchaseDate(DateUtils.getGCFromEpoch(rs.getLong("purchase_date_epoch")));
				installedApp.setPurchasePrice(rs.getString("purchase_price"));
				installedApp.setBundleSizeBytes(rs.getString("bundle_size"));
				installedApp.setDynamicSizeBytes(rs.getString("dynamic_size"));
				installedApp.setIdentifier(rs.getString("identifier"));
				installedApp.setStatus(rs.getString("management_status"));
				installedApp.setManagementFlags(rs.getInt("management_flags"));
				installedApp.setValidated(rs.getInt("is_validated") == 1);
				results.add(installedApp);
			}
		}
		catch(Exception t)
		{
			jamfLog.error("Error looking up apps for device", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return results;
	}

	/**
	 * Rows are sorted by title and converted by the InstalledEBook row constructor. Errors give a
	 * partial or empty list.
	 */
	public  List<InstalledEBook> getInstalledEBooksForDevice(T device)
	{
		List<InstalledEBook> results = new ArrayList<>();
		String sql = "SELECT * FROM ibooks_installed WHERE report_id = ? ORDER BY " +
			"title";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, device.getReportID());
			rs = DataSource.executeQuery(ps);

			while(rs.next())
			{
				results.add(new InstalledEBook(rs));
			}
		}
		catch(Exception t)
		{
			jamfLog.error("Error looking up books for device", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return results;
	}


	/**
	 * Static and keyed by report ID alone. Any negative report ID returns an empty list without
	 * querying the database.
	 */
	public static List<MobileDeviceInstalledProfile> lookupConfigurationProfiles(int reportID)
	{
		List<MobileDeviceInstalledProfile> profiles = new LinkedList<>();
		if(reportID < 0)
			return profiles;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String SQL_STRING = "SELECT * FROM mobile_device_installed_profiles WHERE report_id = ? ORDER BY " +
				"display_name";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, reportID);
			rs = DataSource.executeQuery(ps);
			while(rs.next())
			{
				MobileDeviceInstalledProfile ip = new MobileDeviceInstalledProfile();
				ip.setDisplayName(rs.getString("display_name"));
				ip.setUuid(rs.getString("payload_uuid"));
				ip.setIdentifier(rs.getString("payload_identifier"));
				ip.setVersion(rs.getString("payload_version"));
				ip.setLastInstallEpoch(rs.getLong("last_install_epoch"));
				ip.setPayloadRemovalDisallowed(rs.getInt("removal_disallowed") == 1);
				profiles.add(ip);
			}
		}
		catch(Exception t)
		{
			jamfLog.error("Error looking up configuration profiles", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return profiles;
	}

	/**
	 * The endpoint is cast to the Apple MDM endpoint type; any other endpoint type throws
	 * ClassCastException.
	 */
	@Override
	public PushNotification<?,?> getCheckInNotification(PushCapableEndpoint device)
	{
		return new AppleMDMCheckInNotification((AppleMDMPushCapableEndpoint) device);
	}
}
