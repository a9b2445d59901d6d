/*
 * Refreshes cloud content usage statistics on a schedule. start hands this task to
 * ThreadPool.submitSchedule with a one-hour interval. Each run updates the stats only when the
 * current distribution point connection is a CloudContentManager.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointConnection;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.concurrent.TimeUnit;

public class CcmStatsUpdateRunnable extends PriorityRunnable{
    public void start(){
        ThreadPool.submitSchedule(this, 0, 1, TimeUnit.HOURS);
    }

    @Override
    public void run() {
        // The connection is looked up again on every run, so a change of distribution point is
        // picked up at the next run.
        CloudDistributionPointConnection cloudDistributionPointConnection = CloudDistributionPointHelper.getCloudDistributionPoint();
        if (cloudDistributionPointConnection instanceof CloudContentManager){
            ((CloudContentManager) cloudDistributionPointConnection).updateUsageStats();
        }
    }
}
