package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.exceptions.mdm.PrestageNotFoundException;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.PrestageAccountSettings;
import com.pelreren.jss.objects.streamlinedenrollment.PrestageAccountSettingsHelper;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.utils.CollectionUtils;

import org.apache.log4j.Logger;

/**
 * This class is responsible for sending Prestage commands to the computer devices
 */
public class MDMComputerPrestageCommands implements MDMPrestageCommandsInterface {
    private static Logger jamfLog = Logger.getLogger(MDMComputerPrestageCommands.class);

    // Device that will receive the commands
    private ComputerShell device;
    private PrestageAccountSettingsHelper prestageAccountSettingsHelper;

    // Prestage and account settings
    private DeviceEnrollmentPrestage prestage = null;
    private PrestageAccountSettings prestageAccountSettings = null;

    /**
     * The device is cast without a check, so a device that is not a ComputerShell fails with
     * ClassCastException. A missing prestage is raised from this constructor, before any command
     * is queued.
     */
    public MDMComputerPrestageCommands(Object mdmDevice) throws PrestageNotFoundException {
        this.device = (ComputerShell) mdmDevice;
        //Instantiate the prestage account settings helper
        prestageAccountSettingsHelper = PrestageAccountSettingsHelper.getInstance();
        //Instantiate the prestage
        prestage = readPrestage();
        //Instantiate the account settings of the prestage
        prestageAccountSettings = readPrestageAccountSettings();
    }


    private ComputerPrestage readPrestage() throws PrestageNotFoundException {
        ComputerPrestage computerPrestage = null;
        // Get the prestage assignment for this device
        Object enrollment = EnrollmentAssociationHelper.readAssociation(this.device);
        // If the prestage assignment is not of type ComputerPrestage then there is no prestage assignment.
        // If there is no prestage assignment throw PrestageNotFound exception to notify caller.
        if (enrollment != null && enrollment instanceof ComputerPrestage) {
            computerPrestage = (ComputerPrestage) enrollment;
        } else {
            throw new PrestageNotFoundException(device);
        }
        return computerPrestage;
    }

    @Override
    public void sendPrestageCommands() {
        // The setup configuration command is queued before the profile installs. A
        // PrestageNotFoundException from either call stops the rest.
        try {
            //Send the setup configuration command
            sendSetupConfigurationCommand();
            //Send profile install commands
            sendInstallProfileCommands();
        } catch (PrestageNotFoundException e) {
            jamfLog.error("Failed to find prestage: " + e);
        }
    }

    /**
     * This method is responsible for instantiating the prestage account settings object
     *
     * @return null or the prestage account settings
     */
    private PrestageAccountSettings readPrestageAccountSettings() {
        // This runs after readPrestage in the constructor and depends on prestage being set first.
        return prestageAccountSettingsHelper.read(prestage);
    }

    /**
     * This method is responsible for sending the setup configuration command to the computer device
     */
    private void sendSetupConfigurationCommand() throws PrestageNotFoundException {
        // With no account settings, the setup configuration command is skipped, but the profile
        // installs below still run.
        if (prestageAccountSettings == null) {
            return;
        }

        if (prestageAccountSettings.shouldSendAccountSettings()) {
            MobileDeviceManagementCommand setupConf = new MobileDeviceManagementCommand(device.getMDMCapableType());
            setupConf.setCommand(MDMCommand.SetupConfiguration);
            MDMHelper.addToQueue(setupConf, CollectionUtils.linkedListWithObjects(new ComputerShell[]{device}),-1);
        }
    }

    private void sendInstallProfileCommands() throws PrestageNotFoundException {
        ConfigurationProfile profile;

        //Send the configuration profiles for binding the user account
        if (!prestage.getDirectoryBindings().isEmpty()) {
            profile = prestage.getDirectoriesConfigurationProfile();
            MDMHelper.installProfile(profile, CollectionUtils.linkedListWithObjects(new ComputerShell[]{device}), -1);
        }

        //Send the configuration profiles for passcodes
        if (prestage.getPasscode() != null) {
            profile = prestage.getPasscodeConfigurationProfile();
            MDMHelper.installProfile(profile, CollectionUtils.linkedListWithObjects(new ComputerShell[]{device}), -1);
        }
    }
}
