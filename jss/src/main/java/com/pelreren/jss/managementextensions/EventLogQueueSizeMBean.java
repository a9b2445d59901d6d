/*
 * Exposes the current size of the EventLogQueue singleton as a JMX attribute, asking the queue
 * afresh on each read with no caching of its own.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.events.EventLogQueue;
import com.pelreren.jss.managementextensions.mbeantypes.QueueSizeMBean;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class EventLogQueueSizeMBean extends StandardMBean implements QueueSizeMBean {

    protected EventLogQueueSizeMBean() throws NotCompliantMBeanException {
        super(QueueSizeMBean.class);
    }

    @Override
    public int getQueueSize() {
        return EventLogQueue.getInstance().getSize();
    }
}
