/*
 * Holds the enrollment settings record: management-account credentials and password policy,
 * account and SSH options, per-platform enrollment switches, re-enrollment flush choices,
 * per-language process text, access groups and an optional code-signing identity. A database row
 * is mapped in by the ResultSet constructor, and loading and saving are passed on to
 * EnrollmentHelper. The password-type enum reads its inputs from the enrollment
 * EnrollmentHelper.getEnrollment returns rather than from any instance passed to it. An uploaded
 * .p12 file travels through uploadFile, getKeystore and getPublicCertificate, and its identity is
 * persisted only when a certificate can be read from it with the supplied password.
 */
package com.pelreren.jss.objects.enrollment;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.LocalizationUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.PasswordService;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Behaves as a single fixed record: the ID is always 0, the ID and name setters do nothing, and
 * create and delete report false.
 */
public class Enrollment extends CRUDObject
{
    /**
     * Chooses how the management account password is produced; value is the integer kept in the
     * management_account_password_type column and label is the text shown for the choice.
     */
    public enum ManagementAccountPasswordType
    {
        STATIC(0, "Specify password") {
            @Override
            public String generate(String uuid)
            {
                // Returns the stored password of the enrollment EnrollmentHelper.getEnrollment
                // supplies, not of any particular Enrollment object; the uuid argument is not
                // used.
                return EnrollmentHelper.getEnrollment().getPassword();
            }
        },
        RANDOM(1, "Randomly generate passwords") {
            @Override
            public String generate(String uuid)
            {
                // The length comes from that same helper-supplied enrollment, so with the default
                // randomPasswordLength of 8 the result is an 8-character mixed alphanumeric
                // string; uuid is again unused.
                return PasswordService.generateMixedAlphanumericPassword(EnrollmentHelper.getEnrollment().getRandomPasswordLength());
            }
        };

        private int value;
        private String label;

        ManagementAccountPasswordType(int value, String label)
        {
            this.value = value;
            this.label = label;
        }

        public int getValue()
        {
            return value;
        }

        public String getLabel()
        {
            return label;
        }

        @Override
        public String toString()
        {
            return getLabel();
        }
        
        /**
         * Each constant overrides this with its own body, so adding a constant requires supplying
         * a generate implementation.
         */
        public abstract String generate(String uuid);

        /**
         * Linear scan over the constants; a value with no match, such as 5, returns null, so
         * callers must supply their own default.
         */
        public static ManagementAccountPasswordType fromValue(int value)
        {
            for (ManagementAccountPasswordType passwordType : ManagementAccountPasswordType.values())
            {
                if (passwordType.getValue() == value)
                {
                    return passwordType;
                }
            }

            return null;
        }
    }

    /**
     * Policy for queued MDM commands when a device re-enrolls; value is the integer stored in the
     * flush_mdm_commands_on_reenroll column, 0 through 3.
     */
    public enum FlushMDMQueue
    {
        DELETE_NOTHING(0),
        DELETE_ERRORS(1),
        DELETE_EVERYTHING_EXCEPT_ACKNOWLEDGED(2),
        DELETE_EVERYTHING(3);

        private int value;

        FlushMDMQueue(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
        
        /**
         * Returns null for any value outside 0 to 3, with no fallback constant.
         */
        public static FlushMDMQueue fromValue(int value)
        {
            for (FlushMDMQueue flushLevel : FlushMDMQueue.values())
            {
                if (flushLevel.getValue() == value)
                {
                    return flushLevel;
                }
            }
            
            return null;
        }
    }

