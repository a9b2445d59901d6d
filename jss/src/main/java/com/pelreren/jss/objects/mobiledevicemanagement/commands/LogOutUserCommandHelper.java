/*
 * A helper for log-out commands whose read always returns null; creation comes from
 * AbstractCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

public class LogOutUserCommandHelper extends AbstractCommandHelper<LogOutUserCommand> {
    public LogOutUserCommandHelper() {
        super(new LogOutUserCommand());
    }

    @Override
    protected LogOutUserCommand read(int id) {
        return null;
    }
}
