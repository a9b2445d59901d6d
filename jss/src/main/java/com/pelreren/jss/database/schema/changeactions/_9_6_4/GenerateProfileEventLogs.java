/*
 * Runs the event log helper's four steps as one change action. It also keeps a static routine that
 * makes sure an event log retention policy exists, along with its table entry and two rules. The
 * routine looks up the policy by its 'eventLogs' qualifier and inserts it with a three month
 * period if absent. It then checks each dependent row with exists before inserting it, so a second
 * run adds nothing already present. exists answers whether a query returns any row, and execute
 * runs and closes one statement.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Rebuilds the event log from the MDM command log and adds usernames, site names and imaging data to it.
 */
public class GenerateProfileEventLogs extends DatabaseChangeAction
{

    protected static final Logger jamfLog = Logger.getLogger(GenerateProfileEventLogs.class);

    @Override
    public boolean process()
    {
        EventLogHelper helper = EventLogHelper.getInstance();
        // The && chain stops at the first step that returns false, so the later steps are skipped
        // and the action reports failure.
        return helper.rebuildEventLogFromMDMCommands() && helper.addMDMEventUsernames() &&
                helper.addSiteNames() && helper.addImagingData();
    }

    /**
     * Add Event Logs retention policy if it's needed
     */
    @Deprecated
    public static boolean createRetentionPolicyAndRules()
            throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Stays null when no policy row is found, which is what triggers the insert below.
        Integer eventLogPolicyId = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT retention_policy_id FROM retention_policies WHERE qualifier = 'eventLogs';");
            rs = DataSource.executeQuery(ps);
            if(rs.next())
            {
                eventLogPolicyId = rs.getInt(1);
            }
        }
        catch(Exception e)
        {
            // A failed lookup returns false, while the table and rule inserts further down can
            // instead throw SQLException to the caller.
            return false;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        if(eventLogPolicyId == null)
        {
            try
            {
                ps = DataSource.prepareStatementForAutoID("INSERT INTO retention_policies (display_name, qualifier," +
                        "retention_period, retention_period_unit) VALUES ('Event Logs', 'eventLogs', 3, 'MONTH');");
                // The new policy's generated key becomes the ID used by every insert below.
                eventLogPolicyId = DataSource.executeInsertAndReturnAutoID(ps);
            }
            catch(Exception e)
            {
                return false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }

        // Links the event log table to the policy, keyed on its id column and aged by
        // event_timestamp_utc.
        if(!exists("SELECT * FROM retention_policy_tables WHERE retention_policy_id = " + eventLogPolicyId))
        {
            ps = DataSource.prepareStatementForExecute("INSERT INTO `retention_policy_tables` (`retention_policy_id`, `table_name`," +
                    " `key_column_name`, `date_column_name`, `parent_table_id`, `qualifier_column_name`) " +
                    "VALUES (?, ?, 'id', 'event_timestamp_utc', NULL, '');");
            ps.setInt(1, eventLogPolicyId);
            ps.setString(2, EventLogEntry.TABLE_NAME);
            execute(ps);
        }
        // An age rule is added with sequence 1 and the argument batch=1000.
        if(!exists("SELECT * FROM retention_policy_rules WHERE qualifier = 'age' AND retention_policy_id = " + eventLogPolicyId))
        {
            ps = DataSource.prepareStatementForExecute("INSERT INTO retention_policy_rules (retention_policy_id, sequence, qualifier, arguments) VALUES (?, 1, 'age', 'batch=1000');");
            ps.setInt(1, eventLogPolicyId);
            execute(ps);
        }
        // The excludeLast rule also uses sequence 1, and its groupBy argument lists device_id,
        // device_type, object_id and object_type.
        if(!exists("SELECT * FROM retention_policy_rules WHERE qualifier = 'excludeLast' AND retention_policy_id = " + eventLogPolicyId))
        {
            ps = DataSource.prepareStatementForExecute("INSERT INTO retention_policy_rules (retention_policy_id, sequence, qualifier, arguments) VALUES (?, 1, 'excludeLast', 'groupBy=device_id\\\\,device_type\\\\,object_id\\\\,object_type');");
            ps.setInt(1, eventLogPolicyId);
            // Only this last insert's outcome is returned; when the rule already exists the method
            // falls through to return true.
            return execute(ps);
        }
        return true;
    }

    /**
     * Returns whether the query yields at least one row; a query error is logged and counts as no
     * row, so the caller goes on to insert.
     */
    private static boolean exists(String sql)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            return rs.next();
        }
        catch(Exception e)
        {
            jamfLog.error(e);
            return false;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Closes the statement even when execution throws; it either returns true or propagates the
     * SQLException, and never returns false.
     */
    private static boolean execute(PreparedStatement ps)
            throws SQLException
    {
        try
        {
            DataSource.execute(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

}
