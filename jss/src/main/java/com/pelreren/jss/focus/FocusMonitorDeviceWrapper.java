/*
 * Sums up one device's monitored commands in three values: the latest push time, the queue time
 * used to age the entry, and whether any command still lacks an APNs result status. The public
 * constructor seeds these values from the first command seen for the device.
 * updateStateWithAnotherCommand then folds in each further command for the same device.
 */
package com.pelreren.jss.focus;

import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.StringUtils;

public class FocusMonitorDeviceWrapper
{
	private int deviceId = -1;
	private long lastPushedEpoch = 0;
	private long addedToMonitorEpoch = 0;
	private boolean hasPendingCommand = false;

	public FocusMonitorDeviceWrapper(MobileDeviceManagementCommand mdmc)
	{
		setDeviceId(mdmc.getDeviceId());
		setLastPushedEpoch(mdmc.getLastPushNotificationSent().getTimeInMillis());
		setAddedToMonitorEpoch(mdmc.getDateSent().getTimeInMillis());
		setHasPendingCommand(isCommandPending(mdmc));
	}

	/**
	 * Leaves the defaults in place: device -1, both epochs 0, not pending.
	 */
	FocusMonitorDeviceWrapper() {}

	/**
	 * The latest push time always wins. Until a pending command is seen, each new command replaces
	 * both the pending flag and the added epoch, even if its queue time is older. Once the flag is
	 * true, it stays true and the epoch only moves forward. Example: a finished command queued at
	 * 100, then a pending one queued at 50, gives pending with epoch 50. A further finished
	 * command queued at 200 then moves the epoch to 200 and leaves the device pending.
	 */
	protected void updateStateWithAnotherCommand(MobileDeviceManagementCommand mdmc)
	{
		long commandQueuedEpoch = mdmc.getDateSent().getTimeInMillis();
		long commandLastPushedEpoch = mdmc.getLastPushNotificationSent().getTimeInMillis();

		if (commandLastPushedEpoch > getLastPushedEpoch())
		{
			setLastPushedEpoch(commandLastPushedEpoch);
		}
		if (!isHasPendingCommand())
		{
			setHasPendingCommand(isCommandPending(mdmc));
			setAddedToMonitorEpoch(commandQueuedEpoch);
		}
		else if (isHasPendingCommand())
		{
			if (commandQueuedEpoch > getAddedToMonitorEpoch())
			{
				setAddedToMonitorEpoch(commandQueuedEpoch);
			}
		}
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(int deviceId)
	{
		this.deviceId = deviceId;
	}

	public long getLastPushedEpoch()
	{
		return lastPushedEpoch;
	}

	public void setLastPushedEpoch(long lastPushedEpoch)
	{
		this.lastPushedEpoch = lastPushedEpoch;
	}

	public long getAddedToMonitorEpoch()
	{
		return addedToMonitorEpoch;
	}

	public void setAddedToMonitorEpoch(long addedToMonitorEpoch)
	{
		this.addedToMonitorEpoch = addedToMonitorEpoch;
	}

	public boolean isHasPendingCommand()
	{
		return hasPendingCommand;
	}

	public void setHasPendingCommand(boolean hasPendingCommand)
	{
		this.hasPendingCommand = hasPendingCommand;
	}

	/**
	 * A blank status counts as pending, so placeholder commands built with an "Error" status never
	 * count.
	 */
	private static boolean isCommandPending(MobileDeviceManagementCommand mdmc)
	{
		return StringUtils.isBlank(mdmc.getApnsResultStatus());
	}
}
