/*
 * Holds a prestage's local admin and user account options, built either with defaults or from a
 * prestage_account_settings row. Both constructors take the user-initiated flag from the global
 * enrollment settings rather than the row, and shouldSendAccountSettings combines that flag with
 * the stored options. Passwords are held here in decrypted form: PrestageAccountSettingsHelper
 * encrypts them on write and the row constructor decrypts them on read.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PrestageAccountSettings {
    private boolean shouldCreateLocalAdminAccount;
    private String adminUsername = "";
    private String adminPassword = "";
    private boolean hiddenAdminAccount;
    /**
     * Administrator by default, the same value getTypeById falls back to.
     */
    UserAccountType userAccountType = UserAccountType.Administrator;
    private boolean payloadConfigured;
    /**
     * Not stored in the row and left out of equals and hashCode.
     */
    private boolean userInitiatedAdminAccountConfigured;

    public PrestageAccountSettings() {
        // Read once at construction, so later changes to the enrollment settings do not reach
        // existing objects.
        setUserInitiatedAdminAccountConfigured(EnrollmentHelper.getEnrollment().isOsxEnableEnterpriseEnrollment());
    }


    public PrestageAccountSettings(ResultSet rs) throws SQLException {
        // Calling this() first gives row-built objects the same enrollment-derived flag.
        this();
        // Flags are stored as ints; only 1 means true, and any other value means false.
        setShouldCreateLocalAdminAccount(rs.getInt("admin_account_enabled") == 1);
        setAdminUsername(rs.getString("admin_account_username"));
        setAdminPassword(PasswordService.decrypt(rs.getString("admin_account_password")));
        setHiddenAdminAccount(rs.getInt("admin_account_hidden") == 1);
        // An unknown stored id falls back to Administrator.
        setUserAccountType(UserAccountType.getTypeById(rs.getInt("user_account_type")));
        setPayloadConfigured(rs.getInt("configured") == 1);
    }

    public boolean shouldCreateLocalAdminAccount() {
        return shouldCreateLocalAdminAccount;
    }

    public void setShouldCreateLocalAdminAccount(boolean enableAdminAccount) {
        this.shouldCreateLocalAdminAccount = enableAdminAccount;
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public void setAdminUsername(String adminUsername) {
        this.adminUsername = adminUsername;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public boolean isHiddenAdminAccount() {
        return hiddenAdminAccount;
    }

    public void setHiddenAdminAccount(boolean hiddenAdminAccount) {
        this.hiddenAdminAccount = hiddenAdminAccount;
    }

    public boolean isUserInitiatedAdminAccountConfigured() {
        return userInitiatedAdminAccountConfigured;
    }

    public void setUserInitiatedAdminAccountConfigured(boolean userInitiatedAdminAccountConfigured) {
        this.userInitiatedAdminAccountConfigured = userInitiatedAdminAccountConfigured;
    }

    public UserAccountType getUserAccountType() {
        return userAccountType;
    }

    public void setUserAccountType(UserAccountType userAccountType) {
        this.userAccountType = userAccountType;
    }

    public boolean shouldSendAccountSettings() {
        // For example, admin account off, user-initiated on and payload configured gives true;
        // with payloadConfigured false the result is false whatever the other two flags are.
        return (shouldCreateLocalAdminAccount || userInitiatedAdminAccountConfigured) && payloadConfigured;
    }

    public void setPayloadConfigured(boolean payloadConfigured) {
        this.payloadConfigured = payloadConfigured;
    }

    public boolean getPayloadConfigured() {
        return payloadConfigured;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrestageAccountSettings that = (PrestageAccountSettings) o;

        if (shouldCreateLocalAdminAccount != that.shouldCreateLocalAdminAccount) return false;
        if (hiddenAdminAccount != that.hiddenAdminAccount) return false;
        if (payloadConfigured != that.payloadConfigured) return false;
        if (adminUsername != null ? !adminUsername.equals(that.adminUsername) : that.adminUsername != null)
            return false;
        if (adminPassword != null ? !adminPassword.equals(that.adminPassword) : that.adminPassword != null)
            return false;
        return userAccountType == that.userAccountType;
    }

    @Override
    public int hashCode() {
        int result = (shouldCreateLocalAdminAccount ? 1 : 0);
        result = 31 * result + (adminUsername != null ? adminUsername.hashCode() : 0);
        result = 31 * result + (adminPassword != null ? adminPassword.hashCode() : 0);
        result = 31 * result + (hiddenAdminAccount ? 1 : 0);
        result = 31 * result + (userAccountType != null ? userAccountType.hashCode() : 0);
        result = 31 * result + (payloadConfigured ? 1 : 0);
        return result;
    }

    /**
     * The id is the value stored in user_account_type, and the localization field is the key of
     * the label shown for the option.
     */
    public enum UserAccountType {

        Administrator(0, "FIELD_USER_ACCOUNT_ADMINISTRATOR"),
        Standard(1, "FIELD_USER_ACCOUNT_STANDARD"),
        Skip(2, "FIELD_USER_ACCOUNT_SKIP");

        private int id;
        private String localizationField;

        UserAccountType(int id, String localizationField) {
            this.id = id;
            this.localizationField = localizationField;
        }

        public int getId() {
            return id;
        }

        public String getLocalizationField() {
            return localizationField;
        }

        /**
         * Linear search over all constants; an id with no match, such as 7, returns Administrator
         * instead of null.
         */
        public static UserAccountType getTypeById(int id) {
            for (UserAccountType type : UserAccountType.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return Administrator;
        }

        /**
         * Each option's label is the localization key, not translated text.
         */
        public static InputField.SelectOptions getSelectOptions() {
            InputField.SelectOptions options = new InputField.SelectOptions();
            for (UserAccountType type : UserAccountType.values()) {
                options.addOption(type.id, type.localizationField);
            }
            return options;
        }
    }
}
