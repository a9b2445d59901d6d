package com.pelreren.jss.mdm.actions;

/**
 * Implementations queue their commands themselves, and nothing is returned to the caller.
 */
public interface MDMPrestageCommandsInterface {
    /**
     * This method is responsible for sending MDM pre-stage commands to desired devices in the queue
     */
    void sendPrestageCommands();
}
