/*
 * Loads and saves one enrollment configuration spread over three tables: general settings,
 * localized enrollment-process strings, and enrollment access groups. Reading fills in an English
 * text entry and an all-LDAP-users access group when they are absent, then resolves the developer
 * certificate identity by its ID. Saving empties all three tables and reinserts every row from the
 * in-memory object. A static cached Enrollment is filled by refresh, or on first use by the
 * synchronized getEnrollment. The management-password helper reads that cache, while the
 * certificate-naming helper stands alone.
 */
package com.pelreren.jss.objects.enrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity;
import com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentityHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.utils.PasswordService;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper for the single enrollment record; the record's ID is never used to pick a row, and the
 * static cache below is what callers normally read through getEnrollment.
 */
@SuppressWarnings("unchecked")
@DependsOn(SiteHelper.class)
public class EnrollmentHelper extends CRUDHelper<Enrollment> {

    private static Logger jamfLog = Logger.getLogger(EnrollmentHelper.class);

    public EnrollmentHelper() {
        super(new Enrollment());
    }

    /**
     * Shared cache for every instance, replaced on each refresh; it stays null until the first
     * refresh or getEnrollment call.
     */
    private static Enrollment enrollment = null;

    /**
     * Creation writes nothing and reports success; rows reach the database only through update,
     * which rewrites all three tables.
     */
    protected boolean create(Enrollment object) {
        return true;
    }

