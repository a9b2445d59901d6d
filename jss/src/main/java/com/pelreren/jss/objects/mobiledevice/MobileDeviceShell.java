/*
 * Lightweight mobile device record built from a database row, carrying MDM push data, network
 * identifiers, model and OS details and the last report date, standing in for a full MobileDevice.
 * inflate() turns it into that full object, either by loading it by ID or by building one from
 * this shell, then letting the helper for the device's type fill it in. create, update and delete
 * return false, and read returns null. The push, check-in, event notification and event log
 * interfaces read the same fields: the APN token doubles as push token and Jamf push token, and
 * MDM capability depends on that token being non-empty.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.VersionUtils;
import com.pelreren.eventnotifications.shellobjects.MobileDeviceEventShell;
import com.pelreren.jss.eventnotification.eventobjects.EventNotificationSubject;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.Inflatable;
import com.pelreren.jss.objects.InventoryCapable;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.inventory.InventoryItemSection;
import com.pelreren.jss.objects.messaging.SelfServicePushNotificationCapable;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.objects.site.SiteDependencies;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.endpoints.PushProxyCheckInCapableEndpoint;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MobileDeviceShell extends ManagementShell
        implements AppleMDMCapable, PushProxyCheckInCapableEndpoint, Inflatable<MobileDevice>, InventoryCapable, SelfServicePushNotificationCapable, EventNotificationSubject<MobileDeviceEventShell> {
    private static Logger jamfLog = Logger.getLogger(ComputerShell.class);
    private String apnToken = "";
    private String unlockToken = "";
    private String pushMagic = "";
    private int mdmAccessRights = 0;
    private boolean userRemovedMDMProfile = false;
    private boolean managed = false;
    private boolean supervised = false;
    private String wifiMacAddress = "";
    private String bluetoothMacAddress = "";
    private String iccid = "";
    private String imei = "";
    private String model = "";
    private String currentModel = "";
    private String operatingSystemVersion = "";
    private String operatingSystemBuild = "";
    /**
     * Set in init to the Unix epoch (0 ms) until a real report date is assigned.
     */
    private GregorianCalendar lastReportDate;
    /**
     * -1 until a report ID is set.
     */
    private int reportId = -1;
    private boolean bleCapable = false;
    private boolean locationServicesEnabled = false;
    private boolean isPersonal = false;
    /**
     * UNKNOWN until a value is read from the database or set.
     */
    private MobileDeviceSystemIntegrity systemIntegrity = MobileDeviceSystemIntegrity.UNKNOWN;

    @Override
    protected void init() {
        // Privilege and display names read by the base class; init also resets the push, MAC and
        // model defaults.
        this.privilegeCreate = "Create Mobile Devices";
        this.privilegeRead = "Read Mobile Devices";
        this.privilegeUpdate = "Update Mobile Devices";
        this.privilegeDelete = "Delete Mobile Devices";
        this.humanReadableName = "Mobile Device";
        this.humanReadableNamePlural = "Mobile Devices";
        this.siteAware = true;
        this.apnToken = "";
        this.pushMagic = "";
        this.mdmAccessRights = 2047;
        this.userRemovedMDMProfile = false;
        this.managed = false;
        this.wifiMacAddress = "";
        this.bluetoothMacAddress = "";
        this.model = "";
        this.lastReportDate = new GregorianCalendar();
        // A new calendar at 0 ms, the same start value the constructor uses when
        // last_report_date_epoch is SQL NULL, since getLong returns 0.
        this.lastReportDate.setTimeInMillis(0);
    }

    public MobileDeviceShell() {
    }

    public MobileDeviceShell(ResultSet rs) throws SQLException {
        super(rs);
        setName(rs.getString("display_name"));
        setID(rs.getInt("mobile_device_id"));
        setPushMagic(rs.getString("push_magic"));
        setApnToken(rs.getString("apn_token"));
        setUnlockToken(rs.getString("unlock_token"));

        setMdmAccessRights(rs.getInt("mdm_access_rights"));
        // Integer flag columns count as true only when exactly 1; any other value, including SQL
        // NULL read as 0, gives false.
        setUserRemovedMDMProfile( (rs.getInt("user_removed_mdm_profile") == 1) );
        setManaged( (rs.getInt("is_managed") == 1) );
        setSupervised( (rs.getInt("is_supervised")) == 1);
        setWifiMacAddress(rs.getString("wifi_mac_address"));
        setBluetoothMacAddress(rs.getString("bluetooth_mac_address"));
        // The column holds milliseconds since the epoch, passed to the Long overload, which builds
        // a new calendar.
        setLastReportDate(rs.getLong("last_report_date_epoch"));
        setReportID(rs.getInt("last_report_id"));
        setOperatingSystemBuild(rs.getString("os_build"));
        setPersonal((rs.getInt("is_personal") == 1));
        // The stored integer state is mapped to the enum by fromValue.
        setSystemIntegrity(MobileDeviceSystemIntegrity.fromValue(rs.getInt("system_integrity_state")));
        setBleCapable( (rs.getInt("ble_capable") == 1) );
        setLocationServicesEnabled( (rs.getInt("location_services_enabled") == 1) );
    }

    /**
     * An id of -1 marks a shell with no stored device, so one is built from this shell's fields;
     * otherwise the stored device is loaded by ID. Either way the helper chosen for that device's
     * type completes it.
     */
    @Override
    public MobileDevice inflate() {
        MobileDevice device;
        if(this.id != -1 ) {
            device = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(this.id);
        } else {
            device = MobileDeviceHelper.createDevice(this);
        }

        return MobileDeviceHelper.getInstance(device).inflate(device);
    }


    @Override
    public boolean create(Account user) {
        // create, update and delete always return false here, and read returns null.
        return false;
    }

    @Override
    public CRUDObject read(Account user) {
        return null;
    }

    @Override
    public boolean update(Account user) {
        return false;
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }

    public void addApplicationCertificates( MobileDevice md ) {
        // Each certificate in the map is copied onto the device under its type.
        Map<CertificateType, X509Certificate> applicationCertificates = ApplicationCertificateHelper.getApplicationCertificates(md);
        for ( CertificateType type : applicationCertificates.keySet() ) {
            md.setCertificate(type, applicationCertificates.get(type));
        }
    }

    @Override
    public void addDetails(ResultSet rs) throws SQLException {
        // The base class reads its columns first; this adds the ip_address column, which
        // getReportedIpAddress returns.
        super.addDetails(rs);
        setIpAddress(rs.getString("ip_address"));
    }

    @Override
    public String getPushMagic() {
        return pushMagic;
    }


    @Override
    public String getPushToken() {
        return apnToken;
    }

    @Override
    public int getMdmAccessRights() {
        return mdmAccessRights;
    }

    @Override
    public boolean getUserRemovedMDMProfile() {
        return userRemovedMDMProfile;
    }

    @Override
    public boolean isManaged() {
        return managed;
    }

    @Override
    public String getReportedIpAddress() {
        return getIpAddress();
    }

    public void setApnToken(String apnToken) {
        this.apnToken = apnToken;
    }

    public void setPushMagic(String pushMagic) {
        this.pushMagic = pushMagic;
    }

    @Override
    public void setMdmAccessRights(int mdmAccessRights) {
        this.mdmAccessRights = mdmAccessRights;
    }

    public void setUserRemovedMDMProfile(boolean userRemovedMDMProfile) {
        this.userRemovedMDMProfile = userRemovedMDMProfile;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    @Override
    public boolean isSupervised() {
        return supervised;
    }

    public void setSupervised(boolean supervised) {
        this.supervised = supervised;
    }

    public String getModel() {
    	// A non-blank cached name is returned directly. Otherwise the model identifier is looked
    	// up in the code-to-name map: a hit is cached and returned, and a miss returns the raw
    	// identifier uncached, so the lookup repeats on the next call.
    	if(StringUtils.isBlank(this.model)) {
	    	if(MobileDeviceHelper.getModelNamesByCode().containsKey(super.getModelIdentifier())) {
	    		this.model = MobileDeviceHelper.getModelNamesByCode().get(super.getModelIdentifier());
		        return this.model;
	    	} else {
	    		return super.getModelIdentifier();
	    	}
    	} else {
    	    return this.model;
    	}
    }

    protected String getCurrentModel() {
        return currentModel;
}

    protected void setCurrentModel(String currentModel) {
        this.currentModel = currentModel;
    }

    @Override
    public GregorianCalendar getLastReportDate() {
        return lastReportDate;
    }

    public void setLastReportDate(GregorianCalendar lastReportDate) {
        this.lastReportDate = lastReportDate;
    }

    public void setLastReportDate(Date date) {
        // Each overload makes a new calendar rather than changing the one already held.
        this.lastReportDate = new GregorianCalendar();
        this.lastReportDate.setTime(date);
    }

    public void setLastReportDate(Long millis) {
        // millis must not be null, because it is unboxed here.
        this.lastReportDate = new GregorianCalendar();
        this.lastReportDate.setTimeInMillis(millis);
    }

    @Override
    public int getReportID() {
        return reportId;
    }

    public void setReportID( int reportId ) { this.reportId = reportId; };

    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

    public void setWifiMacAddress(String wifiMacAddress) {
        this.wifiMacAddress = wifiMacAddress;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public void setBluetoothMacAddress(String bluetoothMacAddress) {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    /**
     * @return the iccid
     */
    public String getIccid() {
        return iccid;
    }

    /**
     * @param iccid the iccid to set
     */
    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    /**
     * @return the imei
     */
    public String getImei() {
        return imei;
    }

    /**
     * @param imei the imei to set
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_MOBILE_DEVICE;
    }

    /**
     * The primary MAC address is the Wi-Fi one.
     */
    public String getMacAddress() {
        return getWifiMacAddress();
    }

    /**
     * The alternate MAC address is the Bluetooth one.
     */
    public String getAltMacAddress() {
        return getBluetoothMacAddress();
    }

    @Override
    public PushNotificationKeystore getPushNotificationKeystore() {
        return PushNotificationKeystoreHelper.getMdmKeystore();
    }

    @Override
    public DeviceType getManageableType() {
        return DeviceType.IOS;
    }

    @Override
    public boolean isMDMCapable() {
        // True only for a non-null, non-empty APN token.
        return (getPushToken() != null && !getPushToken().isEmpty());
    }

    public boolean isNameManagable() {
        // All four must hold: the VersionUtils comparison of 8.0 with the OS version, supervised,
        // managed, and a usable push token.
        return VersionUtils.isVersionGreaterThanOrEqual("8.0", getOperatingSystemVersion()) && isSupervised() && isManaged() && isMDMCapable();
    }

    /**
     * @return the operatingSystemVersion
     */
    @Override
    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    /**
     * @param operatingSystemVersion the operatingSystemVersion to set
     */
    public void setOperatingSystemVersion(String operatingSystemVersion) {
        this.operatingSystemVersion = operatingSystemVersion;
    }

    @Override
    public String getOperatingSystemBuild() {
        return operatingSystemBuild;
    }

    @Override
    public void setOperatingSystemBuild(String operatingSystemBuild) {
        this.operatingSystemBuild = operatingSystemBuild;
    }

    public String getUnlockToken() {
        return unlockToken;
    }

    public void setUnlockToken(String unlockToken) {
        this.unlockToken = unlockToken;
    }

    @Override
    public boolean isPersonal() {
        return isPersonal;
    }

    public void setPersonal(boolean personal) {
        isPersonal = personal;
    }

    public String isPersonalDisplay() {
        // Label shown for the ownership flag.
        return isPersonal ? "Personal" : "Institutional";
    }

    @Override
    public String getSelfServiceAPNToken() {
        // Mobile shells return no separate Self Service APN token, though they still supply the
        // Self Service keystore.
        return null;
    }

    @Override
    public PushNotificationKeystore getSelfServiceKeystore() {
        return PushNotificationKeystoreHelper.getSelfServiceKeystore();
    }

    @Override
    public MobileDeviceEventShell getEventObject() {
        // The OS version fills both version and osVersion. The raw model identifier goes to model
        // and the display name to modelDisplay, and getModel may cache that name. Location details
        // are read three times, once each for directory UID, room and username.
        MobileDeviceEventShell mdes = new MobileDeviceEventShell();
        mdes.setDeviceName(getName());
        mdes.setBluetoothMacAddress(getBluetoothMacAddress());
        mdes.setModel(getModelIdentifier());
        mdes.setModelDisplay(getModel());
        mdes.setSerialNumber(getSerialNumber());
        mdes.setUdid(getUDID());
        mdes.setUserDirectoryID(getLocationInformation().getUid());
        mdes.setVersion(getOperatingSystemVersion());
        mdes.setOsBuild(getOperatingSystemBuild());
        mdes.setOsVersion(getOperatingSystemVersion());
        mdes.setWifiMacAddress(getWifiMacAddress());
        mdes.setIcciID(getIccid());
        mdes.setImei(getImei());
        mdes.setRoom(getLocationInformation().getRoom());
        mdes.setUsername(getLocationInformation().getUsername());
        mdes.setJssID(getID());

        return mdes;
    }

    @Override
    public List<InventoryItemSection> getInventoryItemSections() {
        // No inventory sections: an empty list, an empty description and never displayed.
        return new ArrayList<>();
    }

    @Override
    public String getInventorySectionDescription(InventoryItemSection item) {
        return "";
    }

    @Override
    public boolean isInventorySectionDisplay(InventoryItemSection item) {
        return false;
    }

    public boolean isIosVersion(MobileDeviceOS version) {
        // Matches when the OS build string starts with the given version's build prefix.
        return getOperatingSystemBuild().startsWith(version.getBuildPrefix());
    }

    public boolean isIosVersionAtLeast(MobileDeviceOS version) {
        // Checks the given version and every constant declared after it in MobileDeviceOS. The
        // result is true if the build matches any of them, so it depends on the enum being
        // declared in ascending order.
        for (MobileDeviceOS v : MobileDeviceOS.values()) {
            if(v.ordinal() >= version.ordinal() && isIosVersion(v)) {
                return true;
            }
        }
        return  false;
    }

    @Override
    public X509Certificate getMDMCertificate() {
        // The MDM certificate is stored as the base class's device certificate.
        return getDeviceCertificate();
    }

    @Override
    public void setMDMCertificate(X509Certificate certificate) {
        setDeviceCertificate(certificate);
    }

    public MobileDeviceSystemIntegrity getSystemIntegrity() {
        return systemIntegrity;
    }

    public void setSystemIntegrity(MobileDeviceSystemIntegrity systemIntegrity) {
        this.systemIntegrity = systemIntegrity;
    }

    @Override
    public MDMCapableType getMDMCapableType() {
        return MDMCapableType.iPhone;
    }

    @Override
    public SiteDependencies getSiteDependencies() {
        SiteDependencies sd = new SiteDependencies();
        // A single dependency: a site refresh triggers the device site dependency.
        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteRefresh, new CRUDObject.DeviceSiteDependency());
        return sd;
    }

    @Override
    public String getAPNToken() {
        // The APN token is the push token; getJAMFPushToken returns the same value.
        return getPushToken();
    }

    @Override
    final public PushNotification<?, ?> getCheckInNotification() {
        // The device type comes from the model identifier. The helper for that type's helper class
        // builds the check-in notification for this shell.
        MobileDeviceTypes type = MobileDeviceHelper.getDeviceType(getModelIdentifier());
        MobileDeviceHelper<? extends MobileDevice> helper = MobileDeviceHelper.getInstance(type.getHelperClass());
        return helper.getCheckInNotification(this);
    }

    @Override
    public CommandQueueInformation getCommandQueueInformation() {
        // Queued commands are looked up by the device_id column with this shell's ID.
        return new CommandQueueInformation("device_id", getID());
    }

    @Override
    public String getJAMFPushToken() {
        return getAPNToken();
    }

    @Override
    public boolean isRequiresTokenUpdate() {
        // Never reports a token update as required, and updateRequiresTokenUpdate ignores its
        // argument.
        return false;
    }

    @Override
    public void updateRequiresTokenUpdate(boolean requiresTokenUpdate) {
    }

    public boolean isLocationServicesEnabled() {
        return locationServicesEnabled;
    }

    public void setLocationServicesEnabled(boolean locationServicesEnabled) {
        this.locationServicesEnabled = locationServicesEnabled;
    }

    public boolean isBleCapable() {
        return bleCapable;
    }

    public void setBleCapable(boolean bleCapable) {
        this.bleCapable = bleCapable;
    }

    public boolean isInstallManagedApplicationCapable(){
        boolean capable = true;
        // Devices whose model identifier contains the Apple TV model string are not able to
        // install managed applications.
        if(getModelIdentifier().contains(MobileDeviceTypes.AppleTV.getModel())) { capable = false; }
        return capable;
    }

    @Override
    public int getEventLogDeviceId() {
        // Event log entries use the shell's ID, the mobile device object type constant, serial
        // number and name.
        return getID();
    }

    @Override
    public int getEventLogDeviceType() {
        return getObjectID();
    }

    @Override
    public String getEventLogDeviceSerial() {
        return getSerialNumber();
    }

    @Override
    public String getEventLogDeviceName() {
        return getName();
    }

    @Override
    public String getEventLogUsername() {
        // No username is supplied for event log entries.
        return null;
    }
}
