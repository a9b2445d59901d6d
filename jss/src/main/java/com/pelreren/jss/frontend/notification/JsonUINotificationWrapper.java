package com.pelreren.jss.frontend.notification;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Draws a notification whose text is JSON data; the data is read back as the type the subclass
 * names as its type argument.
 */
public abstract class JsonUINotificationWrapper<T extends JsonUINotificationData> extends UINotificationWrapper {

    private T jsonData;

    public JsonUINotificationWrapper(UINotification notification) {
        super(notification);
    }

    public T getJsonData() {
        // The JSON is parsed on the first call and cached. If Gson yields null, the text is parsed
        // again on the next call.
        if (jsonData == null) {
            jsonData = new Gson().fromJson(notification.getString(), getDataType());
        }
        return jsonData;
    }

    private Type getDataType() {
        Class<?> clazz = getClass();
        // Walks up to the direct subclass of this class, whose generic superclass names the
        // concrete type argument. A subclass that extends this class raw fails the
        // ParameterizedType cast.
        while (clazz.getSuperclass() != JsonUINotificationWrapper.class) {
            clazz = clazz.getSuperclass();
        }
        return ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
