/*
 * Holds a profile-install command and the configuration profile it carries, and builds on
 * MobileDeviceManagementCommand rather than AbstractCommand. Both constructors set the command
 * kind. create hands the command to InstallProfileCommandHelper, which queues it instead of
 * inserting a row.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.user.Account;

public class InstallProfileCommand extends MobileDeviceManagementCommand {

    private IOSConfigurationProfile configurationProfile;


    /**
     * Constructor
     */
    public InstallProfileCommand() {
        setCommand(MDMCommand.InstallProfile);
    }

    /**
     * Constructor
     */
    public InstallProfileCommand(MDMCapableType mdmType) {
        super(mdmType);
        setCommand(MDMCommand.InstallProfile);
    }

    public boolean create(Account user) {
        // The acting account is not passed on; the result depends only on the queueing outcome.
        return (new InstallProfileCommandHelper()).create(this);
    }

    public IOSConfigurationProfile getConfigurationProfile() {
        return configurationProfile;
    }

    public void setConfigurationProfile(IOSConfigurationProfile newConfigurationProfile) {
        this.configurationProfile = newConfigurationProfile;
    }
}
