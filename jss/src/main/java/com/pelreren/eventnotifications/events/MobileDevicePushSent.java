package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.MobileDeviceEventShell;

/**
 * A push notification was sent to a mobile device.
 */
public class MobileDevicePushSent extends EventType
{
    public MobileDevicePushSent(MobileDeviceEventShell mobileDevice)
    {
        // Only a mobile device travels here; PushSent covers the other kinds of targets.
        super(EventTypeIdentifier.MobileDevicePushSent, mobileDevice);
    }
}
