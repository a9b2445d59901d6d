package com.pelreren.jss.eventnotification.eventobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * This interface is implemented by <i>Notifiable</i> objects that can provide a DTO used to represent said object
 * during a webhook notification.
 *
 * @param <T> {@link JAMFEventObject} instance representing the subject of a webhook notification event
 */
public interface EventNotificationSubject<T extends JAMFEventObject> {

    /**
     * @return {@link JAMFEventObject} instance representing the subject of this object
     */
    T getEventObject();
}
