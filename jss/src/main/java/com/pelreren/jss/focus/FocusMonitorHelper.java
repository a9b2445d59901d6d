/*
 * Owns the focus_monitor table, whose rows pair a command UUID with a device ID, and schedules the
 * FocusMonitor task. Insert methods add rows for primary or secondary commands. getDeviceWrappers
 * reads every row, looks up each command's status through MDMHelper, puts a placeholder in for any
 * command not found, and merges the results into one wrapper per device. FocusMonitor then deletes
 * rows by device ID. Scheduling runs through a lazily created singleton, while the task handle is
 * static, so each reschedule cancels the task it replaces.
 */
package com.pelreren.jss.focus;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.threading.ThreadPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FocusMonitorHelper
{
    /**
     * A new pass is scheduled every 60 seconds unless the run-interval knob overrides it.
     */
    private static final long DEFAULT_FOCUS_MONITOR_RUN_INTERVAL = TimeUnit.SECONDS.toMillis(60);

    private static Logger jamfLog = Logger.getLogger(FocusMonitorHelper.class);

	public static final String FOCUS_MONITOR_TABLE = "focus_monitor";
	private static final String INSERT_FOCUS_MONITOR = "INSERT INTO " + FOCUS_MONITOR_TABLE
			+ " (command_uuid, device_id) VALUES (?,?)";
	private static final String DELETE_FOCUS_MONITOR_FOR_DEVICE_BATCH = "DELETE FROM "
			+ FOCUS_MONITOR_TABLE + " WHERE device_id IN %batch%";
	private static final String SELECT_FOCUS_MONITOR = "SELECT * FROM  " + FOCUS_MONITOR_TABLE;
	/**
	 * This holds null until the first schedule. After that it holds the most recently submitted
	 * task, which the next reschedule cancels.
	 */
	private static Future<?> focusMonitorTask = null;
	private static FocusMonitorHelper INSTANCE = null;

	private FocusMonitorHelper()
	{
	}

	/**
	 * The instance is created lazily, with the null check repeated under the class lock so that
	 * concurrent first callers share one instance.
	 */
	public static FocusMonitorHelper getInstance()
	{
		if (INSTANCE == null)
		{
			synchronized (FocusMonitorHelper.class)
			{
				if (INSTANCE == null)
				{
					INSTANCE = new FocusMonitorHelper();
				}
			}
		}

		return INSTANCE;
	}

	public void scheduleFocusMonitor()
	{
		// The monitor is enabled by default. When disabled, nothing is scheduled, and any task
		// already running is left untouched.
		boolean monitorEnabled = Knobs.getBooleanValue(SettingsKeys.FOCUS_MONITOR_ENABLE, true);

		if (jamfLog.isDebugEnabled())
		{
		    jamfLog.debug(SettingsKeys.FOCUS_MONITOR_ENABLE.getKey() + ": " + monitorEnabled);
		}

		if (jamfLog.isDebugEnabled())
		{
		    debuglogKnobLongValue(
			        SettingsKeys.FOCUS_MONITOR_RUN_INTERVAL, DEFAULT_FOCUS_MONITOR_RUN_INTERVAL);
		    debuglogKnobLongValue(
			        SettingsKeys.FOCUS_MONITOR_MAX_ALLOWABLE_MONITOR_DURATION,
                    FocusMonitor.DEFAULT_MAX_ALLOWABLE_MONITOR_DURATION);
		    debuglogKnobLongValue(
			        SettingsKeys.FOCUS_MONITOR_GRACE_PERIOD_AFTER_LAST_PUSH,
                    FocusMonitor.DEFAULT_GRACE_PERIOD_AFTER_LAST_PUSH);
		    debuglogKnobLongValue(
			        SettingsKeys.FOCUS_MONITOR_MAX_DEVICES_TO_RECEIVE_PUSH_EACH_RUN_INTERVAL,
                    FocusMonitor.DEFAULT_MAX_DEVICES_TO_RECEIVE_PUSH_EACH_RUN_INTERVAL);
		}

		if (monitorEnabled)
		{
			long delayBetweenRuns = Knobs.getLongValue(SettingsKeys.FOCUS_MONITOR_RUN_INTERVAL, DEFAULT_FOCUS_MONITOR_RUN_INTERVAL);
			scheduleFocusMonitor(delayBetweenRuns);
		}
	}

	private void debuglogKnobLongValue(SettingsKeys key, long defaultValue) {
	    jamfLog.debug(key.getKey() + ": " +
                Knobs.getLongValue(key, defaultValue));
	}

	/**
	 * This method is synchronized so that two reschedules cannot each miss the other's task and
	 * leave two monitors running. It cancels the old task with interruption, then submits a new
	 * one with an initial delay of 0 and the interval as the period in milliseconds.
	 */
	protected synchronized void scheduleFocusMonitor(long delayBetweenRuns)
	{
		removeExistingTask();
		focusMonitorTask = ThreadPool.submitSchedule(
			new FocusMonitor(), 0, delayBetweenRuns, TimeUnit.MILLISECONDS);

		jamfLog.debug("FocusMonitor scheduled to run every " + delayBetweenRuns + " milliseconds");
	}

	private void removeExistingTask()
	{
		if (focusMonitorTask != null)
		{
			focusMonitorTask.cancel(true);
		}
	}

	protected static void removeDevicesFromMonitorTable(Collection<Integer> devicesThatCanBeRemovedFromTheMonitor)
	{
		DataSource.batchExecute(DELETE_FOCUS_MONITOR_FOR_DEVICE_BATCH,
				devicesThatCanBeRemovedFromTheMonitor);
	}

	private static List<MobileDeviceManagementCommand> mdmCommandsCurrentlyMonitored()
	{
		// The map is keyed by command UUID, so two rows with the same UUID collapse into one, and
		// the device ID read last wins.
		Map<String, Integer> commandUuidsMappedToDeviceIds = new HashMap<>();

		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(SELECT_FOCUS_MONITOR);
			ResultSet rs = DataSource.executeQuery(ps);

			while (rs.next())
			{
				String commandUuid = rs.getString("command_uuid");
				int deviceId = rs.getInt("device_id");
				commandUuidsMappedToDeviceIds.put(commandUuid, deviceId);
			}
		}
		catch (SQLException sqle)
		{
			jamfLog.error("Error reading focus_monitor: ", sqle);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		List<MobileDeviceManagementCommand> commandsIncludingFakeCommandsForThoseNotFound =
				new ArrayList<>(commandUuidsMappedToDeviceIds.size());
		// A UUID that the lookup does not return gets a placeholder. That placeholder counts as
		// not pending, so FocusMonitor removes the device, and the orphaned row is cleared on the
		// next pass.
		Map<String, MobileDeviceManagementCommand> activeCommandsFoundInDatabase =
				MDMHelper.lookupCommandStatusesForFocusMonitor(new ArrayList<>(commandUuidsMappedToDeviceIds.keySet()));
		for (String commandUuid : commandUuidsMappedToDeviceIds.keySet())
		{
			MobileDeviceManagementCommand mdmc = activeCommandsFoundInDatabase.get(commandUuid);
			if (mdmc == null)
			{
				mdmc = newFakeMdmc(
						commandUuidsMappedToDeviceIds.get(commandUuid), commandUuid);
			}
			commandsIncludingFakeCommandsForThoseNotFound.add(mdmc);
		}
		return commandsIncludingFakeCommandsForThoseNotFound;
	}

	// Stands in for a command that no longer exists; its error status marks it as not pending.
	private static MobileDeviceManagementCommand newFakeMdmc(int deviceId, String commandUuid)
	{
		MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
		mdmc.setApnsResultStatus("Error");
		mdmc.setDeviceId(deviceId);
		mdmc.setUuid(commandUuid);
		return mdmc;
	}

	/**
	 * Every UUID is paired with the same device. A null device yields an empty batch, which is
	 * still sent to addCommandsToDatabase.
	 */
	public void insertSecondaryCommands(Collection<String> commandUUIDs, AppleMDMCapable device)
	{
		List<Map.Entry<AppleMDMCapable, String>> kvPairs = new ArrayList<>();
		if (device != null)
		{
			for (String uuid : commandUUIDs)
			{
				kvPairs.add(new AbstractMap.SimpleEntry<>(device, uuid));
			}
		}
		addCommandsToDatabase(kvPairs);
	}

	protected static Collection<FocusMonitorDeviceWrapper> getDeviceWrappers()
	{
		List<MobileDeviceManagementCommand> currentlyMonitoredCommands = mdmCommandsCurrentlyMonitored();
		Collection<FocusMonitorDeviceWrapper> deviceWrappers =
				coalesceDeviceWrappersFromMdmCommands(currentlyMonitoredCommands);
		return deviceWrappers;
	}

	/**
	 * Commands are grouped by device ID. The first command for a device builds its wrapper, and
	 * each later one updates it. The result is the map's values view, in no particular order.
	 */
	protected static Collection<FocusMonitorDeviceWrapper> coalesceDeviceWrappersFromMdmCommands(
			List<MobileDeviceManagementCommand> currentlyMonitoredCommands)
	{
		Map<Integer, FocusMonitorDeviceWrapper> resultMap = new HashMap<>();
		for (MobileDeviceManagementCommand mdmc : currentlyMonitoredCommands)
		{
			FocusMonitorDeviceWrapper fmdw = resultMap.get(mdmc.getDeviceId());
			if (fmdw == null)
			{
				fmdw = new FocusMonitorDeviceWrapper(mdmc);
				resultMap.put(mdmc.getDeviceId(), fmdw);
			}
			else
			{
				fmdw.updateStateWithAnotherCommand(mdmc);
			}
		}

		return resultMap.values();
	}

	/**
	 * Each device contributes exactly one UUID here, because the map holds one entry per device.
	 */
	public void addPrimaryCommandsToDatabase(Map<AppleMDMCapable, String> commandUuids)
	{
		addCommandsToDatabase(commandUuids.entrySet());
	}

	private void addCommandsToDatabase(Collection<Map.Entry<AppleMDMCapable, String>> kvPairs)
	{
		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(INSERT_FOCUS_MONITOR);

			// If no statement could be prepared, nothing is inserted and nothing is logged.
			if (ps != null)
			{
				for (Map.Entry<AppleMDMCapable, String> entry : kvPairs)
				{
					// The parameter order matches the column list in INSERT_FOCUS_MONITOR: the
					// UUID first, then the device ID.
					ps.setString(1, entry.getValue());
					ps.setInt(2, entry.getKey().getID());
					ps.addBatch();
				}
				DataSource.executeBatch(ps);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Problem inserting records into focus_monitor", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}
}
