/*
 * Keeps a single counter in the management_framework_id table: getCurrentID reads it, and
 * incrementID reads it, adds one and writes it back. Both methods close their statements and log
 * any failure. They rethrow only SQLExceptions, and only after cleanup; other exceptions are only
 * logged, and the method still returns its value.
 */
package com.pelreren.jss.objects.computermanagementframework;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ManagementFrameworkID
{
    private static Logger jamfLog = Logger.getLogger(ManagementFrameworkID.class);
    
    /**
     * Get the current Framework ID
     * @return the current Framework ID, or -1 if none is stored
     * @throws SQLException
     */
    public static long getCurrentID() throws SQLException
    {
        long currentID = -1;
        
        String SQL_STRING = "SELECT id FROM management_framework_id";
        PreparedStatement ps = null;
        ResultSet rs = null;
        SQLException exception = null;
        
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            // Only the first row is read; any further rows are ignored.
            if (rs.next())
                currentID = rs.getLong("id");
            DataSource.closeResultSet(ps, rs);
        }
        catch (SQLException e)
        {
            jamfLog.error(e, e);
            exception = e;
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // The SQLException is rethrown only after the finally block has closed the statement and
        // result set.
        if (exception != null)
            throw exception;

        return currentID;
    }

    public static long incrementID() throws SQLException
    {
        long currentID = getCurrentID();
        currentID++;
        
        String SQL_STRING;
        // A result of 0 means the read gave -1, so no row exists yet and one is inserted: an empty
        // table leads to INSERT 0, and a stored 5 leads to UPDATE to 6.
        if(currentID == 0)
        {
            SQL_STRING = "INSERT INTO management_framework_id(id) VALUES(?)";
        }
        else
        {
            // The update has no WHERE clause, so it sets every row.
            SQL_STRING = "UPDATE management_framework_id SET id = ?";
        }
        
        PreparedStatement ps = null;
        SQLException exception = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setLong(1, currentID);
            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error(e, e);
            exception = e;
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        if (exception != null)
            throw exception;

        // Returns the value written, not the one read.
        return currentID;
    }
}
