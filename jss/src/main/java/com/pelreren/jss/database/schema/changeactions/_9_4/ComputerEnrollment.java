/*
 * Holds the computer enrollment settings read from the single-row mac_os_x_enrollment table;
 * MigrateEnrollmentCreation uses it as one source for the new enrollment record.
 * loadComputerEnrollment returns an instance with field defaults when there is no row or the read
 * fails. The ResultSet constructor maps integer flag columns to booleans and decrypts the stored
 * password. It also falls back to defaults for columns that may be missing.
 */
package com.pelreren.jss.database.schema.changeactions._9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ComputerEnrollment
{
    private static Logger jamfLog = Logger.getLogger(ComputerEnrollment.class);
    public static final String defaultLoginPageTitle = "Computer Enrollment";
    public static final String defaultLoginPageDescription = "Log in to continue.";
    public boolean enableEnrollment = false;
    public String userName = "";
    public String password = "";
    public Enrollment.ManagementAccountPasswordType passwordType = Enrollment.ManagementAccountPasswordType.STATIC;
    public int randomPasswordLength = 8;
    public boolean createAccount = false;
    public boolean hideAccount = false;
    public boolean configureSSH = false;
    public boolean protectedEnrollment = false;
    public boolean ensureSSHRunning = false;
    public boolean launchSelfService = false;
    public String loginPageTitle = defaultLoginPageTitle;
    public String loginPageDescription = defaultLoginPageDescription;
    public boolean signingEnabled = false;
    /**
     * This field has no initializer, so it stays 0 when no row is loaded.
     */
    public int developerCertificateIdentityID;
    public boolean flushPolicyHistoryEnabled = false;
    public boolean flushLocationInformationEnabled = false;

    /**
     * Loads the global computer enrollment object.
     */
    public static ComputerEnrollment loadComputerEnrollment()
    {
        // The default instance is returned when the table is empty or the read fails, so callers
        // never receive null.
        ComputerEnrollment enrollment = new ComputerEnrollment();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            final String STATEMENT_SELECT = "SELECT * FROM mac_os_x_enrollment";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            // Only the first row is read, and any further rows are ignored.
            if (rs.next())
            {
                enrollment = new ComputerEnrollment(rs);
            }
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown. If the constructor throws, enrollment still
            // holds the default instance because the assignment never completed.
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return enrollment;
    }

    /* Constructors */

    /**
     * Default constructor
     */
    public ComputerEnrollment()
    {
    }

    public ComputerEnrollment(ResultSet rs) throws SQLException
    {
        // Only a stored value of exactly 1 counts as true. Per JDBC, getInt returns 0 for SQL
        // NULL, so a NULL flag reads as false.
        enableEnrollment = rs.getInt("mac_os_x_enrollment_enabled") == 1;
        userName = rs.getString("management_account_username");

        // A null or blank encrypted value gives an empty password without attempting decryption.
        if (StringUtils.isNotBlank(rs.getString("management_account_password_encrypted")))
        {
            password = parsePassword(rs.getString("management_account_password_encrypted"));
        }
        else
        {
            password = "";
        }

        try
        {
            // An unknown type code makes fromValue return null, which ifNull turns into STATIC. If
            // either column is missing, both fields reset to STATIC and length 8, even if the type
            // had already been read.
            passwordType = ObjectUtils.ifNull(Enrollment.ManagementAccountPasswordType.fromValue(rs.getInt("management_account_password_type")), Enrollment.ManagementAccountPasswordType.STATIC);
            randomPasswordLength = rs.getInt("management_account_password_length");
        }
        catch (Exception e)
        {
            passwordType = Enrollment.ManagementAccountPasswordType.STATIC;
            randomPasswordLength = 8;
        }

        createAccount = rs.getInt("create_account") == 1;
        hideAccount = rs.getInt("hide_account") == 1;
        configureSSH = rs.getInt("configure_ssh") == 1;
        ensureSSHRunning = rs.getInt("start_ssh") == 1;
        launchSelfService = rs.getInt("launch_self_service") == 1;
        // A NULL title or description from the database replaces the defaults with null.
        loginPageTitle = rs.getString("enrollment_login_page_title");
        loginPageDescription = rs.getString("enrollment_login_page_description");
        signingEnabled = rs.getInt("package_signing_enabled") == 1;
        developerCertificateIdentityID = rs.getInt("developer_certificate_identity_id");

        // these columns might not exist
        try
        {
            // A failure on either column resets both flags, so flushLocationInformationEnabled
            // becomes false even if only the second column is missing.
            flushLocationInformationEnabled = rs.getInt("flush_location_information_on_remanage") == 1;
            flushPolicyHistoryEnabled = rs.getInt("flush_management_history_on_remanage") == 1;
        }
        catch (Exception e)
        {
            flushLocationInformationEnabled = false;
            flushPolicyHistoryEnabled = false;
        }

        try
        {
            // This column is guarded separately, so its absence does not affect the flush flags.
            protectedEnrollment = rs.getInt("protected_enrollment") == 1;
        }
        catch (Exception e)
        {
            protectedEnrollment = false;
        }

    }

    /* Static Helper Methods */

    private static String parsePassword(String encryptedPassword)
    {
        // The current decryption is tried first, with exceptions swallowed. A null or blank result
        // triggers the legacy decryption. If both fail, the method returns an empty string instead
        // of null.
        String password = null;
        try
        {
            password = PasswordService.decrypt(encryptedPassword);
        }
        catch (Exception e)
        {
        }

        if (StringUtils.isBlank(password))
        {
            try
            {
                password = PasswordService.decryptLegacy(encryptedPassword);
            }
            catch (Exception e)
            {
            }
        }
        return password == null ? "" : password;
    }

    /* Getters */

    public boolean isEnableEnrollment()
    {
        return enableEnrollment;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public Enrollment.ManagementAccountPasswordType getPasswordType()
    {
        return passwordType;
    }

    public int getRandomPasswordLength()
    {
        return randomPasswordLength;
    }

    public boolean isCreateAccount()
    {
        return createAccount;
    }

    public boolean isHideAccount()
    {
        return hideAccount;
    }

    public boolean isConfigureSSH()
    {
        return configureSSH;
    }

    public boolean isProtectedEnrollment()
    {
        return protectedEnrollment;
    }

    public boolean isEnsureSSHRunning()
    {
        return ensureSSHRunning;
    }

    public boolean isLaunchSelfService()
    {
        return launchSelfService;
    }

    public boolean isSigningEnabled()
    {
        return signingEnabled;
    }

    public int getDeveloperCertificateIdentityID()
    {
        return developerCertificateIdentityID;
    }

    public boolean isFlushPolicyHistoryEnabled()
    {
        return flushPolicyHistoryEnabled;
    }

    public boolean isFlushLocationInformationEnabled()
    {
        return flushLocationInformationEnabled;
    }

    public String getLoginPageTitle()
    {
        return loginPageTitle;
    }

    public String getLoginPageDescription()
    {
        return loginPageDescription;
    }


}
