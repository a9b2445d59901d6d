/*
 * A subclass of UINotificationWrapper that adds no members; its constructor passes the
 * notification straight to the base wrapper.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationWrapper;

public class DEPNotificationWrapper extends UINotificationWrapper {

    public DEPNotificationWrapper(UINotification notification) {
        super(notification);
    }
}
