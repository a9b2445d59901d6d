/*
 * Event raised with a JSSEventShell as its event object; monitor responses are not read.
 */
package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.JSSEventShell;

/**
 * The web application finished starting.
 */
public class JSSStartup extends EventType
{
    public JSSStartup(JSSEventShell jss)
    {
        super(EventTypeIdentifier.JSSStartup, jss);
    }
}
