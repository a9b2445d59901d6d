/*
 * Holds one computer's management data loaded from a database row: network addresses, management
 * credentials, default server IDs, MDM push fields, OS version and report timestamps. The
 * ResultSet constructor fills the core columns, and addDetails overlays address, OS and date
 * columns from a wider row. Setters for addresses, credentials, server IDs, push fields and
 * management flags fire a change event with the old and new value before storing; the other
 * setters just assign. inflate copies the shell's fields onto a full Computer, and compareTo
 * orders shells by ID. The CRUD and inventory-section methods are stubs that return false, null or
 * fixed values.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.VersionUtils;
import com.pelreren.eventnotifications.shellobjects.ComputerEventShell;
import com.pelreren.jss.eventnotification.eventobjects.EventNotificationSubject;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.Inflatable;
import com.pelreren.jss.objects.InventoryCapable;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.inventory.InventoryItemSection;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.objects.site.SiteDependencies;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.endpoints.AppleMDMPushCapableEndpoint;
import com.pelreren.jss.pushnotification.notifications.AppleMDMCheckInNotification;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Serves as the MDM endpoint, event-notification subject and inflatable lightweight form of a
 * Computer; comparisons use only the numeric ID.
 */
public class ComputerShell extends ManagementShell implements
        AppleMDMCapable,
        Inflatable<Computer>,
        InventoryCapable,
        EventNotificationSubject<ComputerEventShell>,
        AppleMDMPushCapableEndpoint,
        Comparable<ComputerShell>
{

    private static Logger jamfLog = Logger.getLogger(ComputerShell.class);

    /**
     * The initializers give empty strings, but init(boolean) resets apnToken, pushMagic and model
     * to null instead.
     */
    private String apnToken = "";
    private String pushMagic = "";
    private String macAddress = "";
    private String altMacAddress = "";
    private String reportedIpAddress = "";
    private String managementUsername = "";
    private String managementPassword = "";
    private int defaultDistributionPointID = -1;
    private int defaultNetBootServerID = -1;
    private int defaultSoftwareUpdateServerID = -1;
    private int defaultDistributionServerID = -1;
    /**
     * The -1 initializer is overridden to 2047 by init(boolean).
     */
    private int mdmAccessRights = -1;
    private boolean userRemovedMDMProfile = false;
    private boolean managed = false;
    private String model = "";
    private String assetTag = "";
    private String operatingSystemBuild = "";
    private String operatingSystemVersion = "";
    /**
     * Derived only inside setOperatingSystemVersion; see that method for how it is formed.
     */
    private String operatingSystemVersionComparable = "";
    /**
     * The four date fields start at epoch 0 after init(boolean), so an unknown date reads as 1970
     * rather than as the current time.
     */
    private GregorianCalendar lastContactTime;
    private GregorianCalendar lastReportDate;
    private GregorianCalendar lastCloudBackupDate;
    private GregorianCalendar lastPatchUpdate;
    /**
     * Set only when the constructor's row includes the denormalized computer join.
     */
    private int reportId;
    private String jamfBinaryVersion = "";
    private boolean mdmCertDirty = false;
    private boolean requiresTokenUpdate = false;
    private String loggedInUsername = "";
    private boolean delayedUserMdm = false;
    private boolean bleCapable = false;
    private boolean iTunesStoreAccountActive = false;
    private String iTunesStoreAccountHash = "";

    @Override
    protected void init()
    {
        // Delegates with inherit true, so privileges are copied from a fresh Computer.
        this.init(true);
    }

    /**
     * Resets the addresses, credentials, server IDs, push fields, management flags, model and
     * dates. It leaves asset tag, OS fields, report ID, binary version, logged-in user and the
     * MDM, BLE and store flags untouched.
     */
    protected void init(boolean inherit)
    {
        this.apnToken = null;
        this.pushMagic = null;
        this.macAddress = "";
        this.altMacAddress = "";
        this.reportedIpAddress = "";
        this.managementUsername = "";
        this.managementPassword = "";
        this.defaultDistributionPointID = -1;
        this.defaultNetBootServerID = -1;
        this.defaultSoftwareUpdateServerID = -1;
        this.defaultDistributionServerID = -1;
        this.mdmAccessRights = 2047;
        this.userRemovedMDMProfile = false;
        this.managed = false;
        this.model = null;
        // new GregorianCalendar() holds the current time, so each calendar is set to millisecond 0
        // right after it is created.
        this.lastContactTime = new GregorianCalendar();
        this.lastReportDate = new GregorianCalendar();
        this.lastCloudBackupDate = new GregorianCalendar();
        this.lastPatchUpdate = new GregorianCalendar();
        this.lastContactTime.setTimeInMillis(0);
        this.lastReportDate.setTimeInMillis(0);
        this.lastCloudBackupDate.setTimeInMillis(0);
        this.lastPatchUpdate.setTimeInMillis(0);
        this.humanReadableName = "Computer";
        this.humanReadableNamePlural = "Computers";

        // Passing false skips building a Computer just to copy its privileges.
        if (inherit)
        {
            setInheritPrivilegesFromObject(new Computer());
        }
    }

    /**
     * Leaves all setup to the superclass constructor and the field initializers.
     */
    public ComputerShell()
    {
    }

    /**
     * Expects a joined row: the superclass reads its own columns first, then this constructor
     * reads the computer columns by name.
     */
    public ComputerShell(ResultSet rs) throws SQLException
    {
        super(rs);

        this.setID(rs.getInt("computer_id"));
        this.setMacAddress(rs.getString("mac_address"));
        this.setAltMacAddress(rs.getString("alt_mac_address"));
        this.setName(rs.getString("computer_name"));
        this.setDefaultDistributionPointID(rs.getInt("default_distribution_point_id"));
        this.setDefaultNetBootServerID(rs.getInt("default_netboot_server_id"));
        this.setDefaultSoftwareUpdateServerID(rs.getInt("default_software_update_server_id"));
        this.setDefaultDistributionServerID(rs.getInt("default_distribution_server_id"));
        this.setManagementUsername(rs.getString("management_username"));
        // The row holds the encrypted form; the shell keeps the decrypted password.
        this.setManagementPassword(PasswordService.decrypt(rs.getString("management_password_encrypted")));
        // Only the value 1 counts as true; 0, and the 0 that getInt returns for SQL NULL, give
        // false. The same rule applies to every flag column below.
        this.setManaged(rs.getInt("is_managed") == 1 ? true : false);
        this.setPushMagic(rs.getString("push_magic"));
        this.setApnToken(rs.getString("apn_token"));
        this.setMdmAccessRights(rs.getInt("mdm_access_rights"));
        this.setUserRemovedMDMProfile((rs.getInt("user_removed_mdm_profile") == 1 ? true : false));
        this.setAssetTag(rs.getString("asset_tag"));
        this.setJamfBinaryVersion(rs.getString("jamf_version"));
        this.setMdmCertDirty((rs.getInt("mdm_cert_dirty") == 1 ? true : false));
        this.setRequiresTokenUpdate((rs.getInt("requires_token_update") == 1 ? true : false));
        this.setLoggedInUsername(rs.getString("logged_in_user"));
        this.setDelayedUserMdm((rs.getInt("delay_user_mdm") == 1 ? true : false));
        this.setBleCapable(rs.getInt("ble_capable") == 1 ? true : false);
        // getLong returns 0 for SQL NULL, so a missing backup date becomes epoch 0.
        this.setLastCloudBackupDate(rs.getLong("last_cloud_backup_date_epoch"));

        // only run this part if we have computer info to collect
        if (rs.getObject("computers_denormalized.computer_id") != null)
        {
            this.setLastReportDate(rs.getLong("last_report_date_epoch"));
            this.setReportID(rs.getInt("last_report_id"));
        }

        // Any failure reading or setting the certificate is logged at debug level, and the rest of
        // the row still loads.
        try
        {
            byte[] mdmCertificate = rs.getBytes("mdm_certificate");
            this.setCertificate(CertificateType.MDM, mdmCertificate);
        } catch (Exception e)
        {
            jamfLog.debug("Exception reading mdm certificate: " + e);
        }
        // Reapplies the stored flag after the certificate step, so after construction the field
        // holds the column's value.
        this.setMdmCertDirty((rs.getInt("mdm_cert_dirty") == 1 ? true : false));

        this.setiTunesStoreAccountActive((rs.getInt("itunes_store_account_is_active") == 1 ? true : false));
        this.setiTunesStoreAccountHash(rs.getString("itunes_store_account_hash"));
    }

    /**
     * Overwrites the constructor's report and backup dates with calendars built by DateUtils from
     * the epoch columns, and fills contact time, patch date, IP and OS fields, which the
     * constructor does not read.
     */
    @Override
    public void addDetails(ResultSet rs) throws SQLException
    {
        super.addDetails(rs);

        this.setReportedIpAddress(rs.getString("last_reported_ip"));
        this.setIpAddress(rs.getString("last_ip"));
        this.setOperatingSystemVersion(rs.getString("operating_system_version"));
        this.setLocationID(rs.getInt("last_location_id"));
        this.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("last_report_date_epoch")));
        this.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));
        this.setLastContactTime(DateUtils.getGCFromEpoch(rs.getLong("last_contact_time_epoch")));
        this.setLastPatchUpdate(DateUtils.getGCFromEpoch(rs.getLong("last_patch_update_date_epoch")));
    }

    @Override
    public String getPushToken()
    {
        return this.apnToken;
    }

    /**
     * A blank token (null, empty or whitespace) never replaces a non-blank one, and no event fires
     * then. Example: with "abc" stored, passing "" leaves "abc"; with null stored, "" is stored
     * and an event fires.
     */
    public void setApnToken(String newToken)
    {
        if (StringUtils.isBlank(newToken) && !StringUtils.isBlank(this.apnToken))
        {
            jamfLog.debug("Attempted to overwrite a non-blank apnToken with a blank apnToken, stopped");
            return;
        }
        // The event gets the current field as the old value, so it must fire before the
        // assignment.
        this.fireChangeEvent("apnToken", this.apnToken, newToken);
        this.apnToken = newToken;
    }

    @Override
    public String getPushMagic()
    {
        return this.pushMagic;
    }


    /**
     * Unlike setApnToken, this accepts a blank value over a non-blank one.
     */
    public void setPushMagic(String pushMagic)
    {
        this.fireChangeEvent("pushMagic", this.pushMagic, pushMagic);
        this.pushMagic = pushMagic;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.fireChangeEvent("macAddress", this.macAddress, macAddress);
        this.macAddress = macAddress;
    }

    public String getAltMacAddress()
    {
        return altMacAddress;
    }

    public void setAltMacAddress(String altMacAddress)
    {
        this.fireChangeEvent("altMacAddress", this.altMacAddress, altMacAddress);
        this.altMacAddress = altMacAddress;
    }

    @Override
    public String getReportedIpAddress()
    {
        return reportedIpAddress;
    }

    public void setReportedIpAddress(String reportedIpAddress)
    {
        // The event property name is "reportedIPAddress", which differs in case from the field
        // name; listeners match that exact string.
        this.fireChangeEvent("reportedIPAddress", this.reportedIpAddress, reportedIpAddress);
        this.reportedIpAddress = reportedIpAddress;
    }

    public String getManagementUsername()
    {
        return managementUsername;
    }

    public void setManagementUsername(String managementUsername)
    {
        this.fireChangeEvent("managementUsername", this.managementUsername, managementUsername);
        this.managementUsername = managementUsername;
    }

    public String getManagementPassword()
    {
        return managementPassword;
    }

    public void setManagementPassword(String managementPassword)
    {
        this.fireChangeEvent("managementPassword", this.managementPassword, managementPassword);
        this.managementPassword = managementPassword;
    }

    public int getDefaultDistributionPointID()
    {
        return defaultDistributionPointID;
    }

    public void setDefaultDistributionPointID(int defaultDistributionPointID)
    {
        this.fireChangeEvent("defaultDistributionPointID", this.defaultDistributionPointID, defaultDistributionPointID);
        this.defaultDistributionPointID = defaultDistributionPointID;
    }

    public int getDefaultNetBootServerID()
    {
        return defaultNetBootServerID;
    }

    public void setDefaultNetBootServerID(int defaultNetBootServerID)
    {
        this.fireChangeEvent("defaultNetBootServerID", this.defaultNetBootServerID, defaultNetBootServerID);
        this.defaultNetBootServerID = defaultNetBootServerID;
    }

    public int getDefaultSoftwareUpdateServerID()
    {
        return defaultSoftwareUpdateServerID;
    }

    public void setDefaultSoftwareUpdateServerID(int defaultSoftwareUpdateServerID)
    {
        this.fireChangeEvent("defaultSoftwareUpdateServerID", this.defaultSoftwareUpdateServerID, defaultSoftwareUpdateServerID);
        this.defaultSoftwareUpdateServerID = defaultSoftwareUpdateServerID;
    }

    public int getDefaultDistributionServerID()
    {
        return defaultDistributionServerID;
    }

    public void setDefaultDistributionServerID(int defaultDistributionServerID)
    {
        this.fireChangeEvent("defaultDistributionServerID", this.defaultDistributionServerID, defaultDistributionServerID);
        this.defaultDistributionServerID = defaultDistributionServerID;
    }

    @Override
    public boolean isManaged()
    {
        return managed;
    }

    @Override
    public int getMdmAccessRights()
    {
        return mdmAccessRights;
    }

    @Override
    public void setMdmAccessRights(int mdmAccessRights)
    {
        this.fireChangeEvent("mdmAccessRights", this.mdmAccessRights, mdmAccessRights);
        this.mdmAccessRights = mdmAccessRights;
    }

    @Override
    public boolean getUserRemovedMDMProfile()
    {
        return userRemovedMDMProfile;
    }

    public void setUserRemovedMDMProfile(boolean userRemovedMDMProfile)
    {
        this.fireChangeEvent("userRemovedMDMProfile", this.userRemovedMDMProfile, userRemovedMDMProfile);
        this.userRemovedMDMProfile = userRemovedMDMProfile;
    }

    /**
     * Fires no change event. It stores the raw version and also a form with only one dot: the
     * first dot stays, later dots become '0'. Null or a version without a dot is copied unchanged.
     */
    public void setOperatingSystemVersion(String operatingSystemVersion)
    {
        this.operatingSystemVersion = operatingSystemVersion;
        if (operatingSystemVersion != null && operatingSystemVersion.indexOf('.') != -1)
        {
            try
            {
                // Marks the first dot with a comma. Example: "10.13.6" becomes "10,13.6".
                String n = operatingSystemVersion.substring(0, operatingSystemVersion.indexOf('.')) + "," + operatingSystemVersion.substring(operatingSystemVersion.indexOf('.') + 1, operatingSystemVersion.length());
                // Continuing the example, "10,13.6" becomes "10,1306", then the comma turns back
                // into a dot, giving "10.1306".
                n = n.replace('.', '0');
                n = n.replace(',', '.');
                this.operatingSystemVersionComparable = n;
            } catch (Exception e)
            {
                this.operatingSystemVersionComparable = operatingSystemVersion;
            }

        } else
        {
            this.operatingSystemVersionComparable = operatingSystemVersion;
        }
    }

    public String getOperatingSystemVersionComparable()
    {
        return operatingSystemVersionComparable;
    }

    /**
     * create, read, update, delete and getObjectDescription are stubs; they return false or null
     * and touch no storage.
     */
    @Override
    public boolean create(Account user)
    {
        return false;
    }

    @Override
    public CRUDObject read(Account user)
    {
        return null;
    }

    @Override
    public boolean update(Account user)
    {
        return false;
    }

    @Override
    public boolean delete(Account user)
    {
        return false;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        return null;
    }

    public String getAssetTag()
    {
        return assetTag;
    }

    /**
     * Fires no change event, unlike most identity setters here.
     */
    public void setAssetTag(String assetTag)
    {
        this.assetTag = assetTag;
    }

    public void setManaged(boolean managed)
    {
        this.fireChangeEvent("managed", this.managed, managed);
        this.managed = managed;
    }

    /**
     * Translates the model identifier lazily. A known code is cached in model and returned; an
     * unknown code returns the raw identifier without caching, so the lookup repeats on every
     * call.
     */
    public String getModel()
    {
        if (model == null || model.isEmpty())
        {
            if (ComputerHelper.getModelNamesByCode().containsKey(super.getModelIdentifier()))
            {
                model = ComputerHelper.getModelNamesByCode().get(super.getModelIdentifier());
                return model;
            } else
            {
                return super.getModelIdentifier();
            }
        } else
        {
            return model;
        }
    }

    @Override
    public boolean isMDMCapable()
    {
        // An empty or null OS version counts as new enough, so an unreported version does not
        // block MDM capability.
        boolean greaterThan107 = StringUtils.isEmpty(getOperatingSystemVersion()) || VersionUtils.isVersionGreaterThanOrEqual("10.7", getOperatingSystemVersion(), false);
        boolean pushTokenNotNull = getPushToken() != null;
        boolean pushTokenNotEmpty = !StringUtils.isEmpty(getPushToken());
        boolean mdmCertNotNull = getMDMCertificate() != null;

        jamfLog.debug("isMDMCapable-greaterThan107: " + greaterThan107
                + ", PushToken Not Null: " + pushTokenNotNull
                + ", PushToken Not Empty:" + pushTokenNotEmpty
                + ", MDM Cert Not Null:" + mdmCertNotNull);
        // All four checks must pass; each one is logged at debug level first, to show which one
        // failed.
        return pushTokenNotNull && pushTokenNotEmpty && mdmCertNotNull && greaterThan107;
    }

    /**
     * An ID of -1 gets a new Computer; any other ID reads the stored Computer through
     * ComputerHelper. The shell's values then overwrite the listed fields, and fields not copied
     * keep the values read from storage.
     */
    @Override
    public Computer inflate()
    {
        Computer c;

        if (this.id == -1)
        {
            c = new Computer();
        } else
        {
            c = new ComputerHelper().read(this.id);
        }

        c.setAltMacAddress(this.getAltMacAddress());
        c.setApnToken(this.getPushToken());
        c.setDefaultDistributionPointID(this.getDefaultDistributionPointID());
        c.setDefaultNetBootServerID(this.getDefaultNetBootServerID());
        c.setDefaultSoftwareUpdateServerID(this.getDefaultSoftwareUpdateServerID());
        c.setDefaultDistributionServerID(this.getDefaultDistributionServerID());
        c.setDeviceCertificate(this.getDeviceCertificate());
        c.setMDMCertificate(this.getMDMCertificate());
        c.setID(this.getID());
        c.setIpAddress(this.getIpAddress());
        c.setLocationID(this.getLocationID());
        c.setLocationInformation(this.getLocationInformation());
        c.setMacAddress(this.getMacAddress());
        c.setManagementPassword(this.getManagementPassword());
        c.setManagementUsername(this.getManagementUsername());
        c.setMdmAccessRights(this.getMdmAccessRights());
        // Copies the raw model identifier, not the translated name from getModel.
        c.setModelIdentifier(this.getModelIdentifier());
        c.setName(this.getName());
        c.setPushMagic(this.getPushMagic());
        c.setReportedIpAddress(this.getReportedIpAddress());
        c.setSerialNumber(this.getSerialNumber());
        c.setUdid(this.getUdid());
        c.setUserRemovedMDMProfile(this.getUserRemovedMDMProfile());
        c.setMdmCertDirty(this.isMdmCertDirty());
        c.setRequiresTokenUpdate(this.isRequiresTokenUpdate());
        // Called after every field copy, so the managed state is set on the Computer with the
        // shell's values in place; the shell's own managed flag is not copied.
        c.updateManagedState();

        return c;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_COMPUTER;
    }

    @Override
    public PushNotificationKeystore getPushNotificationKeystore()
    {
        return PushNotificationKeystoreHelper.getMdmKeystore();
    }

    @Override
    public DeviceType getManageableType()
    {
        return DeviceType.COMPUTER;
    }

    /**
     * Builds a flat snapshot for event notifications. Location fields come from the location
     * information object, and the model is the translated name, which getModel may cache as a side
     * effect.
     */
    @Override
    public ComputerEventShell getEventObject()
    {
        ComputerEventShell ces = new ComputerEventShell();
        ces.setAlternateMacAddress(this.getAltMacAddress());
        ces.setBuilding(this.getLocationInformation().getBuilding().getName());
        ces.setDepartment(this.getLocationInformation().getDepartment().getName());
        ces.setDeviceName(this.getName());
        ces.setEmailAddress(this.getLocationInformation().getEmail());
        ces.setMacAddress(this.getMacAddress());
        ces.setModel(this.getModel()); // translated
        ces.setOsBuild(this.getOperatingSystemBuild());
        ces.setOsVersion(this.getOperatingSystemVersion());
        ces.setPhone(this.getLocationInformation().getPhone());
        ces.setPosition(this.getLocationInformation().getPosition());
        ces.setRealName(this.getLocationInformation().getRealname());
        ces.setRoom(this.getLocationInformation().getRoom());
        ces.setSerialNumber(this.getSerialNumber());
        ces.setUdid(this.getUDID());
        ces.setUserDirectoryID(this.getLocationInformation().getUid());
        ces.setUsername(this.getLocationInformation().getUsername());
        ces.setJssID(this.getID());
        return ces;
    }

    public GregorianCalendar getLastContactTime()
    {
        return lastContactTime;
    }

    /**
     * Wraps the Date in a new calendar and logs the resulting milliseconds at debug level.
     */
    public void setLastContactTime(Date date)
    {
        this.lastContactTime = new GregorianCalendar();
        this.lastContactTime.setTime(date);
        jamfLog.debug("lastContactTime:" + this.lastContactTime.getTimeInMillis());
    }

    /**
     * Stores the given calendar itself, so later changes the caller makes to it show through here.
     * The other calendar setters behave the same way.
     */
    public void setLastContactTime(GregorianCalendar lastContactTime)
    {
        this.lastContactTime = lastContactTime;
    }

    /**
     * A null Long fails when it is unboxed into setTimeInMillis. The other Long-millisecond
     * setters work the same way.
     */
    public void setLastContactTime(Long millis)
    {
        lastContactTime = new GregorianCalendar();
        lastContactTime.setTimeInMillis(millis);
    }

    @Override
    public GregorianCalendar getLastReportDate()
    {
        return lastReportDate;
    }

    public void setLastReportDate(Date date)
    {
        this.lastReportDate = new GregorianCalendar();
        this.lastReportDate.setTime(date);
    }

    public void setLastReportDate(GregorianCalendar lastReportDate)
    {
        this.lastReportDate = lastReportDate;
    }

    public void setLastReportDate(Long millis)
    {
        lastReportDate = new GregorianCalendar();
        lastReportDate.setTimeInMillis(millis);
    }
    
    public GregorianCalendar getLastCloudBackupDate()
    {
        return lastCloudBackupDate;
    }

    public void setLastCloudBackupDate(Date date)
    {
        this.lastCloudBackupDate = new GregorianCalendar();
        this.lastCloudBackupDate.setTime(date);
    }

    public void setLastCloudBackupDate(GregorianCalendar lastCloudBackupDate)
    {
        this.lastCloudBackupDate = lastCloudBackupDate;
    }

    public void setLastCloudBackupDate(Long millis)
    {
        lastCloudBackupDate = new GregorianCalendar();
        lastCloudBackupDate.setTimeInMillis(millis);
    }    

    public GregorianCalendar getLastPatchUpdate()
    {
        return lastPatchUpdate;
    }

    public void setLastPatchUpdate(GregorianCalendar lastPatchUpdate)
    {
        this.lastPatchUpdate = lastPatchUpdate;
    }

    /**
     * Used by addDetails through the calendar overload; this one builds the calendar from epoch
     * milliseconds.
     */
    public void setLastPatchUpdate(Long millis)
    {
        lastPatchUpdate = new GregorianCalendar();
        lastPatchUpdate.setTimeInMillis(millis);
    }

    public String getJamfBinaryVersion()
    {
        return jamfBinaryVersion;
    }

    public void setJamfBinaryVersion(String jamfBinaryVersion)
    {
        this.jamfBinaryVersion = jamfBinaryVersion;
    }

    @Override
    public String getOperatingSystemBuild()
    {
        return operatingSystemBuild;
    }

    @Override
    public void setOperatingSystemBuild(String operatingSystemBuild)
    {
        this.operatingSystemBuild = operatingSystemBuild;
    }

    @Override
    public String getOperatingSystemVersion()
    {
        return operatingSystemVersion;
    }

    /**
     * Passes the requested version first and the device's version second; the two sibling checks
     * keep that order.
     */
    public boolean isOperatingSystemVersionGreaterThanOrEqual(String version)
    {
        return VersionUtils.isVersionGreaterThanOrEqual(version, getOperatingSystemVersion());
    }

    public boolean isOperatingSystemVersionEqual(String version)
    {
        return VersionUtils.isVersionEqual(version, getOperatingSystemVersion());
    }

    public boolean isOperatingSystemVersionLessThan(String version)
    {
        return VersionUtils.isVersionLessThan(version, getOperatingSystemVersion());
    }

    @Override
    public int getReportID()
    {
        return reportId;
    }

    public void setReportID(int reportId)
    {
        this.reportId = reportId;
    }

    /**
     * The inventory-section hooks are stubs: no description, no sections, and no section is
     * displayed.
     */
    @Override
    public String getInventorySectionDescription(InventoryItemSection item)
    {
        return null;
    }

    @Override
    public List<InventoryItemSection> getInventoryItemSections()
    {
        return null;
    }

    @Override
    public boolean isInventorySectionDisplay(InventoryItemSection item)
    {
        return false;
    }

    /**
     * Fixed answers for computers: never supervised, and (below) never personal.
     */
    @Override
    public boolean isSupervised()
    {
        return false;
    }

    @Override
    public MDMCapableType getMDMCapableType()
    {
        return MDMCapableType.Computer;
    }

    /**
     * Answer <code>true</code> if personal, and <code>false</code> if corporate.
     *
     * @return <i>true</i> if the device is personal, else <i>false</i> if corporate.
     */
    @Override
    public boolean isPersonal()
    {
        return false;
    }

    @Override
    public String getAPNToken()
    {
        // Returns the same value as getPushToken, under the name the other interface uses.
        return getPushToken();
    }

    @Override
    public PushNotification<?, ?> getCheckInNotification()
    {
        // The check-in notification is built around this shell, so it uses the shell's current
        // token and push magic.
        return new AppleMDMCheckInNotification(this);
    }

    @Override
    public CommandQueueInformation getCommandQueueInformation()
    {
        // Points command-queue lookups at the computer_id column with this shell's ID.
        return new CommandQueueInformation("computer_id", getID());
    }

    @Override
    public com.pelreren.jss.objects.site.SiteDependencies getSiteDependencies()
    {
        // Registers a single dependency: a device-level dependency triggered by a site refresh.
        SiteDependencies sd = new SiteDependencies();
        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteRefresh, new CRUDObject.DeviceSiteDependency());
        return sd;
    }

    public void setMdmCertDirty(boolean mdmCertDirty)
    {
        this.mdmCertDirty = mdmCertDirty;
    }

    public boolean isMdmCertDirty()
    {
        return mdmCertDirty;
    }

    @Override
    public boolean isRequiresTokenUpdate()
    {
        return requiresTokenUpdate;
    }

    /**
     * The XOR is true only when the new value differs from the field, so ComputerHelper writes to
     * storage only on a change; the field is then set either way. Example: with false stored,
     * passing true writes once, and passing true again writes nothing.
     */
    @Override
    public void updateRequiresTokenUpdate(boolean requiresTokenUpdate)
    {
        if (this.requiresTokenUpdate ^ requiresTokenUpdate)
        {
            ComputerHelper.updateRequiresTokenUpdate(requiresTokenUpdate, this.getID());
        }
        this.setRequiresTokenUpdate(requiresTokenUpdate);
    }

    public void setRequiresTokenUpdate(boolean requiresTokenUpdate)
    {
        this.requiresTokenUpdate = requiresTokenUpdate;
    }

    public String getLoggedInUsername()
    {
        return loggedInUsername;
    }

    public void setLoggedInUsername(String loggedInUsername)
    {
        this.loggedInUsername = loggedInUsername;
    }

    /**
     * Returns null when no user is logged in, or when the lookup finds no token, one with an ID of
     * 0 or less, or one with a blank APN token; otherwise it returns the user's token.
     */
    public UserPushToken getLoggedInUserPushToken()
    {
        UserPushToken token = null;

        if (StringUtils.isNotBlank(loggedInUsername))
        {
            token = UserPushToken.lookupUserTokensForDeviceAndUsername(this, loggedInUsername);
            if (token == null || token.getID() <= 0 || StringUtils.isBlank(token.getAPNToken()))
            {
                token = null;
            }
        }
        return token;
    }

    public boolean isDelayedUserMdm()
    {
        return delayedUserMdm;
    }

    public void setDelayedUserMdm(boolean delayedUserMdm)
    {
        this.delayedUserMdm = delayedUserMdm;
    }

    public boolean isBleCapable() {
        return bleCapable;
    }

    public void setBleCapable(boolean bleCapable) {
        this.bleCapable = bleCapable;
    }

    public boolean isiTunesStoreAccountActive() {
        return iTunesStoreAccountActive;
    }

    public void setiTunesStoreAccountActive(boolean iTunesStoreAccountActive) {
        this.iTunesStoreAccountActive = iTunesStoreAccountActive;
    }

    public String getiTunesStoreAccountHash() {
        return iTunesStoreAccountHash;
    }

    public void setiTunesStoreAccountHash(String iTunesStoreAccountHash) {
        this.iTunesStoreAccountHash = iTunesStoreAccountHash;
    }

    @Override
    public int getEventLogDeviceId()
    {
        return this.getID();
    }

    @Override
    public int getEventLogDeviceType()
    {
        // Uses the computer object-type constant from getObjectID as the device type.
        return this.getObjectID();
    }

    @Override
    public String getEventLogDeviceSerial()
    {
        return this.getSerialNumber();
    }

    @Override
    public String getEventLogDeviceName()
    {
        return this.getName();
    }

    @Override
    public String getEventLogUsername()
    {
        // Always null; no username is recorded for computer event-log entries.
        return null;
    }

    // Orders computers by ID
    @Override
    public int compareTo(ComputerShell o)
    {
        // Subtracts the IDs. Example: IDs 5 and 9 give -4, so the shell with ID 5 sorts first.
        return this.id - o.id;
    }
}
