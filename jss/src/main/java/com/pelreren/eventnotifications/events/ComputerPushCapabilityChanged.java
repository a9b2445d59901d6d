package com.pelreren.eventnotifications.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;
import com.pelreren.eventnotifications.shellobjects.ComputerEventShell;

/**
 * A computer gained (on a push token update) or lost (on unmanage or delete) the ability to get
 * MDM push notifications. The event is its own event object.
 */
public class ComputerPushCapabilityChanged extends EventType implements JAMFEventObject
{
    private final ComputerEventShell computer;
    /**
     * True when the computer gained push capability, false when it lost it.
     */
    private final boolean pushCapable;

    public ComputerPushCapabilityChanged(ComputerEventShell computer, boolean pushCapable)
    {
        // The superclass field stays null; the override below returns this event instead.
        super(EventTypeIdentifier.ComputerPushCapabilityChanged, null);
        this.computer = computer;
        this.pushCapable = pushCapable;
    }

    /**
     * Stops serializers from following the getter back into the same object.
     */
    @JsonIgnore
    @Override
    public JAMFEventObject getEventObject()
    {
        return this;
    }

    public ComputerEventShell getComputer()
    {
        return computer;
    }

    public boolean isPushCapable()
    {
        return pushCapable;
    }
}
