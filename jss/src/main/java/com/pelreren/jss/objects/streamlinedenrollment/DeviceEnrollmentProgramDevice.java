/*
 * Models one device listed for an enrollment program instance, built either from a stored row or
 * from a service bean, so a stored record and a fresh report can be compared. The bean constructor
 * turns absent text into "" and absent dates into epoch 0 through blankNull and toCalendar, while
 * the row constructor copies columns as they are. equals and hashCode define the comparison
 * between the two forms.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.DeviceBean;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

/**
 * A device that the device enrollment service lists for an instance, as stored in
 * device_enrollment_program_devices. Times the service did not give are kept as epoch 0.
 */
public class DeviceEnrollmentProgramDevice
{
	private int id = -1;
	private int deviceEnrollmentProgramInstanceId = -1;
	private String serialNumber = "";
	private String description = "";
	private String model = "";
	private String color = "";
	private String assetTag = "";
	private String profileUuid = "";
	private GregorianCalendar profileAssignTime = DateUtils.getGCFromEpoch(0L);
	private String profileStatus = "";
	private GregorianCalendar profilePushTime = DateUtils.getGCFromEpoch(0L);
	private GregorianCalendar deviceAssignedDate = DateUtils.getGCFromEpoch(0L);
	/**
	 * COMPUTER is also the row constructor's fallback when the stored code maps to no type.
	 */
	private DeviceType deviceType = DeviceType.COMPUTER;

	/**
	 * Reads the current row without advancing it. Text columns come straight from getString and
	 * may be null for SQL NULL, unlike the bean constructor's ""; a NULL epoch column gives 0 from
	 * getLong.
	 */
	public DeviceEnrollmentProgramDevice(ResultSet rs) throws SQLException
	{
		id = rs.getInt("device_enrollment_program_device_id");
		deviceEnrollmentProgramInstanceId = rs.getInt("device_enrollment_program_instance_id");
		serialNumber = rs.getString("serial_number");
		description = rs.getString("description");
		model = rs.getString("model");
		color = rs.getString("color");
		assetTag = rs.getString("asset_tag");
		profileUuid = rs.getString("profile_uuid");
		profileAssignTime = DateUtils.getGCFromEpoch(rs.getLong("profile_assign_time_epoch"));
		profileStatus = rs.getString("profile_status");
		profilePushTime = DateUtils.getGCFromEpoch(rs.getLong("profile_push_time_epoch"));
		deviceAssignedDate = DateUtils.getGCFromEpoch(rs.getLong("device_assigned_date_epoch"));
		DeviceType storedType = DeviceType.getTypeForValue(rs.getInt("device_type"));
		// Keeps deviceType non-null when the stored value yields no type.
		deviceType = storedType != null ? storedType : DeviceType.COMPUTER;
	}

	/**
	 * A device as the service reports it; it has no database id yet.
	 */
	public DeviceEnrollmentProgramDevice(DeviceBean bean, int deviceEnrollmentProgramInstanceId)
	{
		// id keeps its -1 initializer here until setId is called.
		this.deviceEnrollmentProgramInstanceId = deviceEnrollmentProgramInstanceId;
		// The serial number is copied as is and may be null; the other text fields pass through
		// blankNull.
		serialNumber = bean.getSerial_number();
		description = blankNull(bean.getDescription());
		model = blankNull(bean.getModel());
		color = blankNull(bean.getColor());
		assetTag = blankNull(bean.getAsset_tag());
		profileUuid = blankNull(bean.getProfile_uuid());
		profileAssignTime = toCalendar(bean.getProfile_assign_time());
		profileStatus = blankNull(bean.getProfile_status());
		profilePushTime = toCalendar(bean.getProfile_push_time());
		deviceAssignedDate = toCalendar(bean.getDevice_assigned_date());
		deviceType = DeviceTypeParser.parse(bean);
	}

	private static String blankNull(String s)
	{
		return s == null ? "" : s;
	}

	private static GregorianCalendar toCalendar(Date date)
	{
		return DateUtils.getGCFromEpoch(date == null ? 0L : date.getTime());
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getDeviceEnrollmentProgramInstanceId()
	{
		return deviceEnrollmentProgramInstanceId;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public String getDescription()
	{
		return description;
	}

	public String getModel()
	{
		return model;
	}

	public String getColor()
	{
		return color;
	}

	public String getAssetTag()
	{
		return assetTag;
	}

	public String getProfileUuid()
	{
		return profileUuid;
	}

	public GregorianCalendar getProfileAssignTime()
	{
		return profileAssignTime;
	}

	public String getProfileStatus()
	{
		return profileStatus;
	}

	public GregorianCalendar getProfilePushTime()
	{
		return profilePushTime;
	}

	public GregorianCalendar getDeviceAssignedDate()
	{
		return deviceAssignedDate;
	}

	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	/**
	 * Compares what the service reports about a device; the database id is left out, so a stored
	 * record equals the same device read from the service when nothing about it changed.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		DeviceEnrollmentProgramDevice other = (DeviceEnrollmentProgramDevice) o;
		// Objects.equals tolerates null fields, but a null from a NULL column and "" from the
		// service compare unequal. Times compare as epoch milliseconds, so two calendars for the
		// same instant match even with different time zones or calendar settings, which
		// GregorianCalendar.equals would not allow.
		return deviceEnrollmentProgramInstanceId == other.deviceEnrollmentProgramInstanceId
				&& Objects.equals(serialNumber, other.serialNumber)
				&& Objects.equals(description, other.description)
				&& Objects.equals(model, other.model)
				&& Objects.equals(color, other.color)
				&& Objects.equals(assetTag, other.assetTag)
				&& Objects.equals(profileUuid, other.profileUuid)
				&& Objects.equals(profileStatus, other.profileStatus)
				&& millis(profileAssignTime) == millis(other.profileAssignTime)
				&& millis(profilePushTime) == millis(other.profilePushTime)
				&& millis(deviceAssignedDate) == millis(other.deviceAssignedDate)
				&& deviceType == other.deviceType;
	}

	@Override
	public int hashCode()
	{
		// Uses only fields that equals also compares, so equal devices hash alike; leaving the
		// calendars out keeps the hash in line with the millisecond comparison.
		return Objects.hash(deviceEnrollmentProgramInstanceId, serialNumber, profileUuid, profileStatus, deviceType);
	}

	private static long millis(GregorianCalendar calendar)
	{
		// A null calendar counts as epoch 0, the same value missing times get.
		return calendar == null ? 0L : calendar.getTimeInMillis();
	}
}
