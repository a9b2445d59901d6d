/*
 * Abstract base for push notification failures whose constructors forward a cause or a message;
 * each subclass shown defines its own title.
 */
package com.pelreren.jss.exceptions.pushnotification;

import com.pelreren.jss.exceptions.JSSException;

public abstract class PushNotificationException extends JSSException {

    private static final long serialVersionUID = 1L;

    public PushNotificationException(Throwable cause) {
        super(cause);
    }

    public PushNotificationException(String msg) {
        super(msg);
    }

}
