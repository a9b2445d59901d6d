/*
 * Holds the full inventory record for one computer on top of what ComputerShell carries: hardware,
 * operating system, disks and partitions, disk encryption state, software, local accounts,
 * certificates, profiles, logs and reports. A record is filled in one of two ways. The ResultSet
 * constructor reads it from a database row. Otherwise set_computer takes a parsed API request and
 * hands each nested XML section to a matching set_* method, which returns an empty string on
 * success or an error message that stops parsing. Once the lists are filled,
 * calculateDenormalizedData derives the summary fields from them, such as the FileVault ratios,
 * overall encryption status, boot drive figures, SMART status, key type and managed flag.
 * Persistence goes through ComputerHelper, and the nested enums turn stored labels and numbers
 * into typed states.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.VersionUtils;
import com.pelreren.communication.beans.PartitionType;
import com.pelreren.communication.beans.RecoveryKeyStatus;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.ManagementSection;
import com.pelreren.jss.mdm.enrollment.MDMProfileHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.certs.ComputerInstalledCertificate;
import com.pelreren.jss.objects.computer.harddrive.HardDrive;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartition;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceipt;
import com.pelreren.jss.objects.computer.runningservice.RunningService;
import com.pelreren.jss.objects.computer.softwareupdate.SoftwareUpdate;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerPlatform;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionHelper;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.filesystem.installed.ComputerFont;
import com.pelreren.jss.objects.filesystem.installed.ComputerPlugin;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.netbootserver.NetbootServer;
import com.pelreren.jss.objects.netbootserver.NetbootServerHelper;
import com.pelreren.jss.objects.policy.history.PolicyHistory;
import com.pelreren.jss.objects.report.FontReport;
import com.pelreren.jss.objects.report.HardwareReport;
import com.pelreren.jss.objects.report.PluginReport;
import com.pelreren.jss.objects.report.Report;
import com.pelreren.jss.objects.report.SoftwareReport;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Computer extends ComputerShell implements Cloneable, MDMEnrollable
{
    /**
     * Logger for the debug trace in calculateDenormalizedData and the package parsers, and for
     * clone failures in getCopy.
     */
    private static final Logger jamfLog = Logger.getLogger(Computer.class);

    /**
     * The value -1 means nothing has been loaded yet; the ResultSet constructor fills reportID
     * only when the denormalized summary columns are present in the row.
     */
    private int reportID = -1;
    private int locationID = -1;
    private int reportTimeToGenerate = -1;
    /**
     * Defaults to MAC, so a freshly built record passes isMac, which feeds the managed-state rule
     * and LogicalVolumeManager.get(Computer).
     */
    private ComputerPlatform platform = ComputerPlatform.MAC;
    private String barCode1 = "";
    private String barCode2 = "";
    /**
     * init resets this to the epoch (time 0); the constructors and set_general later replace it
     * with a new calendar.
     */
    private GregorianCalendar initialEntryDate;
    private PurchasingInformation purchasingInformation = new PurchasingInformation();
    private String make = "";
    private String nicSpeed = "";
    private String opticalDrive = "";
    private String bootRom = "";
    /**
     * Numeric hardware figures start at -1 to mark them as unreported; set_hardware and the
     * ResultSet constructor overwrite them with parsed values.
     */
    private long busSpeedMHZ = -1;
    private int processorCount = -1;
    private int totalCoreCount = -1;
    private long processorSpeedMHZ = -1;
    private String processorType = "";
    private String processorArchitecture = "";
    private long totalRamMB = -1;
    /**
     * Zero defaults rather than -1; getBatteryCapacityDisplay treats a capacity of 0 or less as
     * not available.
     */
    private int openRamSlots = 0;
    private String smcVersion = "";
    private int batteryCapacity = 0;
    private int cacheSizeKB = 0;
    private String operatingSystemName = "";
    private String servicePack = "";
    private boolean masterPasswordSet = false;
    /**
     * calculateDenormalizedData rebuilds this as "accounts with FileVault/all local accounts" and
     * then parses it back into fileVault1StatusPercent.
     */
    private String fileVault1Status = "";  //example: 3/4
    private int fileVault1StatusPercent = -1;
    private String activeDirectoryStatus = "";
    /**
     * Null until loaded or derived; ComputerFileVault2Status.fromString also yields null for a
     * label it does not know, so readers must allow for null.
     */
    private ComputerFileVault2Status fileVault2Status = null;
    /**
     * Null means no key type, which calculateDenormalizedData also sets when a key record holds
     * neither key kind.
     */
    private FileVault2KeyType fileVault2KeyType = null;
    private FileVault2ValidStatus fileVault2ValidStatus = FileVault2ValidStatus.UNKNOWN;
    private boolean fileVault2InstitutionalKeyPresent = false;
    private String fileVault2EligibilityMessage = "";
    private List<String> fileVault2Users = new ArrayList<String>();
    private String diskEncryptionConfiguration = "";
    private DiskEncryption diskEncryption = new DiskEncryption();
    private String smartStatus = "";
    /**
     * Stays Unknown unless setLvm is called; the static LogicalVolumeManager.get(Computer) can
     * infer a value but is not applied here.
     */
    private LogicalVolumeManager lvm = LogicalVolumeManager.Unknown;
    private boolean isLvmManagedBootPartition = false;
    private int bootDrivePercentFull = -1;
    private long bootDriveAvailableMB = -1;
    /**
     * The software lists are final: the set_* parsers clear and refill them in place, so
     * references handed out by the getters keep seeing current contents.
     */
    private final List<ComputerApplication> applications = new ArrayList<ComputerApplication>();
    private final List<InstalledApplication> pendingApplications = new ArrayList<InstalledApplication>();
    private final List<InstalledApplication> failedApplications = new ArrayList<InstalledApplication>();
    private final List<ComputerFont> fonts = new ArrayList<ComputerFont>();
    private final List<ComputerPlugin> plugins = new ArrayList<ComputerPlugin>();
    private final List<SoftwareIdentificationTag> softwareIdentificationTags = new ArrayList<SoftwareIdentificationTag>();
    private final List<ComputerExtensionAttribute> extensionAttributes = new ArrayList<ComputerExtensionAttribute>();
    /**
     * The disk list and its index by device entry have to agree: addDisk writes both, addPartition
     * reads only the index, and set_storage writes only the list.
     */
    private final List<HardDrive> disks = new ArrayList<HardDrive>();
    private final Map<String, HardDrive> disksByDiskID = new HashMap<String, HardDrive>();
    private final List<LicensedSoftware> licensedSoftware = new ArrayList<LicensedSoftware>();
    private final List<PackageReceipt> packageReceipts = new ArrayList<PackageReceipt>();
    /**
     * Type-filtered views of packageReceipts kept by addPackageReceipt; set_installed_by_casper
     * and set_installed_by_installer_swu refill these two lists without touching packageReceipts.
     */
    private final List<PackageReceipt> applePackageReceipts = new ArrayList<PackageReceipt>();
    private final List<PackageReceipt> jamfPackageReceipts = new ArrayList<PackageReceipt>();
    private final List<com.pelreren.jss.objects.packages.Package> cachedPackages = new ArrayList<com.pelreren.jss.objects.packages.Package>();
    private final List<SoftwareUpdate> softwareUpdates = new ArrayList<SoftwareUpdate>();
    private final List<LocalUserAccount> localUserAccounts = new ArrayList<LocalUserAccount>();
    private final List<Printer> printers = new ArrayList<Printer>();
    protected final List<RunningService> runningServices = new ArrayList<RunningService>();
    /**
     * Non-final lists can be swapped out by their setters or clear methods, after which lists
     * obtained earlier from the getters no longer belong to this record.
     */
    private List<Peripheral> peripherals = new ArrayList<Peripheral>();
    private final List<MobileDevice> syncedMobileDevices = new ArrayList<MobileDevice>();
    private List<ComputerInstalledCertificate> certificates = new ArrayList<ComputerInstalledCertificate>();
    private final List<FileAttachment> attachments = new ArrayList<FileAttachment>();
    private List<ComputerGroup> computerGroups = new ArrayList<ComputerGroup>();
    private List<OSXInstalledConfigurationProfile> installedConfigurationProfiles = new ArrayList<OSXInstalledConfigurationProfile>();
    private List<ApplicationUsage> applicationUsageLogs = new ArrayList<Computer.ApplicationUsage>();
    private final List<UsageEvent> computerUsageLogs = new ArrayList<Computer.UsageEvent>();
    private final List<PolicyHistory> policyLogs = new ArrayList<PolicyHistory>();
    private final List<PolicyHistory> casperRemoteLogs = new ArrayList<PolicyHistory>();
    private final List<Log> screenSharingLogs = new ArrayList<Log>();
    private final List<Log> imagingLogs = new ArrayList<Log>();
    private final List<Log> selfHealingLogs = new ArrayList<Log>();
    private final List<HardwareReport> hardwareReports = new ArrayList<HardwareReport>();
    private final List<SoftwareReport> softwareReports = new ArrayList<SoftwareReport>();
    private final List<FontReport> fontReports = new ArrayList<FontReport>();
    private final List<PluginReport> pluginReports = new ArrayList<PluginReport>();
    /**
     * The map uses Collections.reverseOrder on the calendar keys, so iteration runs from the
     * newest date to the oldest.
     */
    private final Map<GregorianCalendar, LocationInformation> locationHistory = new TreeMap<GregorianCalendar, LocationInformation>(Collections.reverseOrder());
    private final List<ComputerHTMLResponse.SearchResultCategory> searchResults = new ArrayList<ComputerHTMLResponse.SearchResultCategory>();
    private final List<MobileDeviceManagementCommand> managementCommands = new ArrayList<MobileDeviceManagementCommand>();
    /**
     * clearPendingCommands and clearFailedCommands replace these lists rather than emptying them.
     */
    private List<MobileDeviceManagementCommand> pendingCommands = new ArrayList<MobileDeviceManagementCommand>();
    private List<MobileDeviceManagementCommand> failedCommands = new ArrayList<MobileDeviceManagementCommand>();
    private long hardDriveSizeMB = -1;
    /**
     * calculateDenormalizedData recomputes this as the size of softwareUpdates.
     */
    private int numberOfAvailbleUpdates = -1;

    /**
     * Computer-wide encryption summary that calculateDenormalizedData picks from partition counts;
     * each constant carries the label stored in the file_vault_2_status column.
     */
    public enum ComputerFileVault2Status 
    {
        NOT_APPLICABLE("N/A"),
        NOT_ENCRYPTED("No Partitions Encrypted"),
        BOOT_ENCRYPTED("Boot Partitions Encrypted"),
        SOME_ENCRYPTED("Some Partitions Encrypted"),
        ALL_ENCRYPTED("All Partitions Encrypted");

        /**
         * The static block fills this from each constant's label, so fromString looks up the
         * label, not the constant name.
         */
        private static Map<String, ComputerFileVault2Status> statusMap = new HashMap<String, ComputerFileVault2Status>();
        private String name;

        static {
            for (ComputerFileVault2Status status : values())
                statusMap.put(status.getName(), status);
        }

        ComputerFileVault2Status(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Returns null for null or an unknown label: "ALL_ENCRYPTED" gives null while "All
         * Partitions Encrypted" gives ALL_ENCRYPTED.
         */
        public static ComputerFileVault2Status fromString(String value)
        {
            return statusMap.get(value);
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Per-partition status labels; set_partition checks reported text against them, and
     * calculateDenormalizedData compares partition status strings with ENCRYPTED.getName().
     */
    public enum FileVault2Status 
    {
        NOT_SUPPORTED("Not Supported"),
        NOT_ENCRYPTED("Not Encrypted"),
        PENDING("Pending"),
        ENCRYPTING("Encrypting"),
        ENCRYPTED("Encrypted"),
        DECRYPTING("Decrypting");

        private static Map<String, FileVault2Status> statusMap = new HashMap<String, FileVault2Status>();
        private String name;

        static {
            for (FileVault2Status status : values())
                statusMap.put(status.getName(), status);
        }

        FileVault2Status(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Null for any text that is not one of the six labels, for example "Encrypting - Paused";
         * set_partition turns that null into an error message.
         */
        public static FileVault2Status fromString(String value)
        {
            return statusMap.get(value);
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Which recovery keys exist for the computer; the label is the text kept in the
     * file_vault_2_recovery_key_type column.
     */
    public enum FileVault2KeyType 
    {
        INDIVIDUAL("Only Individual"),
        INSTITUTIONAL("Only Institutional"),
        BOTH("Individual and Institutional");

        private static Map<String, FileVault2KeyType> keyTypeMap = new HashMap<String, FileVault2KeyType>();
        private String name;

        static {
            for (FileVault2KeyType keyType : values())
                keyTypeMap.put(keyType.getName(), keyType);
        }

        FileVault2KeyType(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Null for unknown or null input, which leaves the computer's key type unset when loaded
         * from a row.
         */
        public static FileVault2KeyType fromString(String value)
        {
            return keyTypeMap.get(value);
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Recovery key validation result; the numeric id is the value stored in the
     * file_vault_2_recovery_key_valid column.
     */
    public enum FileVault2ValidStatus
    {
        VALID(1, "Valid"),
        INVALID(2, "Invalid"),
        UNKNOWN(3, "Unknown"),
        NOT_APPLICABLE(4, "N/A");
        
        int id;
        String name;
        
        FileVault2ValidStatus(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public int getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }
        
        /**
         * Linear scan over the four constants; any other id, including the 0 that getInt returns
         * for a NULL column, falls back to UNKNOWN rather than null.
         */
        public static FileVault2ValidStatus findById(int id)
        {
            for (FileVault2ValidStatus status : values()) {
                if (status.getId() == id) {
                    return status;
                }
            }
            
            return UNKNOWN;
        }
        
        /**
         * Exact, case-sensitive match on the label, so "valid" or null returns UNKNOWN.
         */
        public static FileVault2ValidStatus findByName(String name)
        {
            for (FileVault2ValidStatus status : values()) {
                if (status.getName().equals(name)) {
                    return status;
                }
            }
            
            return UNKNOWN;
        }
        /**
         * Only INVALID and VALID carry across; any other RecoveryKeyStatus maps to UNKNOWN, and
         * switching on a null argument throws NullPointerException.
         */
        public static FileVault2ValidStatus findByRecoveryKeyStatus(RecoveryKeyStatus recoveryStatus)
        {
            switch (recoveryStatus) {
                case INVALID:
                    return INVALID;
                case VALID:
                    return VALID;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Partition encryption state with three keys: a numeric value, a lowercase name and a display
     * label, each with its own lookup map.
     */
    public enum FileVault2State 
    {
        UNKNOWN(0, "unknown", "Unknown"),
        UNENCRYPTED(1, "unencrypted", "Not Encrypted"),
        INELIGIBLE(2, "ineligible", "Ineligible"),
        DECRYPTED(3, "decrypted", "Decrypted"),
        DECRYPTING(4, "decrypting", "Decrypting"),
        ENCRYPTED(5, "encrypted", "Encrypted"),
        ENCRYPTING(6, "encrypting", "Encrypting"),
        RESTARTREQUIRED(7, "restart_needed", "Restart Needed"),
        OPTIMIZING(8, "optimizing", "Optimizing"),
        DECRYPTINGPAUSED(9, "decrypting_paused", "Decrypting - Paused"),
        ENCRYPTINGPAUSED(10, "encrypting_paused", "Encrypting - Paused");

        /**
         * The static block builds these after every constant exists; the lookup methods read only
         * these maps.
         */
        private static Map<String, FileVault2State> nameMap = new HashMap<String, FileVault2State>();
        private static Map<Integer, FileVault2State> valueMap = new HashMap<Integer, FileVault2State>();
        private static Map<String, FileVault2State> displayNameMap = new HashMap<String, FileVault2State>();
        private int value;
        private String name;
        private String displayName;

        static {
            for (FileVault2State status : values()) {
                nameMap.put(status.getName(), status);
                valueMap.put(status.getValue(), status);
                displayNameMap.put(status.getDisplayName(), status);
            }
        }

        FileVault2State(int value, String name, String displayName)
        {
            this.value = value;
            this.name = name;
            this.displayName = displayName;
        }

        public String getName()
        {
            return name;
        }

        public int getValue()
        {
            return value;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * Tries the lowercase name first, then the display label, and otherwise returns UNKNOWN.
         * "encrypting" and "Encrypting" both give ENCRYPTING, "restart_needed" gives
         * RESTARTREQUIRED, and "Pending" gives UNKNOWN. null also gives UNKNOWN, because HashMap
         * accepts null in containsKey.
         */
        public static FileVault2State fromString(String value)
        {
            return nameMap.containsKey(value)?nameMap.get(value):(displayNameMap.containsKey(value)?displayNameMap.get(value):FileVault2State.UNKNOWN);
        }

        /**
         * Unmapped values such as 11, and null, return UNKNOWN.
         */
        public static FileVault2State fromInteger(Integer value)
        {
            return valueMap.containsKey(value)?valueMap.get(value):FileVault2State.UNKNOWN;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
    
    /**
     * Volume manager kinds with a stored identifier from -2 to 5; toString shows the text label.
     */
    public enum LogicalVolumeManager 
    {
        Unknown(-2,"Information Not Available"),
        NotReported(-1, "Not Reported"),
        NotPresent(0,"Not Present"),
        CoreStorage(1,"Core Storage"),
        LogicalDiskManager(2,"Logical Disk Manager"),
        StorageSpaces(3, "Storage Spaces"),
        LogicalVolumeManager(4, "Logical Volume Manager"),
        EnterpriseVolumeManagementSystem(5, "Enterprise Volume Management System");

        private int identifier = -1;
        private String text;

        LogicalVolumeManager(int identifier, String text)
        {
            this.identifier = identifier;
            this.text = text;
        }
        
        public String getText()
        {
            return text;
        }

        public int getIdentifier()
        {
            return identifier;
        }

        @Override
        public String toString() 
        {
            return text;
        }

        /**
         * Returns Unknown for any identifier outside the table, for example 6.
         */
        public static LogicalVolumeManager get(int identifier) 
        {
            for (LogicalVolumeManager lvm : values()) {
                if (lvm.getIdentifier() == identifier) {
                    return lvm;
                }
            }
            
            return Unknown;
        }

        /**
         * Infers the volume manager from platform and OS version. Windows is checked first, then
         * Mac, then Linux; isLinux reads the OS name while the other two read the platform, so a
         * record whose platform is MAC or WINDOWS never reaches the Linux branch. Windows versions
         * within the 4.0 to 8.0 range, as VersionUtils defines it, give LogicalDiskManager, and
         * those passing the 8.0 comparison give StorageSpaces. Macs passing the 10.7 comparison
         * give CoreStorage. Linux series 2.2 or 2.4 give LogicalVolumeManager, and 2.3 gives
         * EnterpriseVolumeManagementSystem. Everything else is Unknown.
         */
        public static LogicalVolumeManager get(Computer computer)
        {
            String version = computer.getOperatingSystemVersion();

            if (computer.isWindows()) {
                if (VersionUtils.isVersionWithin("4.0", "8.0", version)) {
                    return LogicalDiskManager;
                } else if (VersionUtils.isVersionGreaterThanOrEqual("8.0", version)) {
                    return StorageSpaces;
                }
            } else if (computer.isMac()) {
                if (VersionUtils.isVersionGreaterThanOrEqual("10.7", version)) {
                    return CoreStorage;
                }
            } else if (computer.isLinux()) {
                if (VersionUtils.isVersionOfSeries("2.2", version) ||
                        VersionUtils.isVersionOfSeries("2.4", version)) {
                    return LogicalVolumeManager;
                } else if (VersionUtils.isVersionOfSeries("2.3", version)) {
                    return EnterpriseVolumeManagementSystem;
                }
            }

            return Unknown;
        }
    }

    /**
     * Calls the base init with false, then sets the privilege labels and display names for
     * computer records, marks the type as site-aware and resets initialEntryDate to the epoch.
     */
    protected void init() 
    {
        super.init(false);
        this.privilegeCreate = "Create Computers";
        this.privilegeRead = "Read Computers";
        this.privilegeUpdate = "Update Computers";
        this.privilegeDelete = "Delete Computers";
        this.humanReadableName = "Computer";
        this.humanReadableNamePlural = "Computers";
        this.siteAware = true;
        this.initialEntryDate = new GregorianCalendar();
        this.initialEntryDate.setTimeInMillis(0);
    }

    /**
     * Starts each new record with its own clones of the defined extension attributes, so values
     * set here never touch the shared definitions and setExtensionAttributeValueOnClient has slots
     * to fill.
     */
    public Computer()
    {
        this.extensionAttributes.addAll(ComputerExtensionAttributeHelper.getCloneOfComputerExtensionAttributes());
    }

    /**
     * ComputerShell(rs) reads the base columns first. Extension attribute slots are cloned only
     * with INCLUDE; otherwise the list stays empty and the value setters find nothing to update.
     * The stored management password is decrypted through PasswordService before it is kept.
     */
    public Computer(ResultSet rs, ComputerHelper.ExtensionAttrOptions extensionAttrsOpt) throws SQLException
    {
        super(rs);
        
        if (extensionAttrsOpt == ComputerHelper.ExtensionAttrOptions.INCLUDE) {
            this.extensionAttributes.addAll(ComputerExtensionAttributeHelper.getCloneOfComputerExtensionAttributes());
        }
        this.setInitialEntryDate(DateUtils.getGCFromEpoch(rs.getLong("initial_entry_date_epoch")));
        this.setPlatform(ComputerPlatform.fromString(rs.getString("platform")));
        this.setMacAddress(rs.getString("mac_address"));
        this.setAltMacAddress(rs.getString("alt_mac_address"));
        this.setIpAddress(rs.getString("last_ip"));
        this.setReportedIpAddress(rs.getString("last_reported_ip"));
        this.setDefaultDistributionPointID(rs.getInt("default_distribution_point_id"));
        this.setDefaultNetBootServerID(rs.getInt("default_netboot_server_id"));
        this.setDefaultSoftwareUpdateServerID(rs.getInt("default_software_update_server_id"));
        this.setBarCode1(rs.getString("bar_code_1"));
        this.setBarCode2(rs.getString("bar_code_2"));
        this.setUdid(rs.getString("udid"));
        this.setFileVault2EligibilityMessage(rs.getString("file_vault_2_eligibility_message"));
        this.setManagementUsername(rs.getString("management_username"));
        this.setManagementPassword(PasswordService.decrypt(rs.getString("management_password_encrypted")));
        this.setMdmAccessRights(rs.getInt("mdm_access_rights"));
        this.setPushMagic(rs.getString("push_magic"));
        this.setApnToken(rs.getString("apn_token"));
        this.setUserRemovedMDMProfile(rs.getInt("user_removed_mdm_profile") == 1 ? true : false);
        this.setInitialEntryDate(rs.getLong("initial_entry_date_epoch"));
        
        // getObject returns null when computers_denormalized.computer_id is SQL NULL; the summary
        // block is then skipped and its fields keep their defaults, such as -1 for reportID, RAM
        // and processor speed.
        if (rs.getObject("computers_denormalized.computer_id") != null) {
            this.setLastContactTime(rs.getLong("last_contact_time_epoch"));
            this.setReportID(rs.getInt("last_report_id"));
            this.setLastReportDate(rs.getLong("last_report_date_epoch"));
            this.setLastEnrolledDate(rs.getLong("last_enrolled_date_epoch"));
            this.setLastPatchUpdate(rs.getLong("last_patch_update_date_epoch"));
            this.setAssetTag(rs.getString("asset_tag"));
            this.setFileVault1Status(rs.getString("file_vault_1_status"));
            this.setFileVault1StatusPercent(rs.getInt("file_vault_1_status_percent"));
            this.setFileVault2Status(ComputerFileVault2Status.fromString(rs.getString("file_vault_2_status")));
            this.setFileVault2KeyType(FileVault2KeyType.fromString(rs.getString("file_vault_2_recovery_key_type")));
            // A NULL column reads as 0 through getInt, which findById turns into UNKNOWN.
            this.setFileVault2Verified(FileVault2ValidStatus.findById(rs.getInt("file_vault_2_recovery_key_valid")));
            this.setFileVault2InstitutionalKeyPresent(rs.getInt("file_vault_2_institutional_key_present") == 1 ? true : false);
            this.setFileVault2EligibilityMessage(rs.getString("file_vault_2_eligibility_message"));
            this.setDiskEncryptionConfiguration(rs.getString("disk_encryption_configuration"));
            this.setHardDriveSizeMB(rs.getLong("hard_drive_size_mb"));
            this.setLvmManagedBootPartition(rs.getInt("lvm_managed_boot_partition") == 1);
            this.setSmartStatus(rs.getString("smart_status"));
            this.setBootDrivePercentFull(rs.getInt("boot_drive_percent_full"));
            this.setBootDriveAvailableMB(rs.getLong("boot_drive_available_mb"));
            this.setNumberOfAvailbleUpdates(rs.getInt("number_of_available_updates"));
            this.setBleCapable(rs.getInt("ble_capable") == 1 ? true : false);
            this.setNicSpeed(rs.getString("nic_speed"));
            this.setMake(rs.getString("make"));
            this.setActiveDirectoryStatus(rs.getString("active_directory_status"));
            this.setServicePack(rs.getString("service_pack"));
            this.setProcessorSpeedMHZ(rs.getLong("processor_speed_mhz"));
            this.setProcessorType(rs.getString("processor_type"));
            this.setProcessorArchitecture(rs.getString("processor_architecture"));
            this.setTotalRamMB(rs.getLong("total_ram_mb"));
            this.setSmcVersion(rs.getString("smc_version"));
            this.setBootRom(rs.getString("boot_rom"));
            this.setOpticalDrive(rs.getString("optical_drive"));
            this.setDiskEncryptionConfiguration(rs.getString("disk_encryption_configuration"));
            this.setFileVault2KeyType(FileVault2KeyType.fromString(rs.getString("file_vault_2_recovery_key_type")));
            this.setProcessorCount(rs.getInt("processor_count"));
            this.setTotalCoreCount(rs.getInt("core_count"));
            this.setBatteryCapacity(rs.getInt("battery_capacity"));
            this.setOpenRamSlots(rs.getInt("open_ram_slots"));
            // PurchasingInformation reads its own columns from the same row.
            this.setPurchasingInformation(new PurchasingInformation(rs));
        }
    }

    /**
     * Each CRUD call builds a fresh ComputerHelper, so no helper state carries over between calls.
     */
    @Override
    public boolean create(Account user)
    {
        return new ComputerHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new ComputerHelper().read(this.getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new ComputerHelper().update(this, user);
    }

    @Override
    public boolean update(Account user, CRUDHelper.UpdateCriteria... criteria)
    {
        return new ComputerHelper().update(this, user, criteria);
    }
    
    /**
     * Builds the report for this record before the update is written.
     */
    public boolean updateWithReport(Account user)
    {
        ComputerHelper.createReport(this);
        return new ComputerHelper().update(this, user);
    }
    
    /**
     * Same order as updateWithReport, with the update narrowed by the OPERATING_SYSTEM criterion.
     */
    public boolean updateWithReportAndOS(Account user)
    {
        ComputerHelper.createReport(this);
        return new ComputerHelper().update(this, user, CRUDHelper.UpdateCriteria.OPERATING_SYSTEM);
    }

    @Override
    public boolean delete(Account user)
    {
        return new ComputerHelper().delete(this, user);
    }

    /**
     * Wraps the uploaded item in a FileAttachment, persists it with no acting account and links it
     * to this computer. It then copies the attachment's error text into the upload statistics.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {
        FileAttachment attachment = new FileAttachment(fileItem);

        FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
        fileAttachmentHelper.create(attachment, null);
        fileAttachmentHelper.assignAttachmentToObject(attachment, this);

        fileUploadInformation.setErrorMessage(attachment.getError());
    }

    @Override
    public int getReportID()
    {
        return reportID;
    }

    @Override
    public void setReportID(int reportID)
    {
        this.reportID = reportID;
    }

    @Override
    public int getLocationID()
    {
            return locationID;
    }

    @Override
    public void setLocationID(int locationID)
    {
            this.locationID = locationID;
    }

    public ComputerPlatform getPlatform()
    {
        return platform;
    }

    public void setPlatform(ComputerPlatform platform)
    {
        this.platform = platform;
    }

    public String getBarCode1()
    {
        return barCode1;
    }

    public void setBarCode1(String barCode1)
    {
        this.barCode1 = barCode1;
    }

    public String getBarCode2()
    {
        return barCode2;
    }

    public void setBarCode2(String barCode2)
    {
        this.barCode2 = barCode2;
    }

    public GregorianCalendar getInitialEntryDate()
    {
        return initialEntryDate;
    }

    /**
     * Builds a new calendar from the Date; a null Date makes setTime throw NullPointerException.
     */
    public void setInitialEntryDate(Date date)
    {
        this.initialEntryDate = new GregorianCalendar();
        initialEntryDate.setTime(date);
    }

    /**
     * Takes epoch milliseconds; a null Long throws NullPointerException when it is unboxed for
     * setTimeInMillis.
     */
    public void setInitialEntryDate(Long millis)
    {
        this.initialEntryDate = new GregorianCalendar();
        initialEntryDate.setTimeInMillis(millis);
    }

    /**
     * Keeps the caller's calendar itself, so later changes to that object also change this
     * record's date.
     */
    public void setInitialEntryDate(GregorianCalendar initialEntryDate)
    {
            this.initialEntryDate = initialEntryDate;
    }

    public int getReportTimeToGenerate()
    {
        return reportTimeToGenerate;
    }

    public void setReportTimeToGenerate(int reportTimeToGenerate)
    {
        this.reportTimeToGenerate = reportTimeToGenerate;
    }

    /**
     * Gives "Managed by " plus the management username when isManaged holds, otherwise
     * "Unmanaged".
     */
    public String getManagedDisplay()
    {
        if (this.isManaged()) {
            return "Managed by " + getManagementUsername();
        } else {
            return "Unmanaged";
        }
    }

    public List<MobileDeviceManagementCommand> getManagementCommands()
    {
        return managementCommands;
    }

    /**
     * Gets pending commands
     */
    public List<MobileDeviceManagementCommand> getPendingCommands()
    {
        return pendingCommands;
    }

    public void setPendingCommands(List<MobileDeviceManagementCommand> pendingCommands)
    {
        this.pendingCommands = pendingCommands;
    }

    /**
     * Replaces the list instead of clearing it, so a list obtained before the call keeps its
     * commands.
     */
    public void clearPendingCommands()
    {
        pendingCommands = new ArrayList<MobileDeviceManagementCommand>();
    }

    public void addPendingCommand(MobileDeviceManagementCommand c)
    {
        pendingCommands.add(c);
    }

    /**
     * Gets failed commands
     */
    public List<MobileDeviceManagementCommand> getFailedCommands()
    {
        return failedCommands;
    }

    public void setFailedCommands(List<MobileDeviceManagementCommand> failedCommands)
    {
        this.failedCommands = failedCommands;
    }

    /**
     * Same replacement behaviour as clearPendingCommands.
     */
    public void clearFailedCommands()
    {
        failedCommands = new ArrayList<MobileDeviceManagementCommand>();
    }

    public void addFailedCommand(MobileDeviceManagementCommand c)
    {
        failedCommands.add(c);
    }

    @Override
    public PurchasingInformation getPurchasingInformation()
    {
        return purchasingInformation;
    }

    @Override
    public void setPurchasingInformation(PurchasingInformation purchasingInformation)
    {
        this.purchasingInformation = purchasingInformation;
    }

    public String getMake()
    {
        return make;
    }

    public void setMake(String make)
    {
        this.make = make;
    }

    public String getNicSpeed()
    {
        return nicSpeed;
    }

    public void setNicSpeed(String nicSpeed)
    {
            this.nicSpeed = nicSpeed;
    }

    public String getOpticalDrive()
    {
        return opticalDrive;
    }

    public void setOpticalDrive(String opticalDrive)
    {
            this.opticalDrive = opticalDrive;
    }


    public String getBootRom()
    {
        return bootRom;
    }

    public void setBootRom(String bootRom)
    {
        this.bootRom = bootRom;
    }

    public long getBusSpeedMHZ()
    {
        return busSpeedMHZ;
    }

    public void setBusSpeedMHZ(long busSpeedMHZ)
    {
        this.busSpeedMHZ = busSpeedMHZ;
    }

    public int getProcessorCount()
    {
        return processorCount;
    }

    public void setProcessorCount(int processorCount)
    {
        this.processorCount = processorCount;
    }

    public int getTotalCoreCount()
    {
        return totalCoreCount;
    }

    /**
     * Taking Integer lets a caller pass null to keep -1; the ResultSet constructor passes getInt,
     * which yields 0 for a NULL column, so that path stores 0.
     */
    public void setTotalCoreCount(Integer coreCount)
    {
        int coreCountValue = -1; //default is -1
        
        if (coreCount != null) { // null keeps the default
            coreCountValue = coreCount;
        }
        
        this.totalCoreCount = coreCountValue;
    }

    public long getProcessorSpeedMHZ()
    {
        return processorSpeedMHZ;
    }

    public void setProcessorSpeedMHZ(long processorSpeedMHZ)
    {
        this.processorSpeedMHZ = processorSpeedMHZ;
    }

    public String getProcessorType()
    {
        return processorType;
    }

    public void setProcessorType(String processorType)
    {
        this.processorType = processorType;
    }

    public String getProcessorArchitecture()
    {
        return processorArchitecture;
    }

    public void setProcessorArchitecture(String processorArchitecture)
    {
        this.processorArchitecture = processorArchitecture;
    }

    public long getTotalRamMB()
    {
        return totalRamMB;
    }

    public void setTotalRamMB(long totalRamMB)
    {
        this.totalRamMB = totalRamMB;
    }

    public int getOpenRamSlots()
    {
        return this.openRamSlots;
    }

    public void setOpenRamSlots(int openRamSlots)
    {
        this.openRamSlots = openRamSlots;
    }

    public String getSmcVersion()
    {
        return smcVersion;
    }

    public void setSmcVersion(String smcVersion)
    {
        this.smcVersion = smcVersion;
    }

    public int getBatteryCapacity()
    {
        return batteryCapacity;
    }

    /**
     * A capacity of 0 or less shows "N/A"; 87 shows "87%".
     */
    public String getBatteryCapacityDisplay()
    {
        if (batteryCapacity <= 0)
            return "N/A";
        else
            return "" + batteryCapacity + "%";
    }

    public void setBatteryCapacity(int batteryCapacity)
    {
        this.batteryCapacity = batteryCapacity;
    }

    public int getCacheSizeKB()
    {
        return cacheSizeKB;
    }

    public void setCacheSizeKB(int cacheSizeKB)
    {
        this.cacheSizeKB = cacheSizeKB;
    }

    public String getOperatingSystemName()
    {
        return operatingSystemName;
    }

    public void setOperatingSystemName(String operatingSystemName)
    {
        this.operatingSystemName = operatingSystemName;
    }

    public String getServicePack()
    {
        return this.servicePack;
    }

    public void setServicePack(String servicePack)
    {
        this.servicePack = servicePack;
    }

    public boolean isMasterPasswordSet()
    {
        return masterPasswordSet;
    }

    public void setMasterPasswordSet(boolean masterPasswordSet)
    {
        this.masterPasswordSet = masterPasswordSet;
    }

    public String getFileVault1Status()
    {
        return this.fileVault1Status;
    }

    public void setFileVault1Status(String fileVault1Status)
    {
        this.fileVault1Status = fileVault1Status;
    }

    public int getFileVault1StatusPercent()
    {
        return this.fileVault1StatusPercent;
    }

    public void setFileVault1StatusPercent(int fileVault1StatusPercent)
    {
        this.fileVault1StatusPercent = fileVault1StatusPercent;
    }

    public int getNumberOfAvailbleUpdates()
    {
        return numberOfAvailbleUpdates;
    }

    public void setNumberOfAvailbleUpdates(int numberOfAvailbleUpdates)
    {
        this.numberOfAvailbleUpdates = numberOfAvailbleUpdates;
    }

    public String getActiveDirectoryStatus()
    {
        return activeDirectoryStatus;
    }

    public void setActiveDirectoryStatus(String activeDirectoryStatus)
    {
        this.activeDirectoryStatus = activeDirectoryStatus;
    }

    public ComputerFileVault2Status getFileVault2Status()
    {
        return this.fileVault2Status;
    }

    public void setFileVault2Status(ComputerFileVault2Status fileVault2Status)
    {
        this.fileVault2Status = fileVault2Status;
    }

    /**
     * set_filevault2_users swaps in a new list, so a list obtained before that call keeps the old
     * names.
     */
    public List<String> getFileVault2Users()
    {
        return fileVault2Users;
    }

    public void setFileVault2Users(List<String> users)
    {
        this.fileVault2Users = users;
    }

    public FileVault2KeyType getFileVault2KeyType()
    {
        return fileVault2KeyType;
    }

    public void setFileVault2KeyType(FileVault2KeyType fileVault2KeyType)
    {
        this.fileVault2KeyType = fileVault2KeyType;
    }

    public FileVault2ValidStatus getFileVault2Verified()
    {
        return fileVault2ValidStatus;
    }

    public void setFileVault2Verified(FileVault2ValidStatus fileVault2ValidStatus)
    {
        this.fileVault2ValidStatus = fileVault2ValidStatus;
    }

    public boolean isFileVault2InstitutionalKeyPresent()
    {
        return this.fileVault2InstitutionalKeyPresent;
    }

    public void setFileVault2InstitutionalKeyPresent(boolean fileVault2InstitutionalKeyPresent)
    {
        this.fileVault2InstitutionalKeyPresent = fileVault2InstitutionalKeyPresent;
    }

    /**
     * Shows N/A when VersionUtils.isVersionLessThan holds for the OS version against 10.9.0;
     * otherwise shows Present or Not Present from the stored flag.
     */
    public String getFileVault2InstitutionalKeyPresentMessage()
    {
        if (VersionUtils.isVersionLessThan("10.9.0", this.getOperatingSystemVersion())) {
            return "N/A";
        } else {
            return this.isFileVault2InstitutionalKeyPresent() ? "Present" : "Not Present";
        }
    }

    public String getFileVault2EligibilityMessage()
    {
        return this.fileVault2EligibilityMessage;
    }

    public void setFileVault2EligibilityMessage(String fileVault2EligibilityMessage)
    {
        this.fileVault2EligibilityMessage = fileVault2EligibilityMessage;
    }


    public String getDiskEncryptionConfiguration()
    {
        return this.diskEncryptionConfiguration;
    }

    public void setDiskEncryptionConfiguration(String diskEncryptionConfiguration)
    {
        this.diskEncryptionConfiguration = diskEncryptionConfiguration;
    }

    public String getSmartStatus()
    {
        return smartStatus;
    }

    public void setSmartStatus(String smartStatus)
    {
        this.smartStatus = smartStatus;
    }

    public LogicalVolumeManager getLvm()
    {
        return this.lvm;
    }

    public void setLvm(LogicalVolumeManager lvm)
    {
        this.lvm = lvm;
    }

    public boolean isLvmManagedBootPartition()
    {
        return isLvmManagedBootPartition;
    }

    /**
     * Returns text for display, "Yes" or "No", despite the boolean-style name.
     */
    public String isLvmManagedBootPartitionDisplay()
    {        
        return isLvmManagedBootPartition()?"Yes":"No";
    }

    public void setLvmManagedBootPartition(boolean isLogicalBootVolume)
    {
        this.isLvmManagedBootPartition = isLogicalBootVolume;
    }

    public int getBootDrivePercentFull()
    {
        return bootDrivePercentFull;
    }

    public void setBootDrivePercentFull(int bootDrivePercentFull)
    {
        this.bootDrivePercentFull = bootDrivePercentFull;
    }

    public List<ComputerApplication> getApplications()
    {
        return applications;
    }

    /**
     * Return a list of Applications.
     * @param removeSuppressed If true, perform any necessary filtering on the
     * list of applications prior to returning it.
     */
    public List<ComputerApplication> getApplications(boolean removeSuppressed)
    {
        if (!removeSuppressed) {
            return applications;
        } else {
            // Each licensed software title marked for removal filters the output of the one before
            // it, so the filters chain in licensedSoftware order; with none marked, the live
            // applications list itself is returned.
            List<ComputerApplication> output = getApplications();
            for (LicensedSoftware ls : this.licensedSoftware) {
                if (ls.isRemoveTitlesFromReports()) {
                    output = ls.cleanTitles(output);
                }
            }
            return output;
        }
    }

    public List<InstalledApplication> getPendingApplications()
    {
        return this.pendingApplications;
    }

    public void addPendingApplication(InstalledApplication app)
    {
        pendingApplications.add(app);
    }

    public List<InstalledApplication> getFailedApplications()
    {
        return this.failedApplications;
    }

    public void addFailedApplication(InstalledApplication app)
    {
        failedApplications.add(app);
    }

    public List<ComputerFont> getFonts()
    {
        return fonts;
    }
    
    /**
     * Same chaining as getApplications(boolean): each title marked for removal filters the
     * previous output, and with none marked the live fonts list comes back.
     */
    public List<ComputerFont> getFonts(boolean removedSuppredded)
    {
        if (!removedSuppredded) {
            return getFonts();
        } else {
            List<ComputerFont> output = getFonts();
            for (LicensedSoftware ls : this.licensedSoftware) {
                if (ls.isRemoveTitlesFromReports()) {
                    output = ls.cleanTitles(output);
                }
            }
            return output;
        }
    }

    public List<ComputerPlugin> getPlugins()
    {
        return plugins;
    }
    
    /**
     * Return a list of plugins.
     * @param removedSuppredded If true, perform any necessary filtering on the
     * list of plugins prior to returning it.
     */
    public List<ComputerPlugin> getPlugins(boolean removedSuppredded)
    {
        if (!removedSuppredded) {
            return getPlugins();
        } else {
            // Filters chain in licensedSoftware order; with no title marked, the live plugins list
            // is returned.
            List<ComputerPlugin> output = getPlugins();
            for (LicensedSoftware ls : this.licensedSoftware) {
                if (ls.isRemoveTitlesFromReports()) {
                    output = ls.cleanTitles(output);
                }
            }
            return output;
        }
    }


    public List<SoftwareIdentificationTag> getSoftwareIdentificationTags()
    {
        return softwareIdentificationTags;
    }

    public List<ComputerExtensionAttribute> getExtensionAttributes()
    {
        return extensionAttributes;
    }

    /**
     * Returns the client value of the first attribute whose name matches ignoring case. When
     * nothing matches, or eaName is null, it returns a single space; it returns null only when the
     * list itself is null.
     */
    public String getExtensionAttributeLookup(String eaName)
    {
        String s = " ";
    	
    	if (this.extensionAttributes==null) {
            return null;
    	}
        
    	Iterator<ComputerExtensionAttribute> iter = extensionAttributes.iterator();
    	while(iter.hasNext()) {
    		ComputerExtensionAttribute ea = iter.next();
            if (ea.getName().equalsIgnoreCase(eaName)) {
    			s = ea.getValueOnClient();
                        break;
    		}
    	}
    	return s;
    }

    /**
     * Copies value_on_client onto every attribute carrying the row's extension_attribute_id. When
     * no slot has that ID, for instance after a ResultSet construction without INCLUDE, the value
     * is dropped.
     */
    public void setExtensionAttributeValueOnClient(ResultSet rs) throws SQLException
    {
        int extensionAttributeID = rs.getInt("extension_attribute_id");
        String value = rs.getString("value_on_client");

        for (ComputerExtensionAttribute ea : this.extensionAttributes) {
            if (ea.getID() == extensionAttributeID) {
                ea.setValueOnClient(value);
            }
        }
    }

    /**
     * Same matching as the ResultSet overload, for callers that already hold the ID and the value.
     */
    public void setExtensionAttributeValueOnClient(int extensionAttributeID, String value)
    {
        for (ComputerExtensionAttribute ea : this.extensionAttributes) {
            if (ea.getID() == extensionAttributeID) {
                ea.setValueOnClient(value);
            }
        }
    }

    /**
     * Builds a new list, matching the display section ignoring case, so changes to the result do
     * not alter this record's list.
     */
    public List<ComputerExtensionAttribute> getExtensionAttributesForSection(String section)
    {
        List<ComputerExtensionAttribute> extensionAttributesForSection = new ArrayList<ComputerExtensionAttribute>();

        for (ComputerExtensionAttribute ea : this.extensionAttributes) {
            if (ea.getDisplayInSection().equalsIgnoreCase(section)) {
                extensionAttributesForSection.add(ea);
            }
        }

        return extensionAttributesForSection;
    }

    public List<HardDrive> getDisks()
    {
        return disks;
    }

    /**
     * Counts every partition on every disk and treats the ENCRYPTED, ENCRYPTING, OPTIMIZING and
     * ENCRYPTINGPAUSED states as encrypted. Two disks holding one ENCRYPTED, one ENCRYPTING and
     * one DECRYPTED partition give "2 of 3 Partitions Encrypted". This reads FileVault2State,
     * whereas calculateDenormalizedData reads the FileVault2Status string, so the two summaries
     * can disagree.
     */
    public String getStorageDisplay()
    {
        int partitions = 0;
        int encrypted = 0;
        for (HardDrive d : this.getDisks()) 
        {
            for (HardDrivePartition p : d.getPartitions()) 
            {
                partitions++;
                if(p.getFileVault2State() == FileVault2State.ENCRYPTED || 
                        p.getFileVault2State() == FileVault2State.ENCRYPTING || 
                        p.getFileVault2State() == FileVault2State.OPTIMIZING ||
                        p.getFileVault2State() == FileVault2State.ENCRYPTINGPAUSED) {
                    encrypted++;
                }
            }
        }
        return encrypted + " of " + partitions + " Partitions Encrypted";
    }

    /**
     * A null list is ignored, and addDisk skips null entries.
     */
    public void addAllDisks(List<HardDrive> disks) {
        if (disks != null) {
            for (HardDrive hardDrive : disks) {
                addDisk(hardDrive);
            }
        }
    }

    /**
     * Registers the disk in both the list and the device-entry index. A second disk with the same
     * entry stays in the list but replaces the first in the index, so later partitions attach to
     * the newer one.
     */
    public void addDisk(HardDrive hdd) {
        if (hdd != null) {
            disks.add(hdd);
            disksByDiskID.put(hdd.getDevEntry(), hdd);            
        }
    }

    /**
     * A null collection is ignored; each partition's parent disk has to be added already, or that
     * partition is lost.
     */
    public void addPartitions(Collection<HardDrivePartition> hdps) {
        if (hdps != null) {
            for (HardDrivePartition hdp : hdps) {
                addPartition(hdp);
            }
        }
    }

    /**
     * Attaches the partition to the indexed disk whose device entry equals the partition's parent
     * entry. A partition with no registered parent is dropped without notice, so disks must be
     * added through addDisk first.
     */
    public void addPartition(HardDrivePartition partition) {
        if (partition != null && disksByDiskID.containsKey(partition.getParentDevEntry())) {
            disksByDiskID.get(partition.getParentDevEntry()).getPartitions().add(partition);
        }
    }

    public List<Peripheral> getPeripherals() {
        return this.peripherals;
    }

    public void setPeripherals(List<Peripheral> objects) {
        this.peripherals = objects;
    }

    public List<MobileDevice> getSyncedMobileDevices() {
        return syncedMobileDevices;
    }

    public List<LicensedSoftware> getLicensedSoftware()
    {
        return this.licensedSoftware;
    }

    public List<ComputerInstalledCertificate> getCertificates()
    {
        return this.certificates;
    }

    public void setComputerGroups(List<ComputerGroup> computerGroups)
    {
        this.computerGroups = computerGroups;
    }
    public List<ComputerGroup> getComputerGroups()
    {
        return this.computerGroups;
    }

    /**
     * Stamps the current id onto packageReceipts only, so call it once the id is known. Receipts
     * that live only in the typed sublists are not stamped.
     */
    public void updatePackageReceiptsWithComputerId()
    {
        for (PackageReceipt pr : this.packageReceipts) {
            pr.setComputerId(this.id);
        }
    }

    /**
     * Adds through addPackageReceipt so the typed sublists stay in step; a null collection throws
     * NullPointerException in the loop.
     */
    public void addPackageReceipts(Collection<PackageReceipt> packageReceipts)
    {
        for (PackageReceipt packageReceipt : packageReceipts) {
            this.addPackageReceipt(packageReceipt);
        }
    }

    /**
     * Always appends to packageReceipts, then files the receipt into at most one typed sublist by
     * a case-insensitive match on its type. Other types appear only in the full list.
     */
    public void addPackageReceipt(PackageReceipt pr)
    {
        this.packageReceipts.add(pr);
        if (pr.getType().equalsIgnoreCase("Apple")) {
            this.applePackageReceipts.add(pr);
        } else if (pr.getType().equalsIgnoreCase("jamf")) {
            this.jamfPackageReceipts.add(pr);
        }
    }

    public List<PackageReceipt> getPackageReceipts()
    {
        return packageReceipts;
    }

    public List<PackageReceipt> getApplePackageReceipts()
    {
        return this.applePackageReceipts;
    }

    public List<PackageReceipt> getJAMFPackageReceipts()
    {
        return this.jamfPackageReceipts;
    }

    /**
     * set_cached_by_casper clears and refills this list.
     */
    public List<com.pelreren.jss.objects.packages.Package> getCachedPackages()
    {
        return cachedPackages;
    }

    /**
     * Stamps the current id onto each listed software update, like
     * updatePackageReceiptsWithComputerId does for receipts.
     */
    public void setSoftwareUpdatesComputerId()
    {
        for (SoftwareUpdate softwareUpdate : this.softwareUpdates) {
            softwareUpdate.setComputerId(this.id);
        }
    }

    public void addSoftwareUpdates(Collection<SoftwareUpdate> softwareUpdates)
    {
        for (SoftwareUpdate softwareUpdate : softwareUpdates) {
            this.addSoftwareUpdate(softwareUpdate);
        }
    }

    public void addSoftwareUpdate(SoftwareUpdate softwareUpdate)
    {
        this.softwareUpdates.add(softwareUpdate);
    }

    public List<SoftwareUpdate> getSoftwareUpdates()
    {
        return this.softwareUpdates;
    }

    public List<LocalUserAccount> getLocalUserAccounts()
    {
        return localUserAccounts;
    }

    /**
     * Numeric user IDs of 500 or more qualify, and so do IDs that fail to parse, including null or
     * " 501" with a space. Together with the below-500 method, each account lands in exactly one
     * of the two lists: "501" here, "0" there, "abc" here.
     */
    public List<LocalUserAccount> getLocalUserAccountsAbove500()
    {
        List<Computer.LocalUserAccount> matches = new ArrayList<Computer.LocalUserAccount>();

        for (LocalUserAccount account : this.localUserAccounts) {
            try {
                if (Integer.parseInt(account.getUserID()) >= 500) {
                    matches.add(account);
                }
            } catch (Exception e) {
                matches.add(account);
            }
        }

        return matches;
    }

    /**
     * Takes only IDs that parse and are under 500; unparsable IDs are left to the other list.
     */
    public List<LocalUserAccount> getLocalUserAccountsBelow500()
    {
        List<Computer.LocalUserAccount> matches = new ArrayList<Computer.LocalUserAccount>();

        for (LocalUserAccount account : this.localUserAccounts) {
            try {
                if (Integer.parseInt(account.getUserID()) < 500) {
                    matches.add(account);
                }
            } catch (Exception e) {
            }
        }

        return matches;
    }

    public List<Printer> getPrinters()
    {
        return printers;
    }

    /**
     * Stamps the current id onto each running service entry.
     */
    public void setRunningServicesComputerId()
    {
        for (RunningService runningService : this.runningServices) {
            runningService.setComputerId(this.id);
        }
    }

    public List<RunningService> getRunningServices()
    {
        return runningServices;
    }

    public List<FileAttachment> getAttachments()
    {
        return this.attachments;
    }

    public void setHardDriveSizeMB(long hardDriveSizeMB)
    {
        this.hardDriveSizeMB = hardDriveSizeMB;
    }

    public long getHardDriveSizeMB()
    {
        return this.hardDriveSizeMB;
    }

    public long getBootDriveAvailableMB()
    {
        return bootDriveAvailableMB;
    }

    public void setBootDriveAvailableMB(long bootDriveAvailableMB)
    {
        this.bootDriveAvailableMB = bootDriveAvailableMB;
    }

    /**
     * Passes null, which asks for every profile because a blank username skips filtering.
     */
    @Override
    public List<OSXInstalledConfigurationProfile> getInstalledConfigurationProfiles()
    {
        return getOSXInstalledConfigurationProfiles(null);
    }
    
    public List<OSXInstalledConfigurationProfile> getInstalledConfigurationProfiles(String username)
    {
        return getOSXInstalledConfigurationProfiles(username);
    }

    /**
     * Get list of installed profiles for the specified username.
     * @param username A username or blank string. If blank, the full list of profiles is returned, otherwise,
     * only the profiles for the specific username are provided.
     */
    public List<OSXInstalledConfigurationProfile> getOSXInstalledConfigurationProfiles(String username)
    {
        // The unfiltered case returns the live list. The filtered case builds a new list whose
        // usernames match ignoring case, so edits to that list do not reach this record.
        if (StringUtils.isBlank(username)) {
            return installedConfigurationProfiles;
        }

        List<OSXInstalledConfigurationProfile> output = new LinkedList<>();
        for (OSXInstalledConfigurationProfile profile : this.installedConfigurationProfiles) {
            if (profile.getUsername().equalsIgnoreCase(username)) {
                output.add(profile);
            }
        }

        return output;
    }

    public void setOSXInstalledConfigurationProfiles(List<OSXInstalledConfigurationProfile> installedConfigurationProfiles)
    {
        this.installedConfigurationProfiles = installedConfigurationProfiles;
    }

    public List<ApplicationUsage> getApplicationUsageLogs()
    {
        return applicationUsageLogs;
    }

    /**
     * Returns the distinct log dates in first-seen order, deduplicated by millisecond value. The
     * calendars returned are the logs' own objects, so they match exactly in
     * getApplicationUsageLogsForDate.
     */
    public List<GregorianCalendar> getApplicationUsageLogDates()
    {
        List<GregorianCalendar> dates = new ArrayList<GregorianCalendar>();
        Set<Long> epochs = new HashSet<Long>();
        for (ApplicationUsage log : this.applicationUsageLogs) {
            if (!epochs.contains(log.getLogDate().getTimeInMillis())) {
                dates.add(log.getLogDate());
                epochs.add(log.getLogDate().getTimeInMillis());
            }
        }
        return dates;
    }

    /**
     * A compareTo result of 0 means the same instant to the millisecond, so only logs stamped with
     * exactly that time are returned.
     */
    public List<ApplicationUsage> getApplicationUsageLogsForDate(GregorianCalendar date)
    {
        List<ApplicationUsage> logs = new ArrayList<ApplicationUsage>();
        for (ApplicationUsage log : this.applicationUsageLogs) {
            if (log.getLogDate().compareTo(date) == 0) {
                logs.add(log);
            }
        }
        return logs;
    }

    /**
     * Builds chart values from foreground minutes. The first six logs each give a value; all logs
     * from the seventh on are summed into one extra value, added only when that sum is above 0.
     * Minutes 10, 20, 30, 40, 50, 60, 5, 7 give "[10, 20, 30, 40, 50, 60, 12]". The counter is
     * incremented before the test, so the seventh log already goes into the sum.
     */
    public String getValuesForUsageLogs(List<ApplicationUsage> logs)
    {
        List<Integer> values = new ArrayList<Integer>();
        int i = 0;
        int seventh = 0;
        for (ApplicationUsage log : logs) {
            if (++i >= 7) {
                seventh += log.getMinutesForeground();
            } else {
                values.add(log.getMinutesForeground());
            }
        }

        if (seventh > 0) {
            values.add(seventh);
        }

        return values.toString();
    }

    /**
     * Gives one label per log, with no grouping after the sixth, so for more than six logs it has
     * more entries than getValuesForUsageLogs. Each name is HTML-encoded before the display time
     * from DateUtils.minutesToDisplayTime is added, and the label is wrapped in single quotes,
     * giving "'Editor (t)'" for a name Editor and time text t.
     */
    public String getLabelsForUsageLogs(List<ApplicationUsage> logs)
    {
        List<String> values = new ArrayList<String>();
        for (ApplicationUsage log : logs) {
            String value = HTMLEncoding.encodeHTML(log.getApplicationName());
            value += " (" + DateUtils.minutesToDisplayTime(log.getMinutesForeground()) + ")";
            values.add("'" + value + "'");
        }
        return values.toString();
    }

    public List<UsageEvent> getComputerUsageLogs()
    {
        return computerUsageLogs;
    }

    public void setApplicationUsageLogs(List<ApplicationUsage> applicationUsageLogs)
    {
        this.applicationUsageLogs = applicationUsageLogs;
    }

    public List<PolicyHistory> getPolicyLogs()
    {
        return policyLogs;
    }

    public List<PolicyHistory> getCasperRemoteLogs()
    {
        return casperRemoteLogs;
    }

    public List<Log> getScreenSharingLogs()
    {
        return this.screenSharingLogs;
    }

    public List<Log> getImagingLogs()
    {
        return this.imagingLogs;
    }

    public List<Log> getSelfHealingLogs()
    {
        return this.selfHealingLogs;
    }

    public List<HardwareReport> getHardwareReports()
    {
        return this.hardwareReports;
    }

    public List<SoftwareReport> getSoftwareReports()
    {
        return softwareReports;
    }

    public List<FontReport> getFontReports()
    {
        return fontReports;
    }

    public List<PluginReport> getPluginReports()
    {
        return pluginReports;
    }

    /**
     * The live map, iterated newest date first.
     */
    public Map<GregorianCalendar, LocationInformation> getLocationHistory()
    {
        return locationHistory;
    }

    /**
     * Merges hardware, software, font and plugin reports in that order and keeps each distinct
     * timestamp once, in first-seen order.
     */
    public List<GregorianCalendar> getHardwareSoftwareReportDates()
    {
        List<GregorianCalendar> dates = new ArrayList<GregorianCalendar>();
        Set<Long> epochs = new HashSet<Long>();
        List<Report> reports = new ArrayList<Report>();
        reports.addAll(hardwareReports);
        reports.addAll(softwareReports);
        reports.addAll(fontReports);
        reports.addAll(pluginReports);
        for (Report report : reports) {
            if (!epochs.contains(report.getDate().getTimeInMillis())) {
                dates.add(report.getDate());
                epochs.add(report.getDate().getTimeInMillis());
            }
        }
        return dates;
    }

    /**
     * Returns reports of all four kinds whose date is the same instant as the given one.
     */
    public List<Report> getHardwareSoftwareReportsForDate(GregorianCalendar date)
    {
        List<Report> result = new ArrayList<Report>();
        List<Report> reports = new ArrayList<Report>();
        reports.addAll(hardwareReports);
        reports.addAll(softwareReports);
        reports.addAll(fontReports);
        reports.addAll(pluginReports);
        for (Report report : reports) {
            if (report.getDate().compareTo(date) == 0) {
                result.add(report);
            }
        }
        return result;
    }

    public List<ComputerHTMLResponse.SearchResultCategory> getSearchResults()
    {
        return searchResults;
    }

    public DiskEncryption getDiskEncryption()
    {
        return diskEncryption;
    }

    public void setDiskEncryption(DiskEncryption diskEncryption)
    {
        this.diskEncryption = diskEncryption;
    }

    /**
     * method for calculating stuff that isn't directly reported from the client
     */
    public void calculateDenormalizedData()
    {
        jamfLog.debug("Calculating object...");
        // With no disks, drive size and boot fullness drop to 0. With disks, they change only if a
        // boot partition is found below; otherwise the earlier values stay.
        if (this.disks.isEmpty()) {
            this.setHardDriveSizeMB(0);
            this.setBootDrivePercentFull(0);
        }

        // Counts accounts with either FileVault flag set: 3 of 4 accounts gives "3/4".
        int fileVaultUsers = 0;
        for (LocalUserAccount user : this.localUserAccounts) {
            if (user.isFileVault1Enabled() || user.isFileVault2Enabled()) {
                fileVaultUsers++;
            }
        }
        this.fileVault1Status = fileVaultUsers + "/" + this.localUserAccounts.size();

        // Parses the ratio just built back into a rounded percentage. "3/4" gives 75 and "1/3"
        // gives 33, from 33.3 rounded. "0/0" leaves 0, because a zero denominator skips the
        // division. A parse failure also stores 0.
        long fv1Percent = 0;
        try {
            int pos = this.fileVault1Status.indexOf("/");
            if (pos != -1) {
                int first = Integer.parseInt(this.fileVault1Status.substring(0, pos));
                int second = Integer.parseInt(this.fileVault1Status.substring(pos + 1));
                if (second != 0) {
                    fv1Percent = Math.round(((double) first / (double) second) * 100);
                }
            }
            this.setFileVault1StatusPercent((int) fv1Percent);
        } catch (Exception e) {
            this.setFileVault1StatusPercent(0);
        }

        this.numberOfAvailbleUpdates = this.softwareUpdates.size();
        // Encrypted partitions are counted against eligible ones; the boot partition is tracked
        // apart because it can sit on a disk that is not eligible.
        int encryptedPartitions = 0;
        int eligiblePartitions = 0;
        boolean hasPartitions = false;
        boolean bootEncrypted = false;
        for (HardDrive disk : this.getDisks()) {
            for (HardDrivePartition partition : disk.getPartitions()) {
                hasPartitions = true;
                // Partitions whose type equals PartitionType.BOOT.value() supply the boot drive
                // figures; with several boot partitions, the last one visited wins.
                if (partition.getPartitionType().equals(PartitionType.BOOT.value())) {
                    this.setBootDrivePercentFull(partition.getPercentUsed());
                    this.setHardDriveSizeMB(disk.getSizeMB());
                    if (partition.getFileVault2Status().equals(FileVault2Status.ENCRYPTED.getName())) {
                        bootEncrypted = true;
                        // An encrypted boot partition on an eligible disk is counted by the block
                        // below. It is counted here only when its disk is not eligible, which
                        // keeps it from being counted twice.
                        if (!disk.getType().equalsIgnoreCase("NO")) {
                            encryptedPartitions++;
                        }
                    }
                }

                // Only partitions on disks whose type equals "NO", ignoring case, are eligible.
                if (disk.getType().equalsIgnoreCase("NO")) {
                    eligiblePartitions++;
                    if (partition.getFileVault2Status().equals(FileVault2Status.ENCRYPTED.getName())) {
                        encryptedPartitions++;
                    }
                }
            }
        }

        // Walks the disks in order, skips empty SMART texts and copies each non-empty one,
        // stopping at the first that is not "Verified". Disks reporting "", "Verified", "Failing",
        // "Verified" leave "Failing". When every text is empty, the previous status is kept.
        for (HardDrive disk : this.getDisks()) {
            if (disk.getSmartStatus().isEmpty()) {
                continue;
            }

            this.setSmartStatus(disk.getSmartStatus());

            if (!disk.getSmartStatus().equals("Verified")) {
                break;
            }
        }

        // Order matters: no partitions gives NOT_APPLICABLE, zero encrypted gives NOT_ENCRYPTED,
        // and equal counts give ALL_ENCRYPTED before the boot-only test runs. With 2 eligible and
        // 2 encrypted the result is ALL_ENCRYPTED. An encrypted boot partition on an ineligible
        // disk, with 3 eligible partitions none encrypted, counts 1 and gives BOOT_ENCRYPTED. One
        // encrypted boot partition that is also the only eligible one meets the equality first and
        // gives ALL_ENCRYPTED.
        if (!hasPartitions) {
            this.setFileVault2Status(ComputerFileVault2Status.NOT_APPLICABLE);
        } else if (encryptedPartitions == 0) {
            this.setFileVault2Status(ComputerFileVault2Status.NOT_ENCRYPTED);
        } else if (encryptedPartitions == eligiblePartitions) {
            this.setFileVault2Status(ComputerFileVault2Status.ALL_ENCRYPTED);
        } else if (encryptedPartitions == 1 && bootEncrypted) {
            this.setFileVault2Status(ComputerFileVault2Status.BOOT_ENCRYPTED);
        } else {
            this.setFileVault2Status(ComputerFileVault2Status.SOME_ENCRYPTED);
        }

        // Uses the first key ID only. It reads that key with no acting account and then the disk
        // encryption configuration the key points to. With no key, the key type and configuration
        // name are left as they were.
        List<Integer> fv2Ids = FileVault2ComputerKeyHelper.getFileVault2ComputerKeyIDs(this);
        DiskEncryption de = null;
        FileVault2ComputerKey fv2Key = null;
        if (!fv2Ids.isEmpty()) {
            fv2Key = new FileVault2ComputerKey();
            fv2Key.setID(fv2Ids.get(0));
            fv2Key = fv2Key.read(null);
            de = DiskEncryptionHelper.getDiskEncryptionByID(fv2Key.getFileVault2Id());
        }
        if (de != null && fv2Key != null) {
            // An individual key counts when its text is non-null and non-empty, and an
            // institutional key when the certificate ID is above 0; with neither, the key type
            // becomes null.
            boolean hasIndividual = fv2Key.getIndividualKey() != null && !fv2Key.getIndividualKey().isEmpty();
            boolean hasInstitutional = fv2Key.getFileVault2CertificateId() > 0;

            if (hasIndividual && hasInstitutional) {
                this.setFileVault2KeyType(FileVault2KeyType.BOTH);
            } else if (hasIndividual) {
                this.setFileVault2KeyType(FileVault2KeyType.INDIVIDUAL);
            } else if (hasInstitutional) {
                this.setFileVault2KeyType(FileVault2KeyType.INSTITUTIONAL);
            } else {
                this.setFileVault2KeyType(null);
            }

            // The configuration name comes from the DiskEncryption record and replaces any value
            // set earlier, including one from set_hardware.
            this.setDiskEncryptionConfiguration(de.getName());
        }

        // Ensure the computer has credentials and is a Mac prior to setting the
        // managed state to true.
        this.setManaged(StringUtils.isNotBlank(this.getManagementUsername()) &&
                        StringUtils.isNotBlank(this.getManagementPassword()) &&
                        this.isMac());
    }

    /**
     * Writes the ID, Name and Site attributes through ObjectDescriptionWriter; html selects the
     * writer's output form.
     */
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Site", this.getSite());
        return description.toString();
    }

    /**
     * A blank username removes only profiles that have a blank username. A non-blank one removes
     * profiles whose username matches ignoring case, and other users' profiles stay. Matches are
     * gathered first and removed afterwards with removeAll, because removing inside the for-each
     * loop would break its iteration.
     */
    public void clearOSXInstalledConfigurationProfiles(String username) {
        List<OSXInstalledConfigurationProfile> profilesToRemove = new LinkedList<OSXInstalledConfigurationProfile>();
        for (OSXInstalledConfigurationProfile profile : installedConfigurationProfiles) {
            if (StringUtils.isBlank(username) && StringUtils.isBlank(profile.getUsername())) {
                profilesToRemove.add(profile);
            } else if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(profile.getUsername()) && username.equalsIgnoreCase(profile.getUsername())) {
                profilesToRemove.add(profile);
            }
        }
        installedConfigurationProfiles.removeAll(profilesToRemove);
    }

    /**
     * Replaces the list, so lists obtained earlier keep their profiles.
     */
    public void clearOSXInstalledConfigurationProfiles() {
        installedConfigurationProfiles = new ArrayList<OSXInstalledConfigurationProfile>();
    }

    /**
     * Same user matching and two-pass removal as clearOSXInstalledConfigurationProfiles(String),
     * applied to certificates.
     */
    public void clearCertificates(String username) {
        List<ComputerInstalledCertificate> certsToRemove = new LinkedList<ComputerInstalledCertificate>();
        for (ComputerInstalledCertificate cert : certificates) {
            if (StringUtils.isBlank(username) && StringUtils.isBlank(cert.getUsername())) {
                certsToRemove.add(cert);
            } else if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(cert.getUsername()) && username.equalsIgnoreCase(cert.getUsername())) {
                certsToRemove.add(cert);
            }
        }
        certificates.removeAll(certsToRemove);
    }

    /**
     * Replaces the list, so a list obtained earlier keeps its certificates.
     */
    public void clearCertificates() {
        certificates = new ArrayList<ComputerInstalledCertificate>();
    }

    /**
     * The record is managed only when both management credentials are non-blank and the platform
     * is MAC, so a Windows record with credentials, or a Mac with a blank password, ends up
     * unmanaged. calculateDenormalizedData applies the same rule at its end.
     */
    public void updateManagedState() {
        // Ensure the computer has credentials and is a Mac prior to setting the
        // managed state to true.
        this.setManaged(StringUtils.isNotBlank(this.getManagementUsername()) &&
                        StringUtils.isNotBlank(this.getManagementPassword()) &&
                        this.isMac());
    }

    /**
     * One local account on the computer; userID is kept as text, which is why the 500 split
     * methods parse it and route IDs that fail to parse.
     */
    public static class LocalUserAccount
    {
        private String username = "";
        private String realname = "";
        private String userID = "";
        private String homeDirectory = "";
        private long homeDirectorySizeMB = -1;
        private boolean admin = false;
        private boolean fileVault1Enabled = false;
        private boolean fileVault2Enabled = false;

        public LocalUserAccount()
        {
            //default constructor
        }

        /**
         * Flags are stored as 1 for true; any other integer, including the 0 that getInt returns
         * for NULL, reads as false.
         */
        public LocalUserAccount(ResultSet rs) throws SQLException
        {
            this.username = rs.getString("username");
            this.realname = rs.getString("realname");
            this.userID = rs.getString("user_id");
            this.homeDirectory = rs.getString("home_directory");
            this.homeDirectorySizeMB = rs.getInt("home_directory_size_mb");
            this.admin = rs.getInt("admin") == 1 ? true : false;
            this.fileVault1Enabled = rs.getInt("file_vault_1_enabled") == 1 ? true : false;
            this.fileVault2Enabled = rs.getInt("file_vault_2_enabled") == 1 ? true : false;
        }

        public String getUsername()
        {
            return username;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }

        public String getRealname()
        {
            return realname;
        }

        public void setRealname(String realname)
        {
            this.realname = realname;
        }

        public String getUserID()
        {
            return userID;
        }

        public void setUserID(String userID)
        {
            this.userID = userID;
        }

        public String getHomeDirectory()
        {
            return homeDirectory;
        }

        public void setHomeDirectory(String homeDirectory)
        {
            this.homeDirectory = homeDirectory;
        }

        public long getHomeDirectorySizeMB()
        {
            return homeDirectorySizeMB;
        }

        public void setHomeDirectorySizeMB(long homeDirectorySizeMB)
        {
            this.homeDirectorySizeMB = homeDirectorySizeMB;
        }

        public boolean isAdmin()
        {
            return admin;
        }

        public void setAdmin(boolean admin)
        {
            this.admin = admin;
        }

        public boolean isFileVault1Enabled()
        {
            return fileVault1Enabled;
        }

        public void setFileVault1Enabled(boolean fileVault1Enabled)
        {
            this.fileVault1Enabled = fileVault1Enabled;
        }

        public boolean isFileVault2Enabled()
        {
            return fileVault2Enabled;
        }

        public void setFileVault2Enabled(boolean fileVault2Enabled)
        {
            this.fileVault2Enabled = fileVault2Enabled;
        }
    }

    /**
     * A mapped printer, either parsed from the API by set_printer or read from a row.
     */
    public static class Printer
    {
        private String printerName = "";
        private String uri = "";
        private String type = "";
        private String location = "";

        public Printer()
        {
            //default constructor
        }

        public Printer(ResultSet rs) throws SQLException
        {
            this.printerName = rs.getString("printer_name");
            this.uri = rs.getString("uri");
            this.type = rs.getString("type");
            this.location = rs.getString("location");
        }

        public String getPrinterName()
        {
            return printerName;
        }

        public void setPrinterName(String printerName)
        {
            this.printerName = printerName;
        }

        public String getUri()
        {
            return uri;
        }

        public void setUri(String uri)
        {
            this.uri = uri;
        }

        public String getType()
        {
            return type;
        }

        public void setType(String type)
        {
            this.type = type;
        }

        public String getLocation()
        {
            return location;
        }

        public void setLocation(String location)
        {
            this.location = location;
        }
    }

    /**
     * A usage event with its time, action text and user; logDate defaults to the construction time
     * until a row or setter replaces it.
     */
    public static class UsageEvent
    {
        private GregorianCalendar logDate = new GregorianCalendar();
        private String event = "";
        private String username = "";

        public UsageEvent()
        {
            //default constructor
        }

        /**
         * Reads the action and person columns and converts the epoch column to a calendar through
         * DateUtils.
         */
        public UsageEvent(ResultSet rs) throws SQLException
        {
            this.event = rs.getString("action");
            this.username = rs.getString("person");
            logDate = DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch"));
        }

        public GregorianCalendar getLogDate()
        {
            return logDate;
        }

        public void setLogDate(GregorianCalendar logDate)
        {
            this.logDate = logDate;
        }

        public String getEvent()
        {
            return event;
        }

        public void setEvent(String event)
        {
            this.event = event;
        }

        public String getUsername()
        {
            return username;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }
    }

    /**
     * One application usage entry: minutesForeground feeds getValuesForUsageLogs and
     * getLabelsForUsageLogs, and logDate drives the grouping by date.
     */
    public static class ApplicationUsage
    {
        private GregorianCalendar logDate = new GregorianCalendar();
        private String applicationPath = "";
        private String applicationName = "";
        private String username = "";
        private String applicationVersion = "";
        private int minutesOpen = 0;
        private int minutesForeground = 0;

        public ApplicationUsage()
        {
            //default constructor
        }

        /**
         * Reads the usage columns and converts usage_date_epoch to a calendar with DateUtils.
         */
        public ApplicationUsage(ResultSet rs) throws SQLException
        {
            this.applicationName = rs.getString("application_name");
            this.applicationPath = rs.getString("application_path");
            this.applicationVersion = rs.getString("application_version");
            this.username = rs.getString("username");
            this.minutesOpen = rs.getInt("minutes_open");
            this.minutesForeground = rs.getInt("minutes_foreground");
            this.logDate = DateUtils.getGCFromEpoch(rs.getLong("usage_date_epoch"));
        }

        public GregorianCalendar getLogDate()
        {
            return logDate;
        }

        public void setLogDate(GregorianCalendar date)
        {
            this.logDate = date;
        }

        public String getApplicationPath()
        {
            return applicationPath;
        }

        public void setApplicationPath(String applicationPath)
        {
            this.applicationPath = applicationPath;
        }

        public String getApplicationName()
        {
            return applicationName;
        }

        public void setApplicationName(String applicationName)
        {
            this.applicationName = applicationName;
        }

        public String getUsername()
        {
            return username;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }

        public String getApplicationVersion()
        {
            return applicationVersion;
        }

        public void setApplicationVersion(String applicationVersion)
        {
            this.applicationVersion = applicationVersion;
        }

        public int getMinutesOpen()
        {
            return minutesOpen;
        }

        public void setMinutesOpen(int minutesOpen)
        {
            this.minutesOpen = minutesOpen;
        }

        public int getMinutesForeground()
        {
            return minutesForeground;
        }

        public void setMinutesForeground(int minutesForeground)
        {
            this.minutesForeground = minutesForeground;
        }

    }

    // HELPER METHODS //

    public boolean isMac()
    {
        // Calling equals on the MAC constant means a null platform does not throw and simply
        // counts as not a Mac.
        return ComputerPlatform.MAC.equals(getPlatform());
    }

    public boolean isWindows()
    {
        // Same null-tolerant comparison as isMac, against WINDOWS.
        return ComputerPlatform.WINDOWS.equals(getPlatform());
    }

    public boolean isLinux()
    {
        // Decided from the OS name, not the platform, so one record can satisfy both isMac and
        // isLinux; lower-casing lets any capitalisation of linux match.
        return this.getOperatingSystemName().toLowerCase().contains("linux");
    }

    /**
     * Logs the error and returns null if clone throws CloneNotSupportedException, so callers have
     * to handle a null copy.
     */
    @Override
    public Computer getCopy()
    {
    	Computer o = null;
    	try {
    		o = (Computer) this.clone();
    	} catch (CloneNotSupportedException cnse) {
    		jamfLog.error("Computer CloneNotSupportedException ",cnse);
    	}
    	return o;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Setters for the API XML fields below this line
    ////////////////////////////////////////////////////////////////////////////////////
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();

    /**
     * Entry point for an API computer document: each top-level section goes to its parser, and the
     * first non-blank message ends the loop and is returned. An empty return means the handled
     * sections applied. The disk_encryption, mobile_devices and iphones sections are accepted but
     * ignored, and unknown names are skipped. Values are cast to the nested pair lists each
     * section expects, and an exception in a section becomes "Problem with computer".
     */
    public String set_computer(List<XMLObjectPair> fields)    {
        String worked = "";
        for(XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ( "general".equals(fieldName) )
                    worked = set_general((List<XMLObjectPair>) fieldValue);
                else if ( "location".equals(fieldName) ) {
                    // APIScopeSiteUtils applies the location and purchasing sections to this
                    // record's existing information objects.
                    worked = dsu.set_location(this.getLocationInformation(), (List<XMLObjectPair>) fieldValue);
                }
                else if ( "purchasing".equals(fieldName) ) {
                    worked = dsu.set_purchasing(this.getPurchasingInformation(), (List<XMLObjectPair>) fieldValue);
                }
                else if ( "hardware".equals(fieldName) )    {
                    worked = set_hardware((List<XMLObjectPair>) fieldValue);
                }
                else if ( "disk_encryption".equals(fieldName) ) {
                    // ignored
                }
                else if ( "software".equals(fieldName) )
                    worked = set_software((List<XMLObjectPair>) fieldValue);
                else if ( "extension_attributes".equals(fieldName) )
                    worked = set_extension_attributes((List<XMLObjectPair>) fieldValue);
                else if ( "groups_accounts".equals(fieldName) )
                    worked = set_groups_accounts((List<XMLObjectPair>) fieldValue);
                else if ( "mobile_devices".equals(fieldName) || "iphones".equals(fieldName) ) {
                    // ignored
                }
                else if ( "configuration_profiles".equals(fieldName)) {
                    worked = set_configuration_profiles((List<XMLObjectPair>) fieldValue);
                }
            if (StringUtils.isNotBlank(worked))
                break;
            }
            catch(Exception e) {
                worked = "Problem with computer";
            }
        }
        return worked;
    }

    /**
     * Applies the general section. Each date can arrive as local text, UTC text or epoch
     * milliseconds; the last one processed for a given date wins, and a failed parse returns a
     * message naming the expected format. Blank date values are skipped and keep the current date.
     * An id element is accepted but not applied. Site, remote management, distribution point,
     * software update server and NetBoot server values go to their own setters.
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";
        for(XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ( "id".equals(fieldName) ) {
                    // ignored
                }
                else if ( "name".equals(fieldName) )
                    this.setName((String)fieldValue);
                else if ( "jamf_version".equals(fieldName) )
                    this.setJamfBinaryVersion((String)fieldValue);
                else if ( "mac_address".equals(fieldName) )
                    this.setMacAddress((String)fieldValue);
                else if ( "alt_mac_address".equals(fieldName) )
                    this.setAltMacAddress((String)fieldValue);
                else if ( "ip_address".equals(fieldName) )
                    this.setIpAddress((String)fieldValue);
                else if ( "last_reported_ip".equals(fieldName) )
                    this.setReportedIpAddress((String)fieldValue);
                else if ( "serial_number".equals(fieldName) )
                    this.setSerialNumber((String)fieldValue);
                else if ( "udid".equals(fieldName) )
                    this.setUdid((String)fieldValue);
                else if ( "site".equals(fieldName) ) {
                    worked = dsu.set_site(this, (List<XMLObjectPair>) fieldValue);
                }
                else if ( "platform".equals(fieldName) )
                    this.setPlatform(ComputerPlatform.fromString((String)fieldValue));
                else if ( "barcode_1".equals(fieldName) )
                    this.setBarCode1((String)fieldValue);
                else if ( "barcode_2".equals(fieldName) ) 
                    this.setBarCode2((String)fieldValue);
                else if ( "asset_tag".equals(fieldName) )
                    this.setAssetTag((String)fieldValue);
                else if ( "itunes_store_account_is_active".equals(fieldName) )
                    this.setiTunesStoreAccountActive("true".equals(fieldValue) ? true : false);
                else if ( "report_date".equals(fieldName) )
                {
                    if ( StringUtils.isNotBlank((String)fieldValue) )
                    {
                        try {
                            // Parsed by APIUtils.getStandardDateTime in the yyyy-MM-dd HH:mm:ss
                            // form the error message names.
                            this.setLastReportDate(APIUtils.getStandardDateTime((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with report_date, use format: yyyy-MM-dd HH:mm:ss";
                        }
                    }

                }
                else if ( "report_date_utc".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                            this.setLastReportDate(APIUtils.getUTCDateTime((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with report_date_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                }
                else if ( "report_date_epoch".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                            // Epoch values must parse as a long, so "1.5e12" returns the error
                            // message.
                            this.setLastReportDate(Long.parseLong((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with report_date_epoch";
                        }
                    }
                }
                else if ( "last_cloud_backup_date_utc".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                            this.setLastCloudBackupDate(APIUtils.getUTCDateTime((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with last_cloud_backup_date_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                }
                else if ( "last_cloud_backup_date_epoch".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                            this.setLastCloudBackupDate(Long.parseLong((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with last_cloud_backup_date_epoch";
                        }
                    }
                }
                else if ( "last_enrolled_date_utc".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                            this.setLastEnrolledDate(APIUtils.getUTCDateTime((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with last_enrolled_date_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                }
                else if ( "last_enrolled_date_epoch".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                            this.setLastEnrolledDate(Long.parseLong((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with last_enrolled_date_epoch";
                        }
                    }
                }
                else if ( "last_contact_time".equals(fieldName) )
                {
                    if ( StringUtils.isNotBlank((String)fieldValue) )  {
                        try {
                            this.setLastContactTime(APIUtils.getStandardDateTime((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with last_contact_time, use format: yyyy-MM-dd HH:mm:ss";
                        }
                    }
                }
                else if ( "last_contact_time_utc".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                            this.setLastContactTime(APIUtils.getUTCDateTime((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with last_contact_time_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                }
                else if ( "last_contact_time_epoch".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                            this.setLastContactTime(Long.parseLong((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with last_contact_time_epoch";
                        }
                    }
                }
                else if ( "initial_entry_date".equals(fieldName) )
                {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                            // This form carries a date without a time, yyyy-MM-dd, parsed by
                            // APIUtils.getStandardDate.
                            this.setInitialEntryDate(APIUtils.getStandardDate((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with initial_entry_date, use format: yyyy-MM-dd";
                        }
                    }
                }
                else if ( "initial_entry_date_utc".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                        	this.setInitialEntryDate(APIUtils.getUTCDateTime((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with initial_entry_date_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                }
                else if ( "initial_entry_date_epoch".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank((String)fieldValue) ) {
                        try {
                        	this.setInitialEntryDate(Long.parseLong((String)fieldValue));
                        }
                        catch(Exception e) {
                            worked = "Problem with initial_entry_date_epoch";
                        }
                    }
                }
                else if ( "mdm_capable".equals(fieldName) ) {
                    // ignored
                }
                else if ( "remote_management".equals(fieldName) )
                    worked = set_remote_management((List<XMLObjectPair>) fieldValue);
                else if ( "distribution_point".equals(fieldName) )
                    worked = set_distribution_point((String)fieldValue);
                else if ( "sus".equals(fieldName) )
                    worked = set_sus((String)fieldValue);
                else if ( "netboot_server".equals(fieldName) )
                    worked = set_netboot_server((String)fieldValue);
            if (StringUtils.isNotBlank(worked))
                break;
            }
            catch(Exception e) {
                worked = "Problem with general";
            }
        }
        return worked;
    }

    /**
     * Applies the credentials and the managed flag as sent; "managed" is true only for the exact
     * text "true". If updateManagedState or calculateDenormalizedData runs afterwards, the flag is
     * derived again from credentials and platform and may change.
     */
    public String set_remote_management( List<XMLObjectPair> fields )
    {   // <remote_management>
        String worked = "";
        for(XMLObjectPair field : fields)
        {   String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try
            {
                if ( "managed".equals(fieldName) )
                {
                    this.setManaged("true".equals(fieldValue));
                }
                else if ( "management_username".equals(fieldName) )
                    this.setManagementUsername((String)fieldValue); 
                else if ( "management_password".equals(fieldName) )
                    this.setManagementPassword((String)fieldValue);
            if (StringUtils.isNotBlank(worked))
                break;
            }
            catch(Exception e) {
                worked = "Problem with assignment to remote_management";
            }
        }
        return worked;
    }

    /**
     * Resolves a name first and then an ID string through DistributionPointHelper. A blank value
     * stores -1, and an unresolved one returns an error and keeps the current ID.
     */
    public String set_distribution_point(String s)
    {   String worked = "";
        if ( StringUtils.isNotBlank(s) )
        {   DistributionPoint dp;
            dp = DistributionPointHelper.getDistributionPointByName(s);
            if ( dp==null )
                dp = DistributionPointHelper.getDistributionPointByID(s);
            if ( dp==null )
                worked = "Problem in assignment to distribution point";
            else
                this.setDefaultDistributionPointID(dp.getID());              
        }
        else
            this.setDefaultDistributionPointID(-1);

        return worked;
    }
   
    /**
     * A blank value stores -1, and the reserved server literal checked first, ignoring case,
     * stores -2. Any other value is looked up by name and then by ID; an unresolved value returns
     * an error and leaves the stored ID unchanged.
     */
    public String set_sus(String s)
    {   String worked = "";
        if ( StringUtils.isNotBlank(s) )
        {
            if ( "apple.com".equalsIgnoreCase(s) )
                this.setDefaultSoftwareUpdateServerID(-2);
            else
            {   
                SoftwareUpdateServer sus;
                sus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByName(s);
                if ( sus==null )
                    sus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(s);
                if ( sus==null )
                    worked = "Problem in assignment to software update server";
                else
                    this.setDefaultSoftwareUpdateServerID(sus.getID());
            }             
        }
        else this.setDefaultSoftwareUpdateServerID(-1);
        return worked;
    }

    /**
     * "current" and a blank value both store -1, and "default" stores -2, ignoring case. Other
     * values are looked up by name and then by ID, and an unresolved one returns an error.
     */
    public String set_netboot_server(String s)
    {   String worked = "";
       
        if (StringUtils.isNotBlank(s) )
        {
            if ( "current".equalsIgnoreCase(s) )
                this.setDefaultNetBootServerID(-1);
            else if ( "default".equalsIgnoreCase(s) )
                this.setDefaultNetBootServerID(-2);            
            else 
            {   NetbootServer f;
                f = NetbootServerHelper.getNetbootServerByName(s);
                if ( f==null )
                    f = NetbootServerHelper.getNetbootServerByID(s);
                if ( f==null )
                    worked = "Problem in assignment to NetBoot server";
                else
                {
                    this.setDefaultNetBootServerID(f.getID());
                }             
            }
        }
        else this.setDefaultNetBootServerID(-1);

        return worked;
    }

    /**
     * Applies the hardware section. Unit-suffixed fields (processor_speed, total_ram, bus_speed,
     * cache_size) accept a number with an optional unit and convert it; the *_mhz, *_mb, *_kb and
     * count fields take plain integers. A bad number returns a message naming the field. Storage,
     * mapped printers and FileVault users are nested lists handed to their own parsers.
     */
    public String set_hardware(List<XMLObjectPair> fields)
    {   // <hardware>
        String worked = "";
        for(XMLObjectPair field : fields)
        {   String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ( "make".equals(fieldName) ) 
                {   this.setMake((String)fieldValue);
                }
                else if ( "model".equals(fieldName) ) {
                    // A blank model clears the identifier to null. Otherwise the long model name
                    // is searched among the values of ComputerHelper.getModelNamesByCode, and the
                    // key of the first exactly equal value becomes the identifier; a name not in
                    // the map leaves the identifier as it was.
                    if (StringUtils.isBlank((String)fieldValue)) {
                        this.setModelIdentifier(null);
                    } else {
                        Map<String, String> modelMap = ComputerHelper.getModelNamesByCode();
                        String found = "";
                        for (String key : modelMap.keySet()) {
                            String modelLongForm = modelMap.get(key);
                            if (modelLongForm.equals(fieldValue)) {
                                found = key;
                                break;
                            }
                        }
                        if (StringUtils.isNotBlank(found)) {
                            this.setModelIdentifier(found);
                        }
                    }
                }
                else if ( "model_identifier".equals(fieldName) ) {
                    // A blank identifier sets "", while a non-blank one is applied only when no
                    // identifier is set yet and the map knows it as a key. So when model arrives
                    // first and matches, model_identifier is ignored; when model_identifier
                    // arrives first, a matching model later overwrites it.
                    if (StringUtils.isBlank((String)fieldValue)) {
                        this.setModelIdentifier("");
                    } else {
                        // make sure this is an actual identifier and we haven't already set it from the model field above
                        if (StringUtils.isBlank(this.getModelIdentifier())) {
                            Map<String, String> modelMap = ComputerHelper.getModelNamesByCode();
                            if (modelMap.keySet().contains(fieldValue)) {
                                this.setModelIdentifier((String) fieldValue);
                            }
                        }
                    }
                }
                else if ( "os_name".equals(fieldName) )
                    this.setOperatingSystemName((String)fieldValue);
                else if ( "os_version".equals(fieldName) )
                    this.setOperatingSystemVersion((String)fieldValue);
                else if ( "os_build".equals(fieldName) )
                    this.setOperatingSystemBuild((String)fieldValue);
                else if ( "master_password_set".equals(fieldName) )
                    this.setMasterPasswordSet( "true".equals(fieldValue) || "yes".equals(fieldValue) );
                else if ( "active_directory_status".equals(fieldName) )
                    this.setActiveDirectoryStatus((String)fieldValue);
                else if ( "service_pack".equals(fieldName) )
                    this.setServicePack((String)fieldValue);
                else if ( "processor_type".equals(fieldName) )
                    this.setProcessorType((String)fieldValue);
                else if ( "processor_architecture".equals(fieldName) )
                    this.setProcessorArchitecture((String)fieldValue);
                else if ( "processor_speed".equals(fieldName) )
                {
                    // Lower-cases the text, strips a "mhz" or "ghz" unit and scales gigahertz by
                    // 1000: "2.4 GHz" becomes "2.4 " and then 2400, and "800" stays 800. The int
                    // cast truncates, so "2.6666 GHz" gives 2666. Text that leaves only blanks is
                    // skipped.
                    String size = ((String)fieldValue).toLowerCase();
                    int multiplier = 1;
                    if ( size.indexOf("mhz") != -1 )
                    {
                        size = size.replace("mhz", "");
                    }
                    else if ( size.indexOf("ghz") != -1 )
                    {
                        size = size.replace("ghz", "");
                        multiplier = 1000;
                    }

                    if ( StringUtils.isNotBlank(size) )
                    {
                        try {
                            this.setProcessorSpeedMHZ( (int)(Double.parseDouble(size.trim()) * multiplier) );
                        }
                        catch(Exception e) {
                            worked = "Processor speed must be numeric";
                        }
                    }
                }
                else if ( "processor_speed_mhz".equals(fieldName) ) {
                    // Integers only, so "2400.5" returns the error message.
                    if ( StringUtils.isNotBlank(((String)fieldValue).trim()) ) {
                        try {
                            this.setProcessorSpeedMHZ( Integer.parseInt(((String)fieldValue).trim()) );
                        }
                        catch(Exception e) {
                            worked = "Processor speed must be an integer";
                        }
                    }
                }
                else if ( "number_processors".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank(((String)fieldValue).trim()) ) {
                        try {
                            this.setProcessorCount( Integer.parseInt(((String)fieldValue).trim()) );
                        }
                        catch(Exception e) {
                            worked = "Number of processors must be an integer";
                        }
                    }
                }
                else if ( "number_cores".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank(((String)fieldValue).trim()) ) {
                        try {
                            this.setTotalCoreCount( Integer.parseInt(((String)fieldValue).trim()) );
                        }
                        catch(Exception e) {
                            worked = "Number of cores must be an integer";
                        }
                    }
                }
                else if ( "total_ram".equals(fieldName) )
                {
                    // Strips "mb", "gb" or "tb", tested in that order, and multiplies by 1, 1024
                    // or 1048576: "16 GB" gives 16384 and "1 TB" gives 1048576. The int cast
                    // saturates at Integer.MAX_VALUE, so 3000 TB, which is 3145728000 MB, is
                    // stored as 2147483647.
                    String size = ((String)fieldValue).toLowerCase();
                    int multiplier = 1;
                    if ( size.indexOf("mb") != -1 )
                    {
                        size = size.replace("mb", "");
                    }
                    else if ( size.indexOf("gb") != -1 )
                    {
                        size = size.replace("gb", "");
                        multiplier = 1024;
                    }
                    else if ( size.indexOf("tb") != -1 )
                    {
                        size = size.replace("tb", "");
                        multiplier = 1048576;
                    }

                    if ( StringUtils.isNotBlank(size) )
                    {
                        try {
                            this.setTotalRamMB((int)(Double.parseDouble(size.trim()) * multiplier));
                        }
                        catch(Exception e) {
                            worked = "Total ram must be numeric";
                        }
                    }
                }
                else if ( "total_ram_mb".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank(((String)fieldValue).trim()) ) {
                        try {
                            this.setTotalRamMB( Integer.parseInt(((String)fieldValue).trim()) );
                        }
                        catch(Exception e) {
                            worked = "Total ram must be an integer";
                        }
                    }
                }
                else if ( "boot_rom".equals(fieldName) )
                    this.setBootRom((String)fieldValue);
                else if ( "bus_speed".equals(fieldName) )
                {
                    // Same parsing as processor_speed: "1.6 GHz" gives 1600 and "133 MHz" gives
                    // 133.
                    String size = ((String)fieldValue).toLowerCase();
                    int multiplier = 1;
                    if ( size.indexOf("mhz") != -1 )    {
                        size = size.replace("mhz", "");
                    }
                    else if ( size.indexOf("ghz") != -1 )   {
                        size = size.replace("ghz", "");
                        multiplier = 1000;
                    }

                    if ( StringUtils.isNotBlank(size) )
                    {   try
                        {
                            this.setBusSpeedMHZ( (int)(Double.parseDouble(size.trim()) * multiplier) );
                        }
                        catch(Exception e)  {
                            worked = "Bus speed must be numeric";
                        }
                    }
                }
                else if ( "bus_speed_mhz".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank(((String)fieldValue).trim()) ) {
                        try {
                            this.setBusSpeedMHZ( Integer.parseInt(((String)fieldValue).trim()) );
                        }
                        catch(Exception e)    {
                            worked = "Bus speed must be an integer";
                        }
                    }
                }
                else if ( "battery_capacity".equals(fieldName) )
                {
                    // Every "%" is removed before parsing, so "87%" gives 87 while "87.5%" returns
                    // the error message.
                    String percentage = ((String)fieldValue).replace("%", "");
                    if ( StringUtils.isNotBlank(percentage) )
                    {
                        try {
                            this.setBatteryCapacity(Integer.parseInt(percentage.trim()));
                        }
                        catch(Exception e) {
                            worked = "Battery capacity must be an integer";
                        }
                    }
                }
                else if ( "cache_size".equals(fieldName) )
                {
                    // Kilobytes by default, with "mb" scaled by 1024: "3 MB" gives 3072 and "256
                    // KB" gives 256.
                    String size = ((String)fieldValue).toLowerCase();
                    int multiplier = 1;
                    if ( size.indexOf("kb") != -1 ) {
                        size = size.replace("kb", "");
                    }
                    else if ( size.indexOf("mb") != -1 ) {
                        size = size.replace("mb", "");
                        multiplier = 1024;
                    }
                    if ( StringUtils.isNotBlank(size) )
                    {
                        try {
                            this.setCacheSizeKB( (int)(Double.parseDouble(size.trim()) * multiplier) );
                        }
                        catch(Exception e) {
                            worked = "Cache size must be numeric";
                        }
                    }
                }
                else if ( "cache_size_kb".equals(fieldName) )
                {   if ( StringUtils.isNotBlank(((String)fieldValue).trim()) )
                    {   try
                        {   this.setCacheSizeKB(Integer.parseInt(((String)fieldValue).trim()) );
                        }
                        catch(Exception e)    {
                            worked = "Cache size must be an integer";
                        }
                    }
                }
                else if ( "available_ram_slots".equals(fieldName) )
                {   if ( StringUtils.isNotBlank(((String)fieldValue).trim()) )
                    {   try {
                            this.setOpenRamSlots( Integer.parseInt(((String)fieldValue).trim()) );
                        }
                        catch(Exception e) {
                            worked = "Available ram slots must be an integer";
                        }
                    }
                }
                else if ( "optical_drive".equals(fieldName) )
                    this.setOpticalDrive((String)fieldValue);
                else if ( "nic_speed".equals(fieldName) )
                    this.setNicSpeed((String)fieldValue);
                else if ( "smc_version".equals(fieldName) )
                    this.setSmcVersion((String)fieldValue);
                else if ( "storage".equals(fieldName) )
                    worked = set_storage((List<XMLObjectPair>) fieldValue);
                else if ( "mapped_printers".equals(fieldName) )
                    worked = set_mapped_printers((List<XMLObjectPair>) fieldValue);
                else if ("ble_capable".equals(fieldName)) {
                    // Only "true" ignoring case gives true; anything else, including null, gives
                    // false.
                    this.setBleCapable("true".equalsIgnoreCase((String)fieldValue) ? true : false);
                }
                else if ( "institutional_recovery_key".equals(fieldName) ) {
                    // Only "Present", ignoring case, marks the institutional key as present.
                    this.setFileVault2InstitutionalKeyPresent("Present".equalsIgnoreCase((String)fieldValue) ? true : false);
                }
                else if ( "disk_encryption_configuration".equals(fieldName) ) {
                    this.setDiskEncryptionConfiguration((String)fieldValue);
                }
                else if ( "filevault2_users".equals(fieldName) ) {
                    this.set_filevault2_users( (List<XMLObjectPair>) fieldValue );
                }
            if (StringUtils.isNotBlank(worked))
                break;
            }
            catch(Exception e){
                worked = "Problem with hardware";
            }
        }
        return worked;
    }

    /**
     * A non-empty storage section replaces the disk list; an empty one leaves the current disks.
     * Each device gets a provisional entry "disk0", "disk1" and so on by position, which a disk
     * child may overwrite. Disks added here enter only the list, not the index that addPartition
     * reads.
     */
    public String set_storage(List<XMLObjectPair> fields)
    {   // <storage>
        String worked = "";
        int diskCount = 0;
        if ( fields.size()>0 )
        {
            this.disks.clear();
            for(XMLObjectPair field : fields)
            {   String fieldName = field.getFirst();
                Object fieldValue = field.getSecond();
                try
                {
                    if( "device".equals(fieldName) )
                    {
                        HardDrive hd = new HardDrive();
                        hd.setDevEntry("disk" + diskCount++);
                        this.disks.add(hd);
                        worked = set_device(hd, (List<XMLObjectPair>) fieldValue);
                    }
                if (StringUtils.isNotBlank(worked))
                    break;
                }
                catch(Exception e)    {
                    worked = "Problem with storage";
                }
            }
        }
        return worked;
    }

    /**
     * Reads one device's fields in order. Each partition copies the device entry at the moment its
     * element is reached, so a disk element that comes after partitions leaves them pointing at
     * the provisional name. Size fields set both the disk and the computer-wide drive size, so
     * with several devices the last sized one is kept until calculateDenormalizedData takes the
     * boot disk's size.
     */
    public String set_device(HardDrive hd, List<XMLObjectPair> fields)
    {   // <device>
        String worked = "";
        if ( fields.size()>0 )
        {
            for(XMLObjectPair field : fields)
            {   String fieldName = field.getFirst();
                Object fieldValue = field.getSecond();
                try
                {
                    // model is tested on its own, outside the else-if chain below, so it is
                    // applied whenever present.
                    if ("model".equals(fieldName)) {
                        hd.setModel((String)fieldValue);
                    }
                    if ( "disk".equals(fieldName) )
                        hd.setDevEntry((String)fieldValue);
                    else if ( "revision".equals(fieldName) )
                        hd.setRevision((String)fieldValue);
                    else if ( "serial_number".equals(fieldName) )
                        hd.setSerialNumber((String)fieldValue);
                    else if ( "size".equals(fieldName) )
                    {
                        // Megabytes by default, with "gb" times 1024 and "tb" times 1048576: "500
                        // GB" gives 512000.
                        String size = ((String)fieldValue).toLowerCase();
                        int multiplier = 1;
                        if ( size.indexOf("mb") != -1 )   {
                            size = size.replace("mb", "");
                        }
                        else if ( size.indexOf("gb") != -1 )    {
                            size = size.replace("gb", "");
                            multiplier = 1024;
                        }
                        else if ( size.indexOf("tb") != -1 )    {
                            size = size.replace("tb", "");
                            multiplier = 1048576;
                        }
                        if ( StringUtils.isNotBlank(size) )  {
                            try {
                                int hdSize = (int)(Double.parseDouble(size.trim()) * multiplier);
                                hd.setSizeMB(hdSize);
                                this.setHardDriveSizeMB(hdSize);
                            }
                            catch(Exception e)    {
                                worked = "Hard drive size must be numeric";
                            }
                        }
                    }
                    else if ( "drive_capacity_mb".equals(fieldName) )
                    {
                        if ( StringUtils.isNotBlank(((String)fieldValue).trim()) )
                        {
                            try {
                                int hdSize = Integer.parseInt(((String)fieldValue).trim()) ;
                                hd.setSizeMB(hdSize);
                                this.setHardDriveSizeMB(hdSize);
                            }
                            catch(Exception e) {
                                worked = "Problem with drive_capacity_mb";
                            }
                        }
                    }
                    else if ( "connection_type".equals(fieldName) )
                        hd.setType((String)fieldValue);
                    else if ( "smart_status".equals(fieldName))
                        hd.setSmartStatus((String)fieldValue);
                    else if ( "partition".equals(fieldName) )
                    {
                        HardDrivePartition p = new HardDrivePartition();
                        p.setParentDevEntry(hd.getDevEntry());
                        hd.getPartitions().add(p);
                        worked = set_partition(p, (List<XMLObjectPair>) fieldValue);
                    }
                if (StringUtils.isNotBlank(worked))
                    break;
                }
                catch(Exception e)    {
                    worked = "Problem with device";
                }
            }
        }
        return worked;
    }

    /**
     * Collects "user" children in order. Any other child stops collection with a message, and the
     * users gathered up to then still replace the stored list, so children user a, other, user b
     * leave just a.
     */
    public String set_filevault2_users(List<XMLObjectPair> fields)
    {
        String worked = "";
        List<String> users = new ArrayList<String>();
        for(XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ( "user".equals(fieldName) ) {
                users.add((String)fieldValue);
            } else {
                worked = "Problem with filevault2_users";
                break;
            }
        }
        this.setFileVault2Users(users);

        return worked;
    }

    /**
     * Applies one partition's fields. Size and percentage parsing follow the device and battery
     * rules, and the older FileVault status and percent elements are ignored.
     */
    public String set_partition( HardDrivePartition p, List<XMLObjectPair> fields )
    {
        String worked = "";
        for( XMLObjectPair field : fields )
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ( "name".equals(fieldName) )
                    p.setName((String)fieldValue);
                else if ( "type".equals(fieldName) )
                    p.setPartitionType((String)fieldValue);
                else if ( "size".equals(fieldName) )
                {
                    // "250 GB" gives 256000; a fractional result is truncated by the int cast.
                    String size = ((String)fieldValue).toLowerCase();
                    int multiplier = 1;
                    if ( size.indexOf("mb") != -1 ) {
                        size = size.replace("mb", "");
                    }
                    else if ( size.indexOf("gb") != -1 ) {
                        size = size.replace("gb", "");
                        multiplier = 1024;
                    }
                    else if ( size.indexOf("tb") != -1 ) {
                        size = size.replace("tb", "");
                        multiplier = 1048576;
                    }
                    if ( StringUtils.isNotBlank(size) ) {
                        try {
                            p.setSizeMB( (int)(Double.parseDouble(size.trim()) * multiplier) );
                        }
                        catch(Exception e) {
                            worked = "Partition capacity must be numeric";
                        }
                    }
                }
                else if ( "partition_capacity_mb".equals(fieldName) ) {
                    if ( StringUtils.isNotBlank(((String)fieldValue).trim()) ) {
                        try {
                            p.setSizeMB( Integer.parseInt(((String)fieldValue).trim()) );
                        }
                        catch(Exception e) {
                            worked = "Partition capacity must be numeric";
                        }
                    }
                }
                else if ( "percentage_full".equals(fieldName) )
                {
                    // The "%" is stripped, so "42%" gives 42 and "42.5%" returns the error
                    // message.
                    String percentage = ((String)fieldValue).replace("%", "");
                    if ( StringUtils.isNotBlank(percentage) )
                    {
                        try {
                            p.setPercentFull( Integer.parseInt(percentage.trim()) );
                        }
                        catch(Exception e) {
                            worked = "Percentage must be numeric";
                        }
                    }  
                }
                else if ( "filevault_status".equals(fieldName) || "filevault_percent".equals(fieldName) )
                {
                    //do nothing here, filevault status is calculated from the user accounts
                }
                else if ( "filevault2_status".equals(fieldName) ) {
                    // A blank status clears the computer-wide FileVault 2 status, not the
                    // partition's. Otherwise the text must be a FileVault2Status label or an error
                    // message is set, while the partition state is set in either case through
                    // FileVault2State.fromString. "Encrypting" gives status and state ENCRYPTING,
                    // "Pending" gives status PENDING with state UNKNOWN, and "encrypting_paused"
                    // gives an error but state ENCRYPTINGPAUSED.
                    if ( StringUtils.isBlank((String)fieldValue) ) {
                        this.setFileVault2Status(null);
                    } else {
                        FileVault2Status status = FileVault2Status.fromString((String)fieldValue);
                        if ( status == null ) {
                            worked = "Problem with filevault2_status";
                        } else {
                            p.setFileVault2Status(status.toString());
                        }

                        FileVault2State state = FileVault2State.fromString((String)fieldValue);
                        p.setFileVault2State(state);
                    }
                }
                else if ( "filevault2_percent".equals(fieldName) ) {
                    // A blank value stores -1; "55%" stores 55.
                    if ( StringUtils.isBlank((String)fieldValue) ) {
                        p.setFileVault2Percent(-1);
                    } else {
                        String percentage = ((String)fieldValue).replace("%", "");
                        if ( StringUtils.isNotBlank(percentage) ) {
                            try {
                                p.setFileVault2Percent( Integer.parseInt(percentage.trim()) );
                            } catch (Exception e) {
                                worked = "Percentage must be numeric";
                            }
                        }
                    }
                }
    	    		else if( "lvgUUID".equals( fieldName ) )
    	    			p.setLvgUUID( (String)fieldValue );
    	    		else if( "lvUUID".equals( fieldName ) )
    	    			p.setLvUUID( (String)fieldValue );
    	    		else if( "pvUUID".equals( fieldName ) )
    	    			p.setPvUUID( (String)fieldValue );
            if (StringUtils.isNotBlank(worked))
                break;
            }
            catch(Exception e) {
                worked = "Problem with partition";
            }
        }
        return worked;
    }

    /**
     * A non-empty list replaces the printers, and an empty one keeps them. Each printer is added
     * to the list before its fields are parsed.
     */
    public String set_mapped_printers(List<XMLObjectPair> fields)
    {   // <mapped printers>
        String worked = "";

        if ( !fields.isEmpty() )
        {
            this.printers.clear();
            for(XMLObjectPair field : fields)
            {   String fieldName = field.getFirst();
                Object fieldValue = field.getSecond();
                try
                {
                    if( "printer".equals(fieldName) )
                    {
                        Printer p = new Printer();
                        this.printers.add(p);
                        worked = set_printer(p, (List<XMLObjectPair>) fieldValue);
                    }
    	    		if (StringUtils.isNotBlank(worked))
                        break;
                }
                catch(Exception e)    {
                    worked = "Problem with mapped_printers";
                }
            }
        }
        return worked;
    }

    /**
     * Only name, uri, type and location are read; other children are skipped.
     */
    public String set_printer(Printer p, List<XMLObjectPair> fields)
    {   // <printer>
        String worked = "";

        for(XMLObjectPair field : fields)
        {   String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {   if ( "name".equals(fieldName) )
                    p.setPrinterName((String)fieldValue);
                else if ( "uri".equals(fieldName) )
                    p.setUri((String)fieldValue);
                else if ( "type".equals(fieldName) )
                    p.setType((String)fieldValue);
                else if ( "location".equals(fieldName) )
                    p.setLocation((String)fieldValue);
            if (StringUtils.isNotBlank(worked))
                break;
            }
            catch(Exception e) {
                worked = "Problem with printer";
            }
        }
        return worked;
    }

    /**
     * Dispatches the software sub-sections. available_software_updates and available_updates both
     * clear softwareUpdates first, so when both appear, the later one decides the list.
     * unix_executables is accepted and ignored.
     */
    public String set_software(List<XMLObjectPair> fields)
	    {   // <software>
		        String worked = "";
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            try
		            {   if ( "applications".equals(fieldName) )
		                    worked = set_applications((List<XMLObjectPair>) fieldValue);
			    		else if ( "unix_executables".equals(fieldName) ){
			    			// ignored
			    		}
		                else if ( "licensed_software".equals(fieldName) )
		                    worked = set_licensed_software((List<XMLObjectPair>) fieldValue);
		                else if ( "installed_by_casper".equals(fieldName) )
		                    worked = set_installed_by_casper((List<XMLObjectPair>) fieldValue);
		                else if ( "installed_by_installer_swu".equals(fieldName) )
		                    worked = set_installed_by_installer_swu((List<XMLObjectPair>) fieldValue);
		                else if ( "cached_by_casper".equals(fieldName) )
		                    worked = set_cached_by_casper((List<XMLObjectPair>) fieldValue);
		                else if ( "available_software_updates".equals(fieldName) )
		                    worked = set_available_software_updates((List<XMLObjectPair>) fieldValue);
		                else if ( "available_updates".equals(fieldName) )
		                    worked = set_available_updates((List<XMLObjectPair>) fieldValue);
		                else if ( "running_services".equals(fieldName) )
		                    worked = set_running_services((List<XMLObjectPair>) fieldValue);
			    		else if ( "fonts".equals(fieldName) )
	                        worked = set_fonts((List<XMLObjectPair>) fieldValue);
                                else if ( "plugins".equals(fieldName) )
                                    worked = set_plugins((List<XMLObjectPair>) fieldValue);
		            if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e) {
		                worked = "Problem with software";
		            }
		        }
		        return worked;
		    }

	    /**
	     * Clears the list even for an empty section, unlike storage and printers. Each application
	     * enters the list before its fields are parsed.
	     */
	    public String set_applications(List<XMLObjectPair> fields)
		    {   // <applications>
		        String worked = "";
		        
                        this.applications.clear();
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            try
		            {   
		                if( "application".equals(fieldName) )
		                {
		                    ComputerApplication app = new ComputerApplication();
		                    this.applications.add(app);
		                    worked = set_application(app, (List<XMLObjectPair>) fieldValue);
		                }
		            if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e) {
		                worked = "Problem with applications";
		            }
		        }
		        return worked;
		    }

		public String set_application(ComputerApplication app, List<XMLObjectPair> fields)
		    {   // <application>
		        String worked = "";
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            try
		            {   // <application>
		                if( "name".equals(fieldName) )
		                    app.setName((String)fieldValue);
		                else if ( "path".equals(fieldName) )
		                    app.setPath((String)fieldValue);
		                else if ( "version".equals(fieldName) )
		                    app.setVersion((String)fieldValue);
		            if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e)    {
		                worked = "Problem with application";
		            }
		        }
		        return worked;
		    }

		    /**
		     * Clears the list and adds an entry for each child before checking it, so a child
		     * other than name stops parsing with that unnamed entry already in the list.
		     */
		    public String set_licensed_software(List<XMLObjectPair> fields)
		    {   // <licensed_software>
		        String worked = "";
		        this.licensedSoftware.clear();
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            LicensedSoftware ls = new LicensedSoftware(); 
		            this.licensedSoftware.add(ls);
		            try
		            {   // <licensed_software>
		                if( "name".equals(fieldName) )
		                    ls.setName((String)fieldValue);
		            else {
		                worked = "Problem with licensed software";
		            }
		    		if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e) {
		                worked = "Problem with licensed_software";
		            }
		        }
		        return worked;
		    }

		    /**
		     * Refills only the typed sublist for receipts of this kind. Each child adds a receipt,
		     * and a package child sets its name and type. packageReceipts is left alone, so
		     * updatePackageReceiptsWithComputerId does not reach these receipts.
		     */
		    public String set_installed_by_casper(List<XMLObjectPair> fields)
		    {   // <installed_by_casper>
		        String worked = "";
		        this.jamfPackageReceipts.clear();
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            PackageReceipt pr = new PackageReceipt() ;
		            this.jamfPackageReceipts.add(pr);
		            jamfLog.debug("installer_casper:" + fieldValue);
		            try
		            {   // <installer_casper>
		                if( "package".equals(fieldName) )
		                {
		                    pr.setPackageReceiptName((String)fieldValue);
		                    pr.setType("jamf");
		                }
		            else {
		                worked = "Problem with packages installed by Casper";
		            }
		    		if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e) {
		                worked = "Problem with installed_by_casper";
		            }
		        }
		        return worked;
		    }

		    /**
		     * Same as set_installed_by_casper for the other typed sublist, with its own type
		     * literal.
		     */
		    public String set_installed_by_installer_swu(List<XMLObjectPair> fields)
		    {   // <installed_by_installer_swu>
		        String worked = "";
                        this.applePackageReceipts.clear();
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            PackageReceipt pr = new PackageReceipt();
		            this.applePackageReceipts.add(pr);
		            jamfLog.debug("installer_swu:" + fieldValue);
		            try
		            {   // <installer_swu>
		                if( "package".equals(fieldName) )
		                {
		                    pr.setPackageReceiptName((String)fieldValue);
		                    pr.setType("Apple");
		                }
		            else {
                                worked = "Problem with packages installed by SWU";
		            }
		    		if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e) {
		                worked = "Problem with installed_by_installer_swu";
		            }
		        }
		        return worked;
		    }

                    /**
                     * Clear the packages that had been cached and add the reported cached packages.
                     */
                    public String set_cached_by_casper( List<XMLObjectPair> fields )
		    {   
                        // <cached_by_casper>
		        String worked = "";
                        
                        cachedPackages.clear();
		        for(XMLObjectPair field : fields)
		        {   
                            String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            // Each child adds a package entry first; a child other than package stops
		            // parsing with a message, and its entry is left unnamed.
		            com.pelreren.jss.objects.packages.Package p = new com.pelreren.jss.objects.packages.Package();
		            this.cachedPackages.add(p);
		            try
		            {   // <cached_by_jamf>
		                if( "package".equals(fieldName) ) {
		                    p.setName((String)fieldValue);
		                } else {
		                    worked = "Problem with cached packages";
		                }
		    		if (StringUtils.isNotBlank(worked)) {
		                    break;
		                }
		            }
		            catch(Exception e) {
		                worked = "Problem with cached_by_casper";
		            }
		        }
		        return worked;
		    }

		    /**
		     * Flat form: each child must be a name and becomes a software update with that name,
		     * added before the check.
		     */
		    public String set_available_software_updates( List<XMLObjectPair> fields )
		    {   // <available_software_updates>
		        String worked = "";

		        this.softwareUpdates.clear();
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            SoftwareUpdate su = new SoftwareUpdate();
		            this.softwareUpdates.add(su);
		            try
		            {   // <available_software_update>
		                if ( "name".equals(fieldName) )
		                    su.setName((String)fieldValue);
		            else {
		                worked = "Problem with software updates";
		            }
		            if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e) {
		                worked = "Problem with available_software_updates";
		            }
		        }
		        return worked;
		    }

                    /**
                     * Structured form: set_update parses each update child, and other children are
                     * skipped.
                     */
                    public String set_available_updates( List<XMLObjectPair> fields )
		    {   // <available_updates>
		        String worked = "";

		        this.softwareUpdates.clear();
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            try
		            {
		                if ( "update".equals(fieldName) )
		                {
                                    SoftwareUpdate update = new SoftwareUpdate();
                                    this.softwareUpdates.add(update);
		                    worked = set_update(update, (List<XMLObjectPair>) fieldValue);
		                }
		            if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e) {
		                worked = "Problem with software updates";
		            }
		        }
		        return worked;
		    }

                    /**
                     * The name child becomes the update's display name, package_name becomes its
                     * name, and version is copied as is.
                     */
                    public String set_update(SoftwareUpdate update, List<XMLObjectPair> fields)
		    {   // <update>
		        String worked = "";
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            try
		            {
		                if( "name".equals(fieldName) )
		                    update.setDisplayName((String)fieldValue);
                                else if( "package_name".equals(fieldName) )
                                    update.setName((String)fieldValue);
		                else if( "version".equals(fieldName) )
		                    update.setVersion((String)fieldValue);
		                if (StringUtils.isNotBlank(worked))
		                    break;
		            }
		            catch(Exception e) {
		                worked = "Problem with software update";
		            }
		        }
		        return worked;
		    }

		    /**
		     * Clear the previously reported services and add the reported ones.
		     */
		    public String set_running_services( List<XMLObjectPair> fields )
		    {   
                String worked = "";
		        
		        this.runningServices.clear();
		        for(XMLObjectPair field : fields)
		        {   String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            // Each child adds an entry before the name check, in the same way as the other
		            // flat list parsers.
		            RunningService rs = new RunningService();
		            this.runningServices.add(rs);
		            try
		            {   
		                if ( "name".equals(fieldName) )
		                    rs.setServiceName((String)fieldValue);
		            else {
		                worked = "Problem with running services";
		            }
		            if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e) {
		                worked = "Problem with running_services";
		            }
		        }
		        return worked;
		    }
                    
                /**
                 * Always clears the list, then parses each plugin child with set_plugin; other
                 * children are skipped.
                 */
                public String set_plugins(List<XMLObjectPair> fields)
                {   // <plugins>
                    String worked = "";

                    this.plugins.clear();
                    for(XMLObjectPair field : fields)
                    {   String fieldName = field.getFirst();
                        Object fieldValue = field.getSecond();
                        try
                        {   if ( "plugin".equals(fieldName) )
                            {
                                ComputerPlugin plugin = new ComputerPlugin();
                                this.plugins.add(plugin);
                                worked = set_plugin(plugin, (List<XMLObjectPair>) fieldValue);
                            }
                        if (StringUtils.isNotBlank(worked))
                            break;
                        }
                        catch(Exception e)    {
                            worked = "Problem with plugins";
                        }
                    }
                    return worked;
                }

                public String set_plugin(ComputerPlugin plugin, List<XMLObjectPair> fields)
                {   // <plugin>
                    String worked = "";
                    for(XMLObjectPair field : fields)
                    {   String fieldName = field.getFirst();
                        Object fieldValue = field.getSecond();
                        try
                        {   if( "name".equals(fieldName) )
                                plugin.setName((String)fieldValue);
                            else if ( "path".equals(fieldName) )
                                plugin.setPath((String)fieldValue);
                            else if ( "version".equals(fieldName) )
                                plugin.setVersion((String)fieldValue);
                        if (StringUtils.isNotBlank(worked))
                            break;
                        }
                        catch(Exception e)    {
                            worked = "Problem with plugin";
                        }
                    }
                    return worked;
                }

		    /**
		     * Always clears the list, then parses each font child with set_font; other children
		     * are skipped.
		     */
		    public String set_fonts(List<XMLObjectPair> fields)
		    {   // <fonts>
			        String worked = "";

			        this.fonts.clear();
			        for(XMLObjectPair field : fields)
			        {   String fieldName = field.getFirst();
			            Object fieldValue = field.getSecond();
			            try
			            {   if ( "font".equals(fieldName) )
			                {
			                    ComputerFont font = new ComputerFont();
			                    this.fonts.add(font);
			                    worked = set_font(font, (List<XMLObjectPair>) fieldValue);
			                }
			            if (StringUtils.isNotBlank(worked))
			                break;
			            }
			            catch(Exception e)    {
			                worked = "Problem with fonts";
			            }
			        }
			        return worked;
			    }

		    public String set_font(ComputerFont font, List<XMLObjectPair> fields)
			    {   // <font>
			        String worked = "";
			        for(XMLObjectPair field : fields)
			        {   String fieldName = field.getFirst();
			            Object fieldValue = field.getSecond();
			            try
			            {   if( "name".equals(fieldName) )
			                    font.setName((String)fieldValue);
			                else if ( "path".equals(fieldName) )
			                    font.setPath((String)fieldValue);
			                else if ( "version".equals(fieldName) )
			                    font.setVersion((String)fieldValue);
			            if (StringUtils.isNotBlank(worked))
			                break;
			            }
			            catch(Exception e)    {
			                worked = "Problem with font";
			            }
			        }
			        return worked;
			    }

		    /**
		     * Only computer_group_memberships and local_accounts are handled; other children are
		     * skipped.
		     */
		    public String set_groups_accounts(List<XMLObjectPair> fields) {
		        
		        String worked = "";
		        
		        for(XMLObjectPair field : fields) {
		            
		            String fieldName = field.getFirst();
		            Object fieldValue = field.getSecond();
		            
		            try {
		                if ( "computer_group_memberships".equals(fieldName) ) {
		                    worked = set_computer_group_memberships((List<XMLObjectPair>) fieldValue);
		                } else if ( "local_accounts".equals(fieldName) ) {
		                    worked = set_local_accounts((List<XMLObjectPair>) fieldValue);
		                }
		            if (StringUtils.isNotBlank(worked))
		                break;
		            }
		            catch(Exception e) {
		                worked = "Problem with groups_accounts";
		            }
		        }
		        return worked;
		    }
		    
		    /**
		     * An empty section leaves the groups unchanged. Otherwise the groups are rebuilt from
		     * names only, each created through ComputerGroup.get, and any child other than group
		     * stops parsing with a message.
		     */
		    public String set_computer_group_memberships(List<XMLObjectPair> fields) {
		        
		        String worked = "";
		        
		        if (!fields.isEmpty()) {
		            
		            this.computerGroups.clear();
		            
		            for(XMLObjectPair field : fields) {
		                
		                String fieldName = field.getFirst();
		                Object fieldValue = field.getSecond();
		                
		                try {
		                    if ( "group".equals(fieldName) ) {
		                        ComputerGroup cg = ComputerGroup.get();
		                        this.computerGroups.add(cg);
		                        cg.setName((String)fieldValue);
		                    } else {
		                        worked = "Problem with computer groups";
		                    }
		                if (StringUtils.isNotBlank(worked))
		                    break;
		                }
		                catch(Exception e) {
		                    worked = "Problem with computer_group_memberships";
		                }
		            }
		        }
		        return worked;
		    }

		    /**
		     * An empty section leaves the accounts unchanged. Otherwise the list is rebuilt, and
		     * each parsed user is appended only after set_user returns no message, so parsing
		     * stops at the first bad user and keeps the users before it.
		     */
		    public String set_local_accounts(List<XMLObjectPair> fields)
		    {   // <local_accounts>
		        String worked = "";
		        
		        if ( !fields.isEmpty() ) {
		            
		            this.localUserAccounts.clear();
		            for(XMLObjectPair field : fields) {
		                
		                String fieldName = field.getFirst();
		                Object fieldValue = field.getSecond();
		                
		                try {
		                    LocalUserAccount acc = null;
		                    
		                    if( "user".equals(fieldName) ) {
		                        acc = new LocalUserAccount();
		                        worked = set_user(acc, (List<XMLObjectPair>) fieldValue);
		                    }
		                    
            	    		if (StringUtils.isNotBlank(worked)) {
            	                break;
                            } else {
                                this.localUserAccounts.add(acc);
                            }
		                    
		                    
		                }
		                catch(Exception e) {
		                    worked = "Problem with local_accounts";
		                }
		            }
		        }
		        
		        return worked;
		    }

		    /**
		     * Applies one user's fields; home_size accepts a size with a unit and converts it to
		     * megabytes, while home_size_mb takes whole megabytes.
		     */
		    public String set_user(LocalUserAccount acc, List<XMLObjectPair> fields)
			    {   // <user>
			        String worked = "";
			        for(XMLObjectPair field : fields)
			        {   String fieldName = field.getFirst();
			            Object fieldValue = field.getSecond();
		                	            
			            try
			            {   if( "name".equals(fieldName) )
			                    acc.setUsername((String)fieldValue);
			                else if ( "realname".equals(fieldName) )
			                    acc.setRealname((String)fieldValue);
			                else if ( "uid".equals(fieldName) )
			                    acc.setUserID((String)fieldValue);
			                else if ( "home".equals(fieldName) )
			                    acc.setHomeDirectory((String)fieldValue);
			                else if ( "home_size".equals(fieldName) )
			                {
			                    if (StringUtils.isBlank((String)fieldValue)) {
			                        fieldValue = "0";
			                    }
			                    // Upper-casing lets the unit checks below test capitals only. A
			                    // blank value has already become "0", which reaches the last
			                    // branch and stores 0.
			                    String size = ((String)fieldValue).toUpperCase();
			                    if("N/A".equals(size)){
			                    	acc.setHomeDirectorySizeMB(0);
			                    }
			                    else if (size.matches("[\\d]+[^KMG][\\s]*B")) {
			                        // Byte counts are divided by 1048576: "1073741824 B" gives
			                        // 1024, and "500B" gives 0 once longValue truncates.
			                        // Double.parseDouble ignores the space left before B.
			                        size = size.substring(0, size.indexOf("B"));
			                        Double d = Double.parseDouble(size) / 1048576;
			                        acc.setHomeDirectorySizeMB(d.longValue());
			                    }
			                    else if ( size.contains("K") )
			                    {
			                        // Anything containing K is taken as kilobytes and divided by
			                        // 1024: "2048 KB" gives 2.
			                        size = size.substring(0, size.indexOf("K"));
			                        Double d = Double.parseDouble(size) / 1024;
			                        acc.setHomeDirectorySizeMB(d.longValue());
			                    }
			                    else {
			                        try
			                        {
			                            // M keeps the number, G multiplies it by 1024 and T by
			                            // 1048576: "1.5 GB" gives 1536 and "2 TB" gives 2097152. A
			                            // value with no unit is taken as megabytes.
			                            Double multiplier = 1.0;
			                            if ( size.contains("M") ) {
			                                size = size.substring(0, size.indexOf("M"));
			                            }
			                            else if ( size.contains("G") ) {
			                                multiplier = multiplier * 1024;
			                                size = size.substring(0, size.indexOf("G"));
			                            }
			                            else if ( size.contains("T") ) {
			                                multiplier = multiplier * 1024 * 1024;
			                                size = size.substring(0, size.indexOf("T"));
			                            }
			                            Double d = Double.parseDouble(size) * multiplier;
			                            acc.setHomeDirectorySizeMB(d.longValue());
			                        }
			                        catch(Exception e) {
			                            worked = "Problem with home_size: " + size;
			                        }
			                    }
			                }
                            else if ( "home_size_mb".equals(fieldName) )
			                {
			                    if ( StringUtils.isNotBlank(((String)fieldValue).trim()) ){
			                        try {
			                            acc.setHomeDirectorySizeMB(Long.parseLong((String)fieldValue));
			                        }
			                        catch(Exception e){
			                            worked = "Problem with home_size_mb";
			                        }
			                    }
			                }
			                else if ( "administrator".equals(fieldName) )
			                    acc.setAdmin("true".equals(fieldValue));
			                else if ( "filevault_enabled".equals(fieldName) )
			                    acc.setFileVault1Enabled("true".equals(fieldValue));
			            if (StringUtils.isNotBlank(worked))
			                break;
			            }
			            catch(Exception e)    {
                            worked = "Problem with user";
			            }
			        }
			        return worked;
			    }

		    /**
		     * An empty section clears every attribute from this record. Otherwise each reported
		     * attribute is parsed into a throwaway holder and matched to its definition by name,
		     * or by ID when the name is blank and the ID is not -1. A clone of that definition
		     * carrying the reported value replaces an equal entry in the list or is appended.
		     * Attributes with no matching definition are skipped.
		     */
		    public String set_extension_attributes(List<XMLObjectPair> fields) {
	            // <extension_attributes>
	            String worked = "";
	            
	            if (fields.isEmpty()) {
	                this.extensionAttributes.clear();
	                return worked;
	            }
	            
	            // look up each reported attribute by name or id and store the reported value
	            for(XMLObjectPair field : fields) {
	                String fieldName = field.getFirst();
	                Object fieldValue = field.getSecond();
	                
	                try {
	                    if ( "extension_attribute".equals(fieldName) || "attribute".equals(fieldName) ) {
                            ComputerExtensionAttribute a;
                                
                            // placeholder to hold the data
                            ComputerExtensionAttribute valueHolder = new ComputerExtensionAttribute();
                            // Starting the name at "" lets the blank-name test fall back to the ID
                            // when only an id was sent.
                            valueHolder.setName("");
                            worked = set_extension_attribute(valueHolder, (List<XMLObjectPair>) fieldValue);
                            if (StringUtils.isBlank(worked)) {
                                // get the existing attribute with the matching name or id
                                a = null;
                                if (StringUtils.isNotBlank(valueHolder.getName())) {
                                    a = ComputerExtensionAttributeHelper.getComputerExtensionAttributeByName(valueHolder.getName());
                                } else if (valueHolder.getID() != -1) {
                                    a = ComputerExtensionAttributeHelper.getComputerExtensionAttributeByID(valueHolder.getID());
                                }
                                
                                if (a != null) {
                                    // create a new extension attribute from the original
                                    // but set the new value so as not to set it on the real object
                                    ComputerExtensionAttribute attribute = a.getClone();
                                    attribute.setValueOnClient(valueHolder.getValueOnClient());
                                    // indexOf relies on ComputerExtensionAttribute.equals to find
                                    // the slot that the clone replaces.
                                    int pos = this.extensionAttributes.indexOf(attribute);
                                    if (pos > -1) {
                                        this.extensionAttributes.set(pos, attribute);
                                    } else {
                                        this.extensionAttributes.add(attribute);
                                    }
                                }
                            }
	                    }
	                    if (StringUtils.isNotBlank(worked)) break;
	                } catch (Exception e) {
	                    worked = "Problem with extension attributes";
	                }
	            }
	            
	            return worked;
	         }

		    /**
		     * Fills the holder. The id must be a whole number, or the parse exception becomes a
		     * message, and the id test stands apart from the name and value chain.
		     */
		    public String set_extension_attribute(ComputerExtensionAttribute attribute, List<XMLObjectPair> fields)
			    {   // <extension_attribute>
	            String worked = "";
	            for(XMLObjectPair field : fields)
	            {   String fieldName = field.getFirst();
	                Object fieldValue = field.getSecond();
	                try
	                {   // <extension_attribute>
	                    if ( "id".equals(fieldName) ) {
	                        attribute.setID(Integer.parseInt((String)fieldValue));
	                    }
			                if( "name".equals(fieldName) )
			                    attribute.setName((String)fieldValue);
			                else if ( "value".equals(fieldName) )
			                    attribute.setValueOnClient((String)fieldValue);
			            if (StringUtils.isNotBlank(worked))
			                break;
			            }
			            catch(Exception e)    {
			                worked = "Problem with extension attribute";
			            }
			        }
			        return worked;
			    }

		    /**
		     * Always clears the profile list, then builds one profile per configuration_profile
		     * child.
		     */
		    public String set_configuration_profiles(List<XMLObjectPair> fields) {
		        
		        String worked = "";
		        
		        this.installedConfigurationProfiles.clear();
			        
			        for(XMLObjectPair field : fields) {
			            
			            String fieldName = field.getFirst();
	                	Object fieldValue = field.getSecond();
	                
	                	try {
	                    if ( "configuration_profile".equals(fieldName) ) {
	                    		OSXInstalledConfigurationProfile profile = new OSXInstalledConfigurationProfile();
	                    		this.installedConfigurationProfiles.add(profile);
	                    		worked = set_configuration_profile(profile, (List<XMLObjectPair>) fieldValue);
	                    	}
	                    if (StringUtils.isNotBlank(worked)) {
	                        break;
	                    }
	                	} catch (Exception e) {
	                		worked = "Problem with configuration profiles";
	                	}
			        }
			        
			        return worked;
		    }

		    /**
		     * The name child is stored as the profile's username, id is parsed as an integer, and
		     * uuid becomes the profile ID.
		     */
		    public String set_configuration_profile(OSXInstalledConfigurationProfile profile, List<XMLObjectPair> fields)
			    {   // <profile>
			        String worked = "";
			        for(XMLObjectPair field : fields)
			        {   String fieldName = field.getFirst();
			            Object fieldValue = field.getSecond();
			            try
			            {   // <profile>
			                if ( "name".equals(fieldName) ) {
			                		profile.setUsername((String)fieldValue);
			                }
			                else if ( "id".equals(fieldName) ) {
			                		profile.setId(Integer.parseInt((String)fieldValue));
			                }
			                else if ( "uuid".equals(fieldName) ) {
			                		profile.setProfileID((String)fieldValue);
			                }
			            if (StringUtils.isNotBlank(worked)) {
			                break;
			            }
			            } catch(Exception e) {
			                worked = "Problem with configuration profile";
			            }
			        }
			        return worked;
			    }

    /**
     * Returns the computer type code from ObjectConstants.
     */
    @Override
    public int getObjectID()  {
        return ObjectConstants.TYPE_COMPUTER;
        }


    /**
     * Whether any installed application came from the Mac App Store.
     */
    public boolean containsAppStoreApp() {
        boolean contains = false;

        // Stops at the first application that isMacAppStore reports; an empty list gives false.
        for (ComputerApplication app : this.getApplications()) {
            if (app.isMacAppStore()) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    @Override
	public void clearAttachments() {
		if(this.getAttachments() != null){
			this.getAttachments().clear();
		}
	}

    @Override
	public void addAttachment(FileAttachment fa) {
		if(this.getAttachments() != null){
			this.getAttachments().add(fa);
		}		
	}

	@Override
	public List<ManagementSection> getManagementSections(Account user) {
		return null;
	}

	@Override
	public String getManagementSectionDescription(ManagementSection section) {
		return null;
	}
	
    /**
     * Returns the device certificate's expiry in epoch milliseconds from getNotAfter, or -1 when
     * there is no certificate.
     */
    public long getDeviceCertificateExpiration() {
        X509Certificate deviceCert = getDeviceCertificate();
        
        if (deviceCert != null) {
            return deviceCert.getNotAfter().getTime();
        }
        
        return -1;
    }

    /**
     * The same for the MDM certificate: its expiry in epoch milliseconds, or -1 when there is
     * none.
     */
    public long getMdmCertificateExpiration() {
        X509Certificate mdmCert = getMDMCertificate();
        
        if (mdmCert != null) {
            return mdmCert.getNotAfter().getTime();
        }
        
        return -1;
    }

    /**
     * Each of the three MDM profile queries passes this record to the static MDMProfileHelper
     * method of the same name.
     */
    @Override
    public MDMProfileHelper.MDMProfileRemovalPolicy getMDMProfileRemovalPolicy() {
        return MDMProfileHelper.getMDMProfileRemovalPolicy(this);
    }

    @Override
    public boolean isMDMProfileMDMRemovable() {
        return MDMProfileHelper.isMDMProfileMDMRemovable(this);
    }

    @Override
    public boolean isMDMProfileUserRemovable() {
        return MDMProfileHelper.isMDMProfileUserRemovable(this);
    }
}
