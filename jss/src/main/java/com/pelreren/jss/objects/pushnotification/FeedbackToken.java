/*
 * Represents one token reported by APNs feedback, matched to the record that owns it. It then
 * marks that record's pending MDM commands as failed. The two-argument constructor resolves the
 * owner by querying three tables in turn. save() uses the resolved type to choose the database
 * column and, for mobile devices, to raise an APNFeedbackReceived event when monitors are
 * registered.
 */
package com.pelreren.jss.objects.pushnotification;

import com.pelreren.eventnotifications.events.APNFeedbackReceived;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class FeedbackToken
{
	private static Logger jamfLog = Logger.getLogger(FeedbackToken.class);
	private int time;
	private String token;
	private int deviceID;
	private DeviceType deviceType;
	/**
	 * The constructor never assigns UNKNOWN. The no-argument constructor leaves deviceType null
	 * and deviceID 0.
	 */
	public enum DeviceType { COMPUTER, MOBILEDEVICE, USER, UNKNOWN }

	public FeedbackToken()
	{
	}
	public FeedbackToken(int time, String token)
	{
		this.time = time;
		this.token = token;
		// A value of -1 means no match. Mobile devices are tried first, then computers, then user
		// push tokens, and the type is set to match each attempt.
		this.deviceID = MobileDeviceHelper.getDefaultInstance().getIDByAPNSToken(token);
		deviceType = DeviceType.MOBILEDEVICE;
		if (deviceID == -1)
		{
			deviceID = ComputerHelper.getComputerIDForAPNSToken(token);
			deviceType = DeviceType.COMPUTER;
		}
		// If all three lookups miss, deviceID stays -1 and deviceType is left as USER.
		if (deviceID == -1)
		{
			deviceID = UserPushToken.getUserTokenIDForAPNSToken(token);
			deviceType = DeviceType.USER;
		}
		jamfLog.debug("Device Type: " + deviceType); 
	}
	public void save()
	{
		// An unresolved token (-1) changes nothing in the database and raises no event.
		if (getDeviceID() == -1)
		{
			return;
		}
		if (deviceType == DeviceType.MOBILEDEVICE)
		{
			// The device is fetched only when some monitor listens for this event, which avoids a
			// lookup that no one would use.
			if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.APNFeedbackReceived))
			{
				MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(deviceID);
				if (md != null)
				{
					JAMFEventNotificationCenter.getInstance().eventOccurred(new APNFeedbackReceived(md.getEventObject()));
				}
			}
		}
		
		// The column is chosen only from these fixed literals. A mobile device, or a null type,
		// uses device_id.
		String deviceTypeString = "device_id";
		if (deviceType == DeviceType.COMPUTER)
		{
			deviceTypeString = "computer_id";
		}
		else if (deviceType == DeviceType.USER)
		{
			deviceTypeString = "computer_user_pushtoken_id";
		}
		PreparedStatement ps = null;
		try
		{
			// Only commands still pending are updated. They must have been pushed (push_sent_epoch
			// not 0), be uncompleted (date_completed_epoch 0) and already be valid
			// (command_valid_after_epoch before now()).
			String sqlString = (new StringBuilder()).append("UPDATE mobile_device_management_commands")
						.append(
							" SET apns_result_status = ?, error_code = ?, error_domain = ?, error_localized_description = ?, error_english_description = ?"
							+ " where " + deviceTypeString + " = ? AND"
							+ " push_sent_epoch != ? AND"
							+ " date_completed_epoch = ? AND"
							+ " command_valid_after_epoch < now()").toString();
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			// The text columns and error code 1 are fixed constants, so every feedback failure is
			// recorded the same way.
			ps.setString(1, "Error");
			ps.setInt(2, 1);
			ps.setString(3, "com.pelreren.apnsfeedbackerror");
			ps.setString(4, "The JSS has received a feedback error from the APNs Server");
			ps.setString(5, "The JSS has received a feedback error from the APNs Server");
			ps.setInt(6, getDeviceID()); 
			ps.setLong(7, 0);
			ps.setLong(8, 0);
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up push tokens for apnToken " + token
					+ ": " + e.getLocalizedMessage(), e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}
	public int getTime()
	{
		return time;
	}

	public void setTime(int time)
	{
		this.time = time;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public int getDeviceID()
	{
		return deviceID;
	}

	public void setDeviceID(int deviceID)
	{
		this.deviceID = deviceID;
	}
	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType)
	{
		this.deviceType = deviceType;
	}

	@Override
	public String toString()
	{
		// A mobile device with ID 5 gives "MOBILEDEVICE:5:" followed by the token and the time.
		return deviceType + ":" + deviceID + ":" + token + ":" + time;
	}
}
