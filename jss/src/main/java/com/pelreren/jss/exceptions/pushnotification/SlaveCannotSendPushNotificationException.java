/*
 * Push notification exception raised when a slave cluster node is asked to send a push, with a
 * fixed title.
 */
package com.pelreren.jss.exceptions.pushnotification;

public class SlaveCannotSendPushNotificationException extends PushNotificationException {
    private static final long serialVersionUID = 6073470471462646830L;

    /**
     * Chains to the cause constructor with null, giving an exception without a wrapped cause.
     */
    public SlaveCannotSendPushNotificationException() {
        this(null);
    }

    public SlaveCannotSendPushNotificationException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getLocalizedTitle() {
        return "Push notifications cannot be sent from a slave node in a clustered environment.";
    }

}
