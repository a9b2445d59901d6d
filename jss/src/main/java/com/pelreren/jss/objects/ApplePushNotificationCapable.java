package com.pelreren.jss.objects;

/**
 * Marker for objects that can receive Apple push notifications.
 */
public interface ApplePushNotificationCapable extends PushNotificationCapable
{
 
}