    /**
     * The id argument is ignored, and the result is built from whole tables. Each of the three
     * queries has its own try block, so a failed query is logged and the others still run. If the
     * settings query fails or returns no row, the default-constructed Enrollment is kept and still
     * gets its texts, groups and defaults.
     */
    protected Enrollment read(int id) {
        Enrollment enrollment = new Enrollment();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT = "SELECT * FROM enrollment_settings";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            // Only the first settings row is used; any further rows are ignored.
            if (rs.next())
                enrollment = new Enrollment(rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        try {
            String STATEMENT_SELECT = "SELECT * FROM enrollment_process_localized_strings";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            // Texts are keyed by language_code, so if two rows share a code, the later row
            // replaces the earlier one in the map.
            while (rs.next())
                enrollment.getEnrollmentProcessTextByLanguageCode().put(rs.getString("language_code"), new EnrollmentProcessText(rs));
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // The site cache is loaded first if it is empty, so that sites are available by the time
        // the access group rows are read.
        if (SiteHelper.getSites() == null)
            new SiteHelper().refresh();

        try {
            String STATEMENT_SELECT = "SELECT * FROM enrollment_access_groups";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
                enrollment.getAccessGroups().add(new EnrollmentAccessGroup(rs));
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // if there is no English entry, add one with the English defaults
        boolean foundEnglish = false;
        boolean foundAll;
        boolean foundJSS;

        // The match ignores case, so a stored key such as "EN" counts as English and no default
        // "en" entry is added beside it.
        for (String lang : enrollment.getEnrollmentProcessTextByLanguageCode()
                .keySet())
            if (lang.equalsIgnoreCase("en"))
                foundEnglish = true;

        // The default text exists only in memory until update writes the whole map back.
        if (!foundEnglish) {
            EnrollmentProcessText text = new EnrollmentProcessText();
            text.setEnglishDefaults();
            enrollment.getEnrollmentProcessTextByLanguageCode().put("en", text);
        }

        // if there is no "all LDAP users" group, add one with enterprise enrollment enabled
        foundAll = false;
        foundJSS = false;
        for (EnrollmentAccessGroup group : enrollment.getAccessGroups()) {
            if (group.getType() == EnrollmentAccessGroup.AccessGroupType.ALL_JSS_USERS) {
                foundJSS = true;
            } else if (group.getType() == EnrollmentAccessGroup.AccessGroupType.ALL_LDAP_USERS) {
                foundAll = true;
            }
        }

        // The default group enables enterprise enrollment and, like the default text, is written
        // only when update next runs.
        if (!foundAll) {
            EnrollmentAccessGroup group = new EnrollmentAccessGroup();
            group.setType(EnrollmentAccessGroup.AccessGroupType.ALL_LDAP_USERS);
            group.setEnableEnterpriseEnrollment(true);
            enrollment.addEnrollmentAccessGroup(group);
        }

        // An ID of -1 means no identity is linked, so the identity stays unset; update writes the
        // same -1 back unchanged.
        if (enrollment != null && enrollment.getDeveloperCertificateIdentityID() != -1) {
            DeveloperCertificateIdentity dci = DeveloperCertificateIdentityHelper
                    .getDeveloperCertByID(enrollment.getDeveloperCertificateIdentityID());
            enrollment.setDeveloperCertificateIdentity(dci);
        }

        return enrollment;
    }

    /**
     * Clears all three tables, inserts one settings row, then inserts one row per text and per
     * access group. It returns false only if a truncate or the settings insert throws. A failed
     * text or group insert is logged inside its save method, but its return value is ignored here,
     * so true is still returned.
     */
    protected boolean update(Enrollment enrollment) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_TRUNCATE = "TRUNCATE enrollment_settings";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            STATEMENT_TRUNCATE = "TRUNCATE enrollment_process_localized_strings";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            STATEMENT_TRUNCATE = "TRUNCATE enrollment_access_groups";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            String STATEMENT_INSERT = "INSERT INTO enrollment_settings "
                    + "(restrict_reenrollment, single_profile, computer_enterprise_enrollment_enabled, management_account_username, management_account_password_type, management_account_password_length, management_account_password_encrypted, create_account, configure_ssh, hide_account, launch_self_service, start_ssh, developer_certificate_identity_id, login_image, login_image_filename, flush_management_history_on_remanage, flush_location_information_on_remanage, ios_enterprise_enrollment_enabled, ios_byo_enrollment_enabled, android_byo_enrollment_enabled, package_signing_enabled, flush_mdm_commands_on_reenroll) "
                    + "VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            // Every boolean column is stored as 1 or 0.
            ps.setInt(1, enrollment.isRestrictRenrollment() ? 1 : 0);
            ps.setInt(2, enrollment.isSingleProfile() ? 1 : 0);
            ps.setInt(3, enrollment.isOsxEnableEnterpriseEnrollment() ? 1 : 0);
            ps.setString(4, enrollment.getUserName());
            ps.setInt(5, enrollment.getPasswordType().getValue());
            ps.setInt(6, enrollment.getRandomPasswordLength());
            // A null, empty or whitespace-only password is stored as an empty string; any other
            // value is stored only in its PasswordService-encrypted form.
            if (StringUtils.isBlank(enrollment.getPassword()))
                ps.setString(7, "");
            else
                ps.setString(7, PasswordService.encrypt(enrollment.getPassword()));
            ps.setInt(8, enrollment.isCreateAccount() ? 1 : 0);
            ps.setInt(9, enrollment.isConfigureSSH() ? 1 : 0);
            ps.setInt(10, enrollment.isHideAccount() ? 1 : 0);
            ps.setInt(11, enrollment.isLaunchSelfService() ? 1 : 0);
            ps.setInt(12, enrollment.isEnsureSSHRunning() ? 1 : 0);
            ps.setInt(13, enrollment.getDeveloperCertificateIdentityID());
            ps.setBytes(14, enrollment.getLoginImage());
            ps.setString(15, enrollment.getLoginImageFileName());
            ps.setInt(16, enrollment.isFlushPolicyHistoryEnabled() ? 1 : 0);
            ps.setInt(17, enrollment.isFlushLocationInformationEnabled() ? 1 : 0);
            ps.setInt(18, enrollment.isIosEnableEnterpriseEnrollment() ? 1 : 0);
            ps.setInt(19, enrollment.isIosEnableBYOEnrollment() ? 1 : 0);
            ps.setInt(20, enrollment.isAndroidEnableBYOEnrollment() ? 1 : 0);
            ps.setInt(21, enrollment.isSigningEnabled() ? 1 : 0);
            // The re-enroll flush setting is stored as its numeric value rather than as a 1/0
            // flag.
            ps.setInt(22, enrollment.getFlushMDMCommandsOnReEnroll().getValue());

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Runs only after the settings insert has succeeded, because the catch block above returns
        // before reaching this loop.
        for (EnrollmentProcessText text : enrollment.getEnrollmentProcessTextByLanguageCode().values())
            saveEnrollmentProcessText(text);

        for (EnrollmentAccessGroup group : enrollment.getAccessGroups())
            saveEnrollmentAccessGroup(group);

        return true;
    }

    /**
     * Appends one access group row and never deletes. Calling it outside update therefore adds to
     * the groups already stored, and the next read will load both. It returns false when the
     * insert throws.
     */
    public boolean saveEnrollmentAccessGroup(EnrollmentAccessGroup group) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_INSERT = "INSERT INTO enrollment_access_groups "
                    + "(" + "group_type, " + "group_name, " + "group_id, " + "ldap_server_id, "
                    + "enable_enterprise_enrollment, " + "enable_byo_enrollment, " + "require_eula, site_id) "
                    + "VALUES "
                    + "(?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            // The group type is stored as its numeric code, which read converts back to a type
            // when building each EnrollmentAccessGroup.
            ps.setInt(1, group.getType().getType());
            ps.setString(2, group.getName());
            ps.setString(3, group.getId());
            ps.setInt(4, group.getLdapServerID());
            ps.setInt(5, group.isEnableEnterpriseEnrollment() ? 1 : 0);
            ps.setInt(6, group.isEnableBYOEnrollment() ? 1 : 0);
            ps.setInt(7, group.isRequireEULA() ? 1 : 0);
            // The site ID is written as given; this method does not check it against the site
            // cache.
            ps.setInt(8, group.getSiteID());

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    /**
     * Inserts one localized string row for the text's language code. It has 41 placeholders
     * matching the 41 listed columns in order, so adding a column means keeping the column list,
     * the placeholder count and the setString indexes in step. Returns false if the insert throws.
     */
    public boolean saveEnrollmentProcessText(EnrollmentProcessText text) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_INSERT = "INSERT INTO enrollment_process_localized_strings (" + "language_code, " + "title, "
                    + "username, " + "password, " + "login_button, " + "device_class_description, "
                    + "device_class_byo, "
                    + "device_class_enterprise, " + "byo_eula, " + "enterprise_eula, " + "eula_button, "
                    + "certificate_text, " + "certificate_button, " + "certificate_profile_name, "
                    + "certificate_profile_description, "
                    + "byo_text, " + "byo_button, " + "byo_profile_name, " + "byo_profile_description, "
                    + "enterprise_text, " + "enterprise_button, " + "enterprise_profile_name, "
                    + "enterprise_profile_description, "
                    + "quick_add_text, " + "quick_add_button, " + "quick_add_name, "
                    + "device_class_byo_description, device_class_enterprise_description, device_class_button, "
                    + "android_app_description, android_app_install_button, android_app_already_installed_button, "
                    + "complete_message, failed_message, try_again_button, login_description, site_description, quick_add_pending, "
                    + "check_now_button, check_enrollment_message, logout_button)"
                    + "VALUES "
                    + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            // The language code is the key that read uses for the text map, so two texts with the
            // same code both get inserted, but only one survives the next read.
            ps.setString(1, text.getLanguageCode());
            ps.setString(2, text.getTitle());
            ps.setString(3, text.getUsername());
            ps.setString(4, text.getPassword());
            ps.setString(5, text.getLoginButton());
            ps.setString(6, text.getDeviceClassDescription());
            ps.setString(7, text.getDeviceClassBYO());
            ps.setString(8, text.getDeviceClassEnterprise());
            ps.setString(9, text.getByoEULA());
            ps.setString(10, text.getEnterpriseEULA());
            ps.setString(11, text.getEulaButton());
            ps.setString(12, text.getCertificateText());
            ps.setString(13, text.getCertificateButton());
            ps.setString(14, text.getCertificateProfileName());
            ps.setString(15, text.getCertificateProfileDescription());
            ps.setString(16, text.getByoText());
            ps.setString(17, text.getByoButton());
            ps.setString(18, text.getByoProfileName());
            ps.setString(19, text.getByoProfileDescription());
            ps.setString(20, text.getEnterpriseText());
            ps.setString(21, text.getEnterpriseButton());
            ps.setString(22, text.getEnterpriseProfileName());
            ps.setString(23, text.getEnterpriseProfileDescription());
            ps.setString(24, text.getQuickAddText());
            ps.setString(25, text.getQuickAddButton());
            ps.setString(26, text.getQuickAddName());
            ps.setString(27, text.getDeviceClassBYODescription());
            ps.setString(28, text.getDeviceClassEnterpriseDescription());
            ps.setString(29, text.getDeviceClassButton());
            ps.setString(30, text.getAndroidAppDescription());
            ps.setString(31, text.getAndroidAppInstallButton());
            ps.setString(32, text.getAndroidAppAlreadyInstalledButton());
            ps.setString(33, text.getCompleteMessage());
            ps.setString(34, text.getFailedMessage());
            ps.setString(35, text.getTryAgainButton());
            ps.setString(36, text.getLoginDescription());
            ps.setString(37, text.getSiteDescription());
            ps.setString(38, text.getQuickAddPending());
            ps.setString(39, text.getCheckNowButton());
            ps.setString(40, text.getCheckEnrollmentMessage());
            ps.setString(41, text.getLogoutButton());


            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Deleting is not supported; it always reports failure and removes nothing.
     */
    protected boolean delete(Enrollment object) {
        return false;
    }

    /**
     * No frequency metric is produced for enrollment; callers get null, not an empty list.
     */
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

    /**
     * Reloads through a fresh helper, passing 0 because read ignores the ID. It replaces the
     * static cache before calling the parent refresh.
     */
    public void refresh() {
        enrollment = new EnrollmentHelper().read(0);
        super.refresh();
    }

    /**
     * Loads lazily. The first call, while the cache is null, runs refresh and reads the database.
     * Later calls return the same cached object until some refresh replaces it. Changes made to
     * that object are not saved until update is called.
     */
    public synchronized static Enrollment getEnrollment() {
        if (enrollment == null) {
            new EnrollmentHelper().refresh();
        }
        return enrollment;
    }

    /**
     * Gives a display name for a certificate-like object. Null gives "". An X509Certificate gives
     * its subject distinguished name. A KeyStore gives the subject of the first alias that holds a
     * certificate, or "" if none does. Any other type gives "Encrypted P12 File".
     */
    public static String getNameForCertObject(Object o) {
        try {
            if (o == null)
                return "";
            else if (o instanceof X509Certificate)
                return ((X509Certificate) o).getSubjectX500Principal().getName();
            else if (o instanceof KeyStore) {
                KeyStore ks = (KeyStore) o;
                // Aliases are visited in the keystore's enumeration order; aliases without a
                // certificate are skipped, and the loop stops at the first hit.
                for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
                    X509Certificate cert = (X509Certificate) ks.getCertificate(aliases.nextElement());
                    if (cert != null)
                        return cert.getSubjectX500Principal().getName();
                }
                return "";
            } else
                return "Encrypted P12 File";

        } catch (KeyStoreException e) {
            // A KeyStoreException, such as from a keystore that was never loaded, is logged at
            // debug level and ends in the final "" return.
            jamfLog.debug("Unable to get name for cert object", e);
        }

        return "";
    }

    /**
     * Chooses a management password by precedence. A DEFAULT-type invitation's password comes
     * first. Next is a non-empty password already stored for the computer with this UUID. Last, if
     * OS X enterprise enrollment is enabled, a password is generated through the configured
     * password type. Otherwise null is returned.
     */
    public static String getManagementPassword(String uuid,
                                               ComputerInvitation invite) {
        String password = null;
        ComputerShell shell = null;

        // A null or empty UUID skips the lookup, so shell stays null and nothing is persisted
        // later.
        if (!StringUtils.isEmpty(uuid))
            shell = com.pelreren.jss.objects.computer.ComputerHelper
                    .getComputerByUDID(uuid);

        // With a DEFAULT invitation, the invitation's password wins even when it is empty, and the
        // computer's stored password is not consulted.
        if (invite != null
                && invite.getComputerInvitationType() == ComputerInvitationType.DEFAULT)
            password = invite.getPassword();

        else {
            // Returns early, so an existing stored password is handed back without being
            // rewritten.
            if (shell != null
                    && !StringUtils.isEmpty(shell.getManagementPassword()))
                return shell.getManagementPassword();
            else {
                // getEnrollment may trigger a full database load on its first use. The UUID is
                // passed to the generator, which may be empty here when no UUID was given.
                if (getEnrollment().isOsxEnableEnterpriseEnrollment())
                    password = getEnrollment().getPasswordType().generate(uuid);
            }
        }

        // The chosen password is saved only when a computer was found and the password is
        // non-empty. For example, an invitation password of "" is returned as "" and leaves the
        // record unchanged.
        if (shell != null && !StringUtils.isEmpty(password)) {
            shell.setManagementPassword(password);
            ComputerHelper.updateManagementAccountPassword(shell);
        }

        return password;
    }

}
