/*
 * Copies the id from the first row of jss_cache_sequence into a new row of
 * management_framework_id, and returns true only when both the read and the insert succeed.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MigrateManagementFrameworkID extends DatabaseChangeAction
{
    private static Logger jamfLog = Logger.getLogger(MigrateManagementFrameworkID.class);
    
	@Override
	public boolean process()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // If jss_cache_sequence has no rows, the insert still runs and stores -1 as the id.
        int lastID = -1;
        boolean output = false;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT id FROM jss_cache_sequence");
            rs = DataSource.executeQuery(ps);
            if(rs.next())
            {
                lastID = rs.getInt("id");
            }
            // Closes the query's statement and result before ps is reassigned to the insert
            // statement.
            DataSource.closeResultSet(ps, rs);
            ps = DataSource.prepareStatementForExecute("INSERT INTO management_framework_id(id) VALUES(?)");
            ps.setLong(1, lastID);
            DataSource.execute(ps);
            output = true;
        }
		catch (Exception e)
		{
            // Any exception from the select or the insert ends up here, and process returns false.
            jamfLog.error("Unable to migrate Management Framework ID", e);
            output = false;
		}
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
	}
}
