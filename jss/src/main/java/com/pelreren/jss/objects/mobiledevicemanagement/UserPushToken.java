/*
 * Maps rows of the computer_user_pushtokens table to per-user push tokens on a computer and
 * presents each one as an AppleMDMCapable target. Static lookups build instances from a row found
 * by computer and user ID, by computer and short name, by the token's row ID or by APNs token.
 * createToken inserts a row and update rewrites one. An instance holds its owning computer, the
 * row's token, push magic, user ID and short name, and a row ID that stays -1 until stored.
 * Certificate, access rights, keystore, supervision and event-log device details are read from the
 * owning computer, so it must be set before those calls.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.notifications.AppleMDMCheckInNotification;

import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UserPushToken implements AppleMDMCapable {

    private static Logger jamfLog = Logger.getLogger(UserPushToken.class);

    private ComputerShell computer;
    private String userID = null;
    private String apnToken = null;
    private String pushMagic = null;
    private String userShortName = null;
    /**
     * Row ID of the stored token; -1 marks an instance that has not been inserted, and createToken
     * replaces it with the generated key.
     */
    private int computerUserPushtokenID = -1;

    /**
     * Private, so instances come only from the static lookups in this class.
     */
    private UserPushToken() {
    }

    /**
     * Matches on computer_id and user_id; a token whose user ID is null matches a stored NULL or
     * an empty user_id.
     */
    public boolean update() {
        // Only an exception sets this to false, so an UPDATE that matches no row still reports
        // success.
        boolean success = true;
        String SQL_STRING = "UPDATE computer_user_pushtokens SET apn_token = ?, push_magic = ?, user_short_name = ? WHERE computer_id = ? AND (user_id = ? OR (user_id IS NULL AND ? IS NULL))";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // Null token, magic and short name are written as empty strings, the same way
            // createToken writes them.
            ps.setString(1, getPushToken() == null ? "" : getPushToken());
            ps.setString(2, getPushMagic() == null ? "" : getPushMagic());
            ps.setString(3, getUserShortName() == null ? "" : getUserShortName());
            ps.setInt(4, getComputer().getID());
            // Parameter 5 substitutes an empty string and parameter 6 keeps the raw value; with a
            // non-null ID such as "A1" the IS NULL branch is false and only user_id = 'A1'
            // matches.
            ps.setString(5, getUserID() == null ? "" : getUserID());
            ps.setString(6, getUserID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error updating push token for user", t);
            success = false;
            return success;
        } finally {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    public static UserPushToken lookupUserTokensForDeviceAndUserID(ComputerShell c, String userID) {
        UserPushToken output = null;

        // Equality with a bound null is never true in SQL, so a null userID finds no row and falls
        // through to the fresh token below.
        String SQL_STRING = "SELECT * FROM computer_user_pushtokens WHERE computer_id = ? AND user_id = ? LIMIT 1";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, c.getID());
            ps.setString(2, userID);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                output = new UserPushToken();
                output.setComputer(c);
                output.setComputerUserPushtokenID(rs.getInt("computer_user_pushtoken_id"));
                output.setApnToken(rs.getString("apn_token"));
                output.setPushMagic(rs.getString("push_magic"));
                output.setUserID(rs.getString("user_id"));
                output.setUserShortName(rs.getString("user_short_name"));
            }
        } catch (Exception t) {
            // The user ID serves as the log message; the failure is swallowed and the fallback
            // below still runs.
            jamfLog.error(userID, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Never returns null: a miss or failure yields an unsaved token with row ID -1 carrying
        // the requested computer and user ID, ready for createToken.
        if (output == null) {
            output = new UserPushToken();
            output.setComputer(c);
            output.setUserID(userID);

        }

        return output;
    }

    /**
     * Returns every token row for the computer, or an empty list when there are none.
     */
    public static List<UserPushToken> lookupUserTokensForDevice(ComputerShell c) {
        List<UserPushToken> output = new ArrayList<>();
        String SQL_STRING = "SELECT * FROM computer_user_pushtokens WHERE computer_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        UserPushToken out;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, c.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                out = new UserPushToken();
                out.setComputer(c);
                out.setComputerUserPushtokenID(rs.getInt("computer_user_pushtoken_id"));
                out.setApnToken(rs.getString("apn_token"));
                out.setPushMagic(rs.getString("push_magic"));
                out.setUserID(rs.getString("user_id"));
                out.setUserShortName(rs.getString("user_short_name"));
                output.add(out);
            }
        } catch (SQLException e) {
            jamfLog.error(e);
            return output;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    /**
     * Takes a raw computer ID, so no ComputerShell is needed; an error is logged and whatever IDs
     * were collected so far, possibly none, are returned.
     */
    public static List<Integer> lookupUserTokenIdsForDevice(int id) {
        List<Integer> tokens = new ArrayList<>();
        String SQL_STRING = "SELECT computer_user_pushtoken_id FROM computer_user_pushtokens WHERE computer_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                tokens.add(rs.getInt("computer_user_pushtoken_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error finding computer push token", t);
            return tokens;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return tokens;
    }

    /**
     * Names may come back as empty strings, since createToken and update store an empty string for
     * a null short name.
     */
    public static List<String> lookupUsernamesForDevice(int id) {
        List<String> tokens = new ArrayList<>();
        String SQL_STRING = "SELECT user_short_name FROM computer_user_pushtokens WHERE computer_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                tokens.add(rs.getString("user_short_name"));
            }
        } catch (Exception t) {
            jamfLog.error("Error finding computer push token", t);
            return tokens;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return tokens;
    }

    public static UserPushToken lookupUserTokensForDeviceAndUsername(ComputerShell c, String username) {
        UserPushToken output = null;

        // Matches on short name rather than user ID; if several rows share a name, LIMIT 1 without
        // ORDER BY returns whichever the database reads first.
        String SQL_STRING = "SELECT * FROM computer_user_pushtokens WHERE computer_id = ? AND user_short_name = ? LIMIT 1";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, c.getID());
            ps.setString(2, username);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                output = new UserPushToken();
                output.setComputer(c);
                output.setComputerUserPushtokenID(rs.getInt("computer_user_pushtoken_id"));
                output.setApnToken(rs.getString("apn_token"));
                output.setPushMagic(rs.getString("push_magic"));
                output.setUserID(rs.getString("user_id"));
                output.setUserShortName(rs.getString("user_short_name"));
            }
        } catch (Exception t) {
            jamfLog.error("Error finding computer push token", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // The fallback carries the short name but no user ID, so inserting it with createToken
        // stores a NULL user_id.
        if (output == null) {
            output = new UserPushToken();
            output.setComputer(c);
            output.setUserShortName(username);
        }

        return output;
    }

    /**
     * Unlike the other single-row lookups, this returns null when no row has the given ID or the
     * query fails.
     */
    public static UserPushToken lookupUserTokensForID(int id) {
        UserPushToken output = null;
        // Stays -1 unless a row is read; getInt returns 0 for a NULL computer_id, and 0 still
        // passes the check below.
        int computerID = -1;
        String SQL_STRING = "SELECT * FROM computer_user_pushtokens WHERE computer_user_pushtoken_id = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                computerID = rs.getInt("computer_id");
                output = new UserPushToken();
                output.setComputerUserPushtokenID(rs.getInt("computer_user_pushtoken_id"));
                output.setApnToken(rs.getString("apn_token"));
                output.setPushMagic(rs.getString("push_magic"));
                output.setUserID(rs.getString("user_id"));
                output.setUserShortName(rs.getString("user_short_name"));
            }
        } catch (Exception t) {
            jamfLog.error("Error finding computer push token", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // The computer is loaded only after the result set and statement are closed, so the nested
        // lookup does not run while this query is open.
        if ((output != null) && (0 <= computerID)) {
            output.setComputer(ComputerHelper.getComputerByID(computerID));
        }

        return output;
    }

    /**
     * Inserts the token and writes the generated key back onto the same instance, which can then
     * be passed to update or used as a command target; the computer must already be set.
     */
    public static boolean createToken(UserPushToken token) {
        boolean success = true;

        String SQL_STRING = "INSERT INTO computer_user_pushtokens(computer_id, user_id, apn_token, push_magic, user_short_name) VALUES(?,?,?,?,?)";

        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForAutoID(SQL_STRING);
            ps.setInt(1, token.getComputer().getID());
            // The user ID is bound as is, so a null one is stored as NULL, unlike the three text
            // columns below, which get empty strings.
            ps.setString(2, token.getUserID());
            ps.setString(3, token.getPushToken() == null ? "" : token.getPushToken());
            ps.setString(4, token.getPushMagic() == null ? "" : token.getPushMagic());
            ps.setString(5, token.getUserShortName() == null ? "" : token.getUserShortName());
            int id = DataSource.executeInsertAndReturnAutoID(ps);
            token.setComputerUserPushtokenID(id);
        } catch (Exception t) {
            jamfLog.error("Error inserting user's push token into database", t);
            success = false;
            // On failure the token keeps its previous row ID, which is -1 for a fresh token.
            return success;
        } finally {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * Returns the row ID of the first row whose APNs token matches, or -1 when none matches or the
     * query fails.
     */
    public static int getUserTokenIDForAPNSToken(String token) {
        int output = -1;

        String SQL_STRING = "SELECT computer_user_pushtoken_id FROM computer_user_pushtokens WHERE apn_token = ? LIMIT 1";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, token);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                output = rs.getInt("computer_user_pushtoken_id");
            }
        } catch (Exception t) {
            jamfLog.error(token, t);
            return output;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return output;
    }

    /*
     * Getters and Setters
     */
    public ComputerShell getComputer() {
        return this.computer;
    }

    public void setComputer(ComputerShell computer) {
        this.computer = computer;
    }

    public String getUserID() {
        return this.userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    @Override
    public String getPushToken() {
        return this.apnToken;
    }

    public void setApnToken(String apnToken) {
        this.apnToken = apnToken;
    }

    public String getUserShortName() {
        return this.userShortName;
    }

    public void setUserShortName(String userName) {
        this.userShortName = userName;
    }

    public int getComputerUserPushtokenID() {
        return this.computerUserPushtokenID;
    }

    public void setComputerUserPushtokenID(int id) {
        this.computerUserPushtokenID = id;
    }

    @Override
    public PushNotificationKeystore getPushNotificationKeystore() {
        return computer.getPushNotificationKeystore();
    }

    @Override
    public String getPushMagic() {
        return pushMagic;
    }

    public void setPushMagic(String pushMagic) {
        this.pushMagic = pushMagic;
    }

    /**
     * Reports the token row ID rather than the computer ID, so MDM code addressing this target
     * works per user token.
     */
    @Override
    public int getID() {
        return computerUserPushtokenID;
    }

    /**
     * The user ID doubles as the UDID for this target.
     */
    @Override
    public String getUdid() {
        return userID;
    }

    /**
     * Ignores its argument, so the user ID changes only through setUserID.
     */
    @Override
    public void setUdid(String udid) {
        // User IDs are un-mutable
    }

    @Override
    public X509Certificate getMDMCertificate() {
        return computer.getMDMCertificate();
    }

    @Override
    public void setMDMCertificate(X509Certificate certificate) {
        // The certificate belongs to the parent computer, not the user.
    }

    @Override
    public int getMdmAccessRights() {
        return computer.getMdmAccessRights();
    }

    @Override
    public void setMdmAccessRights(int i) {
        // no impl
    }

    @Override
    public boolean getUserRemovedMDMProfile() {
        return computer.getUserRemovedMDMProfile();
    }

    @Override
    public DeviceType getManageableType() {
        return DeviceType.USER;
    }

    @Override
    public boolean isSupervised() {
        return computer.isSupervised();
    }

    @Override
    public boolean isMDMCapable() {
        return computer.isMDMCapable();
    }

    /**
     * Always false, and updateRequiresTokenUpdate ignores its argument, so a user token never
     * flags itself for a token update.
     */
    @Override
    public boolean isRequiresTokenUpdate() {
        return false;
    }

    @Override
    public void updateRequiresTokenUpdate(boolean requiresTokenUpdate) {
        // no impl
    }

    /**
     * Deletes every token row for the given computer ID, not one token by its own row ID; errors
     * are logged and not reported to the caller.
     */
    public static void deleteUserTokenForComputerById(int id) {
        String sql = "DELETE FROM computer_user_pushtokens WHERE computer_id = ?";
        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, id);

            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting computer push token", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public MDMCapableType getMDMCapableType() {
        return MDMCapableType.User;
    }

    @Override
    public boolean isPersonal() {
        return false;
    }

    @Override
    public String toString() {
        // Example: row 7 with short name jdoe prints UserPushToken [ID=7, Name=jdoe].
        return getClass().getSimpleName() + " [ID=" + getID() + ", Name=" + getUserShortName() + "]";
    }

    @Override
    public String getAPNToken() {
        return this.getPushToken();
    }

    @Override
    public String getUDID() {
        return this.getUdid();
    }

    @Override
    public PushNotification<?, ?> getCheckInNotification() {
        // Passes this user token, not its computer, to the check-in notification.
        return new AppleMDMCheckInNotification(this);
    }

    @Override
    public CommandQueueInformation getCommandQueueInformation() {
        // Queued commands are keyed by the computer_user_pushtoken_id column and this token's row
        // ID, which is -1 for an unsaved token.
        return new CommandQueueInformation("computer_user_pushtoken_id", this.getID());
    }

    @Override
    public int getObjectID() {
        // Identifies the object as a user push token, while the event-log methods below report the
        // owning computer instead.
        return ObjectConstants.TYPE_COMPUTER_USER_PUSHTOKEN;
    }

    @Override
    public int getEventLogDeviceId() {
        // Event-log entries take the computer's ID, serial and name, with only the username coming
        // from this token.
        return this.computer.getID();
    }

    /**
     * @return The EventLogHelper Devicetype
     */
    @Override
    public int getEventLogDeviceType() {
        return ObjectConstants.TYPE_COMPUTER;
    }

    /**
     * @return device serial
     */
    @Override
    public String getEventLogDeviceSerial() {
        return this.computer.getSerialNumber();
    }

    /**
     * @return Device / Computer name
     */
    @Override
    public String getEventLogDeviceName() {
        return this.computer.getName();
    }

    /**
     * @return Username of user
     */
    @Override
    public String getEventLogUsername() {
        return this.getUserShortName();
    }

}
