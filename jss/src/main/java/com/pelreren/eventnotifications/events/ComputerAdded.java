/*
 * Event raised for a computer, carrying its ComputerEventShell as the event object; the server
 * does not wait for monitor responses.
 */
package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.ComputerEventShell;

/**
 * A computer was enrolled or created.
 */
public class ComputerAdded extends EventType
{
    public ComputerAdded(ComputerEventShell computer)
    {
        super(EventTypeIdentifier.ComputerAdded, computer);
    }
}
