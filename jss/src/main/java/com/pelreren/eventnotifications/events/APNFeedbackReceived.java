package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.MobileDeviceEventShell;

/**
 * The push service reported that a mobile device's push token is no longer valid.
 */
public class APNFeedbackReceived extends EventType
{
    public APNFeedbackReceived(MobileDeviceEventShell mobileDevice)
    {
        // The device shell is the whole event object; no other detail is carried.
        super(EventTypeIdentifier.APNFeedbackReceived, mobileDevice);
    }
}
