package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Helper that loads UpdateInventoryCommand rows; the other CRUD steps are inherited.
 */
public class UpdateInventoryCommandHelper extends AbstractCommandHelper<UpdateInventoryCommand>
{
    private final static Logger jamfLog = Logger.getLogger(UpdateInventoryCommandHelper.class);

    public UpdateInventoryCommandHelper()
    {
        // The base class uses this template instance to identify the command type.
        super( new UpdateInventoryCommand() );
    }

    /**
     * Loads the command with the given id from the mobile_device_management_commands table.
     * 
     * @param id
     *            The id of the command to load.
     * @return The command, or null if none was found or the query failed.
     */
    @Override
    protected  UpdateInventoryCommand read( int id )
    {
        UpdateInventoryCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // prepare statement
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_BY_ID );
            ps.setInt( 1, id );
            rs = DataSource.executeQuery( ps );

            // The last matching row wins. No row means the result is null.
            while( rs.next() )
            {
                object = new UpdateInventoryCommand( rs );
            }

        }
        catch( Exception e )
        {
            jamfLog.error( e, e );
        }
        finally
        {
            // Always closes the statement and result set.
            DataSource.closeResultSet( ps, rs );
        }

        return object;
    }
 
}
