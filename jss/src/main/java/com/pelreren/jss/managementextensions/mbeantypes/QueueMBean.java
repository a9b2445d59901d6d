/*
 * JMX queue statistics: enqueue and dequeue totals, their fault counts, and current size.
 */
package com.pelreren.jss.managementextensions.mbeantypes;

public interface QueueMBean extends JamfMBean {
    long getEnqueues();
    long getDequeues();
    long getEnqueueFaults();
    long getDequeueFaults();
    int getQueueSize();
}
