package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.JSSEventShell;

/**
 * The web application is shutting down.
 */
public class JSSShutdown extends EventType
{
    public JSSShutdown(JSSEventShell jss)
    {
        // The server description is the whole event object.
        super(EventTypeIdentifier.JSSShutdown, jss);
    }
}
