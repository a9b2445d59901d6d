/*
 * Builds MDM command objects for a device and queues them in mobile_device_management_commands.
 * createCommand picks the concrete command class for an MDMCommand and sets its device ID and a
 * valid-after time of now plus a delay. When clustering is on, it first raises that delay to at
 * least the cluster monitor frequency. insertCommand checks the caller's privilege and skips the
 * insert when a pending, active row for the same command and device already exists.
 * insertCommandList does this for each command in a list and reports the results by device ID.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.shared.DeleteUserCommand;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.user.Account;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommandFactory
{
	private static final Logger jamfLog = Logger.getLogger(CommandFactory.class);

	public static AbstractCommand createCommand(final MDMCapableType mdmType, final MDMCommand command, final int deviceId)
	{
		// Shorthand for no delay; the full overload may still raise the delay when clustering is
		// enabled.
		return createCommand(mdmType, command, deviceId, 0);
	}

	public static AbstractCommand createCommand(final MDMCapableType mdmType, final MDMCommand command, final int deviceId, final int delayInSeconds)
	{
		return createCommand(mdmType, null, command, deviceId, delayInSeconds);
	}

	/**
	 * A non-null commandObj is used as is, with only its device ID and valid-after time
	 * overwritten; otherwise the class is chosen from command. Example: with clustering on, a
	 * frequency of 60 and a delay of 0, the delay becomes 60.
	 */
	public static AbstractCommand createCommand(final MDMCapableType mdmType, final AbstractCommand commandObj, final MDMCommand command, final int deviceId, int delayInSeconds)
	{
		//if clustering is on and the delay is less than the cluster check in, make sure the delay is bigger than the cluster check in.
		if (ClusteringHelper.isClusteringEnabled() && delayInSeconds < ClusteringHelper.getClustering().getClusterMonitorFrequency())
			delayInSeconds = ClusteringHelper.getClustering().getClusterMonitorFrequency();

		// A null command yields null even when commandObj is given.
		if (command == null)
			return null;

		AbstractCommand c = commandObj;
		if (c == null)
		{
			// Tests run in order and mostly compare identity. The Settings branch is the
			// exception: any command whose name starts with the Settings name and was not caught
			// earlier becomes a ManagedSettingCommand. An MDMCommand matched by no branch leaves c
			// null, and the method returns null.
			if (command == MDMCommand.DeviceInformation)
				c = new DeviceInformationCommand(mdmType);
			else if (command == MDMCommand.SecurityInfo)
				c = new SecurityInformationCommand(mdmType);
			else if (command == MDMCommand.InstalledApplicationList)
				c = new InstalledApplicationListCommand(mdmType);
			else if (command == MDMCommand.ManagedApplicationList)
				c = new ManagedApplicationListCommand(mdmType);
			else if (command == MDMCommand.CertificateList)
				c = new CertificateListCommand(mdmType);
			else if (command == MDMCommand.ProfileList)
				c = new ProfileListCommand(mdmType);
			else if (command == MDMCommand.ProvisioningProfileList)
				c = new ProvisioningProfileListCommand(mdmType);
			else if (command == MDMCommand.DeviceLock)
				c = new LockCommand(mdmType);
			else if (command == MDMCommand.EraseDevice)
				c = new EraseDeviceCommand(mdmType);
			else if (command == MDMCommand.UnmanageDevice)
				c = new UnmanageDeviceCommand(mdmType);
			else if (command == MDMCommand.ClearPasscode)
				c = new ClearPasscodeCommand(mdmType);
			else if (command == MDMCommand.ClearRestrictionsPassword)
				c = new ClearRestrictionsPasswordCommand(mdmType);
			else if (command.getCommandName().startsWith(MDMCommand.Settings.getCommandName()))
				c = new ManagedSettingCommand(mdmType, command);
			else if (command == MDMCommand.UpdateInventory)
				c = new UpdateInventoryCommand(mdmType);
			else if (command == MDMCommand.RequestMirroring)
				c = new RequestMirroringCommand(mdmType);
			else if (command == MDMCommand.StopMirroring)
				c = new StopMirroringCommand(mdmType);
			else if (command == MDMCommand.LastCloudBackupDate)
				c = new LastCloudBackupDateCommand(mdmType);
			else if (command == MDMCommand.ScheduleOSUpdateScan)
				c = new ScheduleOSUpdateScanCommand(mdmType);
			else if (command == MDMCommand.ScheduleOSUpdate)
				c = new ScheduleOSUpdateCommand(mdmType);
			else if (command == MDMCommand.OSUpdateStatus)
				c = new OSUpdateStatusCommand(mdmType);
			else if (command == MDMCommand.AvailableOSUpdates)
				c = new AvailableOsUpdatesCommand(mdmType);
			else if (command == MDMCommand.DisableLostMode)
				c = new DisableLostModeCommand(mdmType);
			else if (command == MDMCommand.EnableLostMode)
				c = new EnableLostModeCommand(mdmType);
			else if (command == MDMCommand.DeviceLocation)
				c = new DeviceLocationCommand(mdmType);
			else if (command == MDMCommand.InstallProfile)
				c = new InstallProfileCommand(mdmType);
			else if (command == MDMCommand.RemoveProfile)
				c = new RemoveProfileCommand(mdmType);
			else if (command == MDMCommand.LogOutUser)
				c = new LogOutUserCommand(mdmType);
			else if (command == MDMCommand.DeleteUser)
				c = new DeleteUserCommand(mdmType);
			else if (command == MDMCommand.ValidateApplications)
				c = new ValidationApplicationsCommand(mdmType);
		}
		if (c != null)
		{
			c.setDeviceId(deviceId);
			// Valid-after is the current time plus the delay; for example, a delay of 30 seconds
			// gives now plus 30 s. ClearRestrictionsPasswordCommand overrides the getter and
			// reports the current time instead.
			final GregorianCalendar validAfter = new GregorianCalendar();
			validAfter.add(Calendar.SECOND, delayInSeconds);
			c.setCommandValidAfter(validAfter);
		}
		return c;
	}


	/**
	 * @param commands - List<AbstractCommand>
	 * @param user     - Account
	 * @return Map<Integer, Boolean> - DeviceID, whether we inserted or not.
	 */
	public static Map<Integer, Boolean> insertCommandList(final List<AbstractCommand> commands, final Account user)
	{
		// A null list gives an empty map. Each command is inserted on its own, and since the map
		// is keyed by device ID, two commands for one device keep only the later result.
		if (commands == null)
			return new HashMap<Integer, Boolean>();

		final Map<Integer, Boolean> successMap = new HashMap<Integer, Boolean>();
		for (final Iterator<AbstractCommand> it = commands.iterator(); it.hasNext(); )
		{
			final AbstractCommand abstractCommand = it.next();
			successMap.put(abstractCommand.getDeviceId(), insertCommand(abstractCommand, user));
		}
		return successMap;
	}

	public static boolean insertCommand(final AbstractCommand command, final Account user)
	{
		// A null user skips the privilege check (see checkPrivilege).
		if (command == null || !checkPrivilege(command, user))
			return false;

		boolean exists = false;
		ResultSet rs = null;
		PreparedStatement ps = null;

		//check whether the same command is already pending in the db.
		String sql = "SELECT * FROM mobile_device_management_commands WHERE " +
				"(apns_result_status=? OR apns_result_status=? OR apns_result_status=?) " +
				"AND command=? ";

		// The two appended columns, a profile column and then a device or push-token column, are
		// bound as parameters 5 and 6 below. Device types without a case return false without
		// running a query.
		switch (command.getMdmType())
		{
			case Computer:
				sql += " AND computer_profile_id=? AND computer_id=? AND inactive=0";
				break;
			case iPhone:
			case Android:
				sql += " AND profile_id=? AND device_id=? AND inactive=0";
				break;
			case iPhoneUser:
				sql += " AND profile_id=? AND mobile_user_pushtoken_id=? AND inactive=0";
				break;
			case User:
				sql += " AND computer_profile_id=? AND computer_user_pushtoken_id=? AND inactive=0";
				break;
			default:
				return false;
		}
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setString(1, "");	//if there is no error and it is not sent it could be we are waiting for the device to check in from push.
			ps.setString(2, "Error");
			ps.setString(3, "NotNow");
			ps.setString(4, command.getName());
			// Matches only rows whose profile column for this device type holds -1.
			ps.setInt(5, -1); //They should never put in a profile_id of -1
			ps.setInt(6, command.getDeviceId());

			rs = DataSource.executeQuery(ps);
			if (rs.next())
				exists = true;
		}
		catch (final Exception t)
		{
			// A failed lookup leaves exists false, so the insert still goes ahead.
			jamfLog.error(t, t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		if (!exists)
		{
			// True here means no pending duplicate was found and create was called; create's own
			// boolean result is not passed on.
			command.create(user);
			return true;
		}

		return false;
	}

	private static boolean checkPrivilege(final AbstractCommand command, final Account user)
	{
		// A null user counts as privileged. Otherwise Account.isPrivileged decides, using the
		// command's privilege; for ClearRestrictionsPasswordCommand that privilege is null unless
		// the type is iPhone.
		return (user == null || user.isPrivileged(command.getPrivilege()));
	}
}
