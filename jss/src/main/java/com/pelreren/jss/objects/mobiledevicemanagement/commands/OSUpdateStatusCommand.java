/*
 * Defines the OS update status MDM command with all four privilege names empty. Each CRUD call
 * builds a new OSUpdateStatusCommandHelper and passes it this command, or its ID, together with
 * the user.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OSUpdateStatusCommand extends AbstractCommand {

    /**
     * The no-argument form is what OSUpdateStatusCommandHelper passes to its base as a template.
     */
    public OSUpdateStatusCommand() {
    }

    public OSUpdateStatusCommand(MDMCapableType mdmType) {
        // Fixes the command kind as OSUpdateStatus for the given device type.
        super(MDMCommand.OSUpdateStatus, mdmType);
    }

    public OSUpdateStatusCommand(ResultSet rs) throws SQLException {
        // Fills the fields from the current result set row; the helper's read uses this for each
        // matching row.
        super(rs);
    }

    @Override
    protected void init() {
        //anyone can check the status of their commands, by default
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "OS Update Status Command";
        // The plural display name is the same text as the singular.
        humanReadableNamePlural = "OS Update Status Command";
    }

    @Override
    public boolean create(Account user) {
        return new OSUpdateStatusCommandHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // Looks up by this object's stored ID, so the ID must be set before calling.
        return new OSUpdateStatusCommandHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new OSUpdateStatusCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new OSUpdateStatusCommandHelper().delete(this, user);
    }
}
