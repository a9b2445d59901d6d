/*
 * Push notification exception for failed exchanges with the push proxy, built from a message or a
 * wrapped exception.
 */
package com.pelreren.jss.exceptions.pushnotification;

public class PushProxyCommunicationException extends PushNotificationException {

    private static final long serialVersionUID = 1L;

    public PushProxyCommunicationException(String msg) {
        super(msg);
    }

    /**
     * Takes Exception rather than Throwable, so Error instances cannot be passed here.
     */
    public PushProxyCommunicationException(Exception exception) {
        super(exception);
    }

    @Override
    public String getLocalizedTitle() {
        return "JAMF Push Proxy Communication Exception";
    }

}
