package com.pelreren.jss.core.objects;

/**
 * A push notification keystore, as handled by PushNotificationKeystoreService.
 */
public class PushNotificationKeystore
{
}
