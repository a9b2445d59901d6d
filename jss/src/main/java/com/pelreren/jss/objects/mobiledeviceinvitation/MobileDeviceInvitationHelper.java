package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.SecurityUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MobileDeviceInvitationHelper extends CRUDHelper<MobileDeviceInvitation>
{
    private static Logger jamfLog = Logger.getLogger(MobileDeviceInvitationHelper.class);

    public MobileDeviceInvitationHelper()
    {
        super(new MobileDeviceInvitation());
    }

    @Override
    protected boolean create(MobileDeviceInvitation object)
    {
        PreparedStatement ps = null;
        try
        {
            // Empty column and value lists insert a row of column defaults only, so a key exists
            // before any field is bound.
            String STATEMENT_INSERT = "INSERT INTO mobile_device_management_invitations () VALUES ()";


            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));

            update(object);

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
     * Returns the invitation whose invite_id equals id, built by the MobileDeviceInvitation
     * ResultSet constructor; with several rows the last one wins, and with none, or an exception
     * before the first row, the result is null.
     */
    @Override
    protected MobileDeviceInvitation read(int id)
    {
        MobileDeviceInvitation mobileDeviceInvitation = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_invitations WHERE invite_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            // Retrieve invitation matching ID
            rs = DataSource.executeQuery(ps);

            // Should only be one
            while (rs.next())
            {
                // Populate invitation using database row
                mobileDeviceInvitation = new MobileDeviceInvitation(rs);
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
        return mobileDeviceInvitation;
    }

    /**
     * Overwrites the stored fields of the row selected by getInviteID with the object's current
     * values; anything thrown, such as a null date or a null enum getter result, is logged and
     * reported as false.
     */
    @Override
    protected boolean update(MobileDeviceInvitation object)
    {
        PreparedStatement ps = null;
        try
        {
            // Placeholder positions 1 to 20 must stay in step with the setter indexes below; the
            // row key is the twentieth and last.
            String sqlString = "UPDATE mobile_device_management_invitations SET date_sent_epoch=?, sent_to=?, sent_from=?, reply_to=?, subject=?, require_login=?, allow_multiple_uses=?, expiration_date_epoch=?, invitation=?, message=?, user_metadata=?, error_message=?, mobile_device_id=?, last_action_enum=?,username=?, enroll_into_site_id=?, keep_existing_site_membership=?, invite_type=?,  is_personal=? WHERE invite_id=?";

            ps = DataSource.prepareStatementForExecute(sqlString);
            // Dates are stored as epoch milliseconds.
            ps.setLong(1, object.getSentDate().getTimeInMillis());
            ps.setString(2, object.getSentTo());
            ps.setString(3, object.getSentFrom());
            ps.setString(4, object.getReplyTo());
            ps.setString(5, object.getSubject());
            // Booleans are stored as 1 for true and 0 for false, here and in positions 7, 17 and
            // 19.
            ps.setInt(6, object.isLoginRequired() ? 1 : 0);
            ps.setInt(7, object.isMultipleUseAllowed() ? 1 : 0);
            ps.setLong(8, object.getExpirationDate().getTimeInMillis());
            ps.setString(9, object.getInvitation());
            ps.setString(10, object.getMessage());
            ps.setString(11, object.getUserMetadata());
            ps.setString(12, object.getErrorMessage());
            ps.setInt(13, object.getMobileDeviceID());
            // Enums are stored by numeric code, e.g. MobileDeviceInvitationLastAction.EmailSent is
            // written as 13, not by name or display text.
            ps.setInt(14, object.getLastAction().getValue());
            ps.setString(15, object.getUsername());
            ps.setInt(16, object.getEnrollIntoSiteID());
            ps.setInt(17, object.isKeepExistingSiteMembership() ? 1 : 0);
            ps.setInt(18, object.getInvitationType().getValue());
            ps.setInt(19, object.isPersonal() ? 1 : 0);
            ps.setInt(20, object.getInviteID());

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Exception:", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Removes the invitation row, then its usage rows keyed by the same ID, then the enrollment
     * association; a failure in either delete logs, returns false and skips every later step.
     */
    @Override
    protected boolean delete(MobileDeviceInvitation object)
    {
        PreparedStatement ps = null;

        try
        {
            String STATEMENT_DELETE = "DELETE FROM mobile_device_management_invitations WHERE invite_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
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

        // ps is reassigned here after the finally above has already closed the first statement.
        try
        {
            String STATEMENT_DELETE = "DELETE FROM mobile_device_management_invitation_usage WHERE mobile_device_management_invitation_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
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
        
        // disassociate with enrollment object
        EnrollmentAssociationHelper.disassociateEnrollmentObject(object);
        
        return true;
    }

    /**
     * Finds the invitation by its token string; null or empty input returns null without querying,
     * otherwise the result follows the same last-row-or-null rule as read.
     */
    public static MobileDeviceInvitation getMobileDeviceInvitationByInvitationString(String invitation)
    {
        MobileDeviceInvitation mobileDeviceInvitation = null;

        if (invitation == null || invitation.isEmpty())
        {
            return null;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_invitations WHERE invitation=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setString(1, invitation);

            // Retrieve invitation matching invitation string
            rs = DataSource.executeQuery(ps);

            // Should only be one
            while (rs.next())
            {
                // Populate invitation using database row
                mobileDeviceInvitation = new MobileDeviceInvitation(rs);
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
        return mobileDeviceInvitation;
    }

    /**
     * Public lookup by invite_id passed as a String and bound with setString; same
     * last-row-or-null result as read.
     */
    public static MobileDeviceInvitation getMobileDeviceInvitationByID(String id)
    {
        MobileDeviceInvitation mobileDeviceInvitation = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_invitations WHERE invite_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setString(1, id);

            // Retrieve invitation matching ID
            rs = DataSource.executeQuery(ps);

            // Should only be one
            while (rs.next())
            {
                // Populate invitation using database row
                mobileDeviceInvitation = new MobileDeviceInvitation(rs);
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
        return mobileDeviceInvitation;
    }

    /**
     * Looks up by linked device; if several invitations share the device ID, the one returned is
     * the last row the query yields.
     */
    public static MobileDeviceInvitation getMobileDeviceInvitationByMobileDeviceID(int mobileDeviceID)
    {
        MobileDeviceInvitation mobileDeviceInvitation = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_invitations WHERE mobile_device_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, mobileDeviceID);

            // Retrieve invitation matching mobile device ID
            rs = DataSource.executeQuery(ps);

            // Should only be one
            while (rs.next())
            {
                // Populate invitation using database row
                mobileDeviceInvitation = new MobileDeviceInvitation(rs);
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
        return mobileDeviceInvitation;
    }

    /**
     * Stamps the action code and the current epoch-millisecond time on every row whose token
     * matches; null, empty or whitespace-only tokens are skipped, and failures are only logged.
     */
    public static void updateInvitationLastAction(String invitationString, MobileDeviceInvitationLastAction lastAction)
    {
        PreparedStatement ps = null;

        try
        {

            if (!StringUtils.isBlank(invitationString))
            {
                String STATEMENT_UPDATE = "UPDATE mobile_device_management_invitations SET last_action_enum=?, last_action_date_epoch=? WHERE invitation=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_UPDATE);
                ps.setInt(1, lastAction.getValue());
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, invitationString);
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

    /**
     * Same stamp keyed by invite_id; IDs of zero or below, such as 0 or -1, write nothing.
     */
    public static void updateInvitationLastAction(int invitationID, MobileDeviceInvitationLastAction lastAction)
    {
        PreparedStatement ps = null;

        try
        {

            if (invitationID > 0)
            {
                String STATEMENT_UPDATE = "UPDATE mobile_device_management_invitations SET last_action_enum=?, last_action_date_epoch=? WHERE invite_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_UPDATE);
                ps.setInt(1, lastAction.getValue());
                ps.setLong(2, System.currentTimeMillis());
                ps.setInt(3, invitationID);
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

    /**
     * Returns only EMAIL and CONFIGURATOR invitations, so URL and COMM ones made by the factories
     * below are left out; the list is empty, never null, when no rows match or the query fails
     * early, and holds the rows read so far if reading fails partway.
     */
    public static List<MobileDeviceInvitation> getAllInvitations()
    {
        List<MobileDeviceInvitation> invitations = new ArrayList<MobileDeviceInvitation>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_invitations WHERE invite_type=? OR invite_type=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, MobileDeviceInvitationType.EMAIL.getValue());
            ps.setInt(2, MobileDeviceInvitationType.CONFIGURATOR.getValue());

            // Retrieve email and configurator invitations
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                // Populate invitation using database row
                invitations.add(new MobileDeviceInvitation(rs));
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
        return invitations;
    }

    /**
     * Delegates with siteID -1 and keepExistingSiteMembership false, and through the next overload
     * with isPersonal false.
     */
    public static MobileDeviceInvitation createInvitation(long inviteLifetime, String sentTo, String subject, String replyTo, String sentFrom, String message, boolean requireLogin, boolean allowMultipleUses, MobileDeviceOS targetiOS, String username, MobileDeviceInvitationType invitationType)
    {
        return createInvitation(inviteLifetime, sentTo, subject, replyTo, sentFrom, message, requireLogin, allowMultipleUses, targetiOS, username, invitationType, -1, false);
    }

    /**
     * URL-type invitation with lifetime -1, so its expiry is Long.MAX_VALUE; login required,
     * single use, target OS NONE, and a fixed sentTo text in place of a recipient.
     */
    public static MobileDeviceInvitation createUrlInvitation(String username, int siteID)
    {
        return createInvitation(-1, "User navigated to URL", "", "", "", "", true, false, MobileDeviceOS.NONE, username, MobileDeviceInvitationType.URL, siteID, false);
    }

    /**
     * Same settings as createUrlInvitation but COMM type with the Android target.
     */
    public static MobileDeviceInvitation createAndroidCommInvitation(String username, int siteID)
    {
        return createInvitation(-1, "User used Android personal management application", "", "", "", "", true, false, MobileDeviceOS.ANDROID, username, MobileDeviceInvitationType.COMM, siteID, false);
    }

    /**
     * Same as createUrlInvitation except for the Android target.
     */
    public static MobileDeviceInvitation createAndroidUrlInvitation(String username, int siteID)
    {
        return createInvitation(-1, "User navigated to URL", "", "", "", "", true, false, MobileDeviceOS.ANDROID, username, MobileDeviceInvitationType.URL, siteID, false);
    }

    /**
     * Fills in isPersonal false and delegates to the full factory.
     */
    public static MobileDeviceInvitation createInvitation(long inviteLifetime, String sentTo, String subject, String replyTo, String sentFrom, String message, boolean requireLogin, boolean allowMultipleUses, MobileDeviceOS targetiOS, String username, MobileDeviceInvitationType invitationType, int siteID, boolean keepExistingSiteMembership)
    {
        return createInvitation(inviteLifetime, sentTo, subject, replyTo, sentFrom, message, requireLogin, allowMultipleUses, targetiOS, username, invitationType, siteID, keepExistingSiteMembership, false);
    }
    
    /**
     * Builds a PENDING invitation with a fresh random token and a computed expiry, copies every
     * argument onto it, saves it with create(null) and returns that same object.
     */
    public static MobileDeviceInvitation createInvitation(long inviteLifetime, String sentTo, String subject, String replyTo, String sentFrom, String message, boolean requireLogin, boolean allowMultipleUses, MobileDeviceOS targetiOS, String username, MobileDeviceInvitationType invitationType, int siteID, boolean keepExistingSiteMembership, boolean isPersonal)
    {

        MobileDeviceInvitation invite = new MobileDeviceInvitation();

        SecureRandom secureRandom = SecurityUtils.getSecureRandom();
        // A random non-negative integer below 2^128 written in decimal, so the token has at most
        // 39 digits and may be shorter when leading bits are zero.
        String newInvite = new BigInteger(128, secureRandom).toString();
        invite.setInvitation(newInvite);
        // Only exactly -1 means no expiry; otherwise the lifetime is in seconds, so 3600 gives now
        // plus 3,600,000 ms, and any other negative value gives a time already past.
        if (inviteLifetime == -1)
        {
            invite.setExpirationDateEpoch(Long.MAX_VALUE);
        }
        else
        {
            invite.setExpirationDateEpoch(System.currentTimeMillis() + (inviteLifetime * 1000));
        }
        invite.setUsername(username);

        invite.setMultipleUseAllowed(allowMultipleUses);
        invite.setMessage(message);
        invite.setReplyTo(replyTo);
        invite.setLoginRequired(requireLogin);
        invite.setSentFrom(sentFrom);
        invite.setSubject(subject);
        invite.setSentTo(sentTo);
        invite.setMobileDeviceOS(targetiOS);
        invite.setMobileDeviceInviteStatus(MobileDeviceInvitationStatus.PENDING);
        invite.setInvitationType(invitationType);
        invite.setEnrollIntoSiteID(siteID);
        invite.setKeepExistingSiteMembership(keepExistingSiteMembership);
        invite.setPersonal(isPersonal);

        jamfLog.debug("Updating new invite to this data: " + invite.toString());
        // Called only after every setter above, so the saved data is complete.
        invite.create(null);

        return invite;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // One bucket: the total row count with an empty metricType label.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM mobile_device_management_invitations");
    }
}
