package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Helper that loads UnmanageDeviceCommand rows; the write operations are inherited.
 */
public class UnmanageDeviceCommandHelper extends AbstractCommandHelper<UnmanageDeviceCommand>
{
    private final static Logger jamfLog = Logger.getLogger(UnmanageDeviceCommandHelper.class);

    public UnmanageDeviceCommandHelper()
    {
        // The blank command only tells the base helper which type it works with.
        super( new UnmanageDeviceCommand() );
    }

    /**
     * Loads the command with the given id from the mobile_device_management_commands table.
     * 
     * @param id
     *            The id of the command to load.
     * @return The command, or null if none was found or the query failed.
     */
    @Override
    protected  UnmanageDeviceCommand read( int id )
    {
        UnmanageDeviceCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // prepare statement
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_BY_ID );
            ps.setInt( 1, id );
            rs = DataSource.executeQuery( ps );

            // Keeps the last matching row. With no match, the method returns null.
            while( rs.next() )
            {
                // Built through the ResultSet constructor, which leaves the audit fields at -1.
                object = new UnmanageDeviceCommand( rs );
            }

        }
        catch( Exception e )
        {
            jamfLog.error( e, e );
        }
        finally
        {
            // Always runs, so the statement and result set are closed on every path.
            DataSource.closeResultSet( ps, rs );
        }

        return object;
    }  
}
