/*
 * Keeps one process-wide CcmSettings in memory, backed by the ccm_settings row with fixed id 1.
 * getCcmSettings returns the cached object when there is one; otherwise it loads the row. If no
 * row exists, it builds defaults with a service URL taken from a system property or the fallback.
 * When the cloud data supplies a non-empty JSS id, it also inserts those defaults as the row.
 * saveCcmSettings updates the row and then replaces the cache. SQL errors are logged and
 * swallowed, so callers get the earlier or default state instead of an exception.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.cloud.JAMFCloudData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class CcmSettingsHelper {
    private static final CcmSettingsHelper instance = new CcmSettingsHelper();
    private static final Logger jamfLog = Logger.getLogger(CcmSettingsHelper.class);

    /**
     * Every statement binds this id, so the helper only ever reads or writes that one row.
     */
    private static final int CCM_ID = 1;
    private static final String selectSql =
            "SELECT ccm_url, endpoint_id, bucket_id, ccm_read_token, ccm_readwrite_token, ccm_read_readwrite_expires, "
                    + "ccm_renew_token, ccm_renew_expires, ccm_valid_sub FROM ccm_settings WHERE ccm_id = ?";

    private static final String insertSql =
            "INSERT INTO ccm_settings (ccm_id, ccm_url, endpoint_id, bucket_id, ccm_read_token, ccm_readwrite_token, "
                    + "ccm_read_readwrite_expires, ccm_renew_token, ccm_renew_expires, ccm_valid_sub) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String updateSql =
            "UPDATE ccm_settings SET ccm_url = ?, endpoint_id = ?, bucket_id = ?, ccm_read_token = ?, "
                    + "ccm_readwrite_token = ?, ccm_read_readwrite_expires = ?, ccm_renew_token = ?, "
                    + "ccm_renew_expires = ?, ccm_valid_sub = ? WHERE ccm_id = ?";

    /**
     * System property checked for the default service URL. When it is unset, FALLBACK_CCM_URL is
     * used.
     */
    private static final String DEFAULT_CCM_URL_PROPERTY = "com.pelreren.jss.objects.clouddistributionpoint.ccm.defaultUrl";
    private static final String FALLBACK_CCM_URL = "https://ccm.example";

    /**
     * Cached settings, null until the first load or default creation. The same reference is
     * returned to every caller, so changes made to it are visible to later callers even before
     * they are saved.
     */
    private CcmSettings ccmSettings;

    private CcmSettingsHelper() {
    }

    public static CcmSettingsHelper getInstance() {
        return instance;
    }

    /**
     * After the first non-null value is cached, the database is not read again until
     * saveCcmSettings or an explicit loadSettingsFromDatabase replaces it.
     */
    public CcmSettings getCcmSettings() {
        if (ccmSettings != null)
            return ccmSettings;

        loadSettingsFromDatabase();

        // Reached when no row was found or the select failed; defaults are then built in memory.
        if (ccmSettings == null) {
            JAMFCloudData jamfCloudData = JAMFCloudData.getDefaultData();
            ccmSettings = new CcmSettings();
            ccmSettings.setCcmUrl(getDefaultUrl());
            // Without a JSS id nothing is inserted. The in-memory defaults stay cached, so later
            // calls return them without touching the database.
            if (jamfCloudData != null && StringUtils.isNotEmpty(jamfCloudData.getJssId())) {
                ccmSettings.setEndpointId(jamfCloudData.getJssId());
                insertCcmSettings(ccmSettings);
            }
        }

        return ccmSettings;
    }

    /**
     * Replaces the cache only when a row is found. With no row, or on an SQL error, the previous
     * value stays, and that value may be null.
     */
    public synchronized void loadSettingsFromDatabase() {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(selectSql);
            ps.setInt(1, CCM_ID);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                ccmSettings = new CcmSettings();
                ccmSettings.setCcmUrl(rs.getString("ccm_url"));
                ccmSettings.setEndpointId(rs.getString("endpoint_id"));
                ccmSettings.setBucketId(rs.getString("bucket_id"));
                ccmSettings.setReadToken(rs.getString("ccm_read_token"));
                ccmSettings.setReadWriteToken(rs.getString("ccm_readwrite_token"));
                // Expiry columns hold epoch milliseconds.
                ccmSettings.setReadWriteTokensExpires(new DateTime(rs.getLong("ccm_read_readwrite_expires")));
                ccmSettings.setRenewToken(rs.getString("ccm_renew_token"));
                ccmSettings.setRenewTokenExpires(new DateTime(rs.getLong("ccm_renew_expires")));
                ccmSettings.setIsValidSubscription(rs.getInt("ccm_valid_sub") == 1);
            }

        } catch (SQLException e) {
            jamfLog.error("Unable to select ccm_settings.", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Relies on the row already existing, as inserted earlier by insertCcmSettings. The cache is
     * replaced only when no SQLException is thrown.
     */
    public void saveCcmSettings(CcmSettings ccmSettings) {
        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecute(updateSql);

            // set the update values
            int i = 1;
            // Binding order must match the column order in updateSql. The id is bound last, at
            // index 10, for the WHERE clause.
            ps.setString(i++, ccmSettings.getCcmUrl());
            ps.setString(i++, ccmSettings.getEndpointId());
            ps.setString(i++, ccmSettings.getBucketId());
            ps.setString(i++, ccmSettings.getReadToken());
            ps.setString(i++, ccmSettings.getReadWriteToken());
            // A null expiry is stored as 0.
            ps.setLong(i++, (ccmSettings.getReadWriteTokensExpires() == null) ? 0 : ccmSettings.getReadWriteTokensExpires().getMillis());
            ps.setString(i++, ccmSettings.getRenewToken());
            ps.setLong(i++, (ccmSettings.getRenewTokenExpires() == null) ? 0 : ccmSettings.getRenewTokenExpires().getMillis());
            ps.setInt(i++, ccmSettings.isValidSubscription() ? 1 : 0);
            ps.setInt(i++, CCM_ID);

            DataSource.execute(ps);

            this.ccmSettings = ccmSettings;
        } catch (SQLException e) {
            jamfLog.error("Unable to update ccm_settings.", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    private String getDefaultUrl() {
        String configuredDefault = System.getProperty(DEFAULT_CCM_URL_PROPERTY);

        return configuredDefault != null ? configuredDefault : FALLBACK_CCM_URL;
    }

    /**
     * Binds the same values as the update, but with the id first to match the column order of
     * insertSql.
     */
    private void insertCcmSettings(CcmSettings ccmSettings) {
        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecute(insertSql);

            // set the insert values
            int i = 1;
            ps.setInt(i++, CCM_ID);
            ps.setString(i++, ccmSettings.getCcmUrl());
            ps.setString(i++, ccmSettings.getEndpointId());
            ps.setString(i++, ccmSettings.getBucketId());
            ps.setString(i++, ccmSettings.getReadToken());
            ps.setString(i++, ccmSettings.getReadWriteToken());
            ps.setLong(i++, (ccmSettings.getReadWriteTokensExpires() == null) ? 0 : ccmSettings.getReadWriteTokensExpires().getMillis());
            ps.setString(i++, ccmSettings.getRenewToken());
            ps.setLong(i++, (ccmSettings.getRenewTokenExpires() == null) ? 0 : ccmSettings.getRenewTokenExpires().getMillis());
            ps.setInt(i++, ccmSettings.isValidSubscription() ? 1 : 0);

            DataSource.execute(ps);

            // The cache is set only after a successful insert. If the insert fails, getCcmSettings
            // has already cached the defaults, so they are still returned.
            this.ccmSettings = ccmSettings;
        } catch (SQLException e) {
            jamfLog.error("Unable to insert ccm_settings.", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

}
