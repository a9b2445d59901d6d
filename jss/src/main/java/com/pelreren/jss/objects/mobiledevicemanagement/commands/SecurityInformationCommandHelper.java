package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Helper that loads SecurityInformationCommand rows; create, update and delete come from
 * AbstractCommandHelper.
 */
public class SecurityInformationCommandHelper extends AbstractCommandHelper<SecurityInformationCommand>
{
    private final static Logger jamfLog = Logger.getLogger(SecurityInformationCommandHelper.class);

    public SecurityInformationCommandHelper()
    {
        // This blank instance only tells the base class which command type it serves.
        super( new SecurityInformationCommand() );
    }

    /**
     * Loads the command with the given id from the mobile_device_management_commands table.
     * 
     * @param id
     *            The id of the command to load.
     * @return The command, or null if none was found or the query failed.
     */
    @Override
    protected  SecurityInformationCommand read( int id )
    {
        SecurityInformationCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // prepare statement
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_BY_ID );
            ps.setInt( 1, id );
            rs = DataSource.executeQuery( ps );

            // Reads every row and keeps the last one. With no match, object stays null.
            while( rs.next() )
            {
                object = new SecurityInformationCommand( rs );
            }

        }
        catch( Exception e )
        {
            jamfLog.error( e, e );
        }
        finally
        {
            // Always closes the statement and result set, even after an exception.
            DataSource.closeResultSet( ps, rs );
        }

        return object;
    }
    
}
