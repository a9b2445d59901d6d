/*
 * Represents a validate-applications command record, tagged with MDMCommand.ValidateApplications
 * by its MDMCapableType constructor, with empty privilege names and display names set in init.
 * Create, read, update and delete each build a new ValidationApplicationsCommandHelper and pass
 * either this object or its id along with the acting account.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ValidationApplicationsCommand extends AbstractCommand
{
    public ValidationApplicationsCommand()
    {
    }

    public ValidationApplicationsCommand(MDMCapableType mdmType)
    {
        super(MDMCommand.ValidateApplications, mdmType);
    }

    public ValidationApplicationsCommand(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    @Override
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";

        humanReadableName = "Mobile Device Validate Appliations Command";
        humanReadableNamePlural = "Mobile Device Validate Appliations Commands";
    }

    
    @Override
    public boolean create( Account user )
    {
        return new ValidationApplicationsCommandHelper().create( this, user );
    }
    
    @Override
    public  CRUDObject read(Account user) {
    	// Only the value of getId is handed on with the account, so other fields of this object do
    	// not affect what is loaded.
    	return new ValidationApplicationsCommandHelper().read(getId(), user);
    }
    
    @Override
    public boolean update( Account user )
    {
        return new ValidationApplicationsCommandHelper().update( this, user );
    }
    
    @Override
    public boolean delete( Account user )
    {
        return new ValidationApplicationsCommandHelper().delete( this, user );
    }
 
}
