/*
 * JMX view of a thread pool's active threads, current size and queued tasks.
 */
package com.pelreren.jss.managementextensions.mbeantypes;

public interface ThreadPoolMBean extends JamfMBean {

    int getActiveThreadCount();
    int getCurrentPoolSize();
    int getQueuedTaskCount();

}
