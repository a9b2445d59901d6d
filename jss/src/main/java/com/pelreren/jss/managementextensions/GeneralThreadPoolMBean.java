/*
 * Exposes live figures from the static ThreadPool over JMX: active thread count, current pool
 * size, and the general pool's queue size reported as the queued task count.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.managementextensions.mbeantypes.ThreadPoolMBean;
import com.pelreren.jss.threading.ThreadPool;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class GeneralThreadPoolMBean extends StandardMBean implements ThreadPoolMBean {
    protected GeneralThreadPoolMBean() throws NotCompliantMBeanException {
        super(ThreadPoolMBean.class);
    }

    @Override
    public int getActiveThreadCount() {
        return ThreadPool.getActiveThreadCount();
    }

    @Override
    public int getQueuedTaskCount() {
        return ThreadPool.getGeneralPoolQueueSize();
    }

    @Override
    public int getCurrentPoolSize() {
        return ThreadPool.getCurrentPoolSize();
    }
}
