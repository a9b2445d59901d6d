package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.MaximumResidentUsersCommand;
import com.pelreren.jss.utils.CollectionUtils;

/**
 * This class is responsible for installing prestages commands on mobile devices
 */
public class MDMMobilePrestageCommands implements MDMPrestageCommandsInterface {
    private MobileDeviceShell device;

    public MDMMobilePrestageCommands(Object mdmDevice) {
        // The device is cast without a check, so a device that is not a MobileDeviceShell fails
        // here.
        this.device = (MobileDeviceShell) mdmDevice;
    }

    /**
     * This method sends the pre-stage commands to the mobile device
     */
    @Override
    public void sendPrestageCommands() {
        //Send the MaximumResidentUsers command
        sendMaximumResidentUsersCommand();
    }

    private void sendMaximumResidentUsersCommand() {
        MaximumResidentUsersCommand maximumResidentUsersCommand = new MaximumResidentUsersCommand();
        MDMHelper.addToQueue(maximumResidentUsersCommand, CollectionUtils.linkedListWithObjects(new MobileDeviceShell[]{device}), -1);
    }}
