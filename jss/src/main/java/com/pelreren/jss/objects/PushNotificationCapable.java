package com.pelreren.jss.objects;

import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.pushnotification.endpoints.AppleMDMPushCapableEndpoint;

/**
 * An object which may receive Apple Push Notifications
 *
 */
public interface PushNotificationCapable extends AppleMDMPushCapableEndpoint {

    /**
     * The Push Notification Token stored for this object
     */
    String getPushToken();

    /**
     * What type of Device Management is this object for.
     */
    DeviceType getManageableType();

    /**
     * Return the Push Notification Keystore to use for these commands.
     */
    PushNotificationKeystore getPushNotificationKeystore();

    /**
     * Declared again here alongside the push token so an endpoint can be identified by its object
     * id.
     */
    int getID();
}
