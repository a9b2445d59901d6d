/*
 * Periodic job that starts classrooms due soon and then refreshes the MDM command queue. It does
 * this only when clustering is off or this node is the cluster master. The constructor reads the
 * interval from the command-queue settings. start schedules run at that fixed period with no
 * initial delay, and getInterval returns the value used.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MDMCommandQueueSettingsHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MDMCommandQueueMonitor extends PriorityRunnable
{
	private static Logger jamfLog = Logger.getLogger(MDMCommandQueueMonitor.class);

	private int sleepIntervalSeconds;

	/**
	 * Look-ahead in seconds (1200 seconds is 20 minutes), added to the current time before asking
	 * which classrooms are starting.
	 */
	private final int classInterval = 1200;

	public MDMCommandQueueMonitor()
	{
		sleepIntervalSeconds = MDMCommandQueueSettingsHelper.getCommandQueueMonitorInterval();

		// A zero or negative setting falls back to 300 seconds (five minutes), so the schedule
		// always has a positive period.
		if (sleepIntervalSeconds < 1)
		{
			jamfLog.debug("MDMCommandQueueMonitor sleep interval is invalid: " + sleepIntervalSeconds + ". Setting to 300 seconds.");
			sleepIntervalSeconds = 300;
		}
	}

	@Override
	public void run()
	{
		try
		{
			if ((!ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode()) && ThreadPool.shouldContinue())
			{
				Date start = new Date();
				jamfLog.debug("MDMCommandQueueMonitor check classrooms");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.SECOND, classInterval);

				for (Classroom c : ClassroomHelper.getInstance().getStartingClassrooms(cal, sleepIntervalSeconds))
				{
					c.start();
				}

				jamfLog.debug("MDMCommandQueueMonitor checking for updates");
				UpdateMDMCommandQueue.updateQueue();

				jamfLog.debug("MDMCommandQueueMonitor finished after " + DateUtils.getElapsedTime(start));
			}
			else
			{
				jamfLog.debug("Skipping MDMCommandQueueMonitor. Not Master JSS.");
			}
		}
		catch (Exception t)
		{
			// Every exception from the classroom starts or the queue update is logged here and
			// does not leave run.
			jamfLog.error("MDMCommandQueueMonitor encountered a problem.", t);
		}
	}


	public void start()
	{
		ThreadPool.submitSchedule(this, 0, sleepIntervalSeconds, TimeUnit.SECONDS);
	}


	public int getInterval()
	{
		return sleepIntervalSeconds;
	}
}
