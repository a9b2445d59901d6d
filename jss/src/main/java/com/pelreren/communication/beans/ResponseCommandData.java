/*
 * Holds the payload of a reply as one JAXB-bound field per command. Each field is written as an
 * XML element named after the field, in the order propOrder lists. With field access the
 * marshaller reads the fields directly, so setter names play no part in the XML. A field left null
 * is left out of the output, so a reply carries just the commands whose setters were called with a
 * value. Nothing here clears the other fields when one is set; the code that builds the reply
 * decides which ones are filled.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The data of a reply: the one element for the command that it answers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "responseCommandData", propOrder = {
    "androidCheckin", "keepAlive", "checkForTasks", "distributionServerInvitation", "jsamInvitation",
    "submitPolicyLog", "checkForPolicies", "getDistributionPointCertificate", "getPrinterInfo",
    "installDockItem", "submitFileVault2Key", "remoteResetPassword", "installMDM", "mdmStatus",
    "distributionServerInventory", "managedPreferences", "getCaCert", "testLookupDevice",
    "submitPatchPolicyLog", "checkAvailability", "selfServiceNotifications",
    "osxCertificateReplacementStatus", "mdmProfile", "jsamEnrollment", "scepChallenge",
    "androidEnrollment", "selfServiceiOSEnrollment", "distributionServerEnrollment",
    "androidManagementSettings", "distributionServerErrorResponse", "selfServiceLibrary",
    "selfServiceSettings", "selfServiceVPPInvitations", "distributionServerCheckin",
    "flushPolicyHistory", "packageContents", "screenShareAuthorization",
    "computerInventoryCollectionPreference", "computerInventory", "fileVaultInformation",
    "jsamCheckin", "versionInfo", "iBeaconListing", "iBeaconProximityUpdate",
    "blacklistNotification", "computerUsageLog", "distributionServerWebCertRenewal",
    "clientSitePrivileges", "retrieveScriptData", "clientSiteSelection", "windowsEnrollment",
    "osxEnrollment", "osxReEnrollment", "testEcho"
})
public class ResponseCommandData {

    // The element name comes from this field name, so renaming the field changes the XML. The
    // propOrder entry of the same name must be renamed with it, or JAXB rejects the class when it
    // builds its context.
    protected AndroidCheckinResponse androidCheckin;

    protected KeepAliveResponse keepAlive;

    protected CheckForTasksResponse checkForTasks;

    protected DistributionServerInvitationResponse distributionServerInvitation;

    protected JSAMInvitationResponse jsamInvitation;

    protected SubmitPolicyLogResponse submitPolicyLog;

    protected CheckForPoliciesResponse checkForPolicies;

    protected GetDistributionPointCertificateResponse getDistributionPointCertificate;

    protected GetPrinterInfoResponse getPrinterInfo;

    protected InstallDockItemResponse installDockItem;

    protected SubmitFileVault2KeyResponse submitFileVault2Key;

    protected RemoteResetPasswordResponse remoteResetPassword;

    protected InstallMDMResponse installMDM;

    protected MDMStatusResponse mdmStatus;

    protected DistributionServerInventoryResponse distributionServerInventory;

    protected ManagedPreferencesResponse managedPreferences;

    protected GetCaCertResponse getCaCert;

    // The type here is TestLookupDevice, not a Response type like its neighbours; whatever that
    // type binds is written as-is under the testLookupDevice element.
    protected TestLookupDevice testLookupDevice;

    protected SubmitPatchPolicyLogResponse submitPatchPolicyLog;

    protected CheckAvailabilityResponse checkAvailability;

    protected SelfServiceNotificationsResponse selfServiceNotifications;

    // The type name is used as it stands, but the element is still named
    // osxCertificateReplacementStatus, after the field.
    protected OSXCertificateReplacmentStatusResponse osxCertificateReplacementStatus;

    protected MDMProfileResponse mdmProfile;

    protected JSAMEnrollmentResponse jsamEnrollment;

    protected ScepChallengeResponse scepChallenge;

    protected AndroidEnrollmentResponse androidEnrollment;

    protected SelfServiceiOSEnrollmentResponse selfServiceiOSEnrollment;

    protected DistributionServerEnrollmentResponse distributionServerEnrollment;

    protected AndroidManagementSettingsResponse androidManagementSettings;

    // The field name keeps its Response suffix, so the XML element is
    // distributionServerErrorResponse.
    protected DistributionServerErrorResponse distributionServerErrorResponse;

    protected SelfServiceLibraryResponse selfServiceLibrary;

    protected SelfServiceSettingsResponse selfServiceSettings;

    // The element takes the plural field name selfServiceVPPInvitations, although the type name is
    // singular.
    protected SelfServiceVPPInvitationResponse selfServiceVPPInvitations;

    protected DistributionServerCheckinResponse distributionServerCheckin;

    protected FlushPolicyHistoryResponse flushPolicyHistory;

    protected PackageContentsResponse packageContents;

    protected ScreenShareAuthorizationResponse screenShareAuthorization;

    protected ComputerInventoryCollectionPreferenceResponse computerInventoryCollectionPreference;

    protected ComputerInventoryResponse computerInventory;

    protected FileVaultInformationResponse fileVaultInformation;

    protected JSAMCheckinResponse jsamCheckin;

    protected VersionInfoResponse versionInfo;

    protected IBeaconListingResponse iBeaconListing;

    // This command's reply is an EmptyAcknowledgement rather than a type of its own, so the
    // element holds whatever that shared type defines.
    protected EmptyAcknowledgement iBeaconProximityUpdate;

    protected BlacklistNotificationResponse blacklistNotification;

    protected ComputerUsageLogResponse computerUsageLog;

    protected DistributionServerWebCertRenewalResponse distributionServerWebCertRenewal;

    protected ClientSitePrivilegesResponse clientSitePrivileges;

    protected RetrieveScriptDataResponse retrieveScriptData;

    protected ClientSiteSelectionResponse clientSiteSelection;

    protected WindowsEnrollmentResponse windowsEnrollment;

    protected OSXEnrollmentResponse osxEnrollment;

    protected OSXReEnrollmentResponse osxReEnrollment;

    // A plain string, so the echoed text becomes the element's character content with no nested
    // elements; null leaves the element out.
    protected String testEcho;

    // Each setter only stores the reference it is given and checks nothing. Passing null removes
    // that command's element from the next marshalled output.
    public void setAndroidCheckin(AndroidCheckinResponse value) {
        this.androidCheckin = value;
    }

    public void setKeepAlive(KeepAliveResponse value) {
        this.keepAlive = value;
    }

    public void setCheckForTasks(CheckForTasksResponse value) {
        this.checkForTasks = value;
    }

    public void setDistributionServerInvitation(DistributionServerInvitationResponse value) {
        this.distributionServerInvitation = value;
    }

    public void setJsamInvitation(JSAMInvitationResponse value) {
        this.jsamInvitation = value;
    }

    public void setSubmitPolicyLog(SubmitPolicyLogResponse value) {
        this.submitPolicyLog = value;
    }

    public void setCheckForPolicies(CheckForPoliciesResponse value) {
        this.checkForPolicies = value;
    }

    public void setGetDistributionPointCertificate(GetDistributionPointCertificateResponse value) {
        this.getDistributionPointCertificate = value;
    }

    public void setGetPrinterInfo(GetPrinterInfoResponse value) {
        this.getPrinterInfo = value;
    }

    public void setInstallDockItem(InstallDockItemResponse value) {
        this.installDockItem = value;
    }

    public void setSubmitFileVault2Key(SubmitFileVault2KeyResponse value) {
        this.submitFileVault2Key = value;
    }

    public void setRemoteResetPassword(RemoteResetPasswordResponse value) {
        this.remoteResetPassword = value;
    }

    public void setInstallMDM(InstallMDMResponse value) {
        this.installMDM = value;
    }

    public void setMdmStatus(MDMStatusResponse value) {
        this.mdmStatus = value;
    }

    public void setDistributionServerInventory(DistributionServerInventoryResponse value) {
        this.distributionServerInventory = value;
    }

    public void setManagedPreferences(ManagedPreferencesResponse value) {
        this.managedPreferences = value;
    }

    public void setGetCaCert(GetCaCertResponse value) {
        this.getCaCert = value;
    }

    public void setTestLookupDevice(TestLookupDevice value) {
        this.testLookupDevice = value;
    }

    public void setSubmitPatchPolicyLog(SubmitPatchPolicyLogResponse value) {
        this.submitPatchPolicyLog = value;
    }

    public void setCheckAvailability(CheckAvailabilityResponse value) {
        this.checkAvailability = value;
    }

    public void setSelfServiceNotifications(SelfServiceNotificationsResponse value) {
        this.selfServiceNotifications = value;
    }

    public void setOsxCertificateReplacementStatus(OSXCertificateReplacmentStatusResponse value) {
        this.osxCertificateReplacementStatus = value;
    }

    // The setter spells MDMProfile in upper case while the field is mdmProfile. The XML is not
    // affected, because binding goes through the field.
    public void setMDMProfile(MDMProfileResponse value) {
        this.mdmProfile = value;
    }

    public void setJsamEnrollment(JSAMEnrollmentResponse value) {
        this.jsamEnrollment = value;
    }

    public void setScepChallenge(ScepChallengeResponse value) {
        this.scepChallenge = value;
    }

    public void setAndroidEnrollment(AndroidEnrollmentResponse value) {
        this.androidEnrollment = value;
    }

    public void setSelfServiceiOSEnrollment(SelfServiceiOSEnrollmentResponse value) {
        this.selfServiceiOSEnrollment = value;
    }

    public void setDistributionServerEnrollment(DistributionServerEnrollmentResponse value) {
        this.distributionServerEnrollment = value;
    }

    public void setAndroidManagementSettings(AndroidManagementSettingsResponse value) {
        this.androidManagementSettings = value;
    }

    public void setDistributionServerErrorResponse(DistributionServerErrorResponse value) {
        this.distributionServerErrorResponse = value;
    }

    // Unlike most fields here, this one has a getter. It returns the stored object itself, so
    // changes made through it show up in the marshalled reply.
    public SelfServiceLibraryResponse getSelfServiceLibrary() {
        return selfServiceLibrary;
    }

    public void setSelfServiceLibrary(SelfServiceLibraryResponse value) {
        this.selfServiceLibrary = value;
    }

    public SelfServiceSettingsResponse getSelfServiceSettings() {
        return selfServiceSettings;
    }

    public void setSelfServiceSettings(SelfServiceSettingsResponse value) {
        this.selfServiceSettings = value;
    }

    public void setSelfServiceVPPInvitations(SelfServiceVPPInvitationResponse value) {
        this.selfServiceVPPInvitations = value;
    }

    // Returns the live check-in reply object, not a copy, so edits made after it was set are still
    // marshalled.
    public DistributionServerCheckinResponse getDistributionServerCheckin() {
        return distributionServerCheckin;
    }

    public void setDistributionServerCheckin(DistributionServerCheckinResponse value) {
        this.distributionServerCheckin = value;
    }

    public void setFlushPolicyHistory(FlushPolicyHistoryResponse value) {
        this.flushPolicyHistory = value;
    }

    public void setPackageContents(PackageContentsResponse value) {
        this.packageContents = value;
    }

    public void setScreenShareAuthorization(ScreenShareAuthorizationResponse value) {
        this.screenShareAuthorization = value;
    }

    public void setComputerInventoryCollectionPreference(ComputerInventoryCollectionPreferenceResponse value) {
        this.computerInventoryCollectionPreference = value;
    }

    public void setComputerInventory(ComputerInventoryResponse value) {
        this.computerInventory = value;
    }

    public void setFileVaultInformation(FileVaultInformationResponse value) {
        this.fileVaultInformation = value;
    }

    public void setJsamCheckin(JSAMCheckinResponse value) {
        this.jsamCheckin = value;
    }

    public void setVersionInfo(VersionInfoResponse value) {
        this.versionInfo = value;
    }

    public void setIBeaconListing(IBeaconListingResponse value) {
        this.iBeaconListing = value;
    }

    public void setIBeaconProximityUpdate(EmptyAcknowledgement value) {
        this.iBeaconProximityUpdate = value;
    }

    public void setBlacklistNotification(BlacklistNotificationResponse value) {
        this.blacklistNotification = value;
    }

    public void setComputerUsageLog(ComputerUsageLogResponse value) {
        this.computerUsageLog = value;
    }

    // Readable like the library and settings replies; it returns null until the matching setter
    // has stored a value.
    public DistributionServerWebCertRenewalResponse getDistributionServerWebCertRenewal() {
        return distributionServerWebCertRenewal;
    }

    public void setDistributionServerWebCertRenewal(DistributionServerWebCertRenewalResponse value) {
        this.distributionServerWebCertRenewal = value;
    }

    public void setClientSitePrivileges(ClientSitePrivilegesResponse value) {
        this.clientSitePrivileges = value;
    }

    public void setRetrieveScriptData(RetrieveScriptDataResponse value) {
        this.retrieveScriptData = value;
    }

    public void setClientSiteSelection(ClientSiteSelectionResponse value) {
        this.clientSiteSelection = value;
    }

    public void setWindowsEnrollment(WindowsEnrollmentResponse value) {
        this.windowsEnrollment = value;
    }

    public void setOsxEnrollment(OSXEnrollmentResponse value) {
        this.osxEnrollment = value;
    }

    public void setOsxReEnrollment(OSXReEnrollmentResponse value) {
        this.osxReEnrollment = value;
    }

    // testEcho is the last entry in propOrder, so when set its element is written after every
    // other command element.
    public void setTestEcho(String value) {
        this.testEcho = value;
    }
}
