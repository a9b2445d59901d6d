/*
 * Publishes the scheduled thread pool's active threads, queued tasks and current size to JMX. Each
 * value is read live from static ThreadPool methods on every call, and the class holds no state of
 * its own.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.managementextensions.mbeantypes.ThreadPoolMBean;
import com.pelreren.jss.threading.ThreadPool;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class ScheduledThreadPoolMBean extends StandardMBean implements ThreadPoolMBean {

    public ScheduledThreadPoolMBean() throws NotCompliantMBeanException {
        // StandardMBean exposes just the ThreadPoolMBean getters.
        super(ThreadPoolMBean.class);
    }

    @Override
    public int getActiveThreadCount() {
        return ThreadPool.getActiveScheduledThreadCount();
    }

    @Override
    public int getQueuedTaskCount() {
        return ThreadPool.getScheduledPoolQueueSize();
    }

    @Override
    public int getCurrentPoolSize() {
        return ThreadPool.getCurrentScheduledPoolSize();
    }

}
