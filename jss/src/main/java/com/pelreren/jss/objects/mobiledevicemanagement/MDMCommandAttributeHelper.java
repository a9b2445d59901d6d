/*
 * Reads and updates the JSON command_attributes column of one row in
 * mobile_device_management_commands, picked by device id and command UUID. getDeviceIdColumn
 * chooses the id column from the device's manageable type. On a retry, a caller reads attributes
 * with getCommandAttributes and passes them to incrementCommandRetryCount. That method raises the
 * count in memory and writes the whole serialized object back.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MDMCommandAttributeHelper
{
	private static final Logger jamfLog = Logger.getLogger(MDMCommandAttributeHelper.class);
	public static MDMCommandAttributes getCommandAttributes(AppleMDMCapable device, String commandUuid)
	{
		// The column name is joined into the SQL text because placeholders carry only values, not
		// identifiers. The device id and UUID are still bound as parameters.
		String sql = "SELECT command_attributes FROM mobile_device_management_commands WHERE " + getDeviceIdColumn(device) + " = ? AND uuid = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, device.getID());
			ps.setString(2, commandUuid);
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				MDMCommandAttributes attributes = MDMCommandAttributes.deserialize(rs.getString("command_attributes"));
				if (attributes != null)
				{
					return attributes;
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error while accessing command retry count for command: " + commandUuid, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// Reached when there is no matching row, no stored attributes, or an error was logged, so callers always get a
		// non-null object with default values.
		return new MDMCommandAttributes();
	}

	public static void incrementCommandRetryCount(AppleMDMCapable device, String commandUuid, MDMCommandAttributes commandAttributes)
	{
		// The count goes up on the caller's object before the write. If the UPDATE fails and the
		// error is only logged, the object still holds the higher count; for example, 2 becomes 3.
		int retryCount = commandAttributes.getCommandRetryCount();
		retryCount++;
		commandAttributes.setCommandRetryCount(retryCount);

		String sql = "UPDATE mobile_device_management_commands SET command_attributes = ? WHERE " + getDeviceIdColumn(device) + " = ? AND uuid = ?";
		PreparedStatement ps = null;

		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setString(1, commandAttributes.serialize());
			ps.setInt(2, device.getID());
			ps.setString(3, commandUuid);
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("Error while incrementing retry count for command: " + commandUuid, e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	private static String getDeviceIdColumn(AppleMDMCapable device)
	{
		switch (device.getManageableType())
		{
			case COMPUTER:
				return "computer_id";
			case IOS:
				return "device_id";
			case USER:
				return "computer_user_pushtoken_id";
			default:
				return "";
		}
	}

}
