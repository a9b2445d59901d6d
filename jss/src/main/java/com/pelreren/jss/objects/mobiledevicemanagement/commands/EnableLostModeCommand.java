/*
 * Represents a lost-mode command and forwards each CRUD call, together with the acting account, to
 * a new EnableLostModeCommandHelper, which does the database work. New commands come from the type
 * constructor and stored ones from a result-set row, while init() supplies the privilege names and
 * display names.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class EnableLostModeCommand extends AbstractCommand {

    /**
     * Constructor
     */
    public EnableLostModeCommand() {
    }

    /**
     * Constructor
     */
    public EnableLostModeCommand(MDMCapableType mdmType) {
        super(MDMCommand.EnableLostMode, mdmType);
    }

    /**
     * Builds the command from the current row of the commands table.
     */
    public EnableLostModeCommand(ResultSet rs) throws SQLException {
        // Adds no columns of its own; the cursor must already sit on the wanted row when the
        // parent reads it.
        super(rs);
    }

    protected void init() {
        //privileges
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";

        humanReadableName = "Mobile Device Enable Lost Mode Command";
        humanReadableNamePlural = "Mobile Device Enable Lost Mode Commands";

    }

    public boolean create(Account user) {
        return (new EnableLostModeCommandHelper()).create(this, user);
    }

    public CRUDObject read(Account user) {
        // Returns the object the helper loads for this command's ID.
        return (new EnableLostModeCommandHelper()).read(getId(), user);
    }


    public boolean update(Account user) {
        return (new EnableLostModeCommandHelper()).update(this, user);
    }


    public boolean delete(Account user) {
        return (new EnableLostModeCommandHelper()).delete(this, user);
    }
}
