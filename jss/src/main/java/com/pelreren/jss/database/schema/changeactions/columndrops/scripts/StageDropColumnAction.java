/*
 * Deletes all scripts rows whose stage holds "Deleted" as a single change step; process() returns
 * false after logging if preparing, binding or executing throws.
 */
package com.pelreren.jss.database.schema.changeactions.columndrops.scripts;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class StageDropColumnAction extends DatabaseChangeAction
{
    private static Logger jamfLog = Logger.getLogger(StageDropColumnAction.class);

    @Override
    public boolean process()
    {
        PreparedStatement ps = null;
        try
        {
            String SQL_STRING = "DELETE FROM scripts WHERE stage = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString(1, "Deleted");
            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("Error deleting scripts with stage = Deleted", t);
            return false;
        }
        finally
        {
            // Reached after both the success and the failure path, so the statement is always
            // passed back for closing, even as null if preparation failed.
            DataSource.closeStatement(ps);
        }
        return true;
    }

}
