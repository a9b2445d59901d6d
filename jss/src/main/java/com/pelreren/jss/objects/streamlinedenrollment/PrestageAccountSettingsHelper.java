/*
 * Reads and writes a prestage's account settings in prestage_account_settings, keyed by the
 * prestage's getObjectID as object_type and getID as object_id. save replaces settings by deleting
 * and then inserting, and read falls back to default settings when there is no row. Every SQL
 * error is logged and swallowed rather than thrown, so callers get no failure signal. One shared
 * instance is exposed through getInstance and holds no state of its own.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class PrestageAccountSettingsHelper {
    private static Logger jamfLog = Logger.getLogger(PrestageAccountSettingsHelper.class);

    private static String DELETE_SQL = "DELETE FROM prestage_account_settings WHERE object_type = ? AND object_id = ?";
    private static String INSERT_SQL = "INSERT INTO prestage_account_settings (object_type, object_id, admin_account_enabled, admin_account_username, admin_account_password, admin_account_hidden, user_account_type, configured) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    private static String SELECT_SQL = "SELECT * FROM prestage_account_settings WHERE object_type = ? AND object_id = ?";

    private static PrestageAccountSettingsHelper INSTANCE = new PrestageAccountSettingsHelper();

    public static PrestageAccountSettingsHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Delete then insert replaces any existing row for this prestage; the insert still runs if the
     * delete failed.
     */
    public void save(PrestageAccountSettings settings, DeviceEnrollmentPrestage prestage) {
        deleteAccountSettings(prestage);
        insertAccountSettings(settings, prestage);
    }

    /**
     * Never returns null; see readAccountSettings.
     */
    public PrestageAccountSettings read(DeviceEnrollmentPrestage prestage) {
        return readAccountSettings(prestage);
    }

    public void delete(DeviceEnrollmentPrestage prestage) {
        deleteAccountSettings(prestage);
    }

    private void deleteAccountSettings(DeviceEnrollmentPrestage prestage) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(DELETE_SQL);
            ps.setInt(1, prestage.getObjectID());
            ps.setInt(2, prestage.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    private void insertAccountSettings(PrestageAccountSettings settings, DeviceEnrollmentPrestage prestage) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(INSERT_SQL);
            ps.setInt(1, prestage.getObjectID());
            ps.setInt(2, prestage.getID());
            ps.setInt(3, settings.shouldCreateLocalAdminAccount() ? 1 : 0);
            ps.setString(4, settings.getAdminUsername());
            // Encrypted here and decrypted again by the PrestageAccountSettings row constructor.
            ps.setString(5, PasswordService.encrypt(settings.getAdminPassword()));
            ps.setInt(6, settings.isHiddenAdminAccount() ? 1 : 0);
            // Stores the enum id, which getTypeById maps back when read.
            ps.setInt(7, settings.getUserAccountType().getId());
            ps.setInt(8, settings.getPayloadConfigured() ? 1 : 0);
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    private PrestageAccountSettings readAccountSettings(DeviceEnrollmentPrestage prestage) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // This default object is returned when no row matches or the query fails.
        PrestageAccountSettings settings = new PrestageAccountSettings();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_SQL);
            ps.setInt(1, prestage.getObjectID());
            ps.setInt(2, prestage.getID());
            rs = DataSource.executeQuery(ps);
            // Only the first matching row is used.
            if (rs.next()) {
                settings = new PrestageAccountSettings(rs);
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return settings;
    }
}