    private static Logger jamfLog = Logger.getLogger(Enrollment.class);
    private boolean singleProfile = false;
    private boolean restrictRenrollment = false;
    private byte[] loginImage = null;
    /**
     * Starts as an empty string rather than null, so a new object has a usable file name before an
     * image is set.
     */
    private String loginImageFileName = "";
    private HashMap<String, EnrollmentProcessText> enrollmentProcessTextByLanguageCode = new HashMap<String, EnrollmentProcessText>();
    /**
     * Live list shared with callers through getAccessGroups; allLDAPUsers below is kept in step
     * only when groups are added through addEnrollmentAccessGroup.
     */
    private List<EnrollmentAccessGroup> accessGroups = new ArrayList<EnrollmentAccessGroup>();
    private EnrollmentAccessGroup allLDAPUsers = null;
    private boolean osxEnableEnterpriseEnrollment = false;
    private String userName = "";
    private String password = "";
    private ManagementAccountPasswordType passwordType = ManagementAccountPasswordType.STATIC;
    /**
     * Default length used by RANDOM when no row has been loaded.
     */
    private int randomPasswordLength = 8;
    private boolean createAccount = false;
    private boolean hideAccount = false;
    private boolean configureSSH = false;
    private boolean ensureSSHRunning = false;
    private boolean launchSelfService = false;
    private boolean signingEnabled = false;
    /**
     * The ID is what the database row carries; the identity object beside it is filled only by an
     * upload or a caller, and the ResultSet constructor leaves it null.
     */
    private int developerCertificateIdentityID;
    private DeveloperCertificateIdentity developerCertificateIdentity;
    private boolean flushPolicyHistoryEnabled = false;
    private boolean flushLocationInformationEnabled = false;
    /**
     * Default for a new object; a row with an unknown code replaces it with null.
     */
    private FlushMDMQueue flushMDMCommandsOnReEnroll = FlushMDMQueue.DELETE_EVERYTHING_EXCEPT_ACKNOWLEDGED;
    private boolean iosEnableEnterpriseEnrollment = true;
    private boolean iosEnableBYOEnrollment = false;
    private boolean androidEnableBYOEnrollment = false;

    /**
     * init fills in privilege names and display names; all other fields keep their declared
     * defaults.
     */
    public Enrollment()
    {
        init();
    }

    /**
     * Integer columns are read as flags where exactly 1 means true and any other value, including
     * 0 or 2, means false.
     */
    public Enrollment(ResultSet rs) throws SQLException
    {
        // init runs first so privilege and display names are in place before any column is read,
        // even if a later read throws SQLException.
        init();

        singleProfile = rs.getInt("single_profile") == 1;
        restrictRenrollment = rs.getInt("restrict_reenrollment") == 1;
        setLoginImage(rs.getBytes("login_image"));
        setLoginImageFileName(rs.getString("login_image_filename"));
        osxEnableEnterpriseEnrollment = (rs.getInt("computer_enterprise_enrollment_enabled") == 1);
        userName = rs.getString("management_account_username");
        // ObjectUtils.ifNull is given STATIC for the case where fromValue finds no constant for
        // the stored code.
        passwordType = ObjectUtils.ifNull(ManagementAccountPasswordType.fromValue(rs.getInt("management_account_password_type")), ManagementAccountPasswordType.STATIC);
        // Stored as read, with no range check against the default of 8.
        randomPasswordLength = rs.getInt("management_account_password_length");

        // Only a non-blank encrypted value is passed to PasswordService.decrypt; a null, empty or
        // whitespace column leaves the password as an empty string.
        if (StringUtils.isNotBlank(rs.getString("management_account_password_encrypted")))
        {
            password = PasswordService.decrypt(rs.getString("management_account_password_encrypted"));
        }
        else
        {
            password = "";
        }
        
        createAccount = (rs.getInt("create_account") == 1);
        hideAccount = (rs.getInt("hide_account") == 1);
        configureSSH = (rs.getInt("configure_ssh") == 1);
        ensureSSHRunning = (rs.getInt("start_ssh") == 1);
        launchSelfService = (rs.getInt("launch_self_service") == 1);
        signingEnabled = (rs.getInt("package_signing_enabled") == 1);
        setDeveloperCertificateIdentityID(rs.getInt("developer_certificate_identity_id"));
        setFlushLocationInformationEnabled(rs.getInt("flush_location_information_on_remanage") == 1);
        setFlushPolicyHistoryEnabled(rs.getInt("flush_management_history_on_remanage") == 1);
        // fromValue returns null for an unknown code, and that null is stored as is, replacing the
        // declared default.
        setFlushMDMCommandsOnReEnroll(FlushMDMQueue.fromValue(rs.getInt("flush_mdm_commands_on_reenroll")));
        iosEnableEnterpriseEnrollment = (rs.getInt("ios_enterprise_enrollment_enabled") == 1);
        iosEnableBYOEnrollment = (rs.getInt("ios_byo_enrollment_enabled") == 1);
        androidEnableBYOEnrollment = (rs.getInt("android_byo_enrollment_enabled") == 1);
    }


