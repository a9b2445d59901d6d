/*
 * Lists the delivery states of an Apple push notification: pending, sent, failed.
 */
package com.pelreren.jss.pushnotification;

public enum ApplePushNotificationStatus {

    PENDING,
    SENT,
    FAILED

}
