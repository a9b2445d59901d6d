/*
 * Event for a mobile device leaving management; the constructor passes the un-enrollment
 * identifier and the device shell to the shared base constructor.
 */
package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.MobileDeviceEventShell;

/**
 * A mobile device left MDM management.
 */
public class MobileDeviceUnEnrolled extends EventType
{
    public MobileDeviceUnEnrolled(MobileDeviceEventShell mobileDevice)
    {
        super(EventTypeIdentifier.MobileDeviceUnEnrolled, mobileDevice);
    }
}
