/*
 * Stores invitation usage rows in the computer_invitation_usage table through DataSource prepared
 * statements. It also answers lookups by invitation and deletes rows by computer. Each database
 * method catches and logs its exceptions instead of throwing them, and reports trouble through
 * false, null or a shorter result where it returns anything. The static queries need no instance,
 * while the protected CRUD overrides are the hooks the base helper calls.
 */
package com.pelreren.jss.objects.invitation.computerinvitationusage;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ComputerInvitationUsageHelper extends CRUDHelper<ComputerInvitationUsage> {
    private static Logger jamfLog = Logger.getLogger(ComputerInvitationUsageHelper.class);


    public ComputerInvitationUsageHelper() {
        super(new ComputerInvitationUsage());
    }

    @Override
    protected boolean create(ComputerInvitationUsage usage) {
        PreparedStatement ps = null;
        try {
            // Inserts an empty row only to obtain the generated ID, then writes the real values
            // with update. The ID must be stored on the object first because update matches on it.
            final String STATEMENT_INSERT = "INSERT INTO computer_invitation_usage () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            usage.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // Update handles and logs its own failures, so only exceptions from the insert make
            // create return false.
            update(usage);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected ComputerInvitationUsage read(int id) {
        ComputerInvitationUsage usage = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM computer_invitation_usage WHERE id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If no row matches, usage stays null. If several rows matched, the last one read
            // would be returned.
            while (rs.next()) {
                usage = new ComputerInvitationUsage(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return usage;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return usage;
    }

    @Override
    protected boolean update(ComputerInvitationUsage usage) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            final String STATEMENT_UPDATE = "UPDATE computer_invitation_usage SET computer_id=?, computer_invitation_id=? WHERE id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // Parameter order must follow the SQL text: computer_id, computer_invitation_id, then
            // id for the WHERE clause.
            int idx = 1;
            ps.setInt(idx++, usage.getComputerId());
            ps.setInt(idx++, usage.getComputerInvitationId());
            ps.setInt(idx, usage.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    @Override
    protected boolean delete(ComputerInvitationUsage usage) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            final String STATEMENT_DELETE = "DELETE FROM computer_invitation_usage WHERE id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, usage.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Collects the computer IDs that used the invitation, then loads them in one ComputerHelper
     * call. On a query error, the IDs gathered so far, possibly none, are still passed on.
     */
    public static List<ComputerShell> getEnrolledComputersForInvitationID(int id) {
        List<Integer> computerIDs = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT computer_id FROM computer_invitation_usage WHERE computer_invitation_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computerIDs.add(rs.getInt("computer_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up computers for invitation", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return ComputerHelper.getComputers(computerIDs);
    }

    public static boolean isAComputerEnrolledForID(int id) {
        boolean output = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // LIMIT 1 makes this an existence test. rs.next() is true when at least one usage row
            // references the invitation, and an error leaves the result false.
            String SQL_STRING = "SELECT computer_id FROM computer_invitation_usage WHERE computer_invitation_id = ? LIMIT 1";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            output = rs.next();
        } catch (Exception t) {
            jamfLog.error("Error looking up computers for invitation", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    /**
     * Removes every usage row for the computer, whatever invitation it used. Failures are logged
     * and not reported to the caller.
     */
    public static void deleteForComputerID(int id) {
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "DELETE FROM computer_invitation_usage WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting computer invitation usage records", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }


    /**
     * No distribution is built for usage records, so callers receive null.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

}
