/*
 * Checks the server's health by pinging the database on a pooled thread with a time limit and
 * turns a failed or slow ping into a set of health states. checkHealth submits the shared task,
 * which calls pingDatabase, and adds DBConnectionError unless the ping confirmed a row; a healthy
 * server yields an empty set.
 */
package com.pelreren.jss.server.status.serverhealth;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.threading.ThreadPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Helper class that checks on the current health state of the JSS process by checking
 * database connectivity.
 *
 */
public class HealthCheckHelper
{

    private static final Logger jamfLog = Logger.getLogger(HealthCheckHelper.class);

    /**
     * Each call runs pingDatabase, so the ping executes on a ThreadPool thread rather than the
     * caller's.
     */
    Callable<Boolean> task = new Callable<Boolean>()
    {
        @Override
        public Boolean call() throws Exception
        {
            return pingDatabase();
        }
    };

    public Set<JSSHealth> checkHealth()
    {

        Set<JSSHealth> healthStatus = new HashSet<JSSHealth>();

        // Starts false so that an interrupt, an execution failure or a timeout all leave it false
        // and mark the database unhealthy.
        Boolean dbHealthy = false;

        try
        {
            // Waits at most 10 seconds for the ping before a TimeoutException is thrown.
            dbHealthy = ThreadPool.submitTimeout(task, 10L, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            jamfLog.debug("Database health check thread interrupted.", e);
        }
        catch (ExecutionException e)
        {
            jamfLog.debug("Exception during health check execution.", e);
        }
        catch (TimeoutException e)
        {
            jamfLog.error("Database health check timed out.");
        }

        // If we couldn't ping the database for whatever reason, add to health enums
        if (!dbHealthy)
        {
            healthStatus.add(JSSHealth.DBConnectionError);
        }


        return healthStatus;
    }

    protected static boolean pingDatabase()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // The query needs no tables; any returned row proves a working connection.
            String sqlString = "/* ping */ SELECT 1";

            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                // Successfully talked to the database
                return true;
            }
            else
            {
                // Couldn't talk to the database
                return false;
            }
        }
        catch (Exception e)
        {
            // Any failure to prepare or run the query counts as an unhealthy database rather than
            // being thrown.
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            // Runs on every path, including the early returns, so the statement and result set are
            // always released.
            DataSource.closeResultSet(ps, rs);
        }
    }

}
