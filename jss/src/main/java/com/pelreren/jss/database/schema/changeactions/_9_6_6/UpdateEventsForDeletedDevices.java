/*
 * Marks event log rows as belonging to deleted devices. Each of two UPDATE statements flags the
 * rows of one device_type whose device_id no longer appears in the matching device table. process
 * runs the computer statement first, then the mobile device statement, through a helper that
 * prepares, executes and closes each one.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_6;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpdateEventsForDeletedDevices extends DatabaseChangeAction
{
    private static final Logger logger = Logger.getLogger(UpdateEventsForDeletedDevices.class);
    
    /**
     * Rows that are already flagged are set to 1 again, so running this statement a second time
     * leaves the table as it was.
     */
    private final static String UPDATE_MOBILE_DEVICE_EVENTS = "update event_logs set device_deleted = 1 where device_type = 21 and device_id not in (select distinct(mobile_device_id) from mobile_devices)";
    private final static String UPDATE_COMPUTER_EVENTS      = "update event_logs set device_deleted = 1 where device_type = 1 and device_id not in (select distinct(computer_id) from computers)";

    @Override
    public boolean process()
    {
        boolean success = true;
        
        // Update the event logs for all deleted computers
        updateDeletedEvents(UPDATE_COMPUTER_EVENTS);
        
        // Update the event logs for all deleted mobile devices
        updateDeletedEvents(UPDATE_MOBILE_DEVICE_EVENTS);
        
        return success;
    }

    /**
     * Runs one statement and logs any SQLException without rethrowing it, so the mobile device
     * statement still runs after the computer statement fails.
     */
    private void updateDeletedEvents(String sql)
    {
        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            DataSource.execute(ps);
        }
        catch (SQLException sqle)
        {
            logger.fatal(sqle);
        }
        finally
        {
            // The finally block runs whether preparation or execution threw; ps is still null here
            // if preparation threw.
            DataSource.closeStatement(ps);
        }
    }
}
