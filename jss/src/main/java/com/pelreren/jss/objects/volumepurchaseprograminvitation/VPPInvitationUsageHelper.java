/*
 * Stores and queries rows of the vpp_invitation_usage table, each linking a user to an invitation
 * with its sent time, last action and time, linked VPP user account and a valid flag. The CRUD
 * overrides each use one prepared statement through DataSource, log exceptions and report them as
 * false or null rather than throwing. Static lookups find usages by invitation string, by user and
 * admin account, by invitation, or by VPP user GUID. updateInvitationsForUser maps a VPP user
 * account's status onto its usage's last action. The status checks ask VppServiceHelper whether a
 * user has associated, and return the account's invite URL when not.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount.VPPAccountStatus;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VPPInvitationUsageHelper extends CRUDHelper<VPPInvitationUsage>
{
    private static Logger jamfLog = Logger.getLogger(VPPInvitationUsageHelper.class);
    /**
     * Removes a user's usages whose last action is either of two enum values; clearFailedInvites
     * binds the two action values first and the user id third, matching the placeholder order.
     */
    private static final String DELETE_FAILED_MANAGED_INVITES = "DELETE FROM vpp_invitation_usage WHERE (last_action_enum = ? OR last_action_enum = ?) AND user_id = ?";

    public VPPInvitationUsageHelper()
    {
        super(new VPPInvitationUsage());
    }
    
    @Override
    protected boolean create(VPPInvitationUsage object)
    {
        PreparedStatement ps = null;
        
        try
        {
            // An empty row is inserted only to get the database-generated id. The id must be set
            // on the object before update runs, because update's WHERE clause matches on getID and
            // writes the real column values into that row.
            final String STATEMENT_INSERT = "INSERT INTO vpp_invitation_usage () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));
            this.update(object);
        } catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        
        return true;
    }

    @Override
    protected VPPInvitationUsage read(int id)
    {
        VPPInvitationUsage invitation = null;
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try 
        {
            final String sql = "SELECT * FROM vpp_invitation_usage WHERE id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            
            rs = DataSource.executeQuery(ps);
            
            // id is the key, so at most one row is expected; the result is null when no row
            // matches or the query throws.
            while(rs.next())
            {
                invitation = new VPPInvitationUsage(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        
        return invitation;
    }

    @Override
    protected boolean update(VPPInvitationUsage usage)
    {
        PreparedStatement ps = null;
        
        try
        {
            // Writes every column from the object, so fields left unset on it overwrite whatever
            // the row held; last action is stored as its numeric getValue.
            final String sql = "UPDATE vpp_invitation_usage " +
                    " SET " + 
                    "invitation_id = ?, " +
                    "user_id = ?, " +
                    "invitation_uid = ?, " +
                    "sent_epoch = ?, " +
                    " last_action_enum = ?, " +
                    "last_action_epoch = ?, " +
                    "vpp_user_account_id = ?, " + 
                    " valid = ? " +
                    " WHERE " +
                    "id = ? "
                                 ; 
                                  

            ps = DataSource.prepareStatementForExecute(sql);

            ps.setInt(1, usage.getInvitationId());
            ps.setInt(2, usage.getUserId());
            ps.setString(3, usage.getInvitationUid());
            ps.setLong(4, usage.getSentEpoch());
            ps.setInt(5, usage.getLastAction().getValue());
            ps.setLong(6, usage.getLastActionDateEpoch());
            ps.setInt(7, usage.getVppUserAccountId());
            // The valid flag is stored as 1 or 0, which the valid = 1 filters in the lookups below
            // depend on.
            ps.setInt(8, usage.isValid() ? 1 : 0);
            ps.setInt(9, usage.getID());
            
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Exception:", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        
        return true;
    }

    @Override
    protected boolean delete(VPPInvitationUsage object)
    {
        PreparedStatement ps = null;
        
        try
        {
            final String STATEMENT_DELETE = "DELETE FROM vpp_invitation_usage WHERE id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1,object.getID());
            DataSource.execute(ps);
        } catch (Exception e)
        {
            jamfLog.error(e,e);
            return false;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        
        return true;
    }

    static public VPPInvitationUsage getInvitationByInvitationString(String invitationString)
    {
        VPPInvitationUsage invitation = null;
        // A null or empty string returns null without touching the database.
        if(invitationString == null || invitationString.isEmpty())
        {
            return invitation;
        }
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            final String sql = "SELECT * FROM vpp_invitation_usage WHERE invitation_uid = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, invitationString);
            rs = DataSource.executeQuery(ps);

            // If several rows share the uid, the last row read is the one returned.
            while(rs.next())
            {
                invitation = new VPPInvitationUsage(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        
        return invitation;
    }

    public static void updateInvitationLastAction(VPPInvitationUsage usage, VPPInvitationLastAction lastAction)
    {
        PreparedStatement ps = null;
        try
        {
            // Skips usages that are null or have no positive id, that is, not yet stored. Only the
            // database row changes here; the object's own last action field is left as it was.
            if(usage != null && usage.getID() > 0)
            {
                final String STATEMENT_UPDATE = "UPDATE vpp_invitation_usage SET last_action_enum=?, last_action_epoch=? WHERE id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_UPDATE);

                ps.setInt(1, lastAction.getValue());
                // The action time is stored in milliseconds since the epoch.
                ps.setLong(2, System.currentTimeMillis());
                ps.setInt(3, usage.getID());

                DataSource.execute(ps);
            }
        } 
        catch (Exception e)
        {
            jamfLog.error(e, e);
        } 
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    public static VPPInvitationUsage getInvitationForUser(User u, VPPAdminAccount account)
    {
        VPPInvitationUsage usage = null;
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The join keeps only invitations owned by the given admin account; a row qualifies if
            // it is still valid, or if its last_action_enum is 1 even when invalid.
            final String sql = "SELECT * FROM vpp_invitation_usage " + 
                    " JOIN vpp_invitations on vpp_invitation_usage.invitation_id = vpp_invitations.invite_id " +
                    " WHERE vpp_invitation_usage.user_id = ? AND vpp_invitations.vpp_admin_account_id = ? " + 
                    " AND (vpp_invitation_usage.valid = 1 OR last_action_enum = 1)";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, u.getID());
            ps.setInt(2, account.getID());

            rs = DataSource.executeQuery(ps);
            
            while(rs.next())
            {
                // Each row overwrites usage, so when several match, the returned usage is the last
                // row read and a warning is logged for each extra row.
                if(usage != null)
                {
                    jamfLog.warn("Too many Invitations found for User " + u + ", using first");
                }
                usage = new VPPInvitationUsage(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        
        return usage;
    }

    /**
     * Always returns a list, empty when nothing matches; on an exception it holds the rows read
     * before the failure.
     */
    public static List<VPPInvitationUsage> getInvitationsForInvitation(VPPInvitation invitation)
    {
        List<VPPInvitationUsage> usages = new ArrayList<VPPInvitationUsage>();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            final String sql = "SELECT * FROM vpp_invitation_usage " + 
                    " WHERE invitation_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, invitation.getID());

            rs = DataSource.executeQuery(ps);
            
            while(rs.next())
            {
                usages.add(new VPPInvitationUsage(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        
        return usages;
    }

    public static VPPInvitationUsage getInvitationForVPPUser(VPPUserAccount vua)
    {
        VPPInvitationUsage usage = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Usages are tied to the VPP user account by sharing its admin account (through the
            // invitation) and its user (user_id equal to user_object_id), then narrowed to the
            // account's GUID and to valid rows.
            final String sql = "SELECT vpp_invitation_usage.* FROM vpp_invitation_usage " + 
                    " JOIN vpp_invitations ON vpp_invitation_usage.invitation_id = vpp_invitations.invite_id " + 
                    " JOIN vpp_user_accounts ON vpp_invitations.vpp_admin_account_id = vpp_user_accounts.vpp_admin_account_id " +
                    "AND vpp_invitation_usage.user_id = vpp_user_accounts.user_object_id " + 
                    " WHERE vpp_user_accounts.account_guid = ? AND vpp_invitation_usage.valid = 1";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, vua.getAccountGuid());
            
            rs = DataSource.executeQuery(ps);
            
            while(rs.next())
            {
                if(usage != null)
                {
                    jamfLog.warn("Too many Invitations found for VPPUser " + vua + ", using first");
                }
                usage = new VPPInvitationUsage(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return usage;
    }

    public static void updateInvitationsForUser(VPPUserAccount vua)
    {
        VPPInvitationUsage usage = VPPInvitationUsageHelper.getInvitationForVPPUser(vua);

        // The check against VPPUserAssociated avoids rewriting last_action_epoch when the usage
        // already records association. Statuses other than Associated and Retired, or a missing
        // usage, change nothing.
        if(vua.getStatus() == VPPAccountStatus.Associated && usage != null && usage.getLastAction() != VPPInvitationLastAction.VPPUserAssociated)
        {
            VPPInvitationUsageHelper.updateInvitationLastAction(usage, VPPInvitationLastAction.VPPUserAssociated);
        }
        else if(vua.getStatus() == VPPAccountStatus.Retired && usage != null)
        {
            // The database row gets the retired action and a new timestamp first; the object is
            // then given the same action, marked invalid and passed to its own update call.
            updateInvitationLastAction(usage, VPPInvitationLastAction.UserRetired);
            usage.setLastAction(VPPInvitationLastAction.UserRetired);
            usage.setValid(false);
            usage.update(null);
        }
    }

    public static void resend(VPPInvitationUsage usage)
    {
        // The invitation's scope is looked up before sending; the send targets only this usage's
        // user, as a one-element list.
        usage.getInvitation().lookupScope();
        VPPInvitationHelper.sendInvitations(usage.getInvitation(), CollectionUtils.arrayListWithObjects(usage.getUser()), true);
    }

    public static VPPUserAccount getVPPUserForInviteID(int id)
    {
        VPPUserAccount account = null;
        PreparedStatement ps = null;

        try
        {
            // Reads only the linked account id; by JDBC rules a NULL column reads as 0 through
            // getInt. Returns null when no row matches or the query throws.
            final String SQL_STRING = "SELECT vpp_user_account_id FROM vpp_invitation_usage WHERE id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);

            ResultSet rs = DataSource.executeQuery(ps);
            if(rs.next())
            {
                account = VPPUserAccountHelper.getVPPUserAccountByID(rs.getInt("vpp_user_account_id"));
            }
        } catch (Exception t)
        {
            jamfLog.error("Unable to look up usage for VPP invitation", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        return account;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // No frequency metric is provided for this type; callers receive null.
        return null;
    }

    /**
     * Three outcomes: an empty string when the user has no VPP account assigned the item, null
     * when the account is associated, and otherwise whatever checkAppleUserStatus returns. For
     * example, a Registered account that the service still reports as unassociated yields its
     * invite URL. Statuses not listed, such as Retired, fall through to null.
     */
    public static String checkVppStatus(User user, long adamId)
    {
        VPPUserAccount vppUser = VppAssignmentHelper.isUserAssignedItem(user, adamId);
        if(vppUser == null)
        {
            return "";
        }
        
        switch(vppUser.getStatus())
        {
            case Associated:
                return null;
            case Registered:
                return checkAppleUserStatus(vppUser);
            case NotSetup:
                return checkAppleUserStatus(vppUser);
        }
        return null;
    }

    public static boolean hasUnacceptedVppInvitations(User user)
    {
        List<VPPUserAccount> accounts = VPPUserAccountHelper.getVppUserAccountsForUser(user);
        for(VPPUserAccount account : accounts)
        {
            // Short-circuit order means the usage lookup runs only for Registered accounts, and
            // the remote service call only when a valid usage exists; the first account passing
            // all three returns true.
            if(account.getStatus() == VPPAccountStatus.Registered 
                    && getInvitationForVPPUser(account) != null
                    && checkAppleUserStatus(account) != null)
            {
                return true;
            }
        }
        return false;
    }
    
    private static String checkAppleUserStatus(VPPUserAccount vppUser)
    {
        // A service helper is built for the account's admin account, used for one user-details
        // request and shut down right after.
        VppServiceHelper vsh = new VppServiceHelper(VPPAdminAccountHelper.getVppAdminAccount(vppUser.getAdminAccountID()));
        VPPUserAccount vppUserUpdate = vsh.getUserDetails(vppUser.getAppleUserID());
        vsh.shutdown();
        
        // A null reply is treated like an unassociated one, so the stored invite URL is returned;
        // null means the service reports the user as associated.
        if(vppUserUpdate == null || vppUserUpdate.getStatus() != VPPAccountStatus.Associated)
        {
            return vppUser.getItunesInviteURL();
        }
        return null;
    }

    public static boolean clearFailedInvites(User user)
    {
        // runQuery takes the SQL, the logger for errors, then the parameters in placeholder order:
        // the two failure actions, then the user id. Its boolean is returned unchanged.
        return DataSource.runQuery(DELETE_FAILED_MANAGED_INVITES,
                jamfLog,
                VPPInvitationLastAction.UserDoesNotMatchOrg.getValue(),
                VPPInvitationLastAction.UserNotAvailable.getValue(),
                user.getID());
    }
}
