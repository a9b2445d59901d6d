/*
 * Tracks how many LDAP connections are in use as a JMX counter. Callers raise it with increment
 * and lower it with decrement on the bean from getInstance.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.managementextensions.mbeantypes.CounterMBean;
import com.pelreren.jss.managementextensions.util.Counter;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public class LdapConnectionsInUseMBean extends StandardMBean implements CounterMBean {
    private static final Logger jamfLog = Logger.getLogger(LdapConnectionsInUseMBean.class);

    private static LdapConnectionsInUseMBean instance = null;
    private static Counter counter = null;

    protected LdapConnectionsInUseMBean() throws NotCompliantMBeanException {
        super(CounterMBean.class);
        // The static counter is replaced on every construction, so the most recent instance's
        // fresh Counter becomes the one all instances share.
        counter = new Counter();
    }

    @Override
    public void increment() {
        counter.incrementAndGet();
    }

    /**
     * Decrements the usage count, never going below zero.
     */
    public void decrement() {
        if (counter.getCount() > 0) {
            counter.decrement();
        }
    }

    @Override
    public long getCount() {
        return counter.getCount();
    }

    @Override
    public void resetCount() {
        counter.resetCount();
    }

    /**
     * Creates the instance only when none exists. If construction fails, the error is logged and
     * null is returned, and a later call tries again.
     */
    public static LdapConnectionsInUseMBean getInstance() {
        if (instance == null) {
            try {
                instance = new LdapConnectionsInUseMBean();
            } catch (NotCompliantMBeanException e) {
                jamfLog.error(e, e);
            }
        }
        return instance;
    }
}
