package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Helper that loads StopMirroringCommand rows by id; the other CRUD operations are inherited.
 */
public class StopMirroringCommandHelper extends AbstractCommandHelper<StopMirroringCommand>
{
    private final static Logger jamfLog = Logger.getLogger(StopMirroringCommandHelper.class);

    public StopMirroringCommandHelper()
    {
        // Template instance that fixes the command type for the base class.
        super( new StopMirroringCommand() );
    }

    /**
     * Loads the command with the given id from the mobile_device_management_commands table.
     * 
     * @param id
     *            The id of the command to load.
     * @return The command, or null if none was found or the query failed.
     */
    @Override
    protected  StopMirroringCommand read( int id )
    {
        StopMirroringCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // prepare statement
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_BY_ID );
            ps.setInt( 1, id );
            rs = DataSource.executeQuery( ps );

            // If several rows matched, the last one is kept. If none did, the result is null.
            while( rs.next() )
            {
                object = new StopMirroringCommand( rs );
            }

        }
        catch( Exception e )
        {
            jamfLog.error( e, e );
        }
        finally
        {
            // The resources are released on both the success path and the error path.
            DataSource.closeResultSet( ps, rs );
        }

        return object;
    }
 
}
