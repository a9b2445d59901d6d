/*
 * Loads the mobile device enrollment settings for the 9.4 migration, working on databases from
 * both before and after the legacy table was dropped. loadMobileDeviceEnrollment first builds the
 * object from the first row of mobile_device_management_enrollment through the ResultSet
 * constructor. If that table is missing or empty, it copies a few flags from the first row of
 * mobile_device_management_framework_preferences onto a default object, and if that also fails,
 * the field defaults are returned unchanged. The result is never null.
 */
package com.pelreren.jss.database.schema.changeactions._9_4;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MobileDeviceEnrollment {

    private static Logger jamfLog = Logger.getLogger(MobileDeviceEnrollment.class);

    /**
     * These are the same strings MigrateEnrollmentText compares against to decide whether a
     * description or profile name was customized, so a value left at its default here counts as
     * not customized there.
     */
    public static final String defaultLoginPageDescription = "Complete this process for secure access to our network.";
    public static final String defaultMDMProfileDisplayName = "MDM Profile";
    public static final String defaultMDMProfileDescription = "This profile ensures the security of your mobile device.";

    public static MobileDeviceEnrollment loadMobileDeviceEnrollment() {

        MobileDeviceEnrollment mdmEnrollment = new MobileDeviceEnrollment();
        // Set only when a row comes from the first table; an exception or an empty table leaves it
        // false and sends control to the legacy fallback.
        boolean configured = false;

        PreparedStatement ps = null;
        ResultSet rs = null;

        // Check to make sure we have a version of the DB where we know we will have MDM preferences
        try {
            // read the enrollment settings
            String STATEMENT_SELECT = "SELECT * FROM mobile_device_management_enrollment";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            // Only the first row is read; any further rows are ignored.
            if (rs.next()) {
                mdmEnrollment = new MobileDeviceEnrollment(rs);
                configured = true;
            }
        } catch (Exception e) {
            // the table does not exist before 9.0, that is ok
            jamfLog.debug("Exception checking for legacy values in the mobile_device_management_enrollment. This exception is expected if you are upgrading from a version before 9.0 that does not have this table.", e);
        } finally {
            // Close the statement and result set
            DataSource.closeResultSet(ps, rs);
        }

        if (!configured) {

            try {
                // fall back to the legacy preferences table
                String STATEMENT_SELECT_PREFERENCES = "SELECT * FROM mobile_device_management_framework_preferences ";

                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_PREFERENCES);
                rs = DataSource.executeQuery(ps);

                if (rs.next()) {
                    // On this path isEnabled follows the same allow_enrollment_without_invitation
                    // column as allowEnrollmentWithoutInvitation: a stored 1 sets both true, and
                    // any other value sets both false.
                    mdmEnrollment.setEnabled(rs.getInt("allow_enrollment_without_invitation") == 1);
                    mdmEnrollment.allowEnrollmentWithoutInvitation = rs.getInt("allow_enrollment_without_invitation") == 1;
                    mdmEnrollment.installRootCertificateDuringEnrollment = rs.getInt("users_should_install_root_certificate_during_enrollment") == 1;
                    // clear_management_history_on_enrollment feeds flushManagementHistoryEnabled,
                    // while the login page text, profile name and profile description keep their
                    // defaults on this path.
                    mdmEnrollment.flushManagementHistoryEnabled = rs.getInt("clear_management_history_on_enrollment") == 1;
                }

                DataSource.closeResultSet(ps, rs);

            } catch (Throwable t) {
                // if the legacy table was already dropped this would throw an exception
                jamfLog.debug("Exception checking for legacy values in the mobile_device_management_framework_preferences. This exception is expected if your upgrading from a version (9.0+) that has already dropped that table.", t);
            } finally {
                // Close the statement and result set
                DataSource.closeResultSet(ps, rs);
            }
        }

        // This is the row-built object, the default object with the legacy flags copied in, or the
        // plain default when neither table could be read.
        return mdmEnrollment;
    }

    /**
     * These defaults hold whenever no row was read, and after the fallback they still hold for
     * every field the legacy path does not set.
     */
    private boolean allowEnrollmentWithoutInvitation = true;
    private boolean installRootCertificateDuringEnrollment = true;
    private boolean protectedEnrollment = false;
    private String loginPageTitle = "Enrollment";
    private String loginPageDescription = defaultLoginPageDescription;
    private String mdmProfileDisplayName = defaultMDMProfileDisplayName;
    private String mdmProfileDisplayDescription = defaultMDMProfileDescription;
    private boolean flushManagementHistoryEnabled = false;
    private boolean flushLocationInformationEnabled = false;
    private boolean personalEnrollmentEnabled = false;

    /**
     * True only when the object was built from a row of the enrollment table, or when the legacy
     * path sets it through setEnabled.
     */
    private boolean isEnabled = false;

    public MobileDeviceEnrollment() {
    }

    /**
     * Reads the row the cursor is already on, so the caller must first call next() and get true.
     * String columns are copied as stored, replacing the defaults. A missing column raises
     * SQLException, which loadMobileDeviceEnrollment catches before moving on to the legacy
     * fallback.
     */
    public MobileDeviceEnrollment(ResultSet rs) throws SQLException {
        allowEnrollmentWithoutInvitation = rs.getInt("allow_enrollment_without_invitation") == 1;
        installRootCertificateDuringEnrollment = rs.getInt("users_should_install_root_certificate_during_enrollment") == 1;
        protectedEnrollment = rs.getInt("protected_enrollment") == 1;
        loginPageTitle = rs.getString("login_page_title");
        loginPageDescription = rs.getString("login_page_description");
        mdmProfileDisplayName = rs.getString("mdm_profile_display_name");
        mdmProfileDisplayDescription = rs.getString("mdm_profile_description");
        flushManagementHistoryEnabled = rs.getInt("flush_management_history_on_remanage") == 1;
        flushLocationInformationEnabled = rs.getInt("flush_location_information_on_remanage") == 1;

        isEnabled = true;
    }

    public boolean isAllowEnrollmentWithoutInvitation() {
        return allowEnrollmentWithoutInvitation;
    }

    public boolean isInstallRootCertificateDuringEnrollment() {
        return installRootCertificateDuringEnrollment;
    }

    public boolean isProtectedEnrollment() {
        return protectedEnrollment;
    }

    public String getLoginPageTitle() {
        return loginPageTitle;
    }

    public String getLoginPageDescription() {
        return loginPageDescription;
    }

    public String getMdmProfileDisplayName() {
        return mdmProfileDisplayName;
    }

    public String getMdmProfileDisplayDescription() {
        return mdmProfileDisplayDescription;
    }

    public boolean isFlushManagementHistoryEnabled() {
        return flushManagementHistoryEnabled;
    }

    public boolean isFlushLocationInformationEnabled() {
        return flushLocationInformationEnabled;
    }

    public boolean isPersonalEnrollmentEnabled() {
        return personalEnrollmentEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

}
