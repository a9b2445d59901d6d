/*
 * Queues schedule OS update commands through MDMHelper; reading by ID returns null.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;

public class ScheduleOSUpdateCommandHelper extends AbstractCommandHelper<ScheduleOSUpdateCommand> {

    public ScheduleOSUpdateCommandHelper() {
        super(new ScheduleOSUpdateCommand());
    }

    @Override
    protected ScheduleOSUpdateCommand read(int id) {
        return null;
    }

    @Override
    protected boolean create(ScheduleOSUpdateCommand command) {
        // Returns true only when addToQueue gives back a non-empty result.
        return MDMHelper.addToQueue(command, command.getAppleMdmCapable(), -1).size() > 0;
    }

}
