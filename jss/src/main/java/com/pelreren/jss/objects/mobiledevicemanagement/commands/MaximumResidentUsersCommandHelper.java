/*
 * Binds MaximumResidentUsersCommand to AbstractCommandHelper; its by-id read loads nothing and
 * returns null.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

public class MaximumResidentUsersCommandHelper extends AbstractCommandHelper<MaximumResidentUsersCommand> {

    public MaximumResidentUsersCommandHelper() {
        // Gives the base class a blank command instance to work from.
        super(new MaximumResidentUsersCommand());
    }

    @Override
    protected MaximumResidentUsersCommand read(int id) {
        return null;
    }
}
