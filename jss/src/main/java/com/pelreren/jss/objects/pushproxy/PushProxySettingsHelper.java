package com.pelreren.jss.objects.pushproxy;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads and saves the one row of push_proxy_settings: the server's identity at the push proxy,
 * its authorization key, the current access token and when it expires, and whether the
 * development proxy is used.
 */
public class PushProxySettingsHelper {

    private static final Logger jamfLog = Logger.getLogger(PushProxySettingsHelper.class);

    /**
     * The push proxy settings of this server.
     */
    public static class PushProxySettings {
        /**
         * These empty defaults apply only to objects built in code. getPushProxySettings copies
         * the column values, which may be null.
         */
        private String serverIdentifier = "";
        private String authorizationKey = "";
        private String accessToken = "";
        private long expiresOn = 0;
        private boolean dev = false;

        public String getServerIdentifier() {
            return serverIdentifier;
        }

        public void setServerIdentifier(String serverIdentifier) {
            this.serverIdentifier = serverIdentifier;
        }

        public String getAuthorizationKey() {
            return authorizationKey;
        }

        public void setAuthorizationKey(String authorizationKey) {
            this.authorizationKey = authorizationKey;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        /**
         * Epoch milliseconds at which the access token expires.
         */
        public long getExpiresOn() {
            return expiresOn;
        }

        public void setExpiresOn(long expiresOn) {
            this.expiresOn = expiresOn;
        }

        public boolean isDev() {
            return dev;
        }

        public void setDev(boolean dev) {
            this.dev = dev;
        }
    }

    /**
     * The stored settings, or null when none are stored or they cannot be read.
     */
    public static PushProxySettings getPushProxySettings() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM push_proxy_settings");
            rs = DataSource.executeQuery(ps);
            // Only the first row is read; the table is used as a single row.
            if (!rs.next()) {
                return null;
            }
            PushProxySettings settings = new PushProxySettings();
            settings.setServerIdentifier(rs.getString("server_identifier"));
            // The key is stored encrypted and decrypted on each read.
            settings.setAuthorizationKey(PasswordService.decrypt(rs.getString("authorization_key_encrypted")));
            settings.setAccessToken(rs.getString("access_token"));
            // getLong yields 0 for SQL NULL, so a token never fetched looks long expired.
            settings.setExpiresOn(rs.getLong("expires_on"));
            settings.setDev(rs.getBoolean("is_dev"));
            return settings;
        } catch (SQLException e) {
            jamfLog.error("Error reading the push proxy settings", e);
            return null;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Stores a new access token and its expiry (epoch milliseconds).
     */
    public static boolean updateAccessToken(String accessToken, long expiresOn) {
        PreparedStatement ps = null;
        try {
            // There is no WHERE clause: every row gets the token. It returns true even when the
            // table is empty and nothing was stored.
            ps = DataSource.prepareStatementForExecute("UPDATE push_proxy_settings SET access_token = ?, expires_on = ?");
            ps.setString(1, accessToken);
            ps.setLong(2, expiresOn);
            DataSource.execute(ps);
            return true;
        } catch (SQLException e) {
            jamfLog.error("Error saving the push proxy access token", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Configured once the server has an identity and an authorization key for the push proxy.
     */
    public static boolean isConfigured() {
        PushProxySettings settings = getPushProxySettings();
        // Blank covers null, empty and whitespace-only. A stored access token is not needed to
        // count as configured.
        return settings != null && StringUtils.isNotBlank(settings.getServerIdentifier()) && StringUtils.isNotBlank(settings.getAuthorizationKey());
    }
}
