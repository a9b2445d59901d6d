/*
 * Holds a computer inventory report read from XML by JAXB. With FIELD access and no setters, its
 * fields are filled only by JAXB writing them directly, and calling code reads them back through
 * getters. Scalar fields carry names, versions, sizes and IDs, while each nested static class
 * wraps one repeated child element as a list. A wrapper field is null when its element is absent.
 * Once a wrapper is present, its getter never returns a null list, because each list getter
 * creates an empty one on first use.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder list must name every bound field exactly once. JAXB rejects the class when a field
 * is missing from the list or a listed name matches no field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "computerInventoryRequest", propOrder = {
    "ad", "batteryCapacity", "assetTag", "barcodes", "bleCapable", "partitions", "disks", "bootRom",
    "busSpeedMHZ", "cacheSizeKB", "defaultSoftwareUpdateServerID", "platform", "extensionAttributes",
    "jamfBinaryVersion", "make", "masterPassword", "modelIdentifier", "computerName", "nicSpeed",
    "openRamSlots", "osBuild", "osName", "osVersion", "opticalDrive", "processorArchitecture",
    "processorCount", "totalCoreCount", "processorSpeedMHZ", "processorType", "reportedIP",
    "serialNumber", "servicePack", "smcVersion", "totalRamMB", "totalSeconds", "sshUsername",
    "sshPassword", "defaultFileServerID", "defaultNetBootServerID", "cachedPackages",
    "fileVault2Information", "usageReports", "mobileDevices", "softwareUpdates", "userAccounts",
    "services", "printers", "receipts", "plugins", "fonts", "applications", "building", "department",
    "ldapServerID", "email", "phone", "position", "realname", "room", "userID", "endUsername",
    "softwareIdentificationTags"
})
public class ComputerInventoryRequest {

    protected String ad;

    // Primitive int, so an absent element leaves it at 0, and a reader cannot tell a missing
    // capacity from a real 0.
    protected int batteryCapacity;

    protected String assetTag;

    protected Barcodes barcodes;

    // A Boolean object rather than a boolean, so it stays null when the element is absent. By
    // contrast, masterPassword falls back to false.
    protected Boolean bleCapable;

    protected Partitions partitions;

    protected Disks disks;

    protected String bootRom;

    // A long, like processorSpeedMHZ and totalRamMB, so values above the int maximum of 2147483647
    // still fit.
    protected long busSpeedMHZ;

    protected int cacheSizeKB;

    protected int defaultSoftwareUpdateServerID;

    protected Platform platform;

    protected ExtensionAttributes extensionAttributes;

    protected String jamfBinaryVersion;

    protected String make;

    // Primitive, so an absent element reads as false.
    protected boolean masterPassword;

    protected String modelIdentifier;

    protected String computerName;

    // Held as text rather than a number, so no unit conversion happens here.
    protected String nicSpeed;

    protected int openRamSlots;

    protected String osBuild;

    protected String osName;

    protected String osVersion;

    protected String opticalDrive;

    protected String processorArchitecture;

    // Primitive int that defaults to 0, while totalCoreCount beside it is an Integer that stays
    // null when absent.
    protected int processorCount;

    protected Integer totalCoreCount;

    protected long processorSpeedMHZ;

    protected String processorType;

    // Kept as text, with no parsing or format check done here.
    protected String reportedIP;

    protected String serialNumber;

    protected String servicePack;

    protected String smcVersion;

    protected long totalRamMB;

    // An int, so the largest count it can hold is 2147483647 seconds.
    protected int totalSeconds;

    protected String sshUsername;

    protected String sshPassword;

    // Primitive IDs such as this one and defaultNetBootServerID read as 0 when their elements are
    // absent.
    protected int defaultFileServerID;

    protected int defaultNetBootServerID;

    protected CachedPackages cachedPackages;

    protected FileVault2Information fileVault2Information;

    protected UsageReports usageReports;

    protected MobileDevices mobileDevices;

    protected SoftwareUpdates softwareUpdates;

    protected UserAccounts userAccounts;

    protected Services services;

    protected Printers printers;

    protected Receipts receipts;

    protected Plugins plugins;

    protected Fonts fonts;

    protected Applications applications;

    protected String building;

    protected String department;

    protected int ldapServerID;

    protected String email;

    protected String phone;

    protected String position;

    protected String realname;

    protected String room;

    protected String userID;

    protected String endUsername;

    // Binds the last element in propOrder, so its element comes after endUsername.
    protected SoftwareIdentificationTags softwareIdentificationTags;

    // Each getter only returns the stored field, with no copying, converting or defaulting, so an
    // object-typed result is null whenever its element was absent.
    public String getAd() {
        return ad;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public Barcodes getBarcodes() {
        return barcodes;
    }

    // Returns the Boolean as stored, which may be null. Assigning the result straight to a boolean
    // throws NullPointerException on unboxing when the element was absent.
    public Boolean isBleCapable() {
        return bleCapable;
    }

    public Partitions getPartitions() {
        return partitions;
    }

    public Disks getDisks() {
        return disks;
    }

    public String getBootRom() {
        return bootRom;
    }

    public long getBusSpeedMHZ() {
        return busSpeedMHZ;
    }

    public int getCacheSizeKB() {
        return cacheSizeKB;
    }

    public int getDefaultSoftwareUpdateServerID() {
        return defaultSoftwareUpdateServerID;
    }

    public Platform getPlatform() {
        return platform;
    }

    public ExtensionAttributes getExtensionAttributes() {
        return extensionAttributes;
    }

    public String getJamfBinaryVersion() {
        return jamfBinaryVersion;
    }

    public String getMake() {
        return make;
    }

    // Named with the is prefix of the boolean getter convention, and returns false when the
    // element was absent.
    public boolean isMasterPassword() {
        return masterPassword;
    }

    public String getModelIdentifier() {
        return modelIdentifier;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getNicSpeed() {
        return nicSpeed;
    }

    public int getOpenRamSlots() {
        return openRamSlots;
    }

    public String getOsBuild() {
        return osBuild;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOpticalDrive() {
        return opticalDrive;
    }

    public String getProcessorArchitecture() {
        return processorArchitecture;
    }

    public int getProcessorCount() {
        return processorCount;
    }

    // May return null, and unboxing it into an int when the element was absent throws
    // NullPointerException.
    public Integer getTotalCoreCount() {
        return totalCoreCount;
    }

    public long getProcessorSpeedMHZ() {
        return processorSpeedMHZ;
    }

    public String getProcessorType() {
        return processorType;
    }

    public String getReportedIP() {
        return reportedIP;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getServicePack() {
        return servicePack;
    }

    public String getSmcVersion() {
        return smcVersion;
    }

    public long getTotalRamMB() {
        return totalRamMB;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public String getSshPassword() {
        return sshPassword;
    }

    public int getDefaultFileServerID() {
        return defaultFileServerID;
    }

    public int getDefaultNetBootServerID() {
        return defaultNetBootServerID;
    }

    // Returns the wrapper, not its list. Callers must null-check it before calling
    // getCachedPackage, or that call throws NullPointerException when the element was absent.
    public CachedPackages getCachedPackages() {
        return cachedPackages;
    }

    public FileVault2Information getFileVault2Information() {
        return fileVault2Information;
    }

    public UsageReports getUsageReports() {
        return usageReports;
    }

    public MobileDevices getMobileDevices() {
        return mobileDevices;
    }

    public SoftwareUpdates getSoftwareUpdates() {
        return softwareUpdates;
    }

    public UserAccounts getUserAccounts() {
        return userAccounts;
    }

    public Services getServices() {
        return services;
    }

    public Printers getPrinters() {
        return printers;
    }

    public Receipts getReceipts() {
        return receipts;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public Fonts getFonts() {
        return fonts;
    }

    public Applications getApplications() {
        return applications;
    }

    public String getBuilding() {
        return building;
    }

    public String getDepartment() {
        return department;
    }

    public int getLdapServerID() {
        return ldapServerID;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getPosition() {
        return position;
    }

    public String getRealname() {
        return realname;
    }

    public String getRoom() {
        return room;
    }

    public String getUserID() {
        return userID;
    }

    public String getEndUsername() {
        return endUsername;
    }

    public SoftwareIdentificationTags getSoftwareIdentificationTags() {
        return softwareIdentificationTags;
    }

    // Each nested wrapper maps one XML element whose repeated children become a list. The empty
    // type name makes it an anonymous type local to its parent element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"application"})
    public static class Applications {

        // Null until first filled, so read it through getApplication, which never returns null.
        protected List<Application> application;

        // Creates an empty ArrayList on the first call when the field is null, then returns that
        // same live list on every call. Callers therefore add or remove items on it directly, and
        // there is no setter.
        public List<Application> getApplication() {
            if (application == null) {
                application = new ArrayList<Application>();
            }
            return this.application;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"barcode"})
    public static class Barcodes {

        protected List<Barcode> barcode;

        // Same lazy rule as getApplication: the list is created once and then shared with every
        // caller.
        public List<Barcode> getBarcode() {
            if (barcode == null) {
                barcode = new ArrayList<Barcode>();
            }
            return this.barcode;
        }

        // A single barcode entry with one code element. It has a getter but no setter, like the
        // enclosing class.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"code"})
        public static class Barcode {

            protected String code;

            // Returns null when the code element was absent.
            public String getCode() {
                return code;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"cachedPackage"})
    public static class CachedPackages {

        protected List<CachedPackage> cachedPackage;

        public List<CachedPackage> getCachedPackage() {
            if (cachedPackage == null) {
                cachedPackage = new ArrayList<CachedPackage>();
            }
            return this.cachedPackage;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"disk"})
    public static class Disks {

        protected List<Disk> disk;

        public List<Disk> getDisk() {
            if (disk == null) {
                disk = new ArrayList<Disk>();
            }
            return this.disk;
        }
    }

    // Holds two separate lists, osx elements first and then windows elements, in propOrder order.
    // Both use the same ExtensionAttribute item type.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"osx", "windows"})
    public static class ExtensionAttributes {

        protected List<ExtensionAttribute> osx;

        protected List<ExtensionAttribute> windows;

        // Lazily creates and returns the live osx list, which is kept apart from the windows list.
        public List<ExtensionAttribute> getOsx() {
            if (osx == null) {
                osx = new ArrayList<ExtensionAttribute>();
            }
            return this.osx;
        }

        public List<ExtensionAttribute> getWindows() {
            if (windows == null) {
                windows = new ArrayList<ExtensionAttribute>();
            }
            return this.windows;
        }
    }

    // Groups a RecoveryKeyStatus, an optional institutional key flag, a wrapper of usernames and a
    // message, bound in that order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "individualKeyStatus", "institutionalKeyPresent", "users", "fileVault2EligibilityMessage"
    })
    public static class FileVault2Information {

        protected RecoveryKeyStatus individualKeyStatus;

        // A Boolean object, so null stands for an absent element rather than false.
        protected Boolean institutionalKeyPresent;

        protected Users users;

        protected String fileVault2EligibilityMessage;

        // Returns the RecoveryKeyStatus as stored, or null when absent.
        public RecoveryKeyStatus getIndividualKeyStatus() {
            return individualKeyStatus;
        }

        // May return null, so check it before unboxing to boolean.
        public Boolean isInstitutionalKeyPresent() {
            return institutionalKeyPresent;
        }

        public Users getUsers() {
            return users;
        }

        public String getFileVault2EligibilityMessage() {
            return fileVault2EligibilityMessage;
        }

        // Wraps repeated username elements, each bound as one String in the list.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"username"})
        public static class Users {

            protected List<String> username;

            // Same lazy rule as the other wrappers: an empty list is made on the first call, and
            // the live list is returned.
            public List<String> getUsername() {
                if (username == null) {
                    username = new ArrayList<String>();
                }
                return this.username;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"font"})
    public static class Fonts {

        protected List<Font> font;

        public List<Font> getFont() {
            if (font == null) {
                font = new ArrayList<Font>();
            }
            return this.font;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"mobileDevice"})
    public static class MobileDevices {

        protected List<MobileDevice> mobileDevice;

        public List<MobileDevice> getMobileDevice() {
            if (mobileDevice == null) {
                mobileDevice = new ArrayList<MobileDevice>();
            }
            return this.mobileDevice;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"partition"})
    public static class Partitions {

        protected List<Partition> partition;

        public List<Partition> getPartition() {
            if (partition == null) {
                partition = new ArrayList<Partition>();
            }
            return this.partition;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"plugin"})
    public static class Plugins {

        protected List<Plugin> plugin;

        public List<Plugin> getPlugin() {
            if (plugin == null) {
                plugin = new ArrayList<Plugin>();
            }
            return this.plugin;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"printer"})
    public static class Printers {

        // List items use the InventoryPrinter type, while the element name stays printer.
        protected List<InventoryPrinter> printer;

        public List<InventoryPrinter> getPrinter() {
            if (printer == null) {
                printer = new ArrayList<InventoryPrinter>();
            }
            return this.printer;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"receipt"})
    public static class Receipts {

        protected List<Receipt> receipt;

        public List<Receipt> getReceipt() {
            if (receipt == null) {
                receipt = new ArrayList<Receipt>();
            }
            return this.receipt;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"service"})
    public static class Services {

        protected List<Service> service;

        public List<Service> getService() {
            if (service == null) {
                service = new ArrayList<Service>();
            }
            return this.service;
        }
    }

    // Wraps tag elements whose content is binary. JAXB maps byte[] to base64Binary, so each tag's
    // text is base64-decoded into its own array on unmarshalling.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"tag"})
    public static class SoftwareIdentificationTags {

        protected List<byte[]> tag;

        // Returns the live list of arrays, created empty on the first call. The arrays are the
        // ones held here, so changing their bytes changes this object.
        public List<byte[]> getTag() {
            if (tag == null) {
                tag = new ArrayList<byte[]>();
            }
            return this.tag;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"update"})
    public static class SoftwareUpdates {

        // Holds InventorySoftwareUpdate items under update elements, and its getter follows the
        // same lazy-list rule.
        protected List<InventorySoftwareUpdate> update;

        public List<InventorySoftwareUpdate> getUpdate() {
            if (update == null) {
                update = new ArrayList<InventorySoftwareUpdate>();
            }
            return this.update;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"report"})
    public static class UsageReports {

        protected List<UsageReport> report;

        // Getter names follow the child element, so this list is read with getReport, not
        // getUsageReports.
        public List<UsageReport> getReport() {
            if (report == null) {
                report = new ArrayList<UsageReport>();
            }
            return this.report;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"account"})
    public static class UserAccounts {

        protected List<UserAccount> account;

        public List<UserAccount> getAccount() {
            if (account == null) {
                account = new ArrayList<UserAccount>();
            }
            return this.account;
        }
    }
}
