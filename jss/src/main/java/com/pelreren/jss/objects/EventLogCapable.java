package com.pelreren.jss.objects;

/**
 * Extend from this if you want a class to be eligible for logging to the JSS
 * Event Log. All the methods herein should be implemented by the class that
 * implements the methods, and necessary properties should be included.
 */
public interface EventLogCapable {

    /**
     * Members describe the device for an event log entry.
     */
    public int getEventLogDeviceId();

    public int getEventLogDeviceType();

    public String getEventLogDeviceName();

    public String getEventLogDeviceSerial();

    public String getEventLogUsername();

}
