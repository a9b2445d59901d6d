package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Helper that loads ValidationApplicationsCommand rows; the other operations come from
 * AbstractCommandHelper.
 */
public class ValidationApplicationsCommandHelper extends AbstractCommandHelper<ValidationApplicationsCommand>
{
    private final static Logger jamfLog = Logger.getLogger(ValidationApplicationsCommandHelper.class);

    public ValidationApplicationsCommandHelper()
    {
        // This blank instance only fixes the command type for the base class.
        super( new ValidationApplicationsCommand() );
    }

    /**
     * Loads the command with the given id from the mobile_device_management_commands table.
     * 
     * @param id
     *            The id of the command to load.
     * @return The command, or null if none was found or the query failed.
     */
    @Override
    protected  ValidationApplicationsCommand read( int id )
    {
    	ValidationApplicationsCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // prepare statement
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_BY_ID );
            ps.setInt( 1, id );
            rs = DataSource.executeQuery( ps );

            // If several rows matched, the last one is kept. If none did, null is returned.
            while( rs.next() )
            {
                object = new ValidationApplicationsCommand( rs );
            }
              
        }
        catch( Exception e )
        {
            jamfLog.error( e, e );
        }
        finally
        {
            // Releases the statement and result set on every path.
            DataSource.closeResultSet( ps, rs );
        }

        return object;
    }
}
