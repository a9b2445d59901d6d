/*
 * Represents a provisioning-profile install command. It holds the profile's ID in memory and sends
 * each CRUD call, with the acting account, to a new InstallProvisioningProfileCommandHelper.
 * init() supplies its privilege and display names, and getObjectID reports a fixed type constant
 * distinct from the row ID.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class InstallProvisioningProfileCommand extends AbstractCommand {

    /**
     * Defaults to 0 until set through its setter.
     */
    private int provisioningProfileId;

    /**
     * Constructor
     */
    public InstallProvisioningProfileCommand() {
    }

    public InstallProvisioningProfileCommand(MDMCapableType mdmType) {
        super(MDMCommand.InstallProvisioningProfile, mdmType);
    }

    public InstallProvisioningProfileCommand(ResultSet rs) throws SQLException {
        // Takes all its fields from the parent's reading of the current row.
        super(rs);
    }

    protected void init() {
        //privileges
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";

        humanReadableName = "Mobile Device Install Provisioning Profile Command";
        humanReadableNamePlural = "Mobile Device Install Provisioning Profile Commands";

    }

    public boolean create(Account user) {
        return (new InstallProvisioningProfileCommandHelper()).create(this, user);
    }

    public InstallProvisioningProfileCommand read(Account user) {
        // Looks the command up again through the helper by this instance's ID.
        return (new InstallProvisioningProfileCommandHelper()).read(getID(), user);
    }

    public boolean update(Account user) {
        return (new InstallProvisioningProfileCommandHelper()).update(this, user);
    }

    public boolean delete(Account user) {
        return (new InstallProvisioningProfileCommandHelper()).delete(this, user);
    }
    
    public int getProvisioningProfileId() {
        return provisioningProfileId;
    }

    public void setProvisioningProfileId(int provisioningProfileId) {
        this.provisioningProfileId = provisioningProfileId;
    }

    public int getObjectID() {
        // Type constant for this command kind, not the database ID.
        return ObjectConstants.TYPE_INSTALL_PROVISING_PROFILE_COMMAND;
    }

}
