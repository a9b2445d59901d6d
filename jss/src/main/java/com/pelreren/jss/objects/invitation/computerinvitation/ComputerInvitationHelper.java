package com.pelreren.jss.objects.invitation.computerinvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ComputerInvitationHelper extends CRUDHelper<ComputerInvitation> {

    private static Logger jamfLog = Logger.getLogger(ComputerInvitationHelper.class);

    public ComputerInvitationHelper() {
        // The parent object is a blank ComputerInvitation; getFrequencyDistributionMetric reads
        // its simple class name as the metric label.
        super(new ComputerInvitation());
    }

    @Override
    protected boolean create(ComputerInvitation computerInvitation) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = "" +
                    "INSERT INTO computer_invitations () VALUES ()";

            // The INSERT names no columns, so the row starts with database defaults; only its auto
            // ID matters here, and it is set on the object before update so that update's WHERE
            // clause matches the new row.
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            computerInvitation.setID(DataSource.executeInsertAndReturnAutoID(ps));
            update(computerInvitation);
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    @Override
    protected ComputerInvitation read(int id) {
        ComputerInvitation computerInvitation = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "" +
                    "SELECT * FROM computer_invitations WHERE computer_invitation_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // If more than one row matched, the last one read would win; no match leaves null.
            while (rs.next()) {
                computerInvitation = new ComputerInvitation(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return computerInvitation;
    }

    @Override
    protected boolean update(ComputerInvitation computerInvitation) {
        PreparedStatement ps = null;
        boolean output = false;
        try {
            String STATEMENT_UPDATE = "" +
                    "UPDATE computer_invitations SET" +
                    " invitation=?," +
                    " multiple_uses_allowed=?," +
                    " use_count=?," +
                    " expiration_epoch=?," +
                    " username=?," +
                    " password_encrypted=?," +
                    " create_account_if_does_not_exist=?," +
                    " hide_account=?," +
                    " lock_down_ssh=?," +
                    " computer_invitation_type=?," +
                    " invitation_status=?," +
                    " invitation_user=?," +
                    " last_status_update_epoch=?," +
                    " enroll_into_site_id=?," +
                    " keep_existing_site_membership=?," +
                    " require_login=?" +
                    " WHERE computer_invitation_id=?";


            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // idx follows the placeholder order of STATEMENT_UPDATE, so a new column needs its
            // setter at the same position; the 16 SET values come first and the ID binds the 17th
            // placeholder.
            int idx = 1;
            ps.setString(idx++, computerInvitation.getInvitation());
            // Booleans are stored as integers, 1 for true and 0 for false.
            ps.setInt(idx++, (computerInvitation.isMultipleUsesAllowed() ? 1 : 0));
            ps.setInt(idx++, computerInvitation.getUseCount());
            ps.setLong(idx++, computerInvitation.getExpirationEpoch());
            ps.setString(idx++, computerInvitation.getUsername());
            // The password held on the object is encrypted with PasswordService just before
            // binding, so the password_encrypted column receives the encrypted form rather than
            // the object's value.
            ps.setString(idx++, PasswordService.encrypt(computerInvitation.getPassword()));
            ps.setInt(idx++, (computerInvitation.isCreateAccountIfDoesNotExist() ? 1 : 0));
            ps.setInt(idx++, computerInvitation.isHideAccount() ? 1 : 0);
            ps.setInt(idx++, (computerInvitation.isLockDownSsh() ? 1 : 0));
            // A missing type is written as -1 and a missing status as an empty string, not as SQL
            // NULL.
            int inviteType = -1;
            if (computerInvitation.getComputerInvitationType() != null) {
                inviteType = computerInvitation.getComputerInvitationType().getValue();
            }
            ps.setInt(idx++, inviteType);

            String inviteStatus = "";
            if (computerInvitation.getInvitationStatus() != null) {
                inviteStatus = computerInvitation.getInvitationStatus().toString();
            }
            ps.setString(idx++, inviteStatus);
            ps.setString(idx++, computerInvitation.getInvitationUser());
            ps.setLong(idx++, computerInvitation.getLastStatusUpdateEpoch());
            ps.setInt(idx++, computerInvitation.getEnrollIntoSiteID());
            ps.setInt(idx++, computerInvitation.isKeepExistingSiteMembership() ? 1 : 0);
            ps.setInt(idx++, computerInvitation.isLoginRequired() ? 1 : 0);
            // idx is not incremented here because the ID is the last parameter.
            ps.setInt(idx, computerInvitation.getID());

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
    protected boolean delete(ComputerInvitation computerInvitation) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            String STATEMENT_DELETE = "" +
                    "DELETE FROM computer_invitations WHERE computer_invitation_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, computerInvitation.getID());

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
     * Looks up by the invitation code column and returns the first matching row, or null when
     * nothing matches or the query fails; the break stops after that first row.
     */
    public static ComputerInvitation getByInvitation(String invitation) {
        ComputerInvitation ci = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_ALL = "" +
                    "SELECT * FROM computer_invitations WHERE invitation = ?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            ps.setString(1, invitation);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                ci = new ComputerInvitation(rs);
                break;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return ci;
    }


    // Method for API resource endpoint
    public ComputerInvitation getInvitationByID(String invitationId) {
        // Text that is not a valid int makes parseInt throw; the exception is dropped without
        // logging and null is returned, so both "abc" and "99999999999" give null.
        ComputerInvitation ci = null;
        try {
            ci = getInvitationByID(Integer.parseInt(invitationId));
        } catch (Exception e) {
        }
        return ci;
    }

    /**
     * Same query as read but static, so callers need no helper instance; returns the first row or
     * null.
     */
    public static ComputerInvitation getInvitationByID(int invitationId) {
        ComputerInvitation ci = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_ONE = "" +
                    "SELECT * FROM computer_invitations WHERE computer_invitation_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ONE);
            ps.setInt(1, invitationId);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                ci = new ComputerInvitation(rs);
                break;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return ci;
    }

    /**
     * Returns every row without filtering; if a row fails mid-iteration, the rows read so far are
     * returned.
     */
    public static List<ComputerInvitation> getInvitations() {
        List<ComputerInvitation> computerInvitations = new ArrayList<ComputerInvitation>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_ALL = "" +
                    "SELECT * FROM computer_invitations";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                computerInvitations.add(new ComputerInvitation(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return computerInvitations;
    }

    /**
     * Changes only the status and the time of the last status change and leaves the other columns
     * as they are; a null status is written as an empty string, as in update.
     */
    public static void updateInvitationLastAction(int id, ComputerInvitationStatus lastAction) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_UPDATE = "" +
                    "UPDATE computer_invitations SET" +
                    " invitation_status=?," +
                    " last_status_update_epoch=?" +
                    " WHERE computer_invitation_id=?";


            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_UPDATE);

            String inviteStatus = "";
            if (lastAction != null) {
                inviteStatus = lastAction.toString();
            }
            ps.setString(1, inviteStatus);
            // The timestamp is milliseconds since the Unix epoch, taken from the system clock.
            ps.setLong(2, System.currentTimeMillis());
            ps.setInt(3, id);

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public static List<ComputerInvitation> getEmailInvitations() {
        List<ComputerInvitation> invitations = new ArrayList<ComputerInvitation>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "" +
                    "SELECT * FROM computer_invitations WHERE computer_invitation_type=?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            // Filters on the integer value of ComputerInvitationType.EMAIL, the same integer that
            // update writes into computer_invitation_type.
            ps.setInt(1, ComputerInvitationType.EMAIL.getValue());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                invitations.add(new ComputerInvitation(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error selecting invites: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return invitations;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String frequencyDist = "SELECT COUNT(*) AS cnt,computer_invitation_type AS metricType FROM computer_invitations";
            ps = DataSource.prepareStatementForExecuteQuery(frequencyDist);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Each result row becomes one FreqWrapper: the label is the parent object's class
                // name, the category comes from mapping the stored type integer back through
                // typeForValue, and the value is the row's count.
                metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), ComputerInvitationType.typeForValue(rs.getInt("metricType")).toString(), rs.getInt("cnt")));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return metrics;
    }
}
