package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.SharedDeviceUserListHelperImpl;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T>
{
	private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

	// One static cache is shared by every subclass, so a device updated through any helper type is
	// refreshed in the same store.
	protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<MobileDevice>(0, getHashMaps());

	protected final Logger logger = Logger.getLogger(getClass());

	// ------- DO NOT move or copy to sub classes --------
	public List<MobileDeviceShell> lookupManagedDeviceShells(Collection<Integer> deviceIDs)
	{
		// DataSource.batchSelect fills the %batch% placeholder from the ID collection, so this
		// query needs no bound parameters of its own.
		return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", deviceIDs);
	}

	public List<MobileDeviceShell> getManagedMobileDevicesForScope(Collection<Integer> ids)
	{
		// Scope only takes managed, non-personal devices that have filed at least one report
		// (last_report_id above zero); devices that never reported drop out here.
		return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.is_managed=1 AND mobile_devices_denormalized.is_personal=0 AND mobile_devices_denormalized.last_report_id > 0 AND mobile_devices_denormalized.mobile_device_id IN %batch%", ids);
	}

	private List<MobileDeviceShell> lookupAllDeviceShells()
	{
		return performDeviceShellLookup(getMobileDeviceJoinedQuery());
	}

	private List<MobileDeviceShell> lookupAllManagedDeviceShells()
	{
		return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1");
	}

	private List<MobileDevice> lookupAllDevices()
	{
		throw new NotImplementedException();
	}

	private List<T> lookupAllManagedDevices()
	{
		return performSimpleDeviceJoinedLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1");
	}

	private List<MobileDevice> lookupAllSimpleDevices()
	{
		throw new NotImplementedException();
	}

	private List<MobileDevice> lookupAllManagedSimpleDevices()
	{
		throw new NotImplementedException();
	}

	// Builds a lightweight shell per row. A row that fails to build is logged and comes back as
	// null instead of aborting the batch, so callers may see null entries.
	private List<MobileDeviceShell> performDeviceShellLookup(String sql)
	{
		return DataSource.batchSelect(sql, new DataSource.BatchSelector<MobileDeviceShell>()
		{
			@Override
			public MobileDeviceShell process(ResultSet rs) throws SQLException
			{
				MobileDeviceShell device = null;
				try
				{
					device = new MobileDeviceShell(rs);
					device.addDetails(rs);

					return device;
				}
				catch (Exception t)
				{
					logger.error("Error looking up device shell: " + device, new Throwable());
				}

				return null;
			}
		});
	}

	// Same as the overload above, but restricted to the given device IDs through the %batch%
	// placeholder.
	private List<MobileDeviceShell> performDeviceShellLookup(String sql, Collection<Integer> deviceIDs)
	{
		return DataSource.batchSelect(sql, deviceIDs, new DataSource.BatchSelector<MobileDeviceShell>()
		{
			@Override
			public MobileDeviceShell process(ResultSet rs) throws SQLException
			{
				MobileDeviceShell device = null;
				try
				{
					device = new MobileDeviceShell(rs);
					device.addDetails(rs);

					return device;
				}
				catch (Exception t)
				{
					logger.error("Error looking up device shell: " + device, new Throwable());
				}

				return null;
			}
		});
	}

	private List<T> performSimpleDeviceLookup(String sql)
	{
		return DataSource.batchSelect(sql, new DataSource.BatchSelector<T>()
		{
			@Override
			public T process(ResultSet rs) throws SQLException
			{
				T device = createNewObject();

				fillMobileDeviceFromDenormalizedRecord(rs, device);

				return device;
			}
		});
	}

	private List<T> performSimpleDeviceJoinedLookup(String sql)
	{
		return DataSource.batchSelect(sql, new DataSource.BatchSelector<T>()
		{
			@Override
			public T process(ResultSet rs) throws SQLException
			{
				T device = createNewObject(rs);

				fillMobileDeviceFromDenormalizedRecord(rs, device);

				return device;
			}
		});
	}

	private List<T> performSimpleDeviceLookup(String sql, Collection<Integer> deviceIDs)
	{
		return DataSource.batchSelect(sql, deviceIDs, new DataSource.BatchSelector<T>()
		{
			@Override
			public T process(ResultSet rs) throws SQLException
			{
				T device = createNewObject();

				fillMobileDeviceFromDenormalizedRecord(rs, device);

				return device;
			}
		});
	}

	// Unlike the ID-based overload, each device gets the helper for its own type, so a mixed list
	// of device kinds is filled correctly. A failed fill is only logged and the device stays in
	// the result.
	private List<MobileDevice> performDeviceLookup(String sql)
	{
		List<MobileDevice> devices = DataSource.batchSelect(sql, new DataSource.BatchSelector<MobileDevice>()
		{
			@Override
			public MobileDevice process(ResultSet rs) throws SQLException
			{
				MobileDevice device = createDevice(rs);
				fillMobileDeviceFromDenormalizedRecord(rs, device);

				return device;
			}
		});

		for (MobileDevice device : devices)
		{
			if (!getInstance(device).fillMobileDeviceDetails(device))
			{
				logger.error("Error looking up details for device: " + device, new Exception());
			}
		}

		return devices;
	}

	private List<T> performDeviceLookup(String sql, Collection<Integer> deviceIDs)
	{
		return performDeviceLookup(sql, deviceIDs, true);
	}

	// When fillMobileDeviceDetails is false, only the base row from createDevice is returned, with
	// no report, location, attachment or user data.
	private List<T> performDeviceLookup(String sql, Collection<Integer> deviceIDs, boolean fillMobileDeviceDetails)
	{
		List<T> devices = DataSource.batchSelect(sql, deviceIDs, new DataSource.BatchSelector<T>()
		{
			@Override
			public T process(ResultSet rs) throws SQLException
			{
				T device = createDevice(rs);
				return device;
			}
		});

		if (fillMobileDeviceDetails)
		{
			// the helper of the first device is used for the whole list
			MobileDeviceHelper<T> helper = null;

			// Every device is filled with the first device's helper, so the list is expected to
			// hold one device type. The boolean each fill returns is not checked here.
			for (T device : devices)
			{
				if (helper == null)
				{
					helper = getInstance(device);
				}

				helper.fillMobileDeviceDetails(device);
			}
		}

		return devices;
	}

	// Returns false if any query step throws. Steps after the failing one are skipped, but the
	// enrollment association and user below are still set.
	public boolean fillMobileDeviceDetails(MobileDevice device)
	{
		boolean success = true;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String SQL_STRING = "SELECT " +
					"last_report_id, " +
					"last_enrolled_date_epoch, " +
					"last_location_id " +
					"FROM mobile_devices_denormalized WHERE mobile_device_id = ?";

			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getID());

			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				device.setReportID(rs.getInt("last_report_id"));
				device.setLastEnrolledDate(DateUtils.getGCFromEpoch(rs.getLong("last_enrolled_date_epoch")));
				device.setLocationID(rs.getInt("last_location_id"));
			}

			DataSource.closeResultSet(ps, rs);

			// The denormalized row may not carry a report yet. Fall back to the newest report with
			// a nonzero duration.
			if (device.getReportID() <= 0)
			{
				SQL_STRING = "SELECT MAX(report_id) FROM reports WHERE mobile_device_id = ? AND total_seconds > 0";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, device.getID());

				rs = DataSource.executeQuery(ps);
				if (rs.next())
				{
					device.setReportID(rs.getInt(1));

					// MAX over no rows yields SQL NULL, which getInt reads as 0. That is turned
					// into -1 so the report-dependent steps below are skipped.
					if (rs.wasNull())
					{
						device.setReportID(-1);
					}
				}

				DataSource.closeResultSet(ps, rs);
			}

			// The report date and type-specific details are only loaded when a real report exists.
			// A device with no report keeps both unset.
			if (device.getReportID() > 0)
			{
				SQL_STRING = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, device.getReportID());

				rs = DataSource.executeQuery(ps);

				if (rs.next())
				{
					device.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch")));
				}

				DataSource.closeResultSet(ps, rs);

				// Detail loading is delegated to the helper for this device's concrete type, which
				// may differ from this helper.
				getInstance(device).lookupDeviceDetails(device);
			}

			SQL_STRING = "SELECT * FROM purchasing_information WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getID());

			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				device.setPurchasingInformation(new PurchasingInformation(rs));
			}

			DataSource.closeResultSet(ps, rs);

			// Same fallback as for reports: use the newest location_history row when the
			// denormalized row has none. With no history the ID stays at 0 or below, and the
			// locations query then normally matches nothing.
			if (device.getLocationID() <= 0)
			{
				SQL_STRING = "SELECT MAX(location_id) FROM location_history WHERE mobile_device_id = ?";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, device.getID());

				rs = DataSource.executeQuery(ps);

				if (rs.next())
				{
					device.setLocationID(rs.getInt(1));
				}

				DataSource.closeResultSet(ps, rs);
			}

			SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getLocationID());

			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				device.setLocationInformation(new LocationInformation(rs));
			}

			DataSource.closeResultSet(ps, rs);

			//END PurchasingInformation / locationInfo

			AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(device.getID(), "21");

			for (AttachmentAssignment attachmentAssignment : attachmentAssignments)
			{
				FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
				device.getAttachments().add(fileAttachment);
			}

			SQL_STRING = "SELECT bypass_code_encrypted FROM mobile_device_activation_lock WHERE mobile_device_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getID());

			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				// The bypass code is stored encrypted and is held in clear on the device object
				// after this.
				device.setActivationLockBypassCode(PasswordService.decrypt(rs.getString("bypass_code_encrypted")));
			}

			DataSource.closeResultSet(ps, rs);

			IBeaconHelper.applyIBeaconDeviceProximities(device);
			// Shared users are only read for multi-user devices and are tied to the current report
			// ID, so this must run after the report ID is settled above.
			if (device.isMultiUser())
			{
				device.setSharedMobileDeviceUsers(SharedDeviceUserListHelperImpl.getInstance().getDeviceSharedUserList(device.getID(), device.getReportID()));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error filling up detailed mobile device", t);
			success = false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// Runs outside the try, so it happens even when loading failed; an exception here is not
		// caught by this method.
		device.setEnrollmentObject(EnrollmentAssociationHelper.readAssociation(device));

		User u = UserHelper.getUserForObject(device);
		// A device with no assigned user gets an empty User rather than null, so callers need no
		// null check.
		device.setUser(u == null ? new User() : u);

		return success;
	}

	// ---------DO NOT move or copy to sub classes ---------

	public void setDeviceNameToManagedName(T mobileDevice)
	{
		PreparedStatement ps = null;

		try
		{
			mobileDevice.getDeviceName().getDeviceNameType();
			String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET display_name=managed_device_name WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setInt(1, mobileDevice.getID());
			DataSource.execute(ps);

			UPDATE_ROW = "UPDATE mobile_devices SET display_name=managed_device_name WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setInt(1, mobileDevice.getID());
			DataSource.execute(ps);

			// The cache is updated only after both table writes succeed. If either write throws,
			// the cache keeps its old state.
			objectManager.updateItem(mobileDevice);

			recalculate(mobileDevice);

		}
		catch (Exception e)
		{
			jamfLog.error("Error updating denormalized record", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	// Writes the name type and managed name to both tables with the same values so they stay in
	// step. Errors are logged, not rethrown.
	public void updateManagedName(T mobileDevice)
	{
		PreparedStatement ps = null;

		try
		{
			DeviceNameType deviceNameType = mobileDevice.getDeviceName().getDeviceNameType();
			String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET device_name_type=?, managed_device_name=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setInt(1, deviceNameType.getValue());
			ps.setString(2, mobileDevice.getDeviceName().getDeviceNameValue());
			ps.setInt(3, mobileDevice.getID());
			DataSource.execute(ps);

			UPDATE_ROW = "UPDATE mobile_devices SET device_name_type=?, managed_device_name=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setInt(1, deviceNameType.getValue());
			ps.setString(2, mobileDevice.getDeviceName().getDeviceNameValue());
			ps.setInt(3, mobileDevice.getID());
			DataSource.execute(ps);

			objectManager.updateItem(mobileDevice);

			recalculate(mobileDevice);

		}
		catch (Exception e)
		{
			jamfLog.error("Error updating denormalized record", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	// Both tables receive identical values. The TV password is encrypted before storage, and
	// booleans are stored as 1 or 0.
	public void updateGeneral(T mobileDevice)
	{
		PreparedStatement ps = null;

		try
		{
			DeviceNameType deviceNameType = mobileDevice.getDeviceName().getDeviceNameType();
			String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET asset_tag=?, tv_password=?, device_name_type=?, managed_device_name=?, ble_capable=?, location_services_enabled=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setString(1, mobileDevice.getAssetTag());
			ps.setString(2, PasswordService.encrypt(mobileDevice.getTvPassword()));
			ps.setInt(3, deviceNameType.getValue());
			ps.setString(4, mobileDevice.getDeviceName().getDeviceNameValue());
			ps.setInt(5, mobileDevice.isBleCapable() ? 1 : 0);
			ps.setInt(6, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
			ps.setInt(7, mobileDevice.getID());
			DataSource.execute(ps);

			UPDATE_ROW = "UPDATE mobile_devices SET asset_tag=?, tv_password=?, device_name_type=?, managed_device_name=?, ble_capable=?, location_services_enabled=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setString(1, mobileDevice.getAssetTag());
			ps.setString(2, PasswordService.encrypt(mobileDevice.getTvPassword()));
			ps.setInt(3, deviceNameType.getValue());
			ps.setString(4, mobileDevice.getDeviceName().getDeviceNameValue());
			ps.setInt(5, mobileDevice.isBleCapable() ? 1 : 0);
			ps.setInt(6, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
			ps.setInt(7, mobileDevice.getID());
			DataSource.execute(ps);

			objectManager.updateItem(mobileDevice);

			recalculate(mobileDevice);

		}
		catch (Exception e)
		{
			jamfLog.error("Error updating denormalized record", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	// Purchasing information is saved through its own helper before, and outside, the try block.
	// An exception there propagates to the caller, and the denormalized copy below is not written.
	public void updatePurchasingInformation(T mobileDevice)
	{
		PurchasingInformationHelper.enterPurchasingInformation(mobileDevice.getPurchasingInformation(), mobileDevice);

		PreparedStatement ps = null;

		try
		{
			String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET applecare_id=?, po_number=?, vendor=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?, warranty_date_epoch=?, purchase_price=?, life_expectancy=?, purchasing_account=?, purchasing_contact=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			// Twelve purchasing fields take parameters 1 through 12, so i reaches 13 for the
			// device ID in the WHERE clause. Adding a column means keeping this order in line with
			// the SQL.
			int i = 1;
			ps.setString(i++, mobileDevice.getPurchasingInformation().getAppleCareID());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getPoNumber());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getVendor());
			ps.setInt(i++, mobileDevice.getPurchasingInformation().isLeased() ? 1 : 0);
			ps.setInt(i++, mobileDevice.getPurchasingInformation().isPurchased() ? 1 : 0);
			// Calendar to Date to epoch milliseconds, matching the *_epoch columns. A null date
			// here throws, and the error is then logged while the denormalized row stays
			// unchanged.
			ps.setLong(i++, mobileDevice.getPurchasingInformation().getLeaseDate().getTime().getTime());
			ps.setLong(i++, mobileDevice.getPurchasingInformation().getPoDate().getTime().getTime());
			ps.setLong(i++, mobileDevice.getPurchasingInformation().getWarrantyDate().getTime().getTime());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasePrice());
			ps.setInt(i++, mobileDevice.getPurchasingInformation().getLifeExpectancy());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingAccount());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingContact());
			ps.setInt(i, mobileDevice.getID());
			DataSource.execute(ps);

			objectManager.updateItem(mobileDevice);

			recalculate(mobileDevice);

		}
		catch (Exception e)
		{
			jamfLog.error("updatePurchasingInformation", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

	}

}
