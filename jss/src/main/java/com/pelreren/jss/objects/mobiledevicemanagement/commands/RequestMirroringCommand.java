/*
 * Defines the request mirroring MDM command. Its privilege names are empty and CRUD goes through a
 * new RequestMirroringCommandHelper. The privilege it requires depends on device type: iPhone
 * commands need the mobile device mirroring privilege, and any other type gets null.
 * getCommandValidAfter returns the current time, so the command is valid from the moment it is
 * asked.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class RequestMirroringCommand extends AbstractCommand {

    public RequestMirroringCommand() {
    }


    public RequestMirroringCommand(MDMCapableType mdmType) {
        super(MDMCommand.RequestMirroring, mdmType);
    }

    public RequestMirroringCommand(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected void init() {
        // All four privilege names are empty; the type-based requirement is expressed by the
        // getPrivilege override instead.
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Mobile Device Request Mirroring Command";
        humanReadableNamePlural = "Mobile Device Request Mirroring Commands";
    }

    @Override
    public CRUDObject read(Account user) {
        // Reads by this object's stored ID, so the ID must be set first.
        return new RequestMirroringCommandHelper().read(getID(), user);
    }

    @Override
    public boolean create(Account user) {
        return new RequestMirroringCommandHelper().create(this, user);
    }

    @Override
    public boolean update(Account user) {
        return new RequestMirroringCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new RequestMirroringCommandHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        // Reports the request mirroring type constant in place of the parent's value.
        return ObjectConstants.TYPE_REQUEST_MIRRORING_COMMAND;
    }

    @Override
    public Privilege getPrivilege() {
        // Only iPhone is matched here; every other MDMCapableType value returns null.
        if (getMdmType() == MDMCapableType.iPhone) {
            return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_MIRRORING;
        } else {
            return null;
        }
    }

    @Override
    public GregorianCalendar getCommandValidAfter() {
        // Built from DateUtils.now() on each call, so the value is never fixed at creation time.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }
}
