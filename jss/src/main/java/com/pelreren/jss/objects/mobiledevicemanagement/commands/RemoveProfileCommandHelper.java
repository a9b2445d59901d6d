/*
 * Queues remove profile commands through MDMHelper instead of storing rows; reading by ID returns
 * null.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;

public class RemoveProfileCommandHelper extends AbstractCommandHelper<RemoveProfileCommand> {

    public RemoveProfileCommandHelper() {
        super(new RemoveProfileCommand());
    }

    @Override
    public boolean create(RemoveProfileCommand command) {
        // Returns true only when addToQueue gives back a non-empty result; an empty result gives
        // false.
        return MDMHelper.addToQueue(command, command.getAppleMdmCapable(),-1).size() > 0;
    }

    @Override
    protected RemoveProfileCommand read(int id) {
        return null;
    }
}
