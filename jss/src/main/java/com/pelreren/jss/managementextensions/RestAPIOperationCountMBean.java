/*
 * Counts REST API operations for JMX. EventCounterFor ties the class to the RestAPIOperation event
 * type, and increment, getCount and resetCount share one static Counter.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.managementextensions.mbeantypes.CounterMBean;
import com.pelreren.jss.managementextensions.util.Counter;
import com.pelreren.jss.managementextensions.util.EventCounterFor;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

@EventCounterFor(eventType = EventType.EventTypeIdentifier.RestAPIOperation)
public class RestAPIOperationCountMBean extends StandardMBean implements CounterMBean {

    private static Counter counter;

    protected RestAPIOperationCountMBean() throws NotCompliantMBeanException {
        super(CounterMBean.class);
        // Constructing any instance installs a fresh Counter in the static field, so all instances
        // read and update that latest one.
        counter = new Counter();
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
