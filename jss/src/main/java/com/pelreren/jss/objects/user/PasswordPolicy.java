package com.pelreren.jss.objects.user;

/**
 * The rules for passwords of standard (non-directory) accounts: what a new password must contain,
 * when a password expires, after how many failed logins an account is locked, and whether a
 * forgotten password can be reset by email.
 */
public class PasswordPolicy {

    /**
     * The outcome of checking a password: compliant, or the first rule it breaks.
     */
    public enum PasswordCompliance {
        /**
         * The failing results follow the order in which getCompliance checks the rules.
         */
        COMPLIANT,
        LENGTH,
        LOWERCASE,
        UPPERCASE,
        NUMBER,
        SPECIAL_CHARACTER
    }

    /**
     * With these defaults any password passes, including an empty one, and passwords never expire
     * or lock an account.
     */
    private int minimumCharacters = 0;
    private boolean requireLowercase = false;
    private boolean requireUppercase = false;
    private boolean requireNumber = false;
    private boolean requireSpecialCharacter = false;
    private int passwordMaximumAge = 0;
    private int lockOutAfterAttempts = 0;
    private boolean allowPasswordReset = false;
    private boolean allowPasswordResetOnLocked = false;

    /**
     * Checks the rules in the order length, lowercase, uppercase, number, special character and
     * reports the first one the password breaks. A special character is anything that is neither
     * a letter nor a digit.
     */
    public PasswordCompliance getCompliance(String password) {
        // A null password is checked as empty, so it fails only a positive minimum length or a
        // required character class.
        if (password == null) {
            password = "";
        }
        // Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts
        // as two.
        if (password.length() < minimumCharacters) {
            return PasswordCompliance.LENGTH;
        }
        boolean lowercase = false;
        boolean uppercase = false;
        boolean number = false;
        boolean special = false;
        // Each char counts for at most one class. Letters without case count for none. Each half
        // of a surrogate pair counts as special.
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) {
                lowercase = true;
            } else if (Character.isUpperCase(c)) {
                uppercase = true;
            } else if (Character.isDigit(c)) {
                number = true;
            } else if (!Character.isLetter(c)) {
                special = true;
            }
        }
        // Reached only once the length passes. For example, with a minimum of 8 and lowercase and
        // a number required, "ABCDEFGH" reports LOWERCASE, not NUMBER.
        if (requireLowercase && !lowercase) {
            return PasswordCompliance.LOWERCASE;
        }
        if (requireUppercase && !uppercase) {
            return PasswordCompliance.UPPERCASE;
        }
        if (requireNumber && !number) {
            return PasswordCompliance.NUMBER;
        }
        if (requireSpecialCharacter && !special) {
            return PasswordCompliance.SPECIAL_CHARACTER;
        }
        return PasswordCompliance.COMPLIANT;
    }

    public int getMinimumCharacters() {
        return minimumCharacters;
    }

    public void setMinimumCharacters(int minimumCharacters) {
        this.minimumCharacters = minimumCharacters;
    }

    public void setRequireLowercase(boolean requireLowercase) {
        this.requireLowercase = requireLowercase;
    }

    public void setRequireUppercase(boolean requireUppercase) {
        this.requireUppercase = requireUppercase;
    }

    public void setRequireNumber(boolean requireNumber) {
        this.requireNumber = requireNumber;
    }

    public void setRequireSpecialCharacter(boolean requireSpecialCharacter) {
        this.requireSpecialCharacter = requireSpecialCharacter;
    }

    /**
     * Days after which a password must be changed; 0 means passwords do not expire.
     */
    public int getPasswordMaximumAge() {
        return passwordMaximumAge;
    }

    public void setPasswordMaximumAge(int passwordMaximumAge) {
        this.passwordMaximumAge = passwordMaximumAge;
    }

    /**
     * Failed logins after which the account is locked; 0 means accounts are never locked.
     */
    public int getLockOutAfterAttempts() {
        return lockOutAfterAttempts;
    }

    public void setLockOutAfterAttempts(int lockOutAfterAttempts) {
        this.lockOutAfterAttempts = lockOutAfterAttempts;
    }

    public boolean isAllowPasswordReset() {
        return allowPasswordReset;
    }

    public void setAllowPasswordReset(boolean allowPasswordReset) {
        this.allowPasswordReset = allowPasswordReset;
    }

    public boolean isAllowPasswordResetOnLocked() {
        return allowPasswordResetOnLocked;
    }

    public void setAllowPasswordResetOnLocked(boolean allowPasswordResetOnLocked) {
        this.allowPasswordResetOnLocked = allowPasswordResetOnLocked;
    }
}
