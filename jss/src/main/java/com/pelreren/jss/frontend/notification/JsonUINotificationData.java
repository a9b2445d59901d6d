package com.pelreren.jss.frontend.notification;

/**
 * Data a notification carries as JSON in place of a message text.
 */
public interface JsonUINotificationData {
}
