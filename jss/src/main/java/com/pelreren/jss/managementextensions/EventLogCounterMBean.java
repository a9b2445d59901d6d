/*
 * Counts event log dequeue events for JMX. Its EventCounterFor annotation lets the helper hook an
 * instance to EventLogDequeue notifications, and increment is the callback.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.managementextensions.mbeantypes.CounterMBean;
import com.pelreren.jss.managementextensions.util.Counter;
import com.pelreren.jss.managementextensions.util.EventCounterFor;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

@EventCounterFor(eventType=EventType.EventTypeIdentifier.EventLogDequeue)
public class EventLogCounterMBean extends StandardMBean implements CounterMBean {
    /**
     * Static and created at class load, so the listener instance and the instance registered with
     * the MBean server share one count.
     */
    private static Counter counter = new Counter();

    protected EventLogCounterMBean() throws NotCompliantMBeanException {
        super(CounterMBean.class);
    }

    @Override
    public void increment() {
        counter.incrementAndGet();
    }

    @Override
    public long getCount() {
        return counter.getCount();
    }

    @Override
    public void resetCount() {
        counter.resetCount();
    }
}
