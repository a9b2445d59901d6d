/*
 * Holds the wording for each step of a device enrollment flow (login, ownership choice,
 * agreements, site choice, certificate and profile installs, package download, Android app
 * install, and final status) as one mutable String field per label, message, button caption or
 * profile name. An instance is filled in one of three ways: the no-argument constructor leaves
 * every field empty except the package file name, the full constructor sets all of them by
 * position, or individual setters change single fields. setEnglishDefaults overwrites every field
 * except the package file name with fixed English text. No method validates or trims input.
 */
package com.pelreren.jss.core.objects.enrollment;

public class EnrollmentProcessText {

    /**
     * setEnglishDefaults sets this to "en", but nothing links it to the other fields, so a caller
     * filling fields one by one must keep their language consistent with this code.
     */
    private String languageCode = "";

    /**
     * Every text field starts as "" rather than null, so a fresh instance from the no-argument
     * constructor reads back empty strings; only the full constructor or a setter can put null
     * into a field.
     */
    private String title = "";
    private String loginDescription = "";
    private String username = "";
    /**
     * Despite the name, setEnglishDefaults fills this with the caption "Password", the same way
     * username gets "Username", so both fields hold label text.
     */
    private String password = "";
    private String loginButton = "";
    private String deviceClassDescription = "";
    private String deviceClassBYO = "";
    private String deviceClassEnterprise = "";
    private String deviceClassBYODescription = "";
    private String deviceClassEnterpriseDescription = "";
    private String deviceClassButton = "";
    /**
     * setEnglishDefaults resets both agreement fields to "", so after that call they are empty
     * while eulaButton reads "Accept".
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
     * The only field with a non-empty initializer, and the only one setEnglishDefaults leaves
     * unchanged, so it keeps "QuickAdd.pkg" or whatever a setter or the constructor last stored.
     */
    private String quickAddName = "QuickAdd.pkg";
    /**
     * The English default for this message writes the package name as a literal, so changing
     * quickAddName does not change this text.
     */
    private String quickAddPending = "";
    private String androidAppDescription = "";
    private String androidAppInstallButton = "";
    private String androidAppAlreadyInstalledButton = "";
    private String completeMessage = "";
    private String failedMessage = "";
    private String tryAgainButton = "";
    private String checkNowButton = "";
    /**
     * The English default quotes the word "Proceed", which is the English caption of
     * checkNowButton; renaming the button means editing this message too.
     */
    private String checkEnrollmentMessage = "";
    private String logoutButton = "";

    /**
     * Leaves all fields at their initializers: forty empty strings plus quickAddName as
     * "QuickAdd.pkg".
     */
    public EnrollmentProcessText() {}

    /**
     * Takes all 41 values by position in field declaration order, and every parameter is a String,
     * so two swapped arguments still compile and land in the wrong fields. Each value is stored as
     * given, so an empty or null argument replaces the field's initializer.
     */
    public EnrollmentProcessText(String languageCode, String title, String loginDescription, String username, String password, String loginButton, String deviceClassDescription, String deviceClassBYO, String deviceClassEnterprise, String deviceClassBYODescription, String deviceClassEnterpriseDescription, String deviceClassButton, String byoEULA, String enterpriseEULA, String eulaButton, String siteDescription, String certificateText, String certificateButton, String certificateProfileName, String certificateProfileDescription, String byoText, String byoButton, String byoProfileName, String byoProfileDescription, String enterpriseText, String enterpriseButton, String enterpriseProfileName, String enterpriseProfileDescription, String quickAddText, String quickAddButton, String quickAddName, String quickAddPending, String androidAppDescription, String androidAppInstallButton, String androidAppAlreadyInstalledButton, String completeMessage, String failedMessage, String tryAgainButton, String checkNowButton, String checkEnrollmentMessage, String logoutButton) {
        this.languageCode = languageCode;
        this.title = title;
        this.loginDescription = loginDescription;
        this.username = username;
        this.password = password;
        this.loginButton = loginButton;
        this.deviceClassDescription = deviceClassDescription;
        this.deviceClassBYO = deviceClassBYO;
        this.deviceClassEnterprise = deviceClassEnterprise;
        this.deviceClassBYODescription = deviceClassBYODescription;
        this.deviceClassEnterpriseDescription = deviceClassEnterpriseDescription;
        this.deviceClassButton = deviceClassButton;
        this.byoEULA = byoEULA;
        this.enterpriseEULA = enterpriseEULA;
        this.eulaButton = eulaButton;
        this.siteDescription = siteDescription;
        this.certificateText = certificateText;
        this.certificateButton = certificateButton;
        this.certificateProfileName = certificateProfileName;
        this.certificateProfileDescription = certificateProfileDescription;
        this.byoText = byoText;
        this.byoButton = byoButton;
        this.byoProfileName = byoProfileName;
        this.byoProfileDescription = byoProfileDescription;
        this.enterpriseText = enterpriseText;
        this.enterpriseButton = enterpriseButton;
        this.enterpriseProfileName = enterpriseProfileName;
        this.enterpriseProfileDescription = enterpriseProfileDescription;
        this.quickAddText = quickAddText;
        this.quickAddButton = quickAddButton;
        // Passing "" here discards the "QuickAdd.pkg" initializer, and setEnglishDefaults will not
        // restore it afterwards.
        this.quickAddName = quickAddName;
        this.quickAddPending = quickAddPending;
        this.androidAppDescription = androidAppDescription;
        this.androidAppInstallButton = androidAppInstallButton;
        this.androidAppAlreadyInstalledButton = androidAppAlreadyInstalledButton;
        this.completeMessage = completeMessage;
        this.failedMessage = failedMessage;
        this.tryAgainButton = tryAgainButton;
        this.checkNowButton = checkNowButton;
        this.checkEnrollmentMessage = checkEnrollmentMessage;
        this.logoutButton = logoutButton;
    }

