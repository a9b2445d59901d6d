package com.pelreren.jss.objects.system.retentionpolicy;

import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyHelper;
import com.pelreren.jss.threading.ThreadPool;

import java.util.Calendar;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Keeps the daily log flush scheduled at the hour of the day the settings name; update moves it
 * when the settings or the policies change.
 */
public class RetentionPolicyThreadHelper
{
    private static final Logger jamfLog = Logger.getLogger(RetentionPolicyThreadHelper.class);

    private static final RetentionPolicyThreadHelper instance = new RetentionPolicyThreadHelper();

    private Future<?> scheduled = null;

    public static RetentionPolicyThreadHelper getInstance()
    {
        return instance;
    }

    /**
     * Synchronized so that two concurrent updates cannot both schedule a run while only one of
     * them gets cancelled.
     */
    public synchronized void update()
    {
        if (scheduled != null)
        {
            // Passing false lets a flush that is already running finish; only its future runs are
            // dropped.
            scheduled.cancel(false);
        }
        int hourOfDay = RetentionPolicyHelper.getExecuteHourOfDay();
        // For example, at 14:30 with hourOfDay 2 the next run is 02:00 tomorrow, a delay of 690
        // minutes.
        long delay = millisUntilHour(System.currentTimeMillis(), hourOfDay);
        // The period is a fixed 24 hours in milliseconds, not a calendar day.
        scheduled = ThreadPool.submitSchedule(new RetentionPolicyThread(), delay, TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
        jamfLog.debug("Log flushing scheduled daily at " + hourOfDay + ":00, next run in " + TimeUnit.MILLISECONDS.toMinutes(delay) + " minutes");
    }

    /**
     * Time from now to the next start of the given hour of the day: today when it is still ahead,
     * else tomorrow.
     */
    static long millisUntilHour(long now, int hourOfDay)
    {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(now);
        next.set(Calendar.HOUR_OF_DAY, hourOfDay);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // The <= means a call exactly on the hour schedules tomorrow rather than running with zero
        // delay.
        if (next.getTimeInMillis() <= now)
        {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis() - now;
    }
}
