package com.pelreren.eventnotifications.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;
import com.pelreren.eventnotifications.shellobjects.ComputerEventShell;

/**
 * A computer checked in for policies. The event is its own event object, so the trigger and user
 * go out with the computer.
 */
public class ComputerCheckIn extends EventType implements JAMFEventObject
{
    private final ComputerEventShell computer;
    private final String trigger;
    private final String username;

    public ComputerCheckIn(ComputerEventShell computer, String trigger, String username)
    {
        // Null goes to the superclass because getEventObject is overridden to return this event.
        super(EventTypeIdentifier.ComputerCheckIn, null);
        this.computer = computer;
        this.trigger = trigger;
        this.username = username;
    }

    /**
     * Ignored so that serializing the event does not follow this getter back into the same object
     * and recurse.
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

    public String getTrigger()
    {
        return trigger;
    }

    public String getUsername()
    {
        return username;
    }
}
