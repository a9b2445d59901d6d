/*
 * Queues delete-user commands and reports whether any queue entries came back; reading a command
 * back by ID yields null.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands.shared;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommandHelper;
import com.pelreren.jss.objects.user.Account;

public class DeleteUserCommandHelper extends AbstractCommandHelper<DeleteUserCommand> {

    public DeleteUserCommandHelper() {
        super(new DeleteUserCommand());
    }

    @Override
    public boolean create(DeleteUserCommand command, Account user) {
        // True only when addToQueue returns a non-empty collection; for example, a command with no
        // devices gives false. The account argument is not consulted.
        return MDMHelper.addToQueue(command, command.getDevices(), -1).size() > 0;
    }

    @Override
    protected DeleteUserCommand read(int ID) {
        return null;
    }

}
