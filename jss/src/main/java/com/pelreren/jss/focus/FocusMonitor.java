/*
 * A repeating task that keeps watch over devices with outstanding MDM commands. Each pass, it gets
 * one summary per device from FocusMonitorHelper and puts every device into one of three groups:
 * nudge it with another check-in push, drop it from the monitor, or leave it for the next pass.
 * Devices being dropped have their rows deleted before the pushes go out. The time limits and the
 * push cap are read from Knobs on every pass, so a changed setting takes effect without
 * rescheduling.
 */
package com.pelreren.jss.focus;

import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.ServerUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class FocusMonitor extends PriorityRunnable
{
	private static Logger jamfLog = Logger.getLogger(FocusMonitor.class);

	/**
	 * These defaults are also read by FocusMonitorHelper when it logs the effective settings at
	 * debug level.
	 */
	protected static final long DEFAULT_GRACE_PERIOD_AFTER_LAST_PUSH =
			TimeUnit.SECONDS.toMillis(10);
	protected static final long DEFAULT_MAX_ALLOWABLE_MONITOR_DURATION =
			TimeUnit.MINUTES.toMillis(10);
	protected static final int DEFAULT_MAX_DEVICES_TO_RECEIVE_PUSH_EACH_RUN_INTERVAL = 500;

	protected FocusMonitor()
	{

	}

	@Override
	public void run()
	{
		// Both guards make the pass return quietly; the scheduler still fires the task again at
		// the next interval.
		if (ThreadPool.shouldNotContinue())
        {
            jamfLog.debug("current thread reporting \"shouldNotContinue\"");
            return;
        }

		if (!ServerUtils.isInitializationComplete())
		{
			jamfLog.debug("server not yet initialized");
			return;
		}

		monitorFocusCommands();
	}

	private void monitorFocusCommands()
	{
		Collection<FocusMonitorDeviceWrapper> deviceWrappers = FocusMonitorHelper.getDeviceWrappers();
		processDeviceWrappers(deviceWrappers);
	}

	protected void processDeviceWrappers(Collection<FocusMonitorDeviceWrapper> deviceWrappers)
	{
		Set<Integer> devicesThatCouldUseAPush = new HashSet<>();
		Set<Integer> devicesThatCanBeRemovedFromTheMonitor = new HashSet<>();
		Long maxAllowableMonitorDuration = Knobs.getLongValue(SettingsKeys.FOCUS_MONITOR_MAX_ALLOWABLE_MONITOR_DURATION,
				DEFAULT_MAX_ALLOWABLE_MONITOR_DURATION);
		Long gracePeriod = Knobs.getLongValue(SettingsKeys.FOCUS_MONITOR_GRACE_PERIOD_AFTER_LAST_PUSH,
				DEFAULT_GRACE_PERIOD_AFTER_LAST_PUSH);

		for (FocusMonitorDeviceWrapper fmdw : deviceWrappers)
		{
			// The test is strictly greater than. With the 10-minute default of 600000 ms, an entry
			// added at 0 and checked at 700000 gives 100000 > 0, so it has been monitored too
			// long; checked at exactly 600000 it has not.
			boolean commandHasBeenMonitoredTooLong = (DateUtils.now() - maxAllowableMonitorDuration > fmdw.getAddedToMonitorEpoch());
			boolean isOutsideGracePeriod = isLastPushBeyondGracePeriod(fmdw.getLastPushedEpoch(), gracePeriod);
			// A pending command that is still inside its grace period matches neither branch. The
			// device is left in the table and looked at again on the next run.
			boolean shouldSendAPush = fmdw.isHasPendingCommand() && !commandHasBeenMonitoredTooLong && isOutsideGracePeriod;
			boolean shouldRemoveFromMonitor = !fmdw.isHasPendingCommand() || commandHasBeenMonitoredTooLong;

			// Because of the else-if, a device lands in at most one of the two sets.
			if (shouldSendAPush)
			{
				devicesThatCouldUseAPush.add(fmdw.getDeviceId());
			}
			else if (shouldRemoveFromMonitor)
			{
				devicesThatCanBeRemovedFromTheMonitor.add(fmdw.getDeviceId());
			}
		}

		// Empty sets are skipped, so a quiet pass issues no delete and no push.
		if (devicesThatCanBeRemovedFromTheMonitor.size() > 0)
		{
			jamfLog.debug("removing device IDs from monitor: " + devicesThatCanBeRemovedFromTheMonitor);
			removeFromMonitor(devicesThatCanBeRemovedFromTheMonitor);
		}

		if (devicesThatCouldUseAPush.size() > 0)
		{
			jamfLog.debug("sending extra push to device IDs: " + devicesThatCouldUseAPush);
			sendBlankPush(devicesThatCouldUseAPush);
		}
	}

	protected void removeFromMonitor(Set<Integer> devicesThatCanBeRemovedFromTheMonitor)
	{
		FocusMonitorHelper.removeDevicesFromMonitorTable(devicesThatCanBeRemovedFromTheMonitor);
	}

	protected void sendBlankPush(Collection<Integer> mobileDeviceIds)
	{
		// The cutoff defaults to 500 and is handed to the notification utility together with the
		// full list of devices.
		Integer cutoff = Knobs.getIntegerValue(SettingsKeys.FOCUS_MONITOR_MAX_DEVICES_TO_RECEIVE_PUSH_EACH_RUN_INTERVAL,
				DEFAULT_MAX_DEVICES_TO_RECEIVE_PUSH_EACH_RUN_INTERVAL);

		List<MobileDevice> mobileDevices = MobileDeviceHelper.getDefaultInstance()
				.getDevices(mobileDeviceIds);

		PushNotificationUtility.sendCheckInNotifications(mobileDevices, false, cutoff);
	}

	protected static boolean isLastPushBeyondGracePeriod(long dateLastPushed, long gracePeriod)
	{
		// Example with a 10000 ms grace period and a last push at 50000: a check at 61000 gives
		// 51000 > 50000, which is beyond the grace period; a check at 60000 gives 50000, which is
		// not. A last-pushed value of 0 counts as beyond the grace period almost at once.
		return (DateTime.now().getMillis() - gracePeriod > dateLastPushed);
	}
}
