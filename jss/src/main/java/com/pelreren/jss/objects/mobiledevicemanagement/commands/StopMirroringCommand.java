/*
 * Represents a stop-mirroring command record whose create, read, update and delete each go through
 * a new StopMirroringCommandHelper. Its four privilege names are empty strings, while getPrivilege
 * picks the required privilege from the MDM type: iPhone commands need the mobile device mirroring
 * privilege and every other type yields null. It reports TYPE_STOP_MIRRORING_COMMAND and is valid
 * from the moment it is asked.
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

public class StopMirroringCommand extends AbstractCommand
{
    public StopMirroringCommand()
    {
    }

    public StopMirroringCommand(MDMCapableType mdmType)
    {
        super(MDMCommand.StopMirroring, mdmType);
    }

    public StopMirroringCommand(ResultSet rs) throws SQLException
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

        humanReadableName = "Mobile Device Stop Mirroring Command";
        humanReadableNamePlural = "Mobile Device Stop Mirroring Commands";
    }

    @Override
    public CRUDObject read( Account user )
    {
        return new StopMirroringCommandHelper().read( getID(), user );
    }

    @Override
    public boolean create( Account user )
    {
        return new StopMirroringCommandHelper().create( this, user );
    }

    @Override
    public boolean update( Account user )
    {
        return new StopMirroringCommandHelper().update( this, user );
    }

    @Override
    public boolean delete( Account user )
    {
        return new StopMirroringCommandHelper().delete( this, user );
    }

    @Override
    public int getObjectID() 
    {
    	return ObjectConstants.TYPE_STOP_MIRRORING_COMMAND;
	}
    
    @Override
	public Privilege getPrivilege()
    {
    	// Only iPhone maps to a privilege; a Computer type, any other type or a null type falls
    	// through to null.
    	if( getMdmType() == MDMCapableType.iPhone )
    	{
    		return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_MIRRORING;
    	}
    	
    	return null;
    }
    
	@Override
	public GregorianCalendar getCommandValidAfter()
	{
		// Recomputed per call from DateUtils.now(), so no valid-after value is kept in this class.
		return DateUtils.getGCFromEpoch( DateUtils.now() );
	}
}
