/*
 * Something that can be sent a check-in push and that names its command queue entry.
 */
package com.pelreren.jss.pushnotification;

public interface PushCapableEndpoint {

    public PushNotification<?, ?> getCheckInNotification();
    public CommandQueueInformation getCommandQueueInformation();

}
