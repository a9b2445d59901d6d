/*
 * Holds the localized text for each prompt, label, button, message and profile name shown during
 * device enrollment, together with the language code it belongs to. An instance is filled in one
 * of three ways. The no-arg constructor keeps the field initializers, which are all empty except
 * the package name. The ResultSet constructor copies one database row column by column.
 * setEnglishDefaults overwrites all but one field with built-in English text. The getters and
 * setters then read or replace single strings without checks, so whichever of these calls ran last
 * decides what a caller sees.
 */
package com.pelreren.jss.objects.enrollment;

import java.sql.ResultSet;
import java.sql.SQLException;

public class EnrollmentProcessText
{
    /**
     * Starts as "" like every other field, so a fresh instance never returns null from a getter
     * until a row or setter puts null in; setEnglishDefaults sets it to "en".
     */
    private String languageCode = "";
    private String title = "";
    private String loginDescription = "";
    /**
     * Holds display text rather than an account value: setEnglishDefaults puts the word "Username"
     * here, and the ResultSet constructor reads the username column of the text row.
     */
    private String username = "";
    /**
     * Also display text: the English default is the word "Password", and the row value comes from
     * the password column.
     */
    private String password = "";
    private String loginButton = "";
    private String deviceClassDescription = "";
    /**
     * deviceClassBYO and deviceClassEnterprise hold the two choice labels, and their matching
     * Description fields hold the longer text for each choice, which in English spans many lines.
     */
    private String deviceClassBYO = "";
    private String deviceClassEnterprise = "";
    private String deviceClassBYODescription = "";
    private String deviceClassEnterpriseDescription = "";
    private String deviceClassButton = "";
    /**
     * setEnglishDefaults also leaves this field and enterpriseEULA as "", so code that reads them
     * must handle an empty string even after the defaults have been applied.
     */
    private String byoEULA = "";
    private String enterpriseEULA = "";
    private String eulaButton = "";
    private String siteDescription = "";
    private String certificateText = "";
    private String certificateButton = "";
    private String certificateProfileName = "";
    private String certificateProfileDescription = "";
    private String byoText = "";
    private String byoButton = "";
    private String byoProfileName = "";
    private String byoProfileDescription = "";
    private String enterpriseText = "";
    private String enterpriseButton = "";
    private String enterpriseProfileName = "";
    private String enterpriseProfileDescription = "";
    private String quickAddText = "";
    private String quickAddButton = "";
    /**
     * This is the only field with a non-empty initializer, and setEnglishDefaults never assigns
     * it, so "QuickAdd.pkg" survives there. The ResultSet constructor replaces it with the
     * quick_add_name column, which may be null.
     */
    private String quickAddName = "QuickAdd.pkg";
    private String quickAddPending = "";
    private String androidAppDescription = "";
    private String androidAppInstallButton = "";
    private String androidAppAlreadyInstalledButton = "";
    private String completeMessage = "";
    private String failedMessage = "";
    private String tryAgainButton = "";
    private String checkNowButton = "";
    private String checkEnrollmentMessage = "";
    private String logoutButton = "";

    /**
     * Leaves all fields at their initializers, which are empty strings except quickAddName. Call
     * setEnglishDefaults afterwards to get readable English text.
     */
    public EnrollmentProcessText() {}

