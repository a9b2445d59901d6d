/*
 * Keeps a single ClusterThread scheduled to match the latest Clustering settings. Each call to
 * updateClusteringThread compares the new settings with those of the previous call, kept in static
 * fields. It schedules a fresh thread when clustering was previously off or unknown, or when the
 * frequency changed, cancelling the old one first. It cancels the thread when clustering is
 * disabled or the settings are null. The first call with clustering enabled always schedules, and
 * isUpdateScheduled reports whether a future is held.
 */
package com.pelreren.jss.objects.system.clustering;

import com.pelreren.jss.threading.ThreadPool;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ClusterThreadHelper
{
    private static Logger jamfLog = Logger.getLogger(ClusterThreadHelper.class);
    /**
     * Handle of the current schedule; null when nothing is scheduled.
     */
    private static Future<?> future = null;
    /**
     * Replaced at the end of every call, including calls with null or disabled settings.
     */
    private static Clustering previousClustering = null;

    public static void updateClusteringThread(Clustering c)
    {
        jamfLog.debug("Veifying cluster thread...");

        if (c != null && c.isClusteringEnabled()) {
            // These three flags only feed the debug line; the decision below repeats the checks
            // directly.
            boolean clusteringNull;
            boolean clusteringEnabled;
            boolean frequencyNotEqual;

            if (previousClustering == null) {
                clusteringNull = true;
                clusteringEnabled = false;
                frequencyNotEqual = true;
            } else {
                clusteringNull = false;
                clusteringEnabled = previousClustering.isClusteringEnabled();
                frequencyNotEqual = previousClustering.getClusterMonitorFrequency() != c.getClusterMonitorFrequency();
            }

            jamfLog.debug("Clustering null: " + clusteringNull +
                          " Enabled: " + clusteringEnabled +
                          " Frequency not equal: " + frequencyNotEqual);

            // For example, previous settings enabled at 60 and new ones enabled at 30 cancel the
            // old thread and schedule runs every 30 seconds starting at once; 60 and 60 leave the
            // thread as it is.
            if (previousClustering == null ||
                previousClustering.isClusteringEnabled() == false ||
                previousClustering.getClusterMonitorFrequency() != c.getClusterMonitorFrequency()) {
                jamfLog.debug("The cluster frequency has changed from the last update. Canceling current thread...");

                // The cluster frequency has changed since the last update
                // need to replace the current thread
                if (future != null) {
                    // cancel(true) interrupts a run in progress, which ClusterThread checks for
                    // between helpers.
                    future.cancel(true);
                }

                jamfLog.debug("Thread canceled. Submitting new thread with a frequency of " + c.getClusterMonitorFrequency() + " seconds.");

                future = ThreadPool.submitSchedule(new ClusterThread(), 0L, c.getClusterMonitorFrequency(), TimeUnit.SECONDS);

                jamfLog.debug("Submitted");
            } else {
                jamfLog.debug("The cluster frequency has not changed from the last update. Leaving current thread in place.");
            }
        } else {
            jamfLog.debug("Clustering is disabled. Killing the cluster thread if it exists.");

            // Clustering is disabled so we are shutting down, kill the thread if it exists
            if (future != null) {
                // cancel(false) lets a run in progress finish; clearing future makes
                // isUpdateScheduled return false.
                future.cancel(false);
                future = null;
            }
        }

        previousClustering = c;
    }

    public static boolean isUpdateScheduled()
    {
        return future != null;
    }
}
