/*
 * Creates profile-install commands by queueing them through MDMHelper; read returns null for every
 * id.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;

public class InstallProfileCommandHelper extends AbstractCommandHelper<InstallProfileCommand> {

    /**
     * Constructor
     */
    public InstallProfileCommandHelper() {
        super(new InstallProfileCommand());
    }

    protected boolean create(InstallProfileCommand command) {
        // Succeeds when the queue call returns at least one entry; an empty result gives false.
        return MDMHelper.addToQueue(command, command.getAppleMdmCapable(), -1).size() > 0;
    }

    protected InstallProfileCommand read(int id) {
        return null;
    }

}
