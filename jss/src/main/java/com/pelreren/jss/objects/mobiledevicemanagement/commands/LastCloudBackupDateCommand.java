/*
 * Represents a request for a device's last cloud backup date and forwards create, read, update and
 * delete, with the acting account, to a new LastCloudBackupDateCommandHelper. Like the
 * installed-application request, it borrows its privileges from DeviceInformationCommand and uses
 * the generic information-request display names. Its valid-after date is always the current time.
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

public class LastCloudBackupDateCommand extends AbstractCommand {

    /**
     * Constructor
     */
    public LastCloudBackupDateCommand() {
    }

    /**
     * Constructor
     */
    public LastCloudBackupDateCommand(MDMCapableType mdmType) {
        super(MDMCommand.LastCloudBackupDate, mdmType);
    }

    /**
     * Builds the command from the current row of the commands table.
     */
    public LastCloudBackupDateCommand(ResultSet rs) throws SQLException {
        // Adds no columns of its own to what the parent reads from the current row.
        super(rs);
    }

    protected void init() {
        //privileges
        setInheritPrivilegesFromObject(new DeviceInformationCommand());

        humanReadableName = "Mobile Device Information Request Command";
        humanReadableNamePlural = "Mobile Device Information Request Commands";
    }

    public boolean create(Account user) {
        return (new LastCloudBackupDateCommandHelper()).create(this, user);
    }

    public LastCloudBackupDateCommand read(Account user) {
        return (new LastCloudBackupDateCommandHelper()).read(getID(), user);
    }

    public boolean update(Account user) {
        return (new LastCloudBackupDateCommandHelper()).update(this, user);
    }

    public boolean delete(Account user) {
        return (new LastCloudBackupDateCommandHelper()).delete(this, user);
    }

    public int getObjectID() {
        // Fixed type constant for this command kind, not the stored row ID.
        return ObjectConstants.TYPE_LAST_CLOUD_BACKUP_DATE_COMMAND;
    }

    public GregorianCalendar getCommandValidAfter() {
        // Recomputed from the current time on each call.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }
}
