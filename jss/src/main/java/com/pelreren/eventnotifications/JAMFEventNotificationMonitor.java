package com.pelreren.eventnotifications;

import com.pelreren.eventnotifications.events.EventType;

/**
 * A listener for the events that the server announces. Monitors are found through
 * {@link java.util.ServiceLoader} at start-up or registered by the server itself; the
 * notification centre asks {@link #isRegisteredForEvent} before it hands an event over.
 */
public interface JAMFEventNotificationMonitor
{
    /**
     * Called once for each event the monitor is registered for.
     *
     * @param param the event with its information map
     * @return the monitor's answer, or null when it has none. Answers are read only for events
     * whose {@link EventType#isResponseRespected()} is true.
     */
    JAMFEventNotificationMonitorResponse eventOccurred(JAMFEventNotificationParameter param);

    /**
     * Return true only for identifiers this monitor handles; answering false keeps eventOccurred
     * from being called for that event.
     */
    boolean isRegisteredForEvent(EventType.EventTypeIdentifier e);
}