    /**
     * The accessors below are independent pairs that store and return the raw reference; a setter
     * never checks for null, length or language.
     */
    public String getLanguageCode() { return languageCode; }

    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }

    public String getLoginDescription() {
        return loginDescription;
    }

    public void setLoginDescription(String loginDescription) {
        this.loginDescription = loginDescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginButton() {
        return loginButton;
    }

    public void setLoginButton(String loginButton) {
        this.loginButton = loginButton;
    }

    public String getLogoutButton() {
        return logoutButton;
    }

    public void setLogoutButton(String logoutButton) {
        this.logoutButton = logoutButton;
    }

    public String getDeviceClassDescription() {
        return deviceClassDescription;
    }

    public void setDeviceClassDescription(String deviceClassDescription) {
        this.deviceClassDescription = deviceClassDescription;
    }

    public String getDeviceClassBYO() {
        return deviceClassBYO;
    }

    public void setDeviceClassBYO(String deviceClassBYO) {
        this.deviceClassBYO = deviceClassBYO;
    }

    public String getDeviceClassEnterprise() {
        return deviceClassEnterprise;
    }

    public void setDeviceClassEnterprise(String deviceClassEnterprise) {
        this.deviceClassEnterprise = deviceClassEnterprise;
    }

    public String getDeviceClassBYODescription() {
        return deviceClassBYODescription;
    }

    public void setDeviceClassBYODescription(String deviceClassBYODescription) {
        this.deviceClassBYODescription = deviceClassBYODescription;
    }

    public String getDeviceClassEnterpriseDescription() {
        return deviceClassEnterpriseDescription;
    }

    public void setDeviceClassEnterpriseDescription(String deviceClassEnterpriseDescription) {
        this.deviceClassEnterpriseDescription = deviceClassEnterpriseDescription;
    }

    public String getDeviceClassButton() {
        return deviceClassButton;
    }

    public void setDeviceClassButton(String deviceClassButton) {
        this.deviceClassButton = deviceClassButton;
    }

    /**
     * Returns "" after setEnglishDefaults, since that call supplies no agreement text for
     * personally owned devices.
     */
    public String getByoEULA() {
        return byoEULA;
    }

    public void setByoEULA(String byoEULA) {
        this.byoEULA = byoEULA;
    }

    public String getEnterpriseEULA() {
        return enterpriseEULA;
    }

    public void setEnterpriseEULA(String enterpriseEULA) {
        this.enterpriseEULA = enterpriseEULA;
    }


    public String getSiteDescription() {
        return siteDescription;
    }

    public void setSiteDescription(String siteDescription) {
        this.siteDescription = siteDescription;
    }

    public String getEulaButton() {
        return eulaButton;
    }

    public void setEulaButton(String eulaButton) {
        this.eulaButton = eulaButton;
    }

    public String getCertificateText() {
        return certificateText;
    }

    public void setCertificateText(String certificateText) {
        this.certificateText = certificateText;
    }

    public String getCertificateButton() {
        return certificateButton;
    }

    public void setCertificateButton(String certificateButton) {
        this.certificateButton = certificateButton;
    }

    public String getCertificateProfileName() {
        return certificateProfileName;
    }

    public void setCertificateProfileName(String certificateProfileName) {
        this.certificateProfileName = certificateProfileName;
    }

    public String getCertificateProfileDescription() {
        return certificateProfileDescription;
    }

    public void setCertificateProfileDescription(String certificateProfileDescription) {
        this.certificateProfileDescription = certificateProfileDescription;
    }

    public String getByoText() {
        return byoText;
    }

    public void setByoText(String byoText) {
        this.byoText = byoText;
    }

    public String getByoButton() {
        return byoButton;
    }

    public void setByoButton(String byoButton) {
        this.byoButton = byoButton;
    }

    public String getByoProfileName() {
        return byoProfileName;
    }

    public void setByoProfileName(String byoProfileName) {
        this.byoProfileName = byoProfileName;
    }

    public String getByoProfileDescription() {
        return byoProfileDescription;
    }

    public void setByoProfileDescription(String byoProfileDescription) {
        this.byoProfileDescription = byoProfileDescription;
    }

    public String getEnterpriseText() {
        return enterpriseText;
    }

    public void setEnterpriseText(String enterpriseText) {
        this.enterpriseText = enterpriseText;
    }

    public String getEnterpriseButton() {
        return enterpriseButton;
    }

    public void setEnterpriseButton(String enterpriseButton) {
        this.enterpriseButton = enterpriseButton;
    }

    public String getEnterpriseProfileName() {
        return enterpriseProfileName;
    }

    public void setEnterpriseProfileName(String enterpriseProfileName) {
        this.enterpriseProfileName = enterpriseProfileName;
    }

    public String getEnterpriseProfileDescription() {
        return enterpriseProfileDescription;
    }

    public void setEnterpriseProfileDescription(String enterpriseProfileDescription) {
        this.enterpriseProfileDescription = enterpriseProfileDescription;
    }

    public String getQuickAddText() {
        return quickAddText;
    }

    public void setQuickAddText(String quickAddText) {
        this.quickAddText = quickAddText;
    }

    public String getQuickAddButton() {
        return quickAddButton;
    }

    public void setQuickAddButton(String quickAddButton) {
        this.quickAddButton = quickAddButton;
    }

    /**
     * Can still return the initializer "QuickAdd.pkg" after setEnglishDefaults, because that
     * method never assigns this field.
     */
    public String getQuickAddName() {
        return quickAddName;
    }

    public void setQuickAddName(String quickAddName) {
        this.quickAddName = quickAddName;
    }

    public String getQuickAddPending() {
        return quickAddPending;
    }

    /**
     * The stored message is independent of quickAddName, so a caller who renames the package
     * should update both.
     */
    public void setQuickAddPending(String quickAddPending) {
        this.quickAddPending = quickAddPending;
    }

    public String getAndroidAppDescription() {
        return androidAppDescription;
    }

    public void setAndroidAppDescription(String androidAppDescription) {
        this.androidAppDescription = androidAppDescription;
    }

    public String getAndroidAppInstallButton() {
        return androidAppInstallButton;
    }

    public void setAndroidAppInstallButton(String androidAppInstallButton) {
        this.androidAppInstallButton = androidAppInstallButton;
    }

    public String getAndroidAppAlreadyInstalledButton() {
        return androidAppAlreadyInstalledButton;
    }

    public void setAndroidAppAlreadyInstalledButton(String androidAppAlreadyInstalledButton) {
        this.androidAppAlreadyInstalledButton = androidAppAlreadyInstalledButton;
    }

    public String getCompleteMessage() {
        return completeMessage;
    }

    public void setCompleteMessage(String completeMessage) {
        this.completeMessage = completeMessage;
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public String getTryAgainButton() {
        return tryAgainButton;
    }

    public void setTryAgainButton(String tryAgainButton) {
        this.tryAgainButton = tryAgainButton;
    }

    /**
     * Its English caption "Proceed" is repeated word for word inside checkEnrollmentMessage.
     */
    public String getCheckNowButton() {
        return checkNowButton;
    }

    public void setCheckNowButton(String checkNowButton) {
        this.checkNowButton = checkNowButton;
    }

    /**
     * After setEnglishDefaults this text names the checkNowButton caption, so the two are best
     * changed together.
     */
    public String getCheckEnrollmentMessage() {
        return checkEnrollmentMessage;
    }

    public void setCheckEnrollmentMessage(String checkEnrollmentMessage) {
        this.checkEnrollmentMessage = checkEnrollmentMessage;
    }

    /**
     * Assigns fixed English text to 40 of the 41 fields, overwriting any earlier values, including
     * ones set by the constructor; quickAddName is the one field left as it was. Calling it twice
     * gives the same result, and setters called afterwards can still override single fields.
     */
    public void setEnglishDefaults() {
        this.languageCode = "en";
        this.title = "Enroll Your Device";
        this.loginDescription = "Log in to enroll your device.";
        this.username = "Username";
        this.password = "Password";
        this.loginButton = "Log in";
        this.deviceClassDescription = "Specify if this device is institutionally owned or personally owned.";
        this.deviceClassBYO = "Personally Owned";
        this.deviceClassEnterprise = "Institutionally Owned";
        // The text uses Markdown-style markup: double asterisks for bold emphasis and lines
        // starting with "*   " for bullet items, separated by "\n".
        this.deviceClassEnterpriseDescription = "For institutionally owned devices, IT administrators **can**:\n" +
                "\n" +
                "*   Wipe all data and settings from the device\n" +
                "*   Lock the device\n" +
                "*   Remove the passcode\n" +
                "*   Apply institutional settings\n" +
                "*   Install and remove institutional data\n" +
                "*   Install and remove institutional apps\n" +
                "*   Add/remove configuration profiles\n" +
                "*   Add/remove provisioning profiles\n" +
                "\n" +
                "For institutionally owned devices, IT administrators **cannot**:\n" +
                "\n" +
                "*   Remove anything they did not install\n" +
                "*   Track the location of the device";
        // Same markup as the institutional text, but with two blank lines instead of one before
        // the second heading, and it names the device as "your device".
        this.deviceClassBYODescription = "For personally owned devices, IT administrators **can**:\n" +
                "\n" +
                "*   Lock the device\n" +
                "*   Apply institutional settings\n" +
                "*   Install and remove institutional data\n" +
                "*   Install and remove institutional apps (iOS only)\n" +
                "\n" +
                "\n" +
                "For personally owned devices, IT administrators **cannot**:\n" +
                "\n" +
                "*   Wipe all data and settings from your device\n" +
                "*   Track the location of your device\n" +
                "*   Remove anything they did not install\n" +
                "*   Add/remove configuration profiles\n" +
                "*   Add/remove provisioning profiles (iOS only)";
        this.deviceClassButton = "Enroll";
        // Both agreement texts are set to empty strings here, not left as they were, so a custom
        // agreement has to be set after this call.
        this.byoEULA = "";
        this.enterpriseEULA = "";
        this.eulaButton = "Accept";
        this.siteDescription = "Select the site to use for enrolling this computer or mobile device.";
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
        // The package name is written out here rather than read from quickAddName, so the message
        // and the package name field can end up different.
        this.quickAddPending = "Install the downloaded QuickAdd.pkg.";
        // The first sentence ends with a space before the line break, and the blank line in
        // between splits the text into two paragraphs.
        this.androidAppDescription = "Go to Google Play and install the Self Service Mobile app. Once the app is installed, return to your web browser to complete enrollment. \n" +
                "\n" +
                "The Self Service Mobile app must remain installed to keep your device enrolled.";
        this.androidAppInstallButton = "Install App from Google Play";
        this.androidAppAlreadyInstalledButton = "Skip App Installation";
        this.completeMessage = "The enrollment process is complete.";
        this.failedMessage = "The enrollment process could not be completed. Contact your IT administrator.";
        this.tryAgainButton = "Try Again";
        this.checkNowButton = "Proceed";
        // The escaped quotes put the literal word "Proceed" in quotation marks, matching the
        // checkNowButton caption set just above.
        this.checkEnrollmentMessage = "Tap \"Proceed\" to view the enrollment status for this device.";
        this.logoutButton = "Log Out";
    }
}
