/*
 * A log-out-user command that can only be created: read returns null, update and delete return
 * false, and create goes to LogOutUserCommandHelper without passing the account on.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.util.GregorianCalendar;

public class LogOutUserCommand extends AbstractCommand {
    public LogOutUserCommand(MDMCapableType mdmType) {
        super(MDMCommand.LogOutUser, mdmType);
    }

    public LogOutUserCommand() {
        // This constructor does not go through the base (command, type) constructor, so it sets
        // the command itself and no MDM type is given.
        setCommand(MDMCommand.LogOutUser);
    }

    @Override
    public boolean create(Account user) {
        // Uses the single-argument create inherited from AbstractCommandHelper, so the user
        // argument is dropped.
        return (new LogOutUserCommandHelper()).create(this);
    }

    @Override
    public CRUDObject read(Account user) {
        return null;
    }

    @Override
    public boolean update(Account user) {
        return false;
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }

    @Override
    public GregorianCalendar getCommandValidAfter() {
        // The command is valid from the time of each call.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }
}
