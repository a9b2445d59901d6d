package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;

/**
 * A push notification was sent to any kind of device.
 */
public class PushSent extends EventType
{
    public PushSent(GenericEventShell pushTarget)
    {
        // The target is known only by its name and id.
        super(EventTypeIdentifier.PushSent, pushTarget);
    }
}
