/*
 * Represents a security information request command whose privilege names are taken from a
 * DeviceInformationCommand instead of being assigned here. Each CRUD call is forwarded to a new
 * SecurityInformationCommandHelper. It reports TYPE_SECURITY_INFO_COMMAND as its object type, and
 * its valid-after time is the moment it is asked.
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

public class SecurityInformationCommand extends AbstractCommand
{
    public SecurityInformationCommand()
    {
    }

    public SecurityInformationCommand(MDMCapableType mdmType)
    {
        super(MDMCommand.SecurityInfo, mdmType);
    }

    public SecurityInformationCommand(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    @Override
    protected void init()
    {
        // Privileges come from a DeviceInformationCommand rather than from fields set in this
        // method, so they follow whatever that class defines.
        setInheritPrivilegesFromObject( new DeviceInformationCommand() );

        humanReadableName = "Mobile Device Information Request Command";
        humanReadableNamePlural = "Mobile Device Information Request Commands";
    }

    @Override
    public boolean create( Account user )
    {
        return new SecurityInformationCommandHelper().create( this, user );
    }

    @Override
    public SecurityInformationCommand read( Account user )
    {
        // Declared to return SecurityInformationCommand, so callers get the concrete type without
        // a cast.
        return new SecurityInformationCommandHelper().read( getID(), user );
    }

    @Override
    public boolean update( Account user )
    {
        return new SecurityInformationCommandHelper().update( this, user );
    }

    @Override
    public boolean delete( Account user )
    {
        return new SecurityInformationCommandHelper().delete( this, user );
    }

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_SECURITY_INFO_COMMAND;
	}
	
	@Override
	public GregorianCalendar getCommandValidAfter()
	{
		// The valid-after time is recomputed from DateUtils.now() on every call rather than kept
		// in a field, so two calls a moment apart give different calendars.
		return DateUtils.getGCFromEpoch( DateUtils.now() );
	}
}
