package com.pelreren.jss.core.objects.enrollment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Enrollment
{

    /**
     * Management Account Password Type Enum
     */
    public static enum ManagementAccountPasswordType {
        /**
         * The int codes, not the enum order, identify each type in stored form; the labels are
         * display text returned by toString().
         */
        STATIC(0, "Specify password"),
        RANDOM(1, "Randomly generate passwords");

        private int value;
        // The friendly display name for the enum constant
        private String value_jss_label;

        private ManagementAccountPasswordType(int value, String label)
        {
            this.value = value;
            this.value_jss_label = label;
        }

        public int getValue()
        {
            return this.value;
        }

        public String getLabel()
        {
            return this.value_jss_label;
        }
            
        @Override
        public String toString()
        {
            return getLabel();
        }
        
        /**
         * Gets the {@link ManagementAccountPasswordType} enum constant for the value provided
         * @param value
         * @return the matching constant, or null if none matches
         */
        public static ManagementAccountPasswordType fromValue(int value)
        {
            // Stays null when no constant carries the value, so callers must handle null for
            // unknown codes such as 2 or -1.
            ManagementAccountPasswordType retVal = null;
            for (ManagementAccountPasswordType enumValue : ManagementAccountPasswordType.values())
            {
                // Matches on the stored code, not ordinal(); reordering the constants keeps
                // lookups stable only while each code stays unique.
                if (enumValue.getValue() == value)
                {
                    retVal = enumValue;
                    break;
                }
            }
            return retVal;
        }
    }

    /**
     * MDM Flush Level Enum
     */
    public static enum FlushMDMQueue {
        /**
         * Codes run 0 to 3 in order of how much of the queue is removed; fromValue relies on each
         * code being unique.
         */
        DELETE_NOTHING(0),
        DELETE_ERRORS(1),
        DELETE_EVERYTHING_EXCEPT_ACKNOWLEDGED(2),
        DELETE_EVERYTHING(3);

        private int value;

        private FlushMDMQueue(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Gets a {@link FlushMDMQueue} enum constant for the value provided
         *
         * @param i The Value to look for
         * @return enum constant for the value provided, or null if none matches
         */
        public static FlushMDMQueue fromValue(int i)
        {
            // Returns null for any code outside 0 to 3, not a default level.
            FlushMDMQueue value = null;
            for (FlushMDMQueue val : FlushMDMQueue.values())
            {
                if (val.getValue() == i)
                {
                    value = val;
                    break;
                }
            }
            return value;
        }
    }

    private String managementUsername = "";
    private String managementPassword = "";
    /**
     * New configurations start with a STATIC password, so managementPassword is the one used
     * unless the type changes.
     */
    private ManagementAccountPasswordType passwordType = ManagementAccountPasswordType.STATIC;
    private boolean isEnableSSH = false;

    private boolean isEnsureSSHRunning = false;

    private boolean isCreateManagementAccount = false;
    private boolean isHideManagementAccount = false;
    private boolean isSingleProfile = false;
    private boolean isRestrictRenrollment = false;
    private boolean isOsxEnableEnterpriseEnrollment = false;
    /**
     * Default length for generated passwords; the setter accepts any int, including zero or
     * negatives, without checking.
     */
    private int randomPasswordLength = 8;

    private boolean isLaunchSelfService = false;
    private boolean isSigningEnabled = false;
    private boolean isFlushPolicyHistoryEnabled = false;
    private boolean isFlushLocationInformationEnabled = false;
    /**
     * Re-enrollment defaults to keeping acknowledged MDM commands and clearing the rest (code 2).
     */
    private FlushMDMQueue flushMDMCommandsOnReEnroll = FlushMDMQueue.DELETE_EVERYTHING_EXCEPT_ACKNOWLEDGED;

    /**
     * iOS enterprise enrollment is the only enrollment flag that defaults to on.
     */
    private boolean isIosEnableEnterpriseEnrollment = true;
    private boolean isIosEnableBYOEnrollment = false;
    private boolean isAndroidEnableBYOEnrollment = false;

    /**
     * A HashSet, so duplicate detection depends on how EnrollmentProcessText defines equals and
     * hashCode.
     */
    private Set<EnrollmentProcessText> enrollmentProcessTextByLanguageCode = new HashSet<EnrollmentProcessText>();
    private java.util.List<EnrollmentAccessGroup> accessGroups = new ArrayList<EnrollmentAccessGroup>();

    // Developer certificate identity
    private int developerCertificateIdentityID;
    private DeveloperCertificateIdentity developerCertificateIdentity;;

    /**
     * Gets the username for the management account
     *
     * @return value
     */
    public String getManagementUsername()
    {
        return this.managementUsername;
    }

    /**
     * Sets the username for the management account
     *
     * @param userName
     */
    public void setManagementUsername(String userName)
    {
        this.managementUsername = userName;
    }

    /**
     * Gets the isEnableSSH value
     *
     * @return The value
     */
    public boolean getIsEnableSSH()
    {
        return this.isEnableSSH;
    }

    /**
     * Sets the isEnableSSH value
     *
     * @param configureSSH
     */
    public void setIsEnableSSH(boolean configureSSH)
    {
        this.isEnableSSH = configureSSH;
    }

    /**
     * Gets the password for the management account
     *
     * @return value
     */
    public String getManagementPassword()
    {
        return this.managementPassword;
    }

    /**
     * Sets the password for the management account
     *
     * @param password
     */
    public void setManagementPassword(String password)
    {
        this.managementPassword = password;
    }

    /**
     * Gets the isEnsureSSHRunning value
     *
     * @return The value
     */
    public boolean getisEnsureSSHRunning()
    {
        return this.isEnsureSSHRunning;
    }

    /**
     * Sets the isEnsureSSHRunning value
     *
     * @param ensureSSHRunning
     */
    public void setIsEnsureSSHRunning(boolean ensureSSHRunning)
    {
        this.isEnsureSSHRunning = ensureSSHRunning;
    }

    /**
     * Gets the value determining whether or not to create a local management
     * account
     *
     * @return The value
     */
    public boolean getIsCreateManagementAccount()
    {
        return this.isCreateManagementAccount;
    }

    /**
     * Sets value determining whether or not to create a local management account
     *
     * @param createAccount
     */
    public void setIsCreateManagementAccount(boolean createAccount)
    {
        this.isCreateManagementAccount = createAccount;
    }

    /**
     * Gets the isSingleProfile value
     *
     * @return The value
     */
    public boolean getisSingleProfile()
    {
        return this.isSingleProfile;
    }

    /**
     * Sets the isSingleProfile value
     *
     * @param singleProfile
     */
    public void setIsSingleProfile(boolean singleProfile)
    {
        this.isSingleProfile = singleProfile;
    }

    /**
     * Gets the isHideManagementAccount value
     *
     * @return The value
     */
    public boolean getIsHideManagementAccount()
    {
        return this.isHideManagementAccount;
    }

    /**
     * Sets the isHideManagementAccount value
     *
     * @param hideAccount
     */
    public void setIsHideManagementAccount(boolean hideAccount)
    {
        this.isHideManagementAccount = hideAccount;
    }

    /**
     * Gets the isRestrictRenrollment value
     *
     * @return The value
     */
    public boolean getisRestrictRenrollment()
    {
        return this.isRestrictRenrollment;
    }

    /**
     * Sets the isRestrictRenrollment value
     *
     * @param restrictRenrollment
     */
    public void setIsRestrictRenrollment(boolean restrictRenrollment)
    {
        this.isRestrictRenrollment = restrictRenrollment;
    }

    /**
     * Gets the isOsxEnableEnterpriseEnrollment value
     *
     * @return The value
     */
    public boolean getisOsxEnableEnterpriseEnrollment()
    {
        return this.isOsxEnableEnterpriseEnrollment;
    }

    /**
     * Sets the isOsxEnableEnterpriseEnrollment value
     *
     * @param osxEnableEnterpriseEnrollment
     */
    public void setIsOsxEnableEnterpriseEnrollment(boolean osxEnableEnterpriseEnrollment)
    {
        this.isOsxEnableEnterpriseEnrollment = osxEnableEnterpriseEnrollment;
    }

    /**
     * Gets the isSigningEnabled value
     *
     * @return The value
     */
    public boolean getisSigningEnabled()
    {
        return this.isSigningEnabled;
    }

    /**
     * Sets the isSigningEnabled value
     *
     * @param signingEnabled
     */
    public void setIsSigningEnabled(boolean signingEnabled)
    {
        this.isSigningEnabled = signingEnabled;
    }

    /**
     * Determines whether or not to launch the self service app after the
     * enrollment completes.
     *
     * @return value
     */
    public boolean getisLaunchSelfService()
    {
        return this.isLaunchSelfService;
    }

    /**
     * Sets whether or not to launch the self service app after the enrollment
     * completes.
     *
     * @param launchSelfService
     */
    public void setIsLaunchSelfService(boolean launchSelfService)
    {
        this.isLaunchSelfService = launchSelfService;
    }

    /**
     * Determines whether or not to remove policy history when a device
     * re-enrolls.
     *
     * @return the value
     */
    public boolean getisFlushPolicyHistoryEnabled()
    {
        return this.isFlushPolicyHistoryEnabled;
    }

    /**
     * Sets whether or not to remove policy history when a device re-enrolls.
     *
     * @param flushPolicyHistoryEnabled
     */
    public void setIsFlushPolicyHistoryEnabled(boolean flushPolicyHistoryEnabled)
    {
        this.isFlushPolicyHistoryEnabled = flushPolicyHistoryEnabled;
    }

    /**
     * Determines whether or not to remove location information when a device
     * re-enrolls.
     *
     * @return value
     */
    public boolean getisFlushLocationInformationEnabled()
    {
        return this.isFlushLocationInformationEnabled;
    }

    /**
     * Sets whether or not to remove location information when a device
     * re-enrolls.
     *
     * @param flushLocationInformationEnabled
     */
    public void setIsFlushLocationInformationEnabled(boolean flushLocationInformationEnabled)
    {
        this.isFlushLocationInformationEnabled = flushLocationInformationEnabled;
    }

    /**
     * Determines whether or not to enable enterprise enrollment for iOS devices.
     *
     * @return the value
     */
    public boolean getisIosEnableEnterpriseEnrollment()
    {
        return this.isIosEnableEnterpriseEnrollment;
    }

    /**
     * Sets whether or not to enable enterprise enrollment for iOS devices.
     *
     * @param iosEnableEnterpriseEnrollment
     */
    public void setIsIosEnableEnterpriseEnrollment(boolean iosEnableEnterpriseEnrollment)
    {
        this.isIosEnableEnterpriseEnrollment = iosEnableEnterpriseEnrollment;
    }

    /**
     * Gets the {@link EnrollmentAccessGroup}s for the enrollment
     *
     * @return the access groups
     */
    public java.util.List<EnrollmentAccessGroup> getAccessGroups()
    {
        // Returns the live list, so changes made by the caller alter this enrollment directly.
        return this.accessGroups;
    }

    /**
     * Sets the {@link EnrollmentAccessGroup}s for the enrollment
     *
     * @param accessGroups
     */
    public void setAccessGroups(java.util.List<EnrollmentAccessGroup> accessGroups)
    {
        // Stores the given list itself; null is accepted and getAccessGroups will then return
        // null.
        this.accessGroups = accessGroups;
    }

    public DeveloperCertificateIdentity getDeveloperCertificateIdentity() {
        return developerCertificateIdentity;
    }

    public void setDeveloperCertificateIdentity( DeveloperCertificateIdentity obj) {
        this.developerCertificateIdentity = obj;
    }

    /**
     * Sets whether BYO enrollment for Android devices is enabled
     *
     * @param androidEnableBYOEnrollment
     */
    public void setAndroidEnableBYOEnrollment(boolean androidEnableBYOEnrollment)
    {
        this.isAndroidEnableBYOEnrollment = androidEnableBYOEnrollment;
    }

    /**
     *
     * @return passwordType
     */
    public ManagementAccountPasswordType getPasswordType()
    {
        return this.passwordType;
    }

    /**
     *
     * @param passwordType
     */
    public void setPasswordType(ManagementAccountPasswordType passwordType)
    {
        this.passwordType = passwordType;
    }

    /**
     *
     * @return randomPasswordLength
     */
    public int getRandomPasswordLength()
    {
        return this.randomPasswordLength;
    }

    /**
     *
     * @param randomPasswordLength
     */
    public void setRandomPasswordLength(int randomPasswordLength)
    {
        this.randomPasswordLength = randomPasswordLength;
    }

    /**
     * @return flushMDMCommandsOnReEnroll
     */
    public FlushMDMQueue getFlushMDMCommandsOnReEnroll()
    {
        return this.flushMDMCommandsOnReEnroll;
    }

    /**
     * @param flushMDMCommandsOnReEnroll
     */
    public void setFlushMDMCommandsOnReEnroll(FlushMDMQueue flushMDMCommandsOnReEnroll)
    {
        this.flushMDMCommandsOnReEnroll = flushMDMCommandsOnReEnroll;
    }

    public Set<EnrollmentProcessText> getEnrollmentProcessTextByLanguageCode()
    {
        return enrollmentProcessTextByLanguageCode;
    }

    /**
     * 
     * @param enrollmentProcessTextByLanguageCode
     */
    public void setEnrollmentProcessTextByLanguageCode(Set<EnrollmentProcessText> enrollmentProcessTextByLanguageCode)
    {
        // Stores the given set itself, so later changes by the caller are seen here; null is
        // accepted.
        this.enrollmentProcessTextByLanguageCode = enrollmentProcessTextByLanguageCode;
    }

    /**
     * @return the isIosEnableBYOEnrollment
     */
    public boolean getIsIosEnableBYOEnrollment()
    {
        return isIosEnableBYOEnrollment;
    }

    /**
     * @param isIosEnableBYOEnrollment the isIosEnableBYOEnrollment to set
     */
    public void setIsIosEnableBYOEnrollment(boolean isIosEnableBYOEnrollment)
    {
        this.isIosEnableBYOEnrollment = isIosEnableBYOEnrollment;
    }

    /**
     * @return the isAndroidEnableBYOEnrollment
     */
    public boolean getIsAndroidEnableBYOEnrollment()
    {
        return this.isAndroidEnableBYOEnrollment;
    }

    /**
     * @param isAndroidEnableBYOEnrollment the isAndroidEnableBYOEnrollment to set
     */
    public void setIsAndroidEnableBYOEnrollment(boolean isAndroidEnableBYOEnrollment)
    {
        this.isAndroidEnableBYOEnrollment = isAndroidEnableBYOEnrollment;
    }

    public int getDeveloperCertificateIdentityID() {
        return developerCertificateIdentityID;
    }
    
    public void setDeveloperCertificateIdentityID(int id)
    {
        this.developerCertificateIdentityID = id;
    }

}
