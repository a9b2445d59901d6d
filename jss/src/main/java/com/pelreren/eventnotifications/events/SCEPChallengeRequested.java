package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.SCEPChallengeRequestShell;

/**
 * The server needs a SCEP challenge password. The server waits for the monitors and takes the
 * first {@link com.pelreren.eventnotifications.eventobjects.SCEPChallengeResponse} that holds one.
 */
public class SCEPChallengeRequested extends EventType
{
    public SCEPChallengeRequested(SCEPChallengeRequestShell request)
    {
        // The identifier is SCEPChallenge, not SCEPChallengeRequested; webhooks are stored under
        // that name.
        super(EventTypeIdentifier.SCEPChallenge, request);
    }

    @Override
    public boolean isResponseRespected()
    {
        return true;
    }
}
