/*
 * Recalculates time-based smart groups, both computer and mobile-device ones, when the current
 * time of day falls on one of the configured recalculation times. Each run acts only on the master
 * node, or on any node when clustering is off. It asks isTimeToRecalculate, checks that the thread
 * pool should still run, then loads both group lists and recalculates each group marked
 * time-based. isTimeToRecalculate reads seconds-after-midnight values from the
 * group_recalculation_times table and falls back to one hour after midnight when none are found.
 */
package com.pelreren.jss.server;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimeBasedGroupUpdater extends PriorityRunnable 
{
    private static Logger jamfLog = Logger.getLogger(TimeBasedGroupUpdater.class);
    /**
     * Width of the match window: the check accepts 0 to 60 seconds after a stored time inclusive,
     * so 61 distinct seconds match.
     */
    public static final long secondsToSleep = TimeUnit.MINUTES.toSeconds(1); //seconds in a minute

    @Override
    public void run()
    {
        try
        {
            if(!ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode())
            {
                if(isTimeToRecalculate())
                {
                    if(!ThreadPool.shouldContinue())
                    {
                        return; // don't start this pass
                    }
                    jamfLog.debug("Recalculating smart groups");
                    List<ComputerGroup> computerGroups = ComputerGroupHelper.getComputerGroups();
                    List<MobileDeviceGroup> mobileDeviceGroups = MobileDeviceGroupHelper.getMobileDeviceGroups();
                    // Both lists are loaded before either loop runs, and computer groups are
                    // recalculated before mobile-device groups.
                    for (ComputerGroup g : computerGroups)
                    {
                        if (g.isTimeBased())
                        {
                            // re-calculate the group 
                            g.recalculateMembership();
                        }
                    }

                    for (MobileDeviceGroup g : mobileDeviceGroups)
                    {
                        if (g.isTimeBased())
                        {
                            // re-calculate the group
                            g.recalculateMembership();
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            // Any exception ends the whole pass, so groups after the failing one wait for the next
            // matching run.
            jamfLog.error("An exception was thrown while attempting to recalculate smart groups", e);
        }
    }

    private boolean isTimeToRecalculate()
    {
        List<Integer> secondsAfterMidnight = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String SQL_STRING = "SELECT * FROM group_recalculation_times";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                secondsAfterMidnight.add(rs.getInt("seconds_after_midnight"));
            }
        } catch (Exception t)
        {
            // A failed query leaves the list empty or partial; an empty list falls through to the
            // one-hour default below.
            jamfLog.error("Unable to lookup times to recalculate groups", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        if (secondsAfterMidnight.size() > 0)
        {
            for (Integer time : secondsAfterMidnight)
            {
                // Example: a stored 3600 with now at 3630 gives 30, a match; now at 3700 gives
                // 100, too late; now at 3500 gives -100, too early. Times do not wrap across
                // midnight, so a stored 86390 does not match at 20 seconds past midnight.
                int difference = DateUtils.getSecondsSinceMidnight() - time;

                if (difference >= 0 && difference <= secondsToSleep) return true;
            }
        } else
        {
            //no stored times: default to one hour after midnight
            int difference = (int) (DateUtils.getSecondsSinceMidnight() - TimeUnit.HOURS.toSeconds(1));
            if (difference >= 0 && difference <= secondsToSleep) return true; 
        }
        return false;
    }
}
