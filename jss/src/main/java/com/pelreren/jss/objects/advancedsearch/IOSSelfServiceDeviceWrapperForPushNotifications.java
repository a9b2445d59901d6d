/*
 * Adapts an ApplicationPushToken to the push proxy endpoint interface. The token string and
 * application type are copied out at construction, and each notification carries the message id as
 * a custom payload attribute. No check-in notification or command queue information is offered;
 * both getters return null.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.pushnotification.ApplicationPushToken;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushCapableApplication;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.endpoints.PushProxyApplicationCapableEndpoint;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps an application push token so that the generic push notification client can send to self service users.
 */
public class IOSSelfServiceDeviceWrapperForPushNotifications implements PushProxyApplicationCapableEndpoint
{
    /**
     * Payload key under which the message id is sent.
     */
    private static String KEY_MESSAGE_ID = "id";
    private String pushToken;
    private PushCapableApplication appBuildType;
    private Integer messageId;

    public IOSSelfServiceDeviceWrapperForPushNotifications(ApplicationPushToken pushToken, Integer messageId)
    {
        this.pushToken = pushToken.getPushToken();
        this.appBuildType = pushToken.getPushCapableApplication();
        this.messageId = messageId;
    }

    @Override
    public PushNotification<?, ?> getCheckInNotification()
    {
        return null;
    }

    @Override
    public String getApplicationPushToken()
    {
        return pushToken;
    }

    @Override
    public CommandQueueInformation getCommandQueueInformation()
    {
        return null;
    }

    @Override
    public Map<String, String> getCustomPayloadAttributes()
    {
        Map<String, String> customAttributes = new HashMap<String, String>();
        // messageId must be non-null because toString is called on it; a new map is built on every
        // call.
        customAttributes.put(KEY_MESSAGE_ID, messageId.toString());
        return customAttributes;
    }

    @Override
    public PushCapableApplication getApplicationType()
    {
        return appBuildType;
    }

}
