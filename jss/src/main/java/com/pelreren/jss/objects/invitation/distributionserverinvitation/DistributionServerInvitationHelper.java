/*
 * Persists distribution server invitations in the distribution_server_invitations table, keyed by
 * distribution_server_invitation_id, through DataSource prepared statements. Besides the protected
 * CRUD hooks, it offers static lookups by invitation code and of all rows, plus a row count for
 * the frequency metric. Database errors are caught and logged, and callers see false, null or a
 * partial or empty list instead of an exception.
 */
package com.pelreren.jss.objects.invitation.distributionserverinvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DistributionServerInvitationHelper extends CRUDHelper<DistributionServerInvitation> {
    private static Logger jamfLog = Logger.getLogger(DistributionServerInvitationHelper.class);

    public DistributionServerInvitationHelper() {
        super(new DistributionServerInvitation());
    }

    @Override
    protected boolean create(DistributionServerInvitation distributionServerInvitation) {
        PreparedStatement ps = null;
        try {
            // Inserts an empty row to get the generated key, stores it on the object, then fills
            // the columns through update. The ID must be set first because update's WHERE clause
            // uses it.
            final String STATEMENT_INSERT = "INSERT INTO distribution_server_invitations () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            distributionServerInvitation.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // Update logs its own failures, so only exceptions from the insert make create return
            // false.
            update(distributionServerInvitation);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected DistributionServerInvitation read(int id) {
        DistributionServerInvitation distributionServerInvitation = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM distribution_server_invitations WHERE distribution_server_invitation_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Returns the last matching row, or null when nothing matches or the query fails.
            while (rs.next()) {
                distributionServerInvitation = new DistributionServerInvitation(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return distributionServerInvitation;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return distributionServerInvitation;
    }

    @Override
    protected boolean update(DistributionServerInvitation invitation) {
        PreparedStatement ps = null;
        boolean output = false;
        try {
            final String STATEMENT_UPDATE = "UPDATE distribution_server_invitations SET invitation=?, use_count=?, expiration_epoch=? WHERE distribution_server_invitation_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // idx advances through invitation, use_count and expiration_epoch and ends at 4 for
            // the WHERE key, so reordering the SET list means reordering these calls.
            int idx = 1;
            ps.setString(idx++, invitation.getInvitation());
            ps.setInt(idx++, invitation.getUseCount());
            ps.setLong(idx++, invitation.getExpirationEpoch());
            ps.setInt(idx, invitation.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    @Override
    protected boolean delete(DistributionServerInvitation invitation) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            final String STATEMENT_DELETE = "DELETE FROM distribution_server_invitations WHERE distribution_server_invitation_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, invitation.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Matches the invitation code string exactly as stored. Only the first returned row is used,
     * and null means no match or a query error.
     */
    public static DistributionServerInvitation getByInvitation(String invitation) {
        DistributionServerInvitation dsi = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM distribution_server_invitations WHERE invitation = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            ps.setString(1, invitation);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                dsi = new DistributionServerInvitation(rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return dsi;
    }

    /**
     * Loads every row without paging. On an error, rows read before the failure stay in the
     * returned list.
     */
    public static List<DistributionServerInvitation> getInvitations() {
        List<DistributionServerInvitation> invitations = new ArrayList<DistributionServerInvitation>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM distribution_server_invitations";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                invitations.add(new DistributionServerInvitation(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return invitations;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Passes the base helper a query that yields one row: the total invitation count as cnt
        // with an empty metricType.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM distribution_server_invitations");
    }

}
