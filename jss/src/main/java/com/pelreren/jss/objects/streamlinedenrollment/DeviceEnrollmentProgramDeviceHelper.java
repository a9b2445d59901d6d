/*
 * Persists device enrollment program device rows and reconciles them with device lists received
 * from the enrollment service. The create, read, update and delete methods each run SQL through
 * DataSource. On failure they log the error and return false, null, -1 or an empty collection
 * instead of throwing. The two synchronize methods load the instance's stored devices keyed by
 * serial number, build device objects from incoming beans, and route each one to
 * createDeviceRecord, updateDeviceRecord or deleteDeviceRecord. Those three share a map of changed
 * prestages keyed by UID, which is flushed once at the end.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestageHelper;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramConnection;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentURLHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.DeviceBean;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.AssignProfileRequest;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.MethodSelector;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeviceEnrollmentProgramDeviceHelper
{
	private static Logger jamfLog = Logger.getLogger(DeviceEnrollmentProgramDeviceHelper.class);

	/**
	 * Inserts a row holding only default column values to get its generated ID and stores that ID
	 * on the object. update then fills every column, and because the ID is now positive it takes
	 * the ID path. The result is update's result, or false if the insert itself throws.
	 */
	protected static boolean create(DeviceEnrollmentProgramDevice object)
	{
		boolean success = true;
		PreparedStatement ps = null;
		try
		{
			final String STATEMENT_INSERT = "INSERT INTO device_enrollment_program_devices () VALUES ()";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			object.setId(DataSource.executeInsertAndReturnAutoID(ps));
			success = update(object);
		}
		catch (Exception e)
		{
			jamfLog.error(e,e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return success;
	}

	/**
	 * Returns null when no row matches or the query throws; if more than one row came back, the
	 * loop would keep the last one read.
	 */
	public static DeviceEnrollmentProgramDevice read(int id)
	{
		DeviceEnrollmentProgramDevice device = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM device_enrollment_program_devices " + "WHERE device_enrollment_program_device_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				device = new DeviceEnrollmentProgramDevice(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return device;
	}
	
	/**
	 * Writes all twelve data columns to the row whose primary key equals the device's ID. The
	 * three dates are stored as epoch milliseconds and the device type as its numeric value. A
	 * null date or type makes the getter chain throw, which is caught, logged and reported as
	 * false. True means only that the statement ran without throwing, whether or not a row
	 * matched.
	 */
	private static boolean updateByID(DeviceEnrollmentProgramDevice device)
	{
		boolean output = false;
		PreparedStatement ps = null;
		try
		{
			final String SQL_STRING = "UPDATE device_enrollment_program_devices " + "SET device_enrollment_program_instance_id=?, "
				+ "serial_number=?, " + "description=?, " + "model=?, " + "color=?, " + "asset_tag=?, " + "profile_uuid=?, " + "profile_assign_time_epoch=?, "
				+ "profile_status=?, " + "device_assigned_date_epoch=?, "
			
				+ "device_type=?, " + "profile_push_time_epoch=? " + "WHERE device_enrollment_program_device_id=?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, device.getDeviceEnrollmentProgramInstanceId());
			ps.setString(2, device.getSerialNumber());
			ps.setString(3, device.getDescription());
			ps.setString(4, device.getModel());
			ps.setString(5, device.getColor());
			ps.setString(6, device.getAssetTag());
			ps.setString(7, device.getProfileUuid());
			ps.setLong(8, device.getProfileAssignTime().getTimeInMillis());
			ps.setString(9, device.getProfileStatus());
			ps.setLong(10, device.getDeviceAssignedDate().getTimeInMillis());

			ps.setInt(11, device.getDeviceType().getValue());
			ps.setLong(12, device.getProfilePushTime().getTimeInMillis());

			ps.setInt(13, device.getId());
			DataSource.execute(ps);
			output = true;
		}
		catch (Exception t)
		{
			jamfLog.error(t,t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return output;

	}

	/**
	 * Uses the same column list as updateByID but matches rows by serial number. The serial is
	 * both written and used as the key, so this path cannot change it, and every row with that
	 * serial is rewritten.
	 */
	private static boolean updateBySerial(DeviceEnrollmentProgramDevice device)
	{
		boolean output = false;
		PreparedStatement ps = null;
		try
		{
			final String SQL_STRING = "UPDATE device_enrollment_program_devices " + "SET device_enrollment_program_instance_id=?, "
				+ "serial_number=?, " + "description=?, " + "model=?, " + "color=?, " + "asset_tag=?, " + "profile_uuid=?, " + "profile_assign_time_epoch=?, "
				+ "profile_status=?, " + "device_assigned_date_epoch=?, "
			
				+ "device_type=?, " + "profile_push_time_epoch=? " + "WHERE serial_number=?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, device.getDeviceEnrollmentProgramInstanceId());
			ps.setString(2, device.getSerialNumber());
			ps.setString(3, device.getDescription());
			ps.setString(4, device.getModel());
			ps.setString(5, device.getColor());
			ps.setString(6, device.getAssetTag());
			ps.setString(7, device.getProfileUuid());
			ps.setLong(8, device.getProfileAssignTime().getTimeInMillis());
			ps.setString(9, device.getProfileStatus());
			ps.setLong(10, device.getDeviceAssignedDate().getTimeInMillis());

			ps.setInt(11, device.getDeviceType().getValue());
			ps.setLong(12, device.getProfilePushTime().getTimeInMillis());

			ps.setString(13, device.getSerialNumber());
			DataSource.execute(ps);
			output = true;
		}
		catch (Exception t)
		{
			jamfLog.error(t,t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return output;

	}
	/**
	 * A positive ID updates that exact row; zero or a negative ID falls back to the serial number.
	 * For example, a device with ID 0 and serial C02X is written to every row whose serial is
	 * C02X.
	 */
	protected static boolean update(DeviceEnrollmentProgramDevice device)
	{
		if(device.getId()>0){
			return updateByID( device);
		}else{
			return updateBySerial( device);
		}
		
	}

	/**
	 * Matches by ID only, so an object whose ID was never set deletes nothing, yet still returns
	 * true if the statement runs.
	 */
	protected static boolean delete(DeviceEnrollmentProgramDevice object)
	{
		boolean output = false;
		PreparedStatement ps = null;
		try
		{
			final String SQL_STRING = "DELETE FROM device_enrollment_program_devices " + "WHERE device_enrollment_program_device_id=?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, object.getId());
			DataSource.execute(ps);
			output = true;
		}
		catch (Exception t)
		{
			jamfLog.error(t,t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return output;
	}

	/**
	 * Searches across all instances, not one; returns null on no match or failure, and the last
	 * row read when more than one row matches.
	 */
	public static DeviceEnrollmentProgramDevice getDeviceBySerialNumber(String serialNumber)
	{
		DeviceEnrollmentProgramDevice device = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM device_enrollment_program_devices " + "WHERE serial_number=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setString(1, serialNumber);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				device = new DeviceEnrollmentProgramDevice(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return device;
	}

	/**
	 * generateInClause writes the IN list into the SQL text, so no parameters are bound. Results
	 * are keyed by serial, and if two rows share a serial the one read last wins. Like
	 * getDeviceBySerialNumber, this is not limited to one instance, which lets the synchronize
	 * methods find a serial stored under another instance.
	 */
	public static Map<String, DeviceEnrollmentProgramDevice> getDevicesBySerialNumber(Collection<String> serialNumber)
	{
		Map<String, DeviceEnrollmentProgramDevice> output = new HashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM device_enrollment_program_devices " + "WHERE serial_number IN " + SQLUtils.generateInClause(serialNumber);
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				DeviceEnrollmentProgramDevice device = new DeviceEnrollmentProgramDevice(rs);
				output.put(device.getSerialNumber(), device);
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return output;
	}

	/**
	 * Returns an empty list, never null, both when the instance has no devices and when the query
	 * fails.
	 */
	public static List<DeviceEnrollmentProgramDevice> getDevicesForInstance(int instanceID)
	{
		List<DeviceEnrollmentProgramDevice> output = new LinkedList<DeviceEnrollmentProgramDevice>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM device_enrollment_program_devices " + "WHERE device_enrollment_program_instance_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, instanceID);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				output.add(new DeviceEnrollmentProgramDevice(rs));
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return output;
	}
	
	/**
	 * Counts only rows whose device type is IOS; computers are counted separately.
	 */
	public static int countMobileDevicesForInstance(int instanceID)
	{
		return countDevicesForInstance(instanceID, DeviceType.IOS);
	}
	
	public static int countComputersForInstance(int instanceID)
	{
		return countDevicesForInstance(instanceID, DeviceType.COMPUTER);
	}
	
	/**
	 * Starts at -1 so a caught SQLException is distinguishable from a real count of 0. COUNT
	 * yields one row, so the if branch runs whenever the query succeeds. Exceptions other than
	 * SQLException are not caught here.
	 */
	private static int countDevicesForInstance(int instanceID, DeviceType deviceType)
	{
		int count = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			final String SQL_STRING = "SELECT COUNT(device_enrollment_program_device_id) " + "FROM device_enrollment_program_devices " + "WHERE device_enrollment_program_instance_id = ? " + "AND device_type = ?";
			 ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);				
			ps.setInt(1, instanceID);
			ps.setInt(2,deviceType.getValue());
			 
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				count = rs.getInt(1);
			}
		}
		catch (SQLException e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}		
		return count;
	}
	
	/**
	 * Lists the instance's devices that the given prestage may claim: devices of the prestage's
	 * type that no other prestage has in its assignment table.
	 */
	public static List<DeviceEnrollmentProgramDevice> getInstanceDevicesForPrestage(int instanceID, DeviceEnrollmentPrestage prestage)
	{
		Map<Integer, DeviceEnrollmentProgramDevice> output = new HashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		DeviceEnrollmentProgramDevice device = null;
		// Any prestage that is not a ComputerPrestage is treated as mobile, so IOS is the default
		// type.
		DeviceType deviceType = DeviceType.IOS;
		try{
			if(prestage instanceof ComputerPrestage)
			{
				deviceType = DeviceType.COMPUTER;
			}		
		}catch(Exception e){
			jamfLog.debug("Problem determining device type.",e);
		}
		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM device_enrollment_program_devices " + "WHERE device_enrollment_program_instance_id = ? AND device_type = ?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, instanceID);
			ps.setInt(2, deviceType.getValue());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				device = new DeviceEnrollmentProgramDevice(rs);
				// Keyed by ID so devices assigned elsewhere can be dropped by the IDs returned
				// from the second query.
				output.put(device.getId(), device);
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		// Collects the IDs assigned to any prestage except this one. Example: devices 1, 2 and 3,
		// with 2 assigned to prestage 7 and 3 to prestage 9. For prestage 9 the result holds 1 and
		// 3, because its own assignments are kept.
		List<Integer> alreadyAssigned = new LinkedList<Integer>();
		try
		{
			String SQL_STRING = "";
			if(deviceType == DeviceType.IOS)
			{
				SQL_STRING = "SELECT device_enrollment_program_device_id " + "FROM mobile_device_prestage_device_assignments "
						+ "WHERE mobile_device_prestage_id != ?";
			}
			else
			{
				SQL_STRING = "SELECT device_enrollment_program_device_id "
						+ "FROM computer_dep_prestage_device_assignments "
						+ "WHERE computer_dep_prestage_id != ?";
			}
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, prestage.getID());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				alreadyAssigned.add(rs.getInt(1));
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		// Removing an ID that is not in the map does nothing; if the first query failed the map is
		// empty, so the result is empty too.
		for(Integer toRemove : alreadyAssigned)
		{
			output.remove(toRemove);
		}
		// The list follows HashMap iteration, so its order is unspecified.
		return new ArrayList<>(output.values());
	}

	/**
	 * Synchronizes existing device records with a set of added, modified and deleted devices
	 * 
	 * @param deviceEnrollmentProgramInstance
	 * @param deviceDelta
	 * @param conn
	 */
	public static void synchronizeDatabaseWithDeviceDelta(DeviceEnrollmentProgramInstance deviceEnrollmentProgramInstance, List<DeviceBean> deviceDelta, DeviceEnrollmentProgramConnection conn)
	{
		// Prestages whose device lists change are gathered by UID, so each one is saved only once
		// after all devices are handled, however many devices touch it.
		HashMap<String, DeviceEnrollmentPrestage> prestageUIDsRequiringAnUpdate = new HashMap<>();

		HashMap<String, DeviceEnrollmentProgramDevice> existingDevices = new HashMap<>();
		for (DeviceEnrollmentProgramDevice device : DeviceEnrollmentProgramDeviceHelper.getDevicesForInstance(deviceEnrollmentProgramInstance.getID()))
		{
			existingDevices.put(device.getSerialNumber(), device);
		}
		// Beans and devices are both keyed by serial number, so when the delta repeats a serial
		// only the last entry for it is processed.
		HashMap<String, DeviceBean> incomingDeviceBeans = new HashMap<>();
		for (DeviceBean db : deviceDelta)
		{
			incomingDeviceBeans.put(db.getSerial_number(), db);
		}
		HashMap<String, DeviceEnrollmentProgramDevice> incomingDevices = new HashMap<>();
		boolean createdDevice=false;
		for (DeviceEnrollmentProgramDevice device : createDevicesFromBeans(deviceEnrollmentProgramInstance, deviceDelta))
		{
			incomingDevices.put(device.getSerialNumber(), device);
		}
		
		for (DeviceBean db : incomingDeviceBeans.values())
		{
			DeviceEnrollmentProgramDevice incomingDevice = incomingDevices.get(db.getSerial_number());
			DeviceEnrollmentProgramDevice existingDevice = existingDevices.get(db.getSerial_number());
			// The op type is compared against the exact strings added, modified and deleted; any
			// other value leads to no action.
			boolean create = db.getOp_type().equals("added");
			boolean update = db.getOp_type().equals("modified");

			// Stored state overrides the reported operation: an added device that is already
			// stored is updated, and a modified device not yet stored is created. A deleted bean
			// sets neither flag and is handled further down.
			if (create && existingDevices.containsKey(incomingDevice.getSerialNumber()))
			{
				create = false;
				update = true;
			}
			else if (update && !existingDevices.containsKey(incomingDevice.getSerialNumber()))
			{
				create = true;
				update = false;
			}

			if (create)
			{
				// existingDevices holds only this instance's rows, while this lookup spans every
				// instance. A serial stored elsewhere is therefore rewritten from the incoming
				// data instead of being inserted a second time.
				Map<String, DeviceEnrollmentProgramDevice> devices = DeviceEnrollmentProgramDeviceHelper.getDevicesBySerialNumber(CollectionUtils.arrayListWithObjects(incomingDevice.getSerialNumber()));
				if (devices.isEmpty())
				{
					// The |= keeps createdDevice true once any single create has succeeded.
					createdDevice |=createDeviceRecord(incomingDevice, prestageUIDsRequiringAnUpdate, conn);
				}
				else
				{
					updateDeviceRecord(incomingDevice, devices, prestageUIDsRequiringAnUpdate);
				}
			}
			else if (update)
			{
				updateDeviceRecord(incomingDevice, existingDevices, prestageUIDsRequiringAnUpdate);
			}

			// A deleted serial with no stored row for this instance is ignored.
			if (db.getOp_type().equals("deleted"))
			{
				if (existingDevice != null)
				{
					deleteDeviceRecord(existingDevice, prestageUIDsRequiringAnUpdate);
				}
			}
		}
		// Each queued prestage is passed to update once, only after every bean has been handled.
		for (DeviceEnrollmentPrestage prestage : prestageUIDsRequiringAnUpdate.values())
		{
			prestage.update(null);
		}
		// The instance's devices are refreshed only when at least one insert succeeded during this
		// run.
		if(createdDevice)
		{
			deviceEnrollmentProgramInstance.updateDevicesFromApple(false);
		}
		
	}

	/**
	 * Synchronizes existing device records with a complete list of devices
	 * 
	 * @param deviceEnrollmentProgramInstance
	 * @param deviceBeanList
	 * @param conn
	 */
	public static void synchronizeDatabaseWithDevices(DeviceEnrollmentProgramInstance deviceEnrollmentProgramInstance, DeviceBean[] deviceBeanList, DeviceEnrollmentProgramConnection conn)
	{
		// Same shared state as the delta version, but here the incoming array is treated as the
		// complete device list for the instance.
		HashMap<String, DeviceEnrollmentPrestage> prestageUIDsRequiringAnUpdate = new HashMap<>();

		HashMap<String, DeviceEnrollmentProgramDevice> existingDevices = new HashMap<>();
		for (DeviceEnrollmentProgramDevice device : DeviceEnrollmentProgramDeviceHelper.getDevicesForInstance(deviceEnrollmentProgramInstance.getID()))
		{
			existingDevices.put(device.getSerialNumber(), device);
		}
		
		HashMap<String, DeviceEnrollmentProgramDevice> incomingDevices = new HashMap<>();
		boolean createdDevice = false;
		for (DeviceEnrollmentProgramDevice device : createDevicesFromBeans(deviceEnrollmentProgramInstance, deviceBeanList))
		{
			incomingDevices.put(device.getSerialNumber(), device);
		}

		// The action comes from comparing the lists, not from an op type. A serial not stored for
		// this instance is created, or updated if it is found under another instance. A stored
		// device is rewritten only when equals reports a difference.
		for (DeviceEnrollmentProgramDevice incomingDevice : incomingDevices.values())
		{
			if (!existingDevices.containsKey(incomingDevice.getSerialNumber()))
			{
				// create device record
				Map<String, DeviceEnrollmentProgramDevice> devices = DeviceEnrollmentProgramDeviceHelper.getDevicesBySerialNumber(CollectionUtils.arrayListWithObjects(incomingDevice.getSerialNumber()));
				if (devices.isEmpty())
				{
					createdDevice |= createDeviceRecord(incomingDevice, prestageUIDsRequiringAnUpdate, conn);
				}
				else
				{
					updateDeviceRecord(incomingDevice, devices, prestageUIDsRequiringAnUpdate);
				}
			}
			else if (!existingDevices.get(incomingDevice.getSerialNumber()).equals(incomingDevice))
			{
				// update device record
				updateDeviceRecord(incomingDevice, existingDevices, prestageUIDsRequiringAnUpdate);
			}
		}
		// Any stored device missing from the full list is deleted, together with its prestage
		// assignment.
		for (DeviceEnrollmentProgramDevice existingDevice : existingDevices.values())
		{
			if (!incomingDevices.containsKey(existingDevice.getSerialNumber()))
			{
				deleteDeviceRecord(existingDevice, prestageUIDsRequiringAnUpdate);
			}
		}
		for (DeviceEnrollmentPrestage prestage : prestageUIDsRequiringAnUpdate.values())
		{
			prestage.update(null);
		}
		if(createdDevice)
		{
			deviceEnrollmentProgramInstance.updateDevicesFromApple(false);
		}
	}

	/**
	 * Inserts the device and queues the prestage matching the device's current profile UUID if
	 * that prestage does not already list it. It then asks the service to assign the device to the
	 * instance's default prestage for its type. The assignment runs even when the insert failed,
	 * and the return value reflects only the insert.
	 */
	private static boolean createDeviceRecord(DeviceEnrollmentProgramDevice incomingDevice, HashMap<String, DeviceEnrollmentPrestage> prestageUIDsRequiringAnUpdate, DeviceEnrollmentProgramConnection conn)
	{
		boolean success = DeviceEnrollmentProgramDeviceHelper.create(incomingDevice);
		DeviceEnrollmentPrestage prestage = DeviceEnrollmentPrestage.prestageByProfileUUID(incomingDevice.getDeviceType(), incomingDevice.getProfileUuid());
		if (prestage != null)
		{
			if (!prestage.isDeviceAssigned(incomingDevice))
			{
				prestage.getDevices().add(incomingDevice.getSerialNumber());
				prestageUIDsRequiringAnUpdate.put(prestage.getUID(), prestage);
			}
		}
		
		DeviceEnrollmentPrestage defaultPrestage = null;
		// Only COMPUTER and IOS have a default prestage lookup; any other type skips the service
		// assignment.
		switch (incomingDevice.getDeviceType())
		{
			case COMPUTER:
				defaultPrestage = ComputerPrestageHelper.getDefaultPrestage(incomingDevice.getDeviceEnrollmentProgramInstanceId());
				break;
			case IOS:
				defaultPrestage = MobileDevicePrestageHelper.getDefaultPrestage(incomingDevice.getDeviceEnrollmentProgramInstanceId());
				break;
			default:
				break;
		}
		if (defaultPrestage != null)
		{
			assignNewDevicesToExistingProfile(conn, Collections.singleton(incomingDevice.getSerialNumber()), defaultPrestage);
		}
		return success;
	}

	/**
	 * Sends one assign-profile request for all the given serials, targeting the prestage's profile
	 * UUID. On success, earlier DEP_ASSIGN_DEVICES notifications for this prestage are cleared. On
	 * a DeviceEnrollmentProgramException, a notification naming the service base URL is saved and
	 * the error is logged, not rethrown.
	 */
	private static void assignNewDevicesToExistingProfile(DeviceEnrollmentProgramConnection conn, Collection<String> toBeAdded, DeviceEnrollmentPrestage prestage)
	{
		String[] addedSerialNumberList = toBeAdded.toArray(new String[toBeAdded.size()]);
		jamfLog.debug("adding devices to default profile " + prestage.getProfileUUID() + "\n" + Arrays.asList(addedSerialNumberList));
		AssignProfileRequest request = new AssignProfileRequest(prestage.getProfileUUID(), addedSerialNumberList);
		try
		{
			// send request to DEP
			conn.sendRequest(request);

			// clear existing errors in the menu if adding the device was successful
			UINotificationHelper.clearErrors(UINotificationType.DEP_ASSIGN_DEVICES, prestage.getObjectID(), prestage.getID());
		}
		catch (DeviceEnrollmentProgramException e)
		{
			jamfLog.error(e,e);
			UINotificationHelper.saveNotification(new UINotification(UINotificationType.DEP_ASSIGN_DEVICES, "Unable to contact " + DeviceEnrollmentURLHelper.getBaseURL() + " to add a device to a PreStage enrollment"), prestage.getObjectID(), prestage.getID());
		}
	}

	/**
	 * Writes the incoming device, then compares its profile UUID with the stored copy to move the
	 * serial between prestage device lists. The map passed in must hold an entry for the incoming
	 * serial, because the stored copy is dereferenced without a null check.
	 */
	public static void updateDeviceRecord(DeviceEnrollmentProgramDevice incomingDevice, Map<String, DeviceEnrollmentProgramDevice> existingDevices, HashMap<String, DeviceEnrollmentPrestage> prestageUIDsRequiringAnUpdate)
	{
		DeviceEnrollmentProgramDeviceHelper.update(incomingDevice);
		DeviceEnrollmentProgramDevice existingDevice = existingDevices.get(incomingDevice.getSerialNumber());

		// Example: stored blank and incoming A sets only added. Stored A and incoming B sets
		// changed, which adds the serial to B's prestage and removes it from A's. Stored A and
		// incoming blank sets both removed and changed, and equal UUIDs set no flag.
		boolean profileAdded = StringUtils.isBlank(existingDevice.getProfileUuid()) && StringUtils.isNotBlank(incomingDevice.getProfileUuid());
		boolean profileRemoved = StringUtils.isNotBlank(existingDevice.getProfileUuid()) && StringUtils.isBlank(incomingDevice.getProfileUuid());
		boolean profileHasChanged = StringUtils.isNotBlank(existingDevice.getProfileUuid()) && !existingDevice.getProfileUuid().equals(incomingDevice.getProfileUuid());

		DeviceEnrollmentPrestage incomingPrestage = DeviceEnrollmentPrestage.prestageByProfileUUID(incomingDevice.getDeviceType(), incomingDevice.getProfileUuid());
		DeviceEnrollmentPrestage existingPrestage = DeviceEnrollmentPrestage.prestageByProfileUUID(existingDevice.getDeviceType(), existingDevice.getProfileUuid());
		// The isDeviceAssigned checks mean a list changes and its prestage is queued only when
		// membership actually differs, so repeated runs add no duplicates.
		if (incomingPrestage != null && (profileAdded || profileHasChanged))
		{
			if (!incomingPrestage.isDeviceAssigned(incomingDevice))
			{
				incomingPrestage.getDevices().add(incomingDevice.getSerialNumber());
				prestageUIDsRequiringAnUpdate.put(incomingPrestage.getUID(), incomingPrestage);

			}
		}
		if (existingPrestage != null && (profileRemoved || profileHasChanged))
		{
			if (existingPrestage.isDeviceAssigned(incomingDevice))
			{
				existingPrestage.getDevices().remove(incomingDevice.getSerialNumber());
				prestageUIDsRequiringAnUpdate.put(existingPrestage.getUID(), existingPrestage);
			}
		}
	}

	/**
	 * Deletes the row by ID. If the device's profile maps to a prestage that still lists it, the
	 * serial is removed, the prestage is queued and its stored assignment is deleted. Otherwise
	 * only the row is removed.
	 */
	public static void deleteDeviceRecord(DeviceEnrollmentProgramDevice existingDevice, HashMap<String, DeviceEnrollmentPrestage> prestageUIDsRequiringAnUpdate)
	{
		DeviceEnrollmentProgramDeviceHelper.delete(existingDevice);
		DeviceEnrollmentPrestage existingPrestage = DeviceEnrollmentPrestage.prestageByProfileUUID(existingDevice.getDeviceType(), existingDevice.getProfileUuid());
		if (existingPrestage != null)
		{
			if (existingPrestage.isDeviceAssigned(existingDevice))
			{
				existingPrestage.getDevices().remove(existingDevice.getSerialNumber());
				prestageUIDsRequiringAnUpdate.put(existingPrestage.getUID(), existingPrestage);
				// remove the existing assignment (if any)
				existingPrestage.deleteDeviceAssignment(existingDevice);
			}
		}
	}

	/**
	 * Builds one device per bean, each tagged with the instance's ID; this array form feeds the
	 * full sync.
	 */
	private static List<DeviceEnrollmentProgramDevice> createDevicesFromBeans(DeviceEnrollmentProgramInstance deviceEnrollmentProgramInstance, DeviceBean[] deviceBeanList)
	{
		List<DeviceEnrollmentProgramDevice> output = new LinkedList<>();
		for (DeviceBean bean : deviceBeanList)
		{
			output.add(new DeviceEnrollmentProgramDevice(bean, deviceEnrollmentProgramInstance.getID()));
		}
		return output;
	}
	
	/**
	 * The list form of the same conversion, used by the delta sync.
	 */
	private static List<DeviceEnrollmentProgramDevice> createDevicesFromBeans(DeviceEnrollmentProgramInstance deviceEnrollmentProgramInstance, List<DeviceBean> deviceBeanList)
	{
		List<DeviceEnrollmentProgramDevice> output = new LinkedList<>();
		for (DeviceBean bean : deviceBeanList)
		{
			output.add(new DeviceEnrollmentProgramDevice(bean, deviceEnrollmentProgramInstance.getID()));
		}
		return output;
	}
	/**
	 * Extracts a device's serial number for code that takes a MethodSelector.
	 */
	public static final MethodSelector<DeviceEnrollmentProgramDevice, String> serialNumberSelector = new MethodSelector<DeviceEnrollmentProgramDevice, String>()
	{
		@Override
		public String performMethod(DeviceEnrollmentProgramDevice o) { return o.getSerialNumber(); }
	};
	
	/**
	 * Extracts a device's ID, boxed as an Integer, for code that takes a MethodSelector.
	 */
	public static final MethodSelector<DeviceEnrollmentProgramDevice, Integer> idSelector = new MethodSelector<DeviceEnrollmentProgramDevice, Integer>()
	{
		@Override
		public Integer performMethod(DeviceEnrollmentProgramDevice o) { return o.getId(); }
	};
}
