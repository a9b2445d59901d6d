/*
 * Binds the payload of a request as one optional child per command kind, each held in its own
 * field and written in the long propOrder sequence; fields left null are omitted from the XML. The
 * nested static classes define small payloads with anonymous XML types, so their structure exists
 * only inside this element. Most members are getters only, so data arrives by unmarshalling, while
 * jssMetrics, androidInventory and the three enrollment fields also have setters for building a
 * request in code. Nothing here enforces that a single field is set; a caller finds the set one by
 * testing getters for null.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The data of a request: the one element that its command type names, e.g. keepAlive for
 * com.pelreren.jamf.keepaliverequest.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "requestCommandData", propOrder = {
    "jssMetrics", "androidInventory", "androidCheckin", "keepAlive", "checkForTasks",
    "selfServiceNotifications", "osxEnrollment", "osxReEnrollment", "windowsEnrollment",
    "osxCertificateReplacementStatus", "jsamEnrollment", "mdmReplace", "androidEnrollment",
    "selfServiceiOSEnrollment", "distributionServerEnrollment", "testEcho",
    "selfServiceNotificationMarkAs", "selfServiceSettings", "selfServiceVPPInvitations",
    "submitPolicyLog", "checkForPolicies", "getDistributionPointCertificate", "getPrinterInfo",
    "installDockItem", "submitFileVault2Key", "remoteResetPassword", "packageContents", "installMDM",
    "login", "mdmStatus", "enableUserMDMStatus", "screenShareAuthorization",
    "computerInventoryCollectionPreference", "distributionServerInventory", "computerInventory",
    "jsamCheckin", "iBeaconProximityUpdate", "managedPreferences", "blacklistNotification",
    "computerUsageLog", "submitPatchPolicyLog", "distributionServerWebCertRenewal",
    "clientSitePrivileges", "retrieveScriptData", "clientSiteSelection"
})
public class RequestCommandData {

    // Each field below is null unless its element was present in the XML or a setter filled it.
    protected JSSMetricsRequest jssMetrics;

    protected AndroidInventoryRequest androidInventory;

    protected AndroidCheckinRequest androidCheckin;

    protected KeepAliveRequest keepAlive;

    protected CheckForTasksRequest checkForTasks;

    protected SelfServiceNotificationsRequest selfServiceNotifications;

    protected OSXEnrollmentRequest osxEnrollment;

    // OSXReEnrollmentRequest extends OSXEnrollmentRequest, but the two are separate elements, so a
    // re-enrollment arrives here and not in osxEnrollment.
    protected OSXReEnrollmentRequest osxReEnrollment;

    protected WindowsEnrollmentRequest windowsEnrollment;

    // Typed by the nested class defined below, not by OSXCertificateReplacmentStatusResponse.
    protected OsxCertificateReplacementStatus osxCertificateReplacementStatus;

    protected JSAMEnrollmentRequest jsamEnrollment;

    // Typed by the nested MDMReplace class; its getter is named getMDMReplace, which does not
    // change the element name, since JAXB binds the field.
    protected MDMReplace mdmReplace;

    protected AndroidEnrollmentRequest androidEnrollment;

    protected SelfServiceiOSEnrollmentRequest selfServiceiOSEnrollment;

    protected DistributionServerEnrollmentRequest distributionServerEnrollment;

    // The only plain String payload; getTestEcho returns its text exactly as read.
    protected String testEcho;

    protected SelfServiceNotificationMarkAsRequest selfServiceNotificationMarkAs;

    protected SelfServiceSettingsRequest selfServiceSettings;

    protected SelfServiceVPPInvitationRequest selfServiceVPPInvitations;

    protected SubmitPolicyLogRequest submitPolicyLog;

    protected CheckForPoliciesRequest checkForPolicies;

    protected GetDistributionPointCertificateRequest getDistributionPointCertificate;

    protected GetPrinterInfoRequest getPrinterInfo;

    protected InstallDockItemRequest installDockItem;

    protected SubmitFileVault2KeyRequest submitFileVault2Key;

    // RemoteResetPasswordRequest holds only a newPassword string.
    protected RemoteResetPasswordRequest remoteResetPassword;

    // PackageContentsRequest carries only a packageID.
    protected PackageContentsRequest packageContents;

    protected InstallMDMRequest installMDM;

    protected LoginRequest login;

    protected MDMStatusRequest mdmStatus;

    protected EnableUserMDMStatusRequest enableUserMDMStatus;

    protected ScreenShareAuthorizationRequest screenShareAuthorization;

    // Typed by a nested class with an anonymous type, so that structure is not reusable outside
    // this element.
    protected ComputerInventoryCollectionPreference computerInventoryCollectionPreference;

    protected DistributionServerInventoryRequest distributionServerInventory;

    protected ComputerInventoryRequest computerInventory;

    protected JSAMCheckinRequest jsamCheckin;

    // Typed by the nested IBeaconProximityUpdate class, whose getter never returns a null list.
    protected IBeaconProximityUpdate iBeaconProximityUpdate;

    // Typed by the nested ManagedPreferences class, not by a separate request class.
    protected ManagedPreferences managedPreferences;

    protected BlacklistNotificationRequest blacklistNotification;

    protected ComputerUsageLogRequest computerUsageLog;

    protected SubmitPatchPolicyLogRequest submitPatchPolicyLog;

    protected DistributionServerWebCertRenewalRequest distributionServerWebCertRenewal;

    // This field and the two after it are typed by nested classes defined at the end of this
    // class.
    protected ClientSitePrivileges clientSitePrivileges;

    protected RetrieveScriptData retrieveScriptData;

    protected ClientSiteSelection clientSiteSelection;

    public JSSMetricsRequest getJssMetrics() {
        return jssMetrics;
    }

    // Replaces any earlier value; setting null removes the element from the output.
    public void setJssMetrics(JSSMetricsRequest value) {
        this.jssMetrics = value;
    }

    public AndroidInventoryRequest getAndroidInventory() {
        return androidInventory;
    }

    public void setAndroidInventory(AndroidInventoryRequest value) {
        this.androidInventory = value;
    }

    public AndroidCheckinRequest getAndroidCheckin() {
        return androidCheckin;
    }

    // Returns null when the request had no keepAlive element.
    public KeepAliveRequest getKeepAlive() {
        return keepAlive;
    }

    public CheckForTasksRequest getCheckForTasks() {
        return checkForTasks;
    }

    public SelfServiceNotificationsRequest getSelfServiceNotifications() {
        return selfServiceNotifications;
    }

    public OSXEnrollmentRequest getOsxEnrollment() {
        return osxEnrollment;
    }

    // Sets the osxEnrollment element only; a re-enrollment goes through setOsxReEnrollment.
    public void setOsxEnrollment(OSXEnrollmentRequest value) {
        this.osxEnrollment = value;
    }

    public OSXReEnrollmentRequest getOsxReEnrollment() {
        return osxReEnrollment;
    }

    public void setOsxReEnrollment(OSXReEnrollmentRequest value) {
        this.osxReEnrollment = value;
    }

    public WindowsEnrollmentRequest getWindowsEnrollment() {
        return windowsEnrollment;
    }

    // Only stores the reference, so later changes to the passed object show up when marshalling.
    public void setWindowsEnrollment(WindowsEnrollmentRequest value) {
        this.windowsEnrollment = value;
    }

    public OsxCertificateReplacementStatus getOsxCertificateReplacementStatus() {
        return osxCertificateReplacementStatus;
    }

    public JSAMEnrollmentRequest getJsamEnrollment() {
        return jsamEnrollment;
    }

    public MDMReplace getMDMReplace() {
        return mdmReplace;
    }

    public AndroidEnrollmentRequest getAndroidEnrollment() {
        return androidEnrollment;
    }

    public SelfServiceiOSEnrollmentRequest getSelfServiceiOSEnrollment() {
        return selfServiceiOSEnrollment;
    }

    public DistributionServerEnrollmentRequest getDistributionServerEnrollment() {
        return distributionServerEnrollment;
    }

    public String getTestEcho() {
        return testEcho;
    }

    public SelfServiceNotificationMarkAsRequest getSelfServiceNotificationMarkAs() {
        return selfServiceNotificationMarkAs;
    }

    public SelfServiceSettingsRequest getSelfServiceSettings() {
        return selfServiceSettings;
    }

    public SelfServiceVPPInvitationRequest getSelfServiceVPPInvitations() {
        return selfServiceVPPInvitations;
    }

    public SubmitPolicyLogRequest getSubmitPolicyLog() {
        return submitPolicyLog;
    }

    public CheckForPoliciesRequest getCheckForPolicies() {
        return checkForPolicies;
    }

    // The doubled get follows from the field name getDistributionPointCertificate, which is also
    // the XML element name.
    public GetDistributionPointCertificateRequest getGetDistributionPointCertificate() {
        return getDistributionPointCertificate;
    }

    public GetPrinterInfoRequest getGetPrinterInfo() {
        return getPrinterInfo;
    }

    public InstallDockItemRequest getInstallDockItem() {
        return installDockItem;
    }

    public SubmitFileVault2KeyRequest getSubmitFileVault2Key() {
        return submitFileVault2Key;
    }

    public RemoteResetPasswordRequest getRemoteResetPassword() {
        return remoteResetPassword;
    }

    public PackageContentsRequest getPackageContents() {
        return packageContents;
    }

    public InstallMDMRequest getInstallMDM() {
        return installMDM;
    }

    public LoginRequest getLogin() {
        return login;
    }

    public MDMStatusRequest getMdmStatus() {
        return mdmStatus;
    }

    public EnableUserMDMStatusRequest getEnableUserMDMStatus() {
        return enableUserMDMStatus;
    }

    public ScreenShareAuthorizationRequest getScreenShareAuthorization() {
        return screenShareAuthorization;
    }

    public ComputerInventoryCollectionPreference getComputerInventoryCollectionPreference() {
        return computerInventoryCollectionPreference;
    }

    public DistributionServerInventoryRequest getDistributionServerInventory() {
        return distributionServerInventory;
    }

    public ComputerInventoryRequest getComputerInventory() {
        return computerInventory;
    }

    public JSAMCheckinRequest getJsamCheckin() {
        return jsamCheckin;
    }

    public IBeaconProximityUpdate getIBeaconProximityUpdate() {
        return iBeaconProximityUpdate;
    }

    public ManagedPreferences getManagedPreferences() {
        return managedPreferences;
    }

    public BlacklistNotificationRequest getBlacklistNotification() {
        return blacklistNotification;
    }

    public ComputerUsageLogRequest getComputerUsageLog() {
        return computerUsageLog;
    }

    public SubmitPatchPolicyLogRequest getSubmitPatchPolicyLog() {
        return submitPatchPolicyLog;
    }

    public DistributionServerWebCertRenewalRequest getDistributionServerWebCertRenewal() {
        return distributionServerWebCertRenewal;
    }

    public ClientSitePrivileges getClientSitePrivileges() {
        return clientSitePrivileges;
    }

    public RetrieveScriptData getRetrieveScriptData() {
        return retrieveScriptData;
    }

    public ClientSiteSelection getClientSiteSelection() {
        return clientSiteSelection;
    }

    // Anonymous XML type, so it exists only as the content of clientSitePrivileges; it holds a
    // single clientAppName child.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"clientAppName"})
    public static class ClientSitePrivileges {

        protected ClientAppName clientAppName;

        // Null if the clientAppName element was missing.
        public ClientAppName getClientAppName() {
            return clientAppName;
        }
    }

    // Holds one optional site ID for the clientSiteSelection element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"siteID"})
    public static class ClientSiteSelection {

        // A boxed Integer, so an absent siteID reads back as null and can be told apart from site
        // 0, unlike the int scriptID in RetrieveScriptData.
        protected Integer siteID;

        // Returns null when absent; unboxing that result to int then throws NullPointerException.
        public Integer getSiteID() {
            return siteID;
        }
    }

    // Carries one Platform value, read from the token Mac or Windows.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"platform"})
    public static class ComputerInventoryCollectionPreference {

        protected Platform platform;

        // Null if the platform element was absent.
        public Platform getPlatform() {
            return platform;
        }
    }

    // Wraps a repeated iBeaconProximities element; the element name follows the field name, since
    // no XmlElement annotation renames it.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"iBeaconProximities"})
    public static class IBeaconProximityUpdate {

        protected List<IBeaconProximities> iBeaconProximities;

        // Lazily creates the list so callers never see null; the returned list is live.
        public List<IBeaconProximities> getIBeaconProximities() {
            if (iBeaconProximities == null) {
                iBeaconProximities = new ArrayList<IBeaconProximities>();
            }
            return this.iBeaconProximities;
        }
    }

    // Carries one status value from the nested enum.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"status"})
    public static class MDMReplace {

        // Null when the status element is missing.
        protected MDMReplaceStatus status;

        public MDMReplaceStatus getStatus() {
            return status;
        }

        // Unlike its enclosing class it has a named XML type, mdmReplaceStatus; with no value(),
        // XML uses Start and Complete while name() gives START and COMPLETE.
        @XmlType(name = "mdmReplaceStatus")
        @XmlEnum
        public enum MDMReplaceStatus {

            @XmlEnumValue("Start")
            START,
            @XmlEnumValue("Complete")
            COMPLETE
        }
    }

    // Holds a user name and an IP address string; both are returned as given, with no parsing or
    // checking here.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"username", "ipAddress"})
    public static class ManagedPreferences {

        protected String username;

        protected String ipAddress;

        // Returns the raw text, or null if the element was missing.
        public String getUsername() {
            return username;
        }

        public String getIpAddress() {
            return ipAddress;
        }
    }

    // Single flag carried under osxCertificateReplacementStatus.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"clientCertificatesReplaced"})
    public static class OsxCertificateReplacementStatus {

        // A primitive boolean, so a missing element reads as false, the same as an explicit false.
        protected boolean clientCertificatesReplaced;

        // Named with is, following the JavaBeans pattern for boolean getters.
        public boolean isClientCertificatesReplaced() {
            return clientCertificatesReplaced;
        }
    }

    // Names one script by its ID.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"scriptID"})
    public static class RetrieveScriptData {

        // A primitive int, so a missing scriptID reads back as 0.
        protected int scriptID;

        public int getScriptID() {
            return scriptID;
        }
    }
}
