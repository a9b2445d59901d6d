package com.pelreren.jss.objects.invitation.accountinvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.invitation.distributionserverinvitation.DistributionServerInvitationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AccountInvitationHelper extends CRUDHelper<AccountInvitation> {
    private static Logger jamfLog = Logger.getLogger(DistributionServerInvitationHelper.class);

    public AccountInvitationHelper(AccountInvitation object) {
        super(object);
    }

    public AccountInvitationHelper() {
        super(new AccountInvitation());
    }

    @Override
    protected boolean create(AccountInvitation accountInvitation) {
        PreparedStatement ps = null;
        try {
            // The empty column list inserts a row holding only column defaults; it exists to
            // obtain an ID, and the real values are written by the update below.
            final String STATEMENT_INSERT = "INSERT INTO account_invitations () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID must be set before update, because update's WHERE clause matches on getID;
            // without it the update would reach no row.
            accountInvitation.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // update catches and logs its own failures, and its result is not checked, so a true
            // return here means only that the insert succeeded.
            this.update(accountInvitation);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected AccountInvitation read(int id) {
        AccountInvitation accountInvitation = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM account_invitations WHERE account_invitation_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // account_invitation_id is the key, so at most one row matches and the loop keeps it.
            // The method returns null when no row exists or the query fails.
            while (rs.next()) {
                accountInvitation = new AccountInvitation(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return accountInvitation;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return accountInvitation;
    }

    @Override
    protected boolean update(AccountInvitation invitation) {
        PreparedStatement ps = null;
        boolean output = false;
        try {
            // The bound values below must follow the placeholder order: token, use count, expiry,
            // then the ID in the WHERE clause. multipleUsesAllowed has no column and is never
            // stored.
            final String STATEMENT_UPDATE = "UPDATE account_invitations SET invitation=?, use_count=?, expiration_epoch=? WHERE account_invitation_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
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
    protected boolean delete(AccountInvitation invitation) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            final String STATEMENT_DELETE = "DELETE FROM account_invitations WHERE account_invitation_id=?";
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
     * Get a specific account invite by its text value (token)
     *
     * @param invitation Text value of invite
     * @return Account invite based on text value
     */
    public static AccountInvitation getByInvitation(String invitation) {
        AccountInvitation accountInvitation = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM account_invitations WHERE invitation = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            ps.setString(1, invitation);
            rs = DataSource.executeQuery(ps);
            // Only the first matching row is used, so if several rows shared a token, the one
            // returned depends on the database's row order. A null result means either no match or
            // a logged error.
            if (rs.next()) {
                accountInvitation = new AccountInvitation(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return accountInvitation;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return accountInvitation;
    }

    public static List<AccountInvitation> getInvitations() {
        List<AccountInvitation> invitations = new ArrayList<AccountInvitation>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM account_invitations";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            // If a row fails partway through, the list keeps the rows read before it and is
            // returned after logging, so an error can yield a short or empty list.
            while (rs.next()) {
                invitations.add(new AccountInvitation(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return invitations;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return invitations;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // The query yields a single row with the table's total row count and an empty metricType.
        return this.buildFrequencyDistributionList(
                "SELECT " +
                "COUNT(*) AS cnt," +
                "'' AS metricType " +
                "FROM account_invitations" +
                "");
    }
}
