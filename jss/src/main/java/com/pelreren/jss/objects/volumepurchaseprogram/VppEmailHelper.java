/*
 * Tracks one row per VPP admin account in vpp_email_notifications for tokens nearing expiry, and
 * sends the expiry email. refreshVppEmailNotifications reconciles these rows against each
 * account's current expiration date, using the row methods below. getVppEmails and
 * updateEmailLastSent let a caller read the rows and record when an email went out. Every database
 * method opens a DataSource prepared statement and closes it in finally. SQL errors are logged at
 * debug and swallowed, so callers see no failure.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.usernotification.UserNotificationService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.Instant;

public class VppEmailHelper {

    private static Logger jamfLog = Logger.getLogger(VppEmailHelper.class);

    /**
     * Non-static inner class holding one table row, so instances are created through an enclosing
     * helper, as the query methods do.
     */
    public class VppEmailNotification {
        private int vppAdminId;
        private long expirationEpochTime;
        private long lastEmailEpochTime;

        public long getLastEmailEpochTime() {
            return lastEmailEpochTime;
        }

        public void setLastEmailEpochTime(long lastEmailEpochTime) {
            this.lastEmailEpochTime = lastEmailEpochTime;
        }

        public int getVppAdminId() {
            return vppAdminId;
        }

        public void setVppAdminId(int vppAdminId) {
            this.vppAdminId = vppAdminId;
        }

        public long getExpirationEpochTime() {
            return expirationEpochTime;
        }

        public void setExpirationEpochTime(long expirationEpochTime) {
            this.expirationEpochTime = expirationEpochTime;
        }

        public VppEmailNotification(int vppAdminId, long expirationEpochTime, long lastEmailEpochTime) {
            this.vppAdminId = vppAdminId;
            this.expirationEpochTime = expirationEpochTime;
            this.lastEmailEpochTime = lastEmailEpochTime;
        }
    }

    /**
     * An account is "in window" when currentTime lies strictly between expireDate minus the period
     * and expireDate. Existing rows outside the window are deleted, existing rows inside it get
     * their expiration synced, and missing rows are inserted only inside it. With expiry at day
     * 100 and 31 days: a missing row is inserted at day 80, an existing row is deleted at day 101.
     * At exactly day 100, an existing row is kept but a missing one is not inserted.
     */
    public void refreshVppEmailNotifications(Instant currentTime, Duration thirtyOneDayPeriod) {
        for (VPPAdminAccount vppAdminAccount : VPPAdminAccountHelper.getVPPAccounts()) {
            // The account's expiration is a long epoch value, passed to Instant as milliseconds.
            Instant expireDate = new Instant(vppAdminAccount.getExpirationDate());
            int vppAdminId = vppAdminAccount.getID();
            VppEmailNotification vppEmailNotification = getVppEmailNotification(vppAdminId);
            if (vppEmailNotification != null) {
                if (currentTime.isAfter(expireDate) || currentTime.isBefore(expireDate.minus(thirtyOneDayPeriod))) {
                    deleteFromVppEmails(vppAdminId);
                } else {
                    // A renewed or re-uploaded token that stays in the window updates the stored
                    // expiration instead of recreating the row.
                    if (vppEmailNotification.getExpirationEpochTime() != vppAdminAccount.getExpirationDate()) {
                        updateExpirationDate(vppAdminId, vppAdminAccount.getExpirationDate());
                    }
                }
            } else {
                if (currentTime.isBefore(expireDate) && currentTime.isAfter(expireDate.minus(thirtyOneDayPeriod))) {
                    insertIntoVppEmails(vppAdminAccount.getID(), vppAdminAccount.getExpirationDate());
                }
            }
        }
    }

    public void insertIntoVppEmails(int vppAdminId, long expirationDateEpoch) {
        // The insert is positional, so it depends on the table's column order being admin id,
        // expiration, then last-email time; the last-email time starts at 0.
        String sql = "INSERT INTO vpp_email_notifications VALUES (? ,?, 0)";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, vppAdminId);
            ps.setLong(2, expirationDateEpoch);
            ps.execute();
        } catch (SQLException e) {
            jamfLog.debug("Error inserting into vpp_email_notifications.", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public void deleteFromVppEmails(int vppAdminId) {
        String sql = "DELETE FROM vpp_email_notifications WHERE vppAdminId = ?";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, vppAdminId);
            ps.execute();
        } catch (SQLException e) {
            jamfLog.debug("Error deleting from vpp_email_notifications for vppAdminId " + vppAdminId, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns null both when no row exists and when the query fails, and reads only the first
     * matching row.
     */
    public VppEmailNotification getVppEmailNotification(int vppAdminId) {
        VppEmailNotification vppEmailNotification = null;
        String existingSql = "SELECT * FROM vpp_email_notifications WHERE vppAdminId = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(existingSql);
            ps.setInt(1, vppAdminId);
            rs = ps.executeQuery();
            if (rs.next()) {
                vppEmailNotification = new VppEmailNotification(
                        rs.getInt("vppAdminId"),
                        rs.getLong("expiration_epoch_time"),
                        rs.getLong("last_email_epoch_time"));
            }
        } catch (SQLException e) {
            jamfLog.debug("Error checking existing row from vpp_email_notifications for vppAdminId " + vppAdminId, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return vppEmailNotification;
    }

    public List<VppEmailNotification> getVppEmails() {
        List<VppEmailNotification> emailList = new ArrayList<VppEmailNotification>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT * FROM vpp_email_notifications";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                VppEmailNotification vppEmailNotification = new VppEmailNotification(rs.getInt("vppAdminId"), rs.getLong("expiration_epoch_time"), rs.getLong("last_email_epoch_time"));
                emailList.add(vppEmailNotification);
            }
        } catch (SQLException e) {
            jamfLog.debug("Error looking up VPP email notifications", e);
            // Clears any rows read before the failure, so the caller gets an empty list rather
            // than a partial one.
            emailList.clear();
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return emailList;
    }

    public void updateEmailLastSent(int vppAdminId, long timeSent) {
        // Rewrites the last-email time for every row with this admin id; a missing row is silently
        // left unchanged.
        String sql = "UPDATE vpp_email_notifications SET last_email_epoch_time = ? where vppAdminId = ?";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setLong(1, timeSent);
            ps.setInt(2, vppAdminId);
            ps.execute();
        } catch (SQLException e) {
            jamfLog.debug("Error updating last_email_epoch_time for vppAdminId " + vppAdminId, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public void updateExpirationDate(int vppAdminId, long expirationTime) {
        // Keeps the stored expiration in step with the account; refreshVppEmailNotifications calls
        // this only when the two values differ.
        String sql = "UPDATE vpp_email_notifications SET expiration_epoch_time = ? where vppAdminId = ?";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setLong(1, expirationTime);
            ps.setInt(2, vppAdminId);
            ps.execute();
        } catch (SQLException e) {
            jamfLog.debug("Error updating expirationTime for vppAdminId " + vppAdminId, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Send an email alerting users that a VPP Admin Account Token is about to
     * expire.
     */
    public void sendVppTokenExpireEmail(final int vppAdminAccountId, final int daysTillExpiration) {
        // The account name is captured here and read later by the callback's subject. Recipients
        // are the accounts subscribed to the VPP_TOKEN_EXPIRE notification event.
        final VPPAdminAccount vppAdminAccount = VPPAdminAccountHelper.getVppAdminAccount(vppAdminAccountId);
        String name = vppAdminAccount.getName();

        final List<Account> users = AccountHelper.getUsersForNotificationEvent(UserNotifications.UserNotificationEvent.VPP_TOKEN_EXPIRE);
        jamfLog.debug("Sending JSS VPP expired token email to " + users.size() + " users");
        UserNotificationService.notify(users, vppAdminAccount, new UserNotificationService.UserNotificationCallback() {
            @Override
            public String getSubject() {
                // Zero days reads "expires within 24 hours"; otherwise the day count is
                // pluralised, so 1 gives "expiring in 1 day" and 5 gives "expiring in 5 days".
                if (daysTillExpiration == 0) {
                    return "VPP account \"" + name + "\" expires within 24 hours";
                } else {
                    return "VPP account \"" + name + "\" expiring in " + daysTillExpiration + " day" + (daysTillExpiration == 1 ? "" : "s");
                }
            }

            @Override
            public String getMessage() {
                // The message body is the same whatever the number of days left.
                return "Your VPP service token is about to expire. Use the VPP Store to renew your VPP token, then upload the token to your VPP account in the JSS.";
            }
        });
    }
}
