/*
 * Counts mobile device check-in events for JMX. The EventCounterFor annotation ties the class to
 * the MobileDeviceCheckIn event type, and increment, getCount and resetCount all act on one static
 * Counter.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.managementextensions.mbeantypes.CounterMBean;
import com.pelreren.jss.managementextensions.util.Counter;
import com.pelreren.jss.managementextensions.util.EventCounterFor;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

@EventCounterFor(eventType = EventType.EventTypeIdentifier.MobileDeviceCheckIn)
public class MDMCheckinCountMBean extends StandardMBean implements CounterMBean {

    private static Counter counter;

    protected MDMCheckinCountMBean() throws NotCompliantMBeanException {
        super(CounterMBean.class);
        // The counter is static, so constructing another instance swaps in a fresh Counter that
        // every instance then reads.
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
