/*
 * Counts push notifications sent to mobile devices for JMX. EventCounterFor links the class to the
 * MobileDevicePushSent event type, and all three operations work on one static Counter.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.managementextensions.mbeantypes.CounterMBean;
import com.pelreren.jss.managementextensions.util.Counter;
import com.pelreren.jss.managementextensions.util.EventCounterFor;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

@EventCounterFor(eventType = EventType.EventTypeIdentifier.MobileDevicePushSent)
public class PushNotificationCountMBean extends StandardMBean implements CounterMBean {

    private static Counter counter;

    protected PushNotificationCountMBean() throws NotCompliantMBeanException {
        super(CounterMBean.class);
        // Being static, the counter is replaced for every instance whenever another one is
        // constructed.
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
