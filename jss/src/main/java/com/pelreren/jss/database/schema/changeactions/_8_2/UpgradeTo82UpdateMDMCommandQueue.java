/*
 * Change action that backfills timing columns on mobile_device_management_commands from each row's
 * date_sent. The two UPDATEs run in order through DataSource; an exception skips the rest, is
 * logged and makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._8_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class UpgradeTo82UpdateMDMCommandQueue extends DatabaseChangeAction
{
    private static Logger jamfLog = Logger.getLogger(UpgradeTo82UpdateMDMCommandQueue.class);

    @Override
    public boolean process()
    {
        boolean succeeded = true;
        PreparedStatement ps = null;
        
        try
        {
            // Acknowledged commands are treated as completed at the time they were sent
            String STATEMENT_MIGRATE = "UPDATE mobile_device_management_commands SET date_completed=date_sent WHERE apns_result_status=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            // The match is on the exact string Acknowledged, so rows with any other status keep
            // their date_completed.
            ps.setString(1, "Acknowledged");
            DataSource.execute(ps);
        
        	// Every command becomes valid, and counts as pushed, from the time it was sent
            STATEMENT_MIGRATE = "UPDATE mobile_device_management_commands SET command_valid_after=date_sent, push_sent=date_sent";
            // With no WHERE clause, every row is updated whatever its status, including the rows
            // changed in the step above.
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            succeeded = false;
            jamfLog.error(e.toString());
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return succeeded;
    }
}
