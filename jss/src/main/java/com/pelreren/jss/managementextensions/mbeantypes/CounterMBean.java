/*
 * JMX counter contract: increment and resetCount appear as operations, and getCount as an
 * attribute.
 */
package com.pelreren.jss.managementextensions.mbeantypes;

public interface CounterMBean extends JamfMBean {

    void increment();
    long getCount();
    void resetCount();

}
