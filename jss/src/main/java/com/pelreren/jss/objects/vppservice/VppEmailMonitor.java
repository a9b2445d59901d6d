package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppEmailHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;

public class VppEmailMonitor extends PriorityRunnable
{
	private static Logger jamfLog = Logger.getLogger(VppEmailMonitor.class);

	private static final Duration oneDay = Duration.standardDays(1);
	private static final Duration oneWeek = Duration.standardDays(7);
	private static final Duration thirtyOneDay = Duration.standardDays(31);

	private VppEmailHelper emailHelper = new VppEmailHelper();

	@Override
	public void run()
	{
		try
		{
			// In a cluster only the master node sends emails, which keeps each email from being
			// sent once per node.
			if ((ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode()) || !ThreadPool.shouldContinue())
			{
				jamfLog.debug("Skipping VppEmailMonitor. Not Master JSS.");
			}
			else
			{
				jamfLog.debug("Checking for emails to send.");

				Instant currentTime = Instant.now();
				// Load all the VPP tokens and decide if we are going to send daily/weekly email messages.
				emailHelper.refreshVppEmailNotifications(currentTime, thirtyOneDay);
				List<VppEmailHelper.VppEmailNotification> vppEmails = emailHelper.getVppEmails();

				// Check to see it's time to send an email.
				for (VppEmailHelper.VppEmailNotification vppEmailNotification : vppEmails)
				{
					// Daily reminders cover the 7 days before expiration; for an expiration on day
					// 31, daily sends happen from day 24 through day 31.
					Instant endEmails = new Instant(vppEmailNotification.getExpirationEpochTime());
					Instant lastEmailEpochTime = new Instant(vppEmailNotification.getLastEmailEpochTime());
					Instant weekBeforeEndEmails = endEmails.minus(Duration.standardDays(7));

					Interval sevenDayInterval = new Interval(weekBeforeEndEmails, endEmails);

					// See if we have gone more than a day without sending an email and we are still sending the daily emails (inside the seven day window).
					boolean shouldSendDaily = sevenDayInterval.contains(currentTime) && currentTime.isAfter(lastEmailEpochTime.plus(oneDay));
					// Determine if we have gone more than a week without sending a message.
					boolean shouldSendWeekly = vppEmailNotification.getLastEmailEpochTime() == 0 || currentTime.isAfter(lastEmailEpochTime.plus(oneWeek));

					// If we should send a daily or weekly email let's calculate the days till expiration and send the email.
					if (shouldSendDaily || shouldSendWeekly)
					{
						// Days are whole days, truncated; 6.5 days left is reported as 6.
						int daysTillExpiration = Days.daysBetween(currentTime, endEmails).getDays();
						emailHelper.sendVppTokenExpireEmail(vppEmailNotification.getVppAdminId(), daysTillExpiration);
						// The send time is stored right after sending so the next daily run
						// measures its one-day or one-week gap from it.
						emailHelper.updateEmailLastSent(vppEmailNotification.getVppAdminId(), currentTime.getMillis());
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are caught here so one failure does not cancel the repeating schedule.
			jamfLog.error("VppEmailMonitor encountered a problem.", e);
		}
	}

	public void start()
	{
		// Runs immediately and then once a day, which is why the daily check compares against a
		// gap of a day or more.
		ThreadPool.submitSchedule(this, 0, 1, TimeUnit.DAYS);
	}
}
