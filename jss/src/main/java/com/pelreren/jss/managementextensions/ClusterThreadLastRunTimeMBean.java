/*
 * Publishes ClusterThread's last run time and last digest run time over JMX. Each is offered both
 * as raw milliseconds and as a Date wrapping the same millisecond value.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.managementextensions.mbeantypes.LastClusterRunTimeMBean;
import com.pelreren.jss.objects.system.clustering.ClusterThread;

import java.util.Date;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class ClusterThreadLastRunTimeMBean extends StandardMBean implements LastClusterRunTimeMBean {
    protected ClusterThreadLastRunTimeMBean() throws NotCompliantMBeanException {
        super(LastClusterRunTimeMBean.class);
    }

    @Override
    public long getLastRunTimeMillis() {
        return ClusterThread.getLastRunTime();
    }

    /**
     * Each getter reads ClusterThread afresh, so the millis and Date forms can disagree if a run
     * ends between two calls.
     */
    @Override
    public Date getLastRunTime() {
        return new Date(ClusterThread.getLastRunTime());
    }

    @Override
    public long getLastDigestRunTimeMillis() {
        return ClusterThread.getLastDigestRunTime();
    }

    @Override
    public Date getLastDigestRunTime() {
        return new Date(ClusterThread.getLastDigestRunTime());
    }
}
