package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * A request for a SCEP challenge password, with the event object of the device it is for when
 * there is one.
 */
public class SCEPChallengeRequestShell implements JAMFEventObject
{
    /**
     * Fixed at construction; there is no setter.
     */
    private final JAMFEventObject device;

    /**
     * No device: getDevice then returns null.
     */
    public SCEPChallengeRequestShell()
    {
        this(null);
    }

    public SCEPChallengeRequestShell(JAMFEventObject device)
    {
        this.device = device;
    }

    public JAMFEventObject getDevice()
    {
        return device;
    }
}
