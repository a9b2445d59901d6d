/*
 * Reads and writes policy_history rows, each linking a policy, a computer, a username, a log and a
 * completion time, and answers whether a policy has already run for a computer or user. The
 * instance methods provide create, read, update and delete; create inserts an empty row to obtain
 * a generated id and then fills it through update. The static queries either return PolicyHistory
 * lists with logs attached via getHistoryDetail or test for any matching row through sqlHasResult,
 * optionally after a time cutoff. getPendingPolicyHistory builds unsaved, log-only entries for
 * targeted computers that have no history row, applying the request's filter, offset and limit.
 */
package com.pelreren.jss.objects.policy.history;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.paged.PagedObjectRequest;
import com.pelreren.jss.frontend.paged.PostProcessingResponse;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class PolicyHistoryHelper
{

    private static Logger jamfLog = Logger.getLogger(PolicyHistoryHelper.class);
    /**
     * DAY_MS is 86,400,000 ms, WEEK_MS is 604,800,000 ms and MONTH_MS is 2,592,000,000 ms; the
     * month is a fixed 30 days, not a calendar month.
     */
    private static final long DAY_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    private static final long WEEK_MS = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
    private static final long MONTH_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS);

    public boolean create(PolicyHistory object)
    {
        PreparedStatement ps = null;

        try
        {
            final String STATEMENT_INSERT = "INSERT INTO policy_history () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            // The generated id is stored on the object first, because update finds the row by that
            // id.
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // A failure inside update is logged there and passed on here as false.
            if (!update(object))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            // Returns false on failure, so callers can tell from the result whether the row was
            // written.
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    public PolicyHistory read(int id)
    {
        // Stays null when no row has the id or when the query fails, so callers must check for
        // null.
        PolicyHistory policyHistory = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // The WHERE clause filters on the history entry's own id.
            final String STATEMENT_SELECT_BY_ID = "SELECT policy_id, computer_id, username, log_id, id, completed_epoch, log_truncated, c.computer_name FROM policy_history LEFT JOIN computers as c USING (computer_id) WHERE policy_history.id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                // The entry is built from the row and its log, including actions, is attached
                // before log_truncated is read.
                policyHistory = new PolicyHistory(rs);
                getHistoryDetail(policyHistory);
                try
                {
                    policyHistory.setLogTruncated(rs.getBoolean("log_truncated"));
                }
                catch (SQLException e)
                {
                    // A missing or unreadable log_truncated column marks the entry as not
                    // truncated instead of failing the whole read.
                    policyHistory.setLogTruncated(false);
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return policyHistory;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return policyHistory;
    }

    public boolean update(PolicyHistory object)
    {
        PreparedStatement ps = null;

        try
        {
            final String STATEMENT_UPDATE = "UPDATE policy_history SET policy_id=?, computer_id=?, username=?, log_id=?, completed_epoch=?, log_truncated=? WHERE id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1, object.getSelfServiceObjectId());
            ps.setInt(2, object.getComputerId());
            // A null username is stored as an empty string.
            ps.setString(3, object.getUsername() == null ? "" : object.getUsername());
            ps.setInt(4, object.getLogId());
            // Stored as epoch milliseconds in completed_epoch, the column that the time-window
            // checks below compare against a cutoff.
            ps.setLong(5, object.getDateCompleted().getTime().getTime());
            ps.setBoolean(6, object.isLogTruncated());
            // The row is matched by the entry's id, so create or read must have set that id first.
            ps.setInt(7, object.getID());

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    public boolean delete(PolicyHistory object)
    {
        PreparedStatement ps = null;

        try
        {
            final String STATEMENT_DELETE = "DELETE FROM policy_history WHERE id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);

            // Removes only this entry's row, by its id; the attached log is not deleted here.
            ps.setInt(1, object.getID());

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * @param computerID
     * @return all of the policy_hist records that match the computer id
     */
    public static List<PolicyHistory> getHistoryByComputerID(int computerID)
    {
        List<PolicyHistory> history = new ArrayList<PolicyHistory>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // This query does not select log_truncated, so entries from this method keep the
            // default of false.
            final String STATEMENT_SELECT_BY_ID = "SELECT policy_id, computer_id, username, log_id, id, completed_epoch, c.computer_name FROM policy_history LEFT JOIN computers as c USING (computer_id) WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, computerID);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                history.add(new PolicyHistory(rs));
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Logs are attached only after the result set is closed, so each getHistoryDetail query
        // runs with no cursor open here; if the read fails partway, the rows read so far are still
        // returned.
        for (PolicyHistory p : history)
        {
            getHistoryDetail(p);
        }

        return history;
    }

    /**
     * @param policyId
     * @return all of the policy_hist records that match the policy id
     */
    public static List<PolicyHistory> getHistoryByPolicyId(int policyId)
    {
        // An offset of 0 with Integer.MAX_VALUE as the limit makes the LIMIT clause return every
        // matching row.
        return getHistoryByPolicyId(policyId, 0, Integer.MAX_VALUE);
    }

    private static List<PolicyHistory> getHistoryByPolicyId(int policyId, int offset, int limit)
    {
        List<PolicyHistory> history = new ArrayList<PolicyHistory>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // Logs are joined in the same query, so each entry's Log is built from its own row and
            // no log actions are loaded. GROUP BY collapses rows that share a computer and a log.
            final String STATEMENT_SELECT_BY_ID = "SELECT ph.computer_id, ph.policy_id, ph.username, ph.log_id, ph.id, ph.completed_epoch, l.type, l.user_id, l.error, l.date_entered_epoch, c.computer_name FROM policy_history as ph LEFT JOIN computers as c USING (computer_id) LEFT JOIN logs as l USING (log_id) WHERE ph.policy_id = ? GROUP BY ph.computer_id, ph.log_id LIMIT ?, ?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);

            ps.setInt(1, policyId);
            // LIMIT ?, ? takes the offset first and the row count second.
            ps.setInt(2, offset);
            ps.setInt(3, limit);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                PolicyHistory p = new PolicyHistory(rs);

                p.setLog(new Log(rs));
                history.add(p);
            }
        }
        catch (SQLException e)
        {
            jamfLog.error(e, e);
            return history;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return history;
    }

    /**
     * Attaches the log of the history entry, including its actions.
     */
    public static PolicyHistory getHistoryDetail(PolicyHistory history)
    {
        return getHistoryDetail(history, true);
    }

    /**
     * Attaches the log of the history entry.
     *
     * @param history
     * @param lookupLogActions whether the log actions are loaded as well
     * @return the same history entry
     */
    public static PolicyHistory getHistoryDetail(PolicyHistory history, boolean lookupLogActions)
    {
        // Replaces any log already set with the one stored under the entry's log id, and returns
        // the same object.
        history.setLog(LogHelper.getLogByLogID(history.getLogId(), lookupLogActions));
        return history;
    }

    public static boolean policyHasBeenRunByComputer(int policyId, int computerId)
    {
        // True when any row exists for the policy and computer, however long ago the run was.
        return sqlHasResult("SELECT policy_id FROM policy_history WHERE policy_id=? AND computer_id=?", policyId, computerId);
    }

    public static List<Integer> computersPolicyHasBeenRunBy(int policyId)
    {
        List<Integer> result = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecute("SELECT computer_id FROM policy_history WHERE policy_id=?");
            ps.setInt(1, policyId);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // A computer appears once per history row, so the same id can occur more than
                // once.
                result.add(rs.getInt(1));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading from policy_history - " + e.toString(), e);
            return result;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    public static boolean policyHasBeenRunByComputerToday(int policyId, int computerId)
    {
        // The cutoff is now minus one day, a rolling window rather than the calendar day: a run
        // completed 23 hours ago counts, but one completed 25 hours ago does not.
        return sqlHasResult("SELECT policy_id FROM policy_history WHERE policy_id=? AND computer_id=? AND completed_epoch>?", policyId, computerId, DateUtils.now() - DAY_MS);
    }

    public static boolean policyHasBeenRunByComputerThisWeek(int policyId, int computerId)
    {
        // Rolling seven days back from now; for example, a run 6 days ago counts and one 8 days
        // ago does not.
        return sqlHasResult("SELECT policy_id FROM policy_history WHERE policy_id=? AND computer_id=? AND completed_epoch>?", policyId, computerId, DateUtils.now() - WEEK_MS);
    }

    public static boolean policyHasBeenRunByComputerThisMonth(int policyId, int computerId)
    {
        // Rolling 30 days back from now, whatever the length of the current month.
        return sqlHasResult("SELECT policy_id FROM policy_history WHERE policy_id=? AND computer_id=? AND completed_epoch>?", policyId, computerId, DateUtils.now() - MONTH_MS);
    }

    private static boolean sqlHasResult(String sql, int policyId, int computerId)
    {
        // A null or empty statement gives false without touching the database.
        if (sql == null || sql.isEmpty())
        {
            return false;
        }

        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, policyId);
            ps.setInt(2, computerId);
            rs = DataSource.executeQuery(ps);
            // Only whether a first row exists matters; the selected column is never read.
            if (rs.next())
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading from policy_history - " + e.toString(), e);
            // A database error is logged and reported as false, the same result as no match.
            return result;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return result;
    }

    private static boolean sqlHasResult(String sql, int policyId, int computerId, long cutoff)
    {
        if (sql == null || sql.isEmpty())
        {
            return false;
        }

        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, policyId);
            ps.setInt(2, computerId);
            // Same as the two-id overload, with the cutoff in milliseconds bound as the third
            // parameter, so the SQL must have three placeholders in this order.
            ps.setLong(3, cutoff);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading from policy_history - " + e.toString(), e);
            return result;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return result;
    }

    public static boolean policyHasBeenRunByUser(int policyId, String username)
    {
        boolean result = false;
        String sql = "SELECT policy_id FROM policy_history WHERE policy_id=? AND username=?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, policyId);
            // Matched by equality on the stored username; because update stores a null username as
            // an empty string, passing "" finds those rows.
            ps.setString(2, username);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading from policy_history - " + e.toString(), e);
            return result;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    public static boolean policyHasBeenRunByUserForComputer(int policyId, int computerId, String username)
    {
        boolean result = false;
        // A row is found only when policy, computer and username all match on the same row.
        String sql = "SELECT policy_id FROM policy_history WHERE policy_id=? AND computer_id=? AND username=?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, policyId);
            ps.setInt(2, computerId);
            ps.setString(3, username);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading from policy_history - " + e.toString(), e);
            return result;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    /**
     * Deletes all policy history of the given computer.
     * No record level security is applied here.
     */
    public static boolean clearPolicyHistory(CRUDObject object)
    {
        PreparedStatement ps = null;

        try
        {
            jamfLog.debug("Clearing policy history.");
            final String STATEMENT_DELETE = "DELETE FROM policy_history WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);

            // The object's id is used as a computer_id, so the object passed must be the computer;
            // any CRUDObject is accepted.
            ps.setInt(1, object.getID());

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error deleting from policy_history - " + e.toString(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Returns pending history entries for the targeted computers that have
     * not yet run the policy.
     *
     * @throws NamingException
     */
    public static PostProcessingResponse<PolicyHistory> getPendingPolicyHistory(PagedObjectRequest por, int alreadyGotten) throws NamingException
    {
        // count tallies every candidate that passes the filters, including those skipped by offset
        // or limit, so the response can carry the filtered total.
        int count = 0;
        int tempOffset = por.getOffset();
        // The page shrinks by the entries the caller already has; for example, a limit of 25 with
        // 10 already gotten leaves room for 15.
        int tempLimit = por.getLimit() - alreadyGotten;
        // The lower-cased status text is tested against the search too, so a search that matches
        // "pending" keeps every pending computer whatever its name.
        String statusCompare = String.valueOf("Pending").toLowerCase();
        String searchValue = por.getRegexSearchValue();

        Policy policy = PolicyHelper.getPolicyById(por.getId());
        List<ComputerShell> computers = policy.calculateTargetComputers();
        // Sorted so that offset and limit walk the computers in the order defined by
        // ComputerShell's comparison.
        Collections.sort(computers);

        List<Integer> idsAlreadyRan = computersPolicyHasBeenRunBy(por.getId());
        Collection<PolicyHistory> policyHistoryList = new ArrayList<PolicyHistory>(computers.size());
        for (ComputerShell computer : computers)
        {
            // Computers that have any history row for this policy are not pending, so they are
            // left out.
            if (idsAlreadyRan.contains(computer.getID()))
            {
                continue;
            }

            if (por.needFiltering())
            {
                String computerName = computer.getName().toLowerCase();
                // matches requires the whole lower-cased name to fit the regex; the computer is
                // kept if either its name or the status text matches.
                if (!computerName.matches(searchValue) && !statusCompare.matches(searchValue))
                {
                    continue;
                }
            }
            count++;
            // The offset skips the first candidates after they are counted; for example, an offset
            // of 20 hides candidates 1 to 20, but they still add to count.
            if (tempOffset > 0)
            {
                tempOffset--;
                continue;
            }
            if (tempLimit == 0)
            {
                // Once the page is full, the loop keeps going only to finish counting.
                continue;
            }
            tempLimit--;

            // These entries are never saved: no id, log id or completion date is set here, and the
            // log is built on the spot with status Pending.
            PolicyHistory p = new PolicyHistory();
            p.setLog(new Log(computer, null, "Policy", "Pending"));
            p.setComputerId(computer.getID());
            p.setComputerName(computer.getName());
            policyHistoryList.add(p);
        }
        // count is the filtered total, while the list holds only this page.
        return new PostProcessingResponse<PolicyHistory>(policyHistoryList, count);
    }
}