    /**
     * Copies the row the cursor currently points at. It neither calls next() nor closes rs, so the
     * caller must position the cursor first and keeps ownership of the result set. All 41 columns
     * read must exist, or getString throws SQLException and no object is produced.
     */
    public EnrollmentProcessText(ResultSet rs)
            throws SQLException
    {
        // JDBC getString returns null for SQL NULL, so after this constructor any field can be
        // null instead of the "" initializers, and callers of the getters must allow for that.
        this.languageCode = rs.getString("language_code");
        this.title = rs.getString("title");
        this.loginDescription = rs.getString("login_description");
        this.username = rs.getString("username");
        this.password = rs.getString("password");
        this.loginButton = rs.getString("login_button");
        this.deviceClassDescription = rs.getString("device_class_description");
        this.deviceClassBYO = rs.getString("device_class_byo");
        this.deviceClassEnterprise = rs.getString("device_class_enterprise");
        this.deviceClassBYODescription = rs.getString("device_class_byo_description");
        this.deviceClassEnterpriseDescription = rs.getString("device_class_enterprise_description");
        this.deviceClassButton = rs.getString("device_class_button");
        this.byoEULA = rs.getString("byo_eula");
        this.enterpriseEULA = rs.getString("enterprise_eula");
        this.eulaButton = rs.getString("eula_button");
        this.siteDescription = rs.getString("site_description");
    
        this.certificateText = rs.getString("certificate_text");
        this.certificateButton = rs.getString("certificate_button");
        this.certificateProfileName = rs.getString("certificate_profile_name");
        this.certificateProfileDescription = rs.getString("certificate_profile_description");
        this.byoText = rs.getString("byo_text");
        this.byoButton = rs.getString("byo_button");
        this.byoProfileName = rs.getString("byo_profile_name");
        this.byoProfileDescription = rs.getString("byo_profile_description");
        this.enterpriseText = rs.getString("enterprise_text");
        this.enterpriseButton = rs.getString("enterprise_button");
        this.enterpriseProfileName = rs.getString("enterprise_profile_name");
        this.enterpriseProfileDescription = rs.getString("enterprise_profile_description");
        this.quickAddText = rs.getString("quick_add_text");
        this.quickAddButton = rs.getString("quick_add_button");
        // Overwrites the "QuickAdd.pkg" initializer unconditionally, so a NULL quick_add_name
        // leaves null here rather than falling back to the built-in package name.
        this.quickAddName = rs.getString("quick_add_name");
        this.quickAddPending = rs.getString("quick_add_pending");
        this.androidAppDescription = rs.getString("android_app_description");
        this.androidAppInstallButton = rs.getString("android_app_install_button");
        this.androidAppAlreadyInstalledButton = rs.getString("android_app_already_installed_button");
        this.completeMessage = rs.getString("complete_message");
        this.failedMessage = rs.getString("failed_message");
        this.tryAgainButton = rs.getString("try_again_button");
        this.checkNowButton = rs.getString("check_now_button");
        this.checkEnrollmentMessage = rs.getString("check_enrollment_message");
        this.logoutButton = rs.getString("logout_button");
    }



