/*
 * Event for a mobile device that enrolled; the constructor hands the base type the enrollment
 * identifier and the device shell it concerns.
 */
package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.MobileDeviceEventShell;

/**
 * A mobile device enrolled in MDM.
 */
public class MobileDeviceEnrolled extends EventType
{
    public MobileDeviceEnrolled(MobileDeviceEventShell mobileDevice)
    {
        super(EventTypeIdentifier.MobileDeviceEnrolled, mobileDevice);
    }
}
