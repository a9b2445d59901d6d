package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.InstallProfileEventShell;

/**
 * A configuration profile is about to be sent to a device. The server waits for the monitors: a
 * monitor that answers with a non-empty String replaces the profile's payload with it.
 */
public class InstallProfile extends EventType
{
    public InstallProfile(InstallProfileEventShell profile)
    {
        super(EventTypeIdentifier.InstallProfile, profile);
    }

    @Override
    public boolean isResponseRespected()
    {
        return true;
    }
}