    /**
     * Each getter returns the stored reference as is, and each setter stores its argument as
     * given, with no null, blank or language check. A setter can therefore put back the null or ""
     * that the initializers avoid.
     */
    public String getLanguageCode() {
        return this.languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLoginDescription() {
        return this.loginDescription;
    }

    public void setLoginDescription(String loginDescription) {
        this.loginDescription = loginDescription;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginButton() {
        return this.loginButton;
    }

    public void setLoginButton(String loginButton) {
        this.loginButton = loginButton;
    }

    public String getLogoutButton() {
        return this.logoutButton;
    }

    public void setLogoutButton(String logoutButton) {
        this.logoutButton = logoutButton;
    }

    public String getDeviceClassDescription() {
        return this.deviceClassDescription;
    }

    public void setDeviceClassDescription(String deviceClassDescription) {
        this.deviceClassDescription = deviceClassDescription;
    }

    public String getDeviceClassBYO() {
        return this.deviceClassBYO;
    }

    public void setDeviceClassBYO(String deviceClassBYO) {
        this.deviceClassBYO = deviceClassBYO;
    }

    public String getDeviceClassEnterprise() {
        return this.deviceClassEnterprise;
    }

    public void setDeviceClassEnterprise(String deviceClassEnterprise) {
        this.deviceClassEnterprise = deviceClassEnterprise;
    }

    public String getDeviceClassBYODescription() {
        return this.deviceClassBYODescription;
    }

    public void setDeviceClassBYODescription(String deviceClassBYODescription) {
        this.deviceClassBYODescription = deviceClassBYODescription;
    }

    public String getDeviceClassEnterpriseDescription() {
        return this.deviceClassEnterpriseDescription;
    }

    public void setDeviceClassEnterpriseDescription(String deviceClassEnterpriseDescription) {
        this.deviceClassEnterpriseDescription = deviceClassEnterpriseDescription;
    }

    public String getDeviceClassButton() {
        return this.deviceClassButton;
    }

    public void setDeviceClassButton(String deviceClassButton) {
        this.deviceClassButton = deviceClassButton;
    }

    public String getByoEULA() {
        return this.byoEULA;
    }

    public void setByoEULA(String byoEULA) {
        this.byoEULA = byoEULA;
    }

    public String getEnterpriseEULA() {
        return this.enterpriseEULA;
    }

    public void setEnterpriseEULA(String enterpriseEULA) {
        this.enterpriseEULA = enterpriseEULA;
    }

    public String getSiteDescription() {
        return this.siteDescription;
    }

    public void setSiteDescription(String siteDescription) {
        this.siteDescription = siteDescription;
    }

    public String getEulaButton() {
        return this.eulaButton;
    }

    public void setEulaButton(String eulaButton) {
        this.eulaButton = eulaButton;
    }

    public String getCertificateText() {
        return this.certificateText;
    }

    public void setCertificateText(String certificateText) {
        this.certificateText = certificateText;
    }

    public String getCertificateButton() {
        return this.certificateButton;
    }

    public void setCertificateButton(String certificateButton) {
        this.certificateButton = certificateButton;
    }

    public String getCertificateProfileName() {
        return this.certificateProfileName;
    }

    public void setCertificateProfileName(String certificateProfileName) {
        this.certificateProfileName = certificateProfileName;
    }

    public String getCertificateProfileDescription() {
        return this.certificateProfileDescription;
    }

    public void setCertificateProfileDescription(String certificateProfileDescription) {
        this.certificateProfileDescription = certificateProfileDescription;
    }

    public String getByoText() {
        return this.byoText;
    }

    public void setByoText(String byoText) {
        this.byoText = byoText;
    }

    public String getByoButton() {
        return this.byoButton;
    }

    public void setByoButton(String byoButton) {
        this.byoButton = byoButton;
    }

    public String getByoProfileName() {
        return this.byoProfileName;
    }

    public void setByoProfileName(String byoProfileName) {
        this.byoProfileName = byoProfileName;
    }

    public String getByoProfileDescription() {
        return this.byoProfileDescription;
    }

    public void setByoProfileDescription(String byoProfileDescription) {
        this.byoProfileDescription = byoProfileDescription;
    }

    public String getEnterpriseText() {
        return this.enterpriseText;
    }

    public void setEnterpriseText(String enterpriseText) {
        this.enterpriseText = enterpriseText;
    }

    public String getEnterpriseButton() {
        return this.enterpriseButton;
    }

    public void setEnterpriseButton(String enterpriseButton) {
        this.enterpriseButton = enterpriseButton;
    }

    public String getEnterpriseProfileName() {
        return this.enterpriseProfileName;
    }

    public void setEnterpriseProfileName(String enterpriseProfileName) {
        this.enterpriseProfileName = enterpriseProfileName;
    }

    public String getEnterpriseProfileDescription() {
        return this.enterpriseProfileDescription;
    }

    public void setEnterpriseProfileDescription(String enterpriseProfileDescription) {
        this.enterpriseProfileDescription = enterpriseProfileDescription;
    }

    public String getQuickAddText() {
        return this.quickAddText;
    }

    public void setQuickAddText(String quickAddText) {
        this.quickAddText = quickAddText;
    }

    public String getQuickAddButton() {
        return this.quickAddButton;
    }

    public void setQuickAddButton(String quickAddButton) {
        this.quickAddButton = quickAddButton;
    }

    /**
     * Returns whatever the last row or setter left, or "QuickAdd.pkg" if neither touched it; the
     * value can be null after a row with a NULL column.
     */
    public String getQuickAddName() {
        return this.quickAddName;
    }

    public void setQuickAddName(String quickAddName) {
        this.quickAddName = quickAddName;
    }

    public String getQuickAddPending() {
        return this.quickAddPending;
    }

    public void setQuickAddPending(String quickAddPending) {
        this.quickAddPending = quickAddPending;
    }

    public String getAndroidAppDescription() {
        return this.androidAppDescription;
    }

    public void setAndroidAppDescription(String androidAppDescription) {
        this.androidAppDescription = androidAppDescription;
    }

    public String getAndroidAppInstallButton() {
        return this.androidAppInstallButton;
    }

    public void setAndroidAppInstallButton(String androidAppInstallButton) {
        this.androidAppInstallButton = androidAppInstallButton;
    }

    public String getAndroidAppAlreadyInstalledButton() {
        return this.androidAppAlreadyInstalledButton;
    }

    public void setAndroidAppAlreadyInstalledButton(String androidAppAlreadyInstalledButton) {
        this.androidAppAlreadyInstalledButton = androidAppAlreadyInstalledButton;
    }

    public String getCompleteMessage() {
        return this.completeMessage;
    }

    public void setCompleteMessage(String completeMessage) {
        this.completeMessage = completeMessage;
    }

    public String getFailedMessage() {
        return this.failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public String getTryAgainButton() {
        return this.tryAgainButton;
    }

    public void setTryAgainButton(String tryAgainButton) {
        this.tryAgainButton = tryAgainButton;
    }

    public String getCheckNowButton() {
        return this.checkNowButton;
    }

    public void setCheckNowButton(String checkNowButton) {
        this.checkNowButton = checkNowButton;
    }

    public String getCheckEnrollmentMessage() {
        return this.checkEnrollmentMessage;
    }

    public void setCheckEnrollmentMessage(String checkEnrollmentMessage) {
        this.checkEnrollmentMessage = checkEnrollmentMessage;
    }

    /**
     * Replaces the whole text set with English built-ins, discarding anything loaded from a row or
     * set earlier, except quickAddName, which is not assigned and keeps its current value. Calling
     * it after the no-arg constructor gives a usable fallback; calling it after the ResultSet
     * constructor discards the database text.
     */
    public void setEnglishDefaults()
    {
        this.languageCode = "en";
        this.title = "Enroll Your Device";
        this.loginDescription = "Log in to enroll your device.";
        this.username = "Username";
        this.password = "Password";
        this.loginButton = "Log in";
        this.deviceClassDescription = "Specify if this device is institutionally owned or personally owned.";
        this.deviceClassBYO = "Personally Owned";
        this.deviceClassEnterprise = "Institutionally Owned";
        // Both device-class descriptions wrap words in ** for emphasis and start list items with *
        // followed by spaces, separated by \n. Whatever displays this text must interpret that
        // markup, or the asterisks appear as literal characters.
        this.deviceClassEnterpriseDescription = "For institutionally owned devices, IT administrators **can**:\n\n*   Wipe all data and settings from the device\n*   Lock the device\n*   Remove the passcode\n*   Apply institutional settings\n*   Install and remove institutional data\n*   Install and remove institutional apps\n*   Add/remove configuration profiles\n*   Add/remove provisioning profiles\n\nFor institutionally owned devices, IT administrators **cannot**:\n\n*   Remove anything they did not install\n*   Track the location of the device";

        // Lists what administrators can and cannot do on personally owned devices. Two of its
        // items are marked as applying to iOS only, while the institutional text carries no such
        // marks.
        this.deviceClassBYODescription = "For personally owned devices, IT administrators **can**:\n\n*   Lock the device\n*   Apply institutional settings\n*   Install and remove institutional data\n*   Install and remove institutional apps (iOS only)\n\n\nFor personally owned devices, IT administrators **cannot**:\n\n*   Wipe all data and settings from your device\n*   Track the location of your device\n*   Remove anything they did not install\n*   Add/remove configuration profiles\n*   Add/remove provisioning profiles (iOS only)";
    
        this.deviceClassButton = "Enroll";
        // Both EULA texts are set to "" while eulaButton gets "Accept", so the English defaults
        // supply a button label but no agreement text.
        this.byoEULA = "";
        this.enterpriseEULA = "";
        this.eulaButton = "Accept";
        this.siteDescription = "Select the site to use for enrolling this computer or mobile device.";
        // The certificate, BYO and enterprise steps each use a text, a button label, a profile
        // name and a profile description. In English the BYO and enterprise profile name and
        // description come out identical.
        this.certificateText = "To continue with enrollment, you need to install the CA certificate for your organization.";
        this.certificateButton = "Continue";
        this.certificateProfileName = "CA Certificate";
        this.certificateProfileDescription = "CA Certificate for mobile device management";
        this.byoText = "To continue with enrollment, you need to install the MDM profile.";
        this.byoButton = "Continue";
        this.byoProfileName = "MDM Profile";
        this.byoProfileDescription = "MDM Profile for mobile device management";
        this.enterpriseText = "To continue with enrollment, you need to install the MDM profile for your organization.";
        this.enterpriseButton = "Continue";
        this.enterpriseProfileName = "MDM Profile";
        this.enterpriseProfileDescription = "MDM Profile for mobile device management";
        this.quickAddText = "Download and install this package.";
        this.quickAddButton = "Download";
        // This text names QuickAdd.pkg literally instead of reading quickAddName, so it matches
        // the package name only while that field holds its initializer value.
        this.quickAddPending = "Install the downloaded QuickAdd.pkg.";
        this.androidAppDescription = "Go to Google Play and install the Self Service Mobile app. Once the app is installed, return to your web browser to complete enrollment. \n\nThe Self Service Mobile app must remain installed to keep your device enrolled.";
        this.androidAppInstallButton = "Install App from Google Play";
        this.androidAppAlreadyInstalledButton = "Skip App Installation";
        this.completeMessage = "The enrollment process is complete.";
        this.failedMessage = "The enrollment process could not be completed. Contact your IT administrator.";
        this.tryAgainButton = "Try Again";
        // The English label here is "Proceed", and checkEnrollmentMessage below quotes that same
        // word. Changing one without the other makes the instruction name a button the user cannot
        // find.
        this.checkNowButton = "Proceed";
        this.checkEnrollmentMessage = "Tap \"Proceed\" to view the enrollment status for this device.";

        this.logoutButton = "Log Out";
    }
}
