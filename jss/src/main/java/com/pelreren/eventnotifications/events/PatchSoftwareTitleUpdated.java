package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.PatchSoftwareTitleEventShell;

/**
 * A patch software title got a new version.
 */
public class PatchSoftwareTitleUpdated extends EventType
{
    public PatchSoftwareTitleUpdated(PatchSoftwareTitleEventShell softwareTitle)
    {
        // The software title shell is the whole event object; nothing else travels.
        super(EventTypeIdentifier.PatchSoftwareTitleUpdated, softwareTitle);
    }
}
