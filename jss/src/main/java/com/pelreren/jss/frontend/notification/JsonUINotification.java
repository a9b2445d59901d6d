package com.pelreren.jss.frontend.notification;

import com.google.gson.Gson;

/**
 * A notification whose stored text is its data written as JSON.
 */
public class JsonUINotification extends UINotification {

    public JsonUINotification(UINotificationType type, JsonUINotificationData data) {
        // The data is serialized once, here. Later changes to the data object do not reach the
        // stored text.
        super(type, new Gson().toJson(data));
    }
}