    /**
     * Create and delete privileges are empty strings, in line with create and delete always
     * returning false.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = "Read User-Initiated Enrollment";
        privilegeUpdate = "Update User-Initiated Enrollment";
        privilegeDelete = "";

        humanReadableName = "User-Initiated Enrollment";
        humanReadableNamePlural = "User-Initiated Enrollment";
    }

    @Override
    public boolean create(Account user)
    {
        return false;
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Ignores this object's fields and returns a freshly loaded record for ID 0 from a new
        // EnrollmentHelper.
        return new EnrollmentHelper().read(0, user);
    }

    @Override
    public boolean update(Account user)
    {
        // Persists this object's current field values; the outcome is whatever
        // EnrollmentHelper.update reports.
        return new EnrollmentHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return false;
    }

    @Override
    public int getID()
    {
        // Constant 0, the same ID read passes to EnrollmentHelper.
        return 0;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_USER_INITIATED_ENROLLMENT;
    }

    @Override
    public String getName()
    {
        // The record has no name, so null is returned and setName has no effect.
        return null;
    }


    /**
     * Has no effect, so getID keeps returning 0.
     */
    @Override
    public void setID(int id)
    {

    }

    @Override
    public void setName(String name)
    {

    }

    public boolean isSingleProfile()
    {
        return singleProfile;
    }

    /**
     * Returns the live list; adding to it directly skips the allLDAPUsers tracking done by
     * addEnrollmentAccessGroup.
     */
    public List<EnrollmentAccessGroup> getAccessGroups()
    {
        return accessGroups;
    }

    /**
     * Appends without a duplicate check; if several ALL_LDAP_USERS groups are added,
     * getAllLDAPUsers returns the last one.
     */
    public void addEnrollmentAccessGroup(EnrollmentAccessGroup group)
    {
        accessGroups.add(group);

        if (group.getType() == EnrollmentAccessGroup.AccessGroupType.ALL_LDAP_USERS)
        {
            allLDAPUsers = group;
        }
    }

    public EnrollmentAccessGroup getAllLDAPUsers()
    {
        return allLDAPUsers;
    }

    public void setSingleProfile(boolean singleProfile)
    {
        this.singleProfile = singleProfile;
    }

    public boolean isRestrictRenrollment()
    {
        return restrictRenrollment;
    }

    public void setRestrictRenrollment(boolean restrictRenrollment)
    {
        this.restrictRenrollment = restrictRenrollment;
    }

    public byte[] getLoginImage()
    {
        return loginImage;
    }

    public void setLoginImage(byte[] loginImage)
    {
        this.loginImage = loginImage;
    }

    public String getLoginImageFileName()
    {
        return loginImageFileName;
    }

    public void setLoginImageFileName(String loginImageFileName)
    {
        this.loginImageFileName = loginImageFileName;
    }

    /**
     * Returns the live map, so changes made by callers alter this object's text lookups.
     */
    public HashMap<String, EnrollmentProcessText> getEnrollmentProcessTextByLanguageCode()
    {
        return enrollmentProcessTextByLanguageCode;
    }

    public void setEnrollmentProcessTextByLanguageCode(HashMap<String, EnrollmentProcessText> enrollmentProcessTextByLanguageCode)
    {
        this.enrollmentProcessTextByLanguageCode = enrollmentProcessTextByLanguageCode;
    }

    public boolean isOsxEnableEnterpriseEnrollment()
    {
        return osxEnableEnterpriseEnrollment;
    }

