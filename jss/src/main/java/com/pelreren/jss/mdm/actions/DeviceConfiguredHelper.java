package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.exceptions.mdm.PrestageNotFoundException;
import com.pelreren.jss.mdm.actions.requests.TokenUpdate;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.CollectionUtils;

import org.apache.log4j.Logger;

/**
 * Coordinates the awaiting-configuration record for one device with the MDM commands sent during
 * prestage enrollment.
 */
public class DeviceConfiguredHelper {
    private static Logger jamfLog = Logger.getLogger(DeviceConfiguredHelper.class);

    private AppleMDMCapable device;
    private DeviceConfigureredRepository repo;

    public DeviceConfiguredHelper(AppleMDMCapable device) {
        this.device = device;
        repo = new DeviceConfigureredRepository();
    }

    /**
     * This method calculates the pre-stage commands that must be sent to the device
     */
    private void calculatePrestageCommands() {
        //Add device configuration queued command
        MobileDeviceManagementCommand deviceConfigured = new MobileDeviceManagementCommand(device.getMDMCapableType());
        deviceConfigured.setCommand(MDMCommand.DeviceConfigured);
        // The DeviceConfigured command is queued before the prestage is looked up, so it is queued
        // even when no prestage is found.
        MDMHelper.addToQueue(deviceConfigured, CollectionUtils.linkedListWithObjects(new AppleMDMCapable[]{device}), -1);

        // Read down the prestage for the device
        MDMPrestageCommandsInterface mdmPrestageCommandsInterface = null;
        if (device.getMDMCapableType() == MDMCapableType.Computer) {
            try {
                mdmPrestageCommandsInterface = new MDMComputerPrestageCommands(device);
            } catch (PrestageNotFoundException e) {
                // A computer with no prestage assignment is only logged, and no prestage commands
                // follow.
                jamfLog.error("Prestage not found for device " + device);
            }
        } else if (device.getMDMCapableType() == MDMCapableType.iPhone) {
            // Device types other than Computer and iPhone get no prestage commands.
            mdmPrestageCommandsInterface = new MDMMobilePrestageCommands(device);
        }

        //Pass the device info down to the prestage helper to process and send out the desired prestage commands
        if (mdmPrestageCommandsInterface != null) {
            mdmPrestageCommandsInterface.sendPrestageCommands();
        }
    }

    /**
     * This method checks to see if this device is awaiting configuration.  If it
     * is it sends the device configuration command down.
     * @return true if the device is not in the awaiting configuration state
     */
    public boolean verifyComplete() {
        // Each failed check queues the full set of prestage commands again, so repeated checks
        // queue repeated commands.
        if (repo.isAwaitingConfiguration(device)) {
            jamfLog.warn("Device " + device.getID() + " failed verify await configuration complete check");
            calculatePrestageCommands();
            return false;
        } else {
            return true;
        }
    }

    /**
     * This short-circuits the awaiting configuration process.  It removes the device from the
     * queue as well as for unmanaged computers sends the DEP quick add package
     */
    public void acknowledgeDeviceConfigured() {
        // The queue entry is removed before the computer lookup, so it is removed even if the
        // lookup or the package send fails.
        repo.removeAwaitingConfiguration(device);
        if (device.getMDMCapableType() == MDMCapableType.Computer) {
            Computer comp = ComputerHelper.lookupDetailedComputer(device.getID());
            if (!comp.isManaged()) {
                TokenUpdate.sendDEPQuickAddPackage(comp);
            }
        }
    }

    /**
     * This method adds the current device into a queue of devices awaiting configuration
     * and sends the pre-stage commands.
     */
    public void awaitConfigured() {
        // The awaiting record is written first, so a later verifyComplete on this device sees it
        // as pending.
        repo.setAwaitsConfiguration(device);
        calculatePrestageCommands();
    }
}
