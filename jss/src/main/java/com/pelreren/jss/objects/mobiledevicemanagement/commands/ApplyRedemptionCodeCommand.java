/*
 * Models a command that applies a redemption code for an app, carrying an app id next to the
 * shared command fields. Each create, read, update or delete call builds a new
 * ApplyRedemptionCodeCommandHelper and hands itself to it. The app id is kept in the profile_id
 * column, both when loaded from a row and when the helper writes it.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Represents an APPLY REDEMPTION CODE command.
 */
public class ApplyRedemptionCodeCommand extends AbstractCommand
{
    /**
     * Stays -1 when the no-arg or ResultSet constructor meets no value to set.
     */
    private int appId = -1;

    public ApplyRedemptionCodeCommand()
    {
        super();
    }

    public ApplyRedemptionCodeCommand(MDMCapableType mdmType, int appId)
    {
        super(MDMCommand.ApplyRedemptionCode, mdmType);
        // The base constructor has already fixed the command enum and a fresh UUID before the app
        // id is set.
        setAppId(appId);
    }

    public ApplyRedemptionCodeCommand(ResultSet rs) throws SQLException
    {
        super(rs);
        setAppId(rs.getInt("profile_id"));
    }

    @Override
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead  = "";
        privilegeUpdate  = "";
        privilegeDelete  = "";
        humanReadableName = "Apply Redemption Code Command";
        humanReadableNamePlural = "Apply Redemption Code Commands";
    }

    @Override
    public boolean create(Account user)
    {
        return new ApplyRedemptionCodeCommandHelper().create(this, user);
    }

    @Override
    public ApplyRedemptionCodeCommand read(Account user)
    {
        // Returns a new object loaded from the row with this command's id, or null if none
        // matches; this instance is not changed.
        return new ApplyRedemptionCodeCommandHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new ApplyRedemptionCodeCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new ApplyRedemptionCodeCommandHelper().delete(this, user);
    }

    public int getAppId()
    {
        return appId;
    }

    public void setAppId(int appId)
    {
        this.appId = appId;
    }
}
