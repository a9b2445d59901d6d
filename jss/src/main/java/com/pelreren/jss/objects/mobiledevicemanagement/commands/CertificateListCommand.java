/*
 * Models the MDM CertificateList command. Each create, read, update and delete call goes to a new
 * CertificateListCommandHelper. Privileges are copied from a DeviceInformationCommand, and the
 * display names set in init are the device information request names. Its valid-after time is
 * always the current moment.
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

public class CertificateListCommand extends AbstractCommand {

    /**
     * Leaves the command and MDM type unset; the helper uses such an instance as its prototype.
     */
    public CertificateListCommand() {

    }

    public CertificateListCommand(MDMCapableType mdmType) {
        super(MDMCommand.CertificateList, mdmType);
    }

    public CertificateListCommand(ResultSet rs) throws SQLException{
        super(rs);

    }

    /**
     * Privileges follow whatever a new DeviceInformationCommand carries, so changing that class
     * changes who may use this one.
     */
    protected void init() {
        setInheritPrivilegesFromObject(new DeviceInformationCommand());
        humanReadableName = "Mobile Device Information Request Command";
        humanReadableNamePlural = "Mobile Device Information Request Commands";
    }

    public boolean create(Account user) {
        return new CertificateListCommandHelper().create(this, user);
    }

    public CertificateListCommand read(Account user) {
        return new CertificateListCommandHelper().read(getID(), user);
    }

    public boolean update(Account user) {
        return new CertificateListCommandHelper().update(this, user);
    }

    public boolean delete(Account user) {
        return new CertificateListCommandHelper().delete(this, user);
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_CERTIFICATE_LIST_COMMAND;
    }

    /**
     * Computed on each call, so every call returns the time at that call and nothing is stored.
     */
    public GregorianCalendar getCommandValidAfter() {
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }




}
