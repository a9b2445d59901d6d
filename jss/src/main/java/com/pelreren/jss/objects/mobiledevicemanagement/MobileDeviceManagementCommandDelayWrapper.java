package com.pelreren.jss.objects.mobiledevicemanagement;

/**
 * A command to queue together with the delay, in seconds, before it becomes valid.
 */
public class MobileDeviceManagementCommandDelayWrapper
{
    /**
     * The command to queue, kept as given.
     */
    private final MobileDeviceManagementCommand command;
    /**
     * Delay in seconds before the command becomes valid; no range is checked here.
     */
    private final int delay;

    public MobileDeviceManagementCommandDelayWrapper(MobileDeviceManagementCommand command, int delay)
    {
        this.command = command;
        this.delay = delay;
    }

    public MobileDeviceManagementCommand getCommand()
    {
        return command;
    }

    public int getDelay()
    {
        return delay;
    }
}
