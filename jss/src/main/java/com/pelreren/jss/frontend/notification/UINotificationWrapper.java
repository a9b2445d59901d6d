package com.pelreren.jss.frontend.notification;

import com.pelreren.jss.utils.HTMLEncoding;

/**
 * How the web interface draws a notification: its message, with a dismiss button when it can be
 * dismissed, and the images shown on the object page and in lists. Subclasses draw particular
 * kinds of notification.
 */
public class UINotificationWrapper {

    protected final UINotification notification;

    public UINotificationWrapper(UINotification notification) {
        this.notification = notification;
    }

    public UINotification getNotification() {
        return notification;
    }

    public String getObjectImagePath() {
        return "ui/images/notifications/warning.png";
    }

    public String getListImagePath() {
        return "ui/images/notifications/warning-small.png";
    }

    /**
     * Dismissal is allowed by default.
     */
    public String getMessage() {
        return getMessage(true);
    }

    /**
     * The HTML-encoded message; a dismiss button follows it when the notification is deletable
     * and the caller allows dismissal.
     */
    public String getMessage(boolean allowDismiss) {
        // The message is encoded before the button markup is added, so only the message text is
        // escaped.
        String msg = HTMLEncoding.encodeHTML(notification.getString());
        if (notification.isDeletable() && allowDismiss) {
            // For an unsaved notification the ID is -1, and the dismiss call is built with that
            // value.
            msg += "<button class=\"notification-dismiss\" onclick=\"dismissNotification(" + notification.getId() + ")\">Dismiss</button>";
        }
        return msg;
    }
}
