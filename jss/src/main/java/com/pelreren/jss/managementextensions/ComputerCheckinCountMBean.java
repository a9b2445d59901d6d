/*
 * Counts computer check-in events for JMX. Its annotation ties it to ComputerCheckIn
 * notifications, and increment is the hook that bumps the count.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.managementextensions.mbeantypes.CounterMBean;
import com.pelreren.jss.managementextensions.util.Counter;
import com.pelreren.jss.managementextensions.util.EventCounterFor;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * MBean that counts computer check in events.
 */
@EventCounterFor(eventType=EventType.EventTypeIdentifier.ComputerCheckIn)
public class ComputerCheckinCountMBean extends StandardMBean implements CounterMBean {
    private static Counter counter;
    
    protected ComputerCheckinCountMBean() throws NotCompliantMBeanException {
        super(CounterMBean.class);
        // The counter is static but assigned here, so every construction replaces the shared
        // Counter with a new one. getCount depends on at least one construction having run, and
        // JamfMBeanHelper builds instances both when registering beans and when creating
        // listeners.
        counter = new Counter();
    }
    
    @Override
    public long getCount() {
        return counter.getCount();
    }
    
    @Override
    public void resetCount() {
        counter.resetCount();
    }

    @Override
    public void increment() {
        counter.incrementAndGet();
    }
}
