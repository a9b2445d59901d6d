/*
 * Differs from Notification only in the object type id it reports; the ResultSet constructor
 * reuses the parent's column mapping.
 */
package com.pelreren.jss.objects.messaging.notifications;

import com.pelreren.jss.objects.ObjectConstants;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MessageNotification extends Notification {

    public MessageNotification() {}

    public MessageNotification(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_MESSAGE_NOTIFICATION;
    }
}
