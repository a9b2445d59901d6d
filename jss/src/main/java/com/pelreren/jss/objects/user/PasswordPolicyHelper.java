package com.pelreren.jss.objects.user;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Reads the password policy, the single row of password_policy. Without a row, or when it cannot
 * be read, the defaults apply: no rules for new passwords, no expiry, no lockout and no reset.
 */
public class PasswordPolicyHelper {

    private static final Logger jamfLog = Logger.getLogger(PasswordPolicyHelper.class);

    /**
     * Read on every call, so a changed policy applies to the next login or password change.
     */
    public static PasswordPolicy getPasswordPolicy() {
        // Created before the query so that a failed read still returns a policy.
        PasswordPolicy policy = new PasswordPolicy();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM password_policy");
            rs = DataSource.executeQuery(ps);
            // Only the first row is used; any further rows are ignored.
            if (rs.next()) {
                policy.setMinimumCharacters(rs.getInt("minimum_characters"));
                // A flag is on only when the column holds exactly 1; any other value, and NULL
                // read as 0, turns it off.
                policy.setRequireLowercase(rs.getInt("require_lowercase") == 1);
                policy.setRequireUppercase(rs.getInt("require_uppercase") == 1);
                policy.setRequireNumber(rs.getInt("require_number") == 1);
                policy.setRequireSpecialCharacter(rs.getInt("require_special_character") == 1);
                policy.setPasswordMaximumAge(rs.getInt("password_maximum_age_days"));
                policy.setLockOutAfterAttempts(rs.getInt("lock_out_after_attempts"));
                policy.setAllowPasswordReset(rs.getInt("allow_password_reset") == 1);
                policy.setAllowPasswordResetOnLocked(rs.getInt("allow_password_reset_on_locked") == 1);
            }
        } catch (Exception e) {
            // Nothing is thrown. A failure part way through the row leaves the values set before
            // it in the returned policy.
            jamfLog.error("Unable to read the password policy", e);
        } finally {
            // Statement and result set are closed on every path.
            DataSource.closeResultSet(ps, rs);
        }
        return policy;
    }
}
