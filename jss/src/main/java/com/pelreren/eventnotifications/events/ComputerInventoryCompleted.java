/*
 * Event raised with a ComputerEventShell as its event object; monitors run without the server
 * waiting for their responses.
 */
package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.ComputerEventShell;

/**
 * A computer submitted its inventory.
 */
public class ComputerInventoryCompleted extends EventType
{
    public ComputerInventoryCompleted(ComputerEventShell computer)
    {
        super(EventTypeIdentifier.ComputerInventoryCompleted, computer);
    }
}
