/*
 * Smallest JMX queue view, exposing only the current queue size.
 */
package com.pelreren.jss.managementextensions.mbeantypes;

public interface QueueSizeMBean extends JamfMBean {
    int getQueueSize();
}