    public void setOsxEnableEnterpriseEnrollment(boolean osxEnableEnterpriseEnrollment)
    {
        this.osxEnableEnterpriseEnrollment = osxEnableEnterpriseEnrollment;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public ManagementAccountPasswordType getPasswordType()
    {
        return passwordType;
    }

    public void setPasswordType(ManagementAccountPasswordType passwordType)
    {
        this.passwordType = passwordType;
    }

    public int getRandomPasswordLength()
    {
        return randomPasswordLength;
    }

    public void setRandomPasswordLength(int randomPasswordLength)
    {
        this.randomPasswordLength = randomPasswordLength;
    }

    public boolean isCreateAccount()
    {
        return createAccount;
    }

    public void setCreateAccount(boolean createAccount)
    {
        this.createAccount = createAccount;
    }

    public boolean isHideAccount()
    {
        return hideAccount;
    }

    public void setHideAccount(boolean hideAccount)
    {
        this.hideAccount = hideAccount;
    }

    public boolean isConfigureSSH()
    {
        return configureSSH;
    }

    public void setConfigureSSH(boolean configureSSH)
    {
        this.configureSSH = configureSSH;
    }

    public boolean isEnsureSSHRunning()
    {
        return ensureSSHRunning;
    }

    public void setEnsureSSHRunning(boolean ensureSSHRunning)
    {
        this.ensureSSHRunning = ensureSSHRunning;
    }

    public boolean isLaunchSelfService()
    {
        return launchSelfService;
    }

    public void setLaunchSelfService(boolean launchSelfService)
    {
        this.launchSelfService = launchSelfService;
    }

    public boolean isSigningEnabled()
    {
        return signingEnabled;
    }

    public void setSigningEnabled(boolean signingEnabled)
    {
        this.signingEnabled = signingEnabled;
    }

    public int getDeveloperCertificateIdentityID()
    {
        return developerCertificateIdentityID;
    }

    public void setDeveloperCertificateIdentityID(int developerCertificateIdentityID)
    {
        this.developerCertificateIdentityID = developerCertificateIdentityID;
    }

    public DeveloperCertificateIdentity getDeveloperCertificateIdentity()
    {
        return developerCertificateIdentity;
    }

    public void setDeveloperCertificateIdentity(DeveloperCertificateIdentity developerCertificateIdentity)
    {
        this.developerCertificateIdentity = developerCertificateIdentity;
    }

    public boolean isFlushPolicyHistoryEnabled()
    {
        return flushPolicyHistoryEnabled;
    }
    
    public FlushMDMQueue getFlushMDMCommandsOnReEnroll()
    {
        return flushMDMCommandsOnReEnroll;
    }
    
    public void setFlushMDMCommandsOnReEnroll(FlushMDMQueue flushMDMCommandsOnReEnroll)
    {
        this.flushMDMCommandsOnReEnroll = flushMDMCommandsOnReEnroll;
    }

    public void setFlushPolicyHistoryEnabled(boolean flushPolicyHistoryEnabled)
    {
        this.flushPolicyHistoryEnabled = flushPolicyHistoryEnabled;
    }

    public boolean isFlushLocationInformationEnabled()
    {
        return flushLocationInformationEnabled;
    }

    public void setFlushLocationInformationEnabled(boolean flushLocationInformationEnabled)
    {
        this.flushLocationInformationEnabled = flushLocationInformationEnabled;
    }

    public boolean isIosEnableEnterpriseEnrollment()
    {
        return iosEnableEnterpriseEnrollment;
    }

    public void setIosEnableEnterpriseEnrollment(boolean iosEnableEnterpriseEnrollment)
    {
        this.iosEnableEnterpriseEnrollment = iosEnableEnterpriseEnrollment;
    }

    public boolean isIosEnableBYOEnrollment()
    {
        return iosEnableBYOEnrollment;
    }

    public void setIosEnableBYOEnrollment(boolean iosEnableBYOEnrollment)
    {
        this.iosEnableBYOEnrollment = iosEnableBYOEnrollment;
    }
    
    public boolean isAndroidEnableBYOEnrollment()
    {
        return androidEnableBYOEnrollment;
    }
    
    public void setAndroidEnableBYOEnrollment(boolean androidEnableBYOEnrollment)
    {
        this.androidEnableBYOEnrollment = androidEnableBYOEnrollment;
    }

    /**
     * Asks EnrollmentHelper for a name for the stored keystore bytes; any exception, including a
     * null developerCertificateIdentity, and a null name both produce an empty string.
     */
    public String getDeveloperCertificateIdentityName()
    {
        String keystoreName;

        try
        {
            keystoreName = EnrollmentHelper.getNameForCertObject(developerCertificateIdentity.getIdentityKeystore());
        }
        catch (Exception e)
        {
            keystoreName = "";
        }

        return keystoreName == null ? "" : keystoreName;
    }

    public EnrollmentProcessText getLocalizedEnrollmentProcessText(HttpServletRequest request)
    {
        // Only the language part of the resolved locale is used, so a request resolved to fr_CA
        // looks up "fr".
        Locale locale = LocalizationUtils.getLocale(request);
        return getLocalizedEnrollmentProcessText(locale.getLanguage());
    }

    /**
     * With entries for "en" and "de", asking for "fr" returns the "en" text; if "en" is also
     * missing, or the matched key maps to null, the result is null.
     */
    public EnrollmentProcessText getLocalizedEnrollmentProcessText(String locale)
    {
        EnrollmentProcessText enrollmentProcessText = null;

        if (getEnrollmentProcessTextByLanguageCode().containsKey(locale))
        {
            enrollmentProcessText = getEnrollmentProcessTextByLanguageCode().get(locale);

        }
        else //Default to English
        {
            enrollmentProcessText = getEnrollmentProcessTextByLanguageCode().get("en");
        }

        return enrollmentProcessText;
    }
    
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {
        // Only the identifier Certificate is handled; every other identifier records an error
        // message and leaves the object unchanged.
        if (fileIdentifier.equals("Certificate"))
        {
            // Logs the identifier and uploaded file name at debug level before any checks on the
            // file.
            jamfLog.debug("Received upload for " + fileIdentifier + ":" + fileItem.getName());
            if (fileIdentifier.equals("Certificate"))
            {
                // The suffix test is case-sensitive, so a file named cert.P12 is rejected as
                // unsupported.
                if (fileItem.getName().endsWith(".p12"))
                {
                    // The new identity goes into the field before verification because getKeystore
                    // reads it back through getDeveloperCertificateIdentity; it stays in the field
                    // even when verification then fails.
                    developerCertificateIdentity = new DeveloperCertificateIdentity();
                    developerCertificateIdentity.setFilename(fileItem.getName());
                    developerCertificateIdentity.setIdentityKeystore(fileItem.get());

                    // Without a Certificate_Password parameter the keystore password is left at
                    // the new identity's own default.
                    if (parameters.get("Certificate_Password") != null)
                    {
                        getDeveloperCertificateIdentity().setKeystorePassword(parameters.get("Certificate_Password"));
                    }

                    // Any failure to read a certificate, whether from a wrong password or
                    // unreadable PKCS12 data, is reported with the same password message.
                    boolean success = verifyCert();

                    if (!success)
                    {
                        fileUploadInformation.setErrorMessage("Invalid password");
                    }
                    else
                    {
                        // create is called with a null user, and the ID is copied only after it
                        // returns so that developerCertificateIdentityID takes whatever ID create
                        // assigned.
                        developerCertificateIdentity.create(null);
                        setDeveloperCertificateIdentity(developerCertificateIdentity);
                        setDeveloperCertificateIdentityID(developerCertificateIdentity.getID());
                    }
                }
                else
                {

                    fileUploadInformation.setErrorMessage("File format not supported");
                }
            }
        }
        else
        {
            fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
        }
    }
    
    public boolean verifyCert()
    {
        // True only when the keystore opens with the stored password and yields at least one
        // certificate.
        return getPublicCertificate() != null;
    }
    
    /**
     * Returns the certificate of the first alias, in enumeration order, whose certificate is
     * non-null; a null keystore makes aliases throw, and a non-X509 certificate fails the cast,
     * both caught and giving null.
     */
    private X509Certificate getPublicCertificate()
    {
        X509Certificate output = null;
        KeyStore keystore = getKeystore();

        try
        {
            KeyStore ks = keystore;
            Enumeration<String> aliases = ks.aliases();

            while (aliases.hasMoreElements())
            {
                X509Certificate temp = (X509Certificate) ks.getCertificate(aliases.nextElement());
                if (temp != null)
                {
                    output = temp;
                    return output;
                }
            }
        }
        catch (Exception e)
        {
            output = null;
        }

        return output;
    }
    
    /**
     * Loads the stored bytes as a PKCS12 keystore with the stored password; any failure, such as a
     * null byte array or password, a wrong password or corrupt data, returns null instead of
     * throwing.
     */
    private KeyStore getKeystore()
    {
        try
        {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(getDeveloperCertificateIdentity().getIdentityKeystore()), getDeveloperCertificateIdentity().getKeystorePassword().toCharArray());
            return ks;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Builds a summary in five groups split by section breaks, with the html flag choosing the
     * writer's output form; credentials, access groups, process text, the certificate and the MDM
     * flush level are not included.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("Reenrollment Restrcited", restrictRenrollment);
        description.addAttribute("Singled Profile", singleProfile);
        description.addSectionBreak();

        description.addAttribute("OS X Enrollment enabled", osxEnableEnterpriseEnrollment);
        description.addAttribute("Configure SSH enabled", configureSSH);
        description.addAttribute("Start SSH enabled", ensureSSHRunning);
        description.addAttribute("Create account enabled", createAccount);
        description.addAttribute("Hide account", hideAccount);
        description.addAttribute("Launch self service enabled", launchSelfService);
        description.addAttribute("Package signing enabled", signingEnabled);
        description.addSectionBreak();

        description.addAttribute("iOS Institutional Enrollment Enabled", isIosEnableEnterpriseEnrollment());
        description.addAttribute("iOS Personal Enrollment Enabled", isIosEnableBYOEnrollment());
        description.addSectionBreak();
        
        description.addAttribute("Android Personal Enrollment Enabled", isAndroidEnableBYOEnrollment());
        description.addSectionBreak();

        description.addAttribute("Flush Policy History", flushPolicyHistoryEnabled);
        description.addAttribute("Flush Location Information", flushLocationInformationEnabled);

        return description.toString();
    }
}
