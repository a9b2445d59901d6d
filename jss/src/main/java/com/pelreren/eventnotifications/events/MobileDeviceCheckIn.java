package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.MobileDeviceEventShell;

/**
 * A mobile device contacted the server through MDM.
 */
public class MobileDeviceCheckIn extends EventType
{
    public MobileDeviceCheckIn(MobileDeviceEventShell mobileDevice)
    {
        // The device shell is the whole event object; nothing else travels.
        super(EventTypeIdentifier.MobileDeviceCheckIn, mobileDevice);
    }
}
