/*
 * Represents a request for the installed application list and sends each CRUD call to a new
 * InstalledApplicationListCommandHelper. It takes its privileges from DeviceInformationCommand,
 * shares that command's display names, and reports the current time as its valid-after date.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class InstalledApplicationListCommand extends AbstractCommand {

    /**
     * Constructor
     */
    public InstalledApplicationListCommand() {
    }

    /**
     * Constructor
     */
    public InstalledApplicationListCommand(MDMCapableType mdmType) {
        super(MDMCommand.InstalledApplicationList, mdmType);
    }

    /**
     * Builds the command from the current row of the commands table.
     */
    public InstalledApplicationListCommand(ResultSet rs) throws SQLException {
        super(rs);
    }

    protected void init() {
        //privileges
        setInheritPrivilegesFromObject(new DeviceInformationCommand());

        // These names match the information request wording, so this command appears under the
        // same label.
        humanReadableName = "Mobile Device Information Request Command";
        humanReadableNamePlural = "Mobile Device Information Request Commands";

    }

    public boolean create(Account user) {
        return (new InstalledApplicationListCommandHelper()).create(this, user);
    }

    public InstalledApplicationListCommand read(Account user) {
        return (new InstalledApplicationListCommandHelper()).read(getID(), user);
    }

    public boolean update(Account user) {
        return (new InstalledApplicationListCommandHelper()).update(this, user);
    }

    public boolean delete(Account user) {
        return (new InstalledApplicationListCommandHelper()).delete(this, user);
    }

    public int getObjectID() {
        // Type constant for this command kind, separate from getID().
        return ObjectConstants.TYPE_INSTALLED_APPLICATION_LIST_COMMAND;
    }

    public GregorianCalendar getCommandValidAfter() {
        // Returns the time of each call, not a stored date.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }

}
