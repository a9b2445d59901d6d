/*
 * Adds the token and keystore a device uses for its Self Service push channel to push capability.
 */
package com.pelreren.jss.objects.messaging;

import com.pelreren.jss.objects.PushNotificationCapable;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;

public interface SelfServicePushNotificationCapable extends PushNotificationCapable {

    public String getSelfServiceAPNToken();

    public PushNotificationKeystore getSelfServiceKeystore();
}
