/*
 * Maps one row of the computers_denormalized table onto a JPA entity. Inventory, user, department,
 * building, hardware, disk encryption, operating system and purchasing values sit side by side as
 * plain columns, and the only association is a lazily loaded one-to-one link to LocationEntity
 * through last_location_id. Because @Id sits on a field, the persistence provider reads and writes
 * the fields directly, so the getters and setters run only when application code calls them. Every
 * String setter stores the result of the inherited checkStringForUnicodeCompliance, while the
 * numeric and entity setters store their argument as given. The key computerID is not generated,
 * so it must be set before the entity is persisted.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Extends AbstractEntity, from which the String setters inherit checkStringForUnicodeCompliance.
 * The provider creates instances reflectively and needs a no-argument constructor. None is
 * declared, so the implicit one serves, and adding a constructor with arguments would mean also
 * declaring a no-argument one.
 */
@Entity
@Table(name = "computers_denormalized")
public class ComputersDenormalizedEntity extends AbstractEntity {

   /**
    * The serial version UID.
    */
   private static final long serialVersionUID = -1653490261619325641L;

   @Id
   @Column(name = "computer_id", nullable = false)
   private Integer computerID;

   /**
    * Every column from here on is declared nullable except active_directory_status. Each String
    * field goes through checkStringForUnicodeCompliance only when application code calls its
    * setter. Rows loaded by the provider fill the fields directly and bypass that call.
    */
   @Column(name = "computer_name", nullable = true)
   private String computerName;

   /**
    * Held as free text. The mapping declares no uniqueness, so as far as this class is concerned
    * two rows may carry the same udid.
    */
   @Column(name = "udid", nullable = true)
   private String udid;

   /**
    * Only the number is kept. No association to any report entity is mapped, so loading this
    * entity never loads report data, and this class does not check the value against any other
    * table.
    */
   @Column(name = "last_report_id", nullable = true)
   private Long lastReportId;

   @Column(name = "asset_tag", nullable = true)
   private String assetTag;

   @Column(name = "platform", nullable = true)
   private String platform;

   /**
    * The two barcode columns are stored independently. Neither setter copies into the other, and
    * either may be null.
    */
   @Column(name = "bar_code_1", nullable = true)
   private String barCode1;

   @Column(name = "bar_code_2", nullable = true)
   private String barCode2;

   /**
    * This epoch column and the other *_epoch columns are raw Long values. This class does no unit
    * conversion or date parsing, so callers decide how to interpret and compare them. Null means
    * the column was empty.
    */
   @Column(name = "last_contact_time_epoch", nullable = true)
   private Long lastContactTimeEpoch;

   @Column(name = "last_report_date_epoch", nullable = true)
   private Long lastReportDateEpoch;

   @Column(name = "last_cloud_backup_date_epoch", nullable = true)
   private Long lastCloudBackupDateEpoch;

   @Column(name = "last_enrolled_date_epoch", nullable = true)
   private Long lastEnrolledDateEpoch;

   /**
    * Mapped as Long rather than Boolean, as are other flag-like columns such as leased, purchased,
    * bleCapable and masterPasswordSet. The class stores whatever number it is given and never
    * interprets it, so any test on the value must be written by callers against the number itself.
    */
   @Column(name = "is_managed", nullable = true)
   private Long isManaged;

   @Column(name = "jamf_binary_version", nullable = true)
   private String jamfBinaryVersion;

   /**
    * lastIp and lastReportedIp are two separate free-text columns. Nothing here parses or
    * validates the address format, and setting one never changes the other.
    */
   @Column(name = "last_ip", nullable = true)
   private String lastIp;

   @Column(name = "last_reported_ip", nullable = true)
   private String lastReportedIp;

   /**
    * The user details username, realname, email, room, phone and position are stored directly on
    * the computer row with no association mapped for them. They change only through their setters
    * or when a row is loaded.
    */
   @Column(name = "username", nullable = true)
   private String username;

   @Column(name = "realname", nullable = true)
   private String realname;

   @Column(name = "email", nullable = true)
   private String email;

   /**
    * This is an Integer because the column is declared nullable. A new instance holds null until
    * set, and NULL is what gets written if the setter is never called. getDepartmentId returns 0
    * when the field is null, so callers cannot tell "no department" from an explicit 0 through it.
    */
   @Column(name = "department_id", nullable = true)
   private Integer departmentId;

   /**
    * Same rule as departmentId: an Integer that starts as null on a new instance, so an unset
    * building id is written as NULL.
    */
   @Column(name = "building_id", nullable = true)
   private Integer buildingId;

   /**
    * departmentName and buildingName are stored next to departmentId and buildingId with no link
    * between them. Setting a name never updates the id, and setting an id never updates the name,
    * so a caller changing a department or building must set both to keep the row consistent.
    */
   @Column(name = "department_name", nullable = true)
   private String departmentName;

   @Column(name = "building_name", nullable = true)
   private String buildingName;

   @Column(name = "room", nullable = true)
   private String room;

   @Column(name = "phone", nullable = true)
   private String phone;

   @Column(name = "position", nullable = true)
   private String position;

   @Column(name = "make", nullable = true)
   private String make;

   @Column(name = "model", nullable = true)
   private String model;

   @Column(name = "model_identifier", nullable = true)
   private String modelIdentifier;

   @Column(name = "mac_address", nullable = true)
   private String macAddress;

   @Column(name = "alt_mac_address", nullable = true)
   private String altMacAddress;

   @Column(name = "nic_speed", nullable = true)
   private String nicSpeed;

   @Column(name = "optical_drive", nullable = true)
   private String opticalDrive;

   @Column(name = "boot_rom", nullable = true)
   private String bootRom;

   @Column(name = "bus_speed_mhz", nullable = true)
   private Long busSpeedMhz;

   /**
    * Free text with no uniqueness declared in the mapping, like udid. Duplicate serial numbers
    * across rows are not prevented by this class.
    */
   @Column(name = "serial_number", nullable = true)
   private String serialNumber;

   @Column(name = "processor_speed_mhz", nullable = true)
   private Long processorSpeedMhz;

   /**
    * Counts such as processor_count and open_ram_slots are Long values with no lower bound here,
    * so null, zero or negative values are all kept as passed.
    */
   @Column(name = "processor_count", nullable = true)
   private Long processorCount;

   @Column(name = "processor_type", nullable = true)
   private String processorType;

   @Column(name = "processor_architecture", nullable = true)
   private String processorArchitecture;

   /**
    * Size columns such as total_ram_mb and hard_drive_size_mb are Long, so values past the int
    * range fit. No conversion between units happens in this class.
    */
   @Column(name = "total_ram_mb", nullable = true)
   private Long totalRamMb;

   @Column(name = "open_ram_slots", nullable = true)
   private Long openRamSlots;

   @Column(name = "smc_version", nullable = true)
   private String smcVersion;

   @Column(name = "battery_capacity", nullable = true)
   private Long batteryCapacity;

   @Column(name = "file_vault_1_status", nullable = true)
   private String fileVault1Status;

   /**
    * Stored with no bounds check, and the same holds for boot_drive_percent_full. Nothing here
    * clamps the value to a percentage range.
    */
   @Column(name = "file_vault_1_status_percent", nullable = true)
   private Long fileVault1StatusPercent;

   @Column(name = "file_vault_2_status", nullable = true)
   private String fileVault2Status;

   @Column(name = "file_vault_2_recovery_key_type", nullable = true)
   private String fileVault2RecoveryKeyType;

   @Column(name = "file_vault_2_recovery_key_valid", nullable = true)
   private Long fileVault2RecoveryKeyValid;

   @Column(name = "file_vault_2_institutional_key_present", nullable = true)
   private Long fileVault2InstitutionalKeyPresent;

   @Column(name = "file_vault_2_eligibility_message", nullable = true)
   private String fileVault2EligibilityMessage;

   @Column(name = "disk_encryption_configuration", nullable = true)
   private String diskEncryptionConfiguration;

   @Column(name = "hard_drive_size_mb", nullable = true)
   private Long hardDriveSizeMb;

   @Column(name = "smart_status", nullable = true)
   private String smartStatus;

   @Column(name = "lvm_managed_boot_partition", nullable = true)
   private Long lvmManagedBootPartition;

   @Column(name = "boot_drive_percent_full", nullable = true)
   private Long bootDrivePercentFull;

   @Column(name = "operating_system_name", nullable = true)
   private String operatingSystemName;

   @Column(name = "operating_system_version", nullable = true)
   private String operatingSystemVersion;

   @Column(name = "operating_system_build", nullable = true)
   private String operatingSystemBuild;

   /**
    * Kept next to the textual version and build columns, but never derived from
    * operatingSystemVersion in this class. It changes only when its own setter is called or when
    * the provider loads a row, so callers updating the version must set this column too if they
    * rely on it.
    */
   @Column(name = "operating_system_comparable", nullable = true)
   private Long operatingSystemComparable;

   @Column(name = "service_pack", nullable = true)
   private String servicePack;

   @Column(name = "master_password_set", nullable = true)
   private Long masterPasswordSet;

   /**
    * The only column besides the key that is declared non-nullable. The setter does no null check
    * of its own, so callers must give it a value before the row is written. If the table follows
    * this mapping, an insert with null may be refused.
    */
   @Column(name = "active_directory_status", nullable = false)
   private String activeDirectoryStatus;

   /**
    * A stored count, not computed from any other field here. Because the field and its getter use
    * Long, null and zero stay distinct, unlike the department and building getters.
    */
   @Column(name = "number_of_available_updates", nullable = true)
   private Long numberOfAvailableUpdates;

   @Column(name = "applecare_id", nullable = true)
   private String applecareId;

   @Column(name = "po_number", nullable = true)
   private String poNumber;

   @Column(name = "vendor", nullable = true)
   private String vendor;

   /**
    * leased and purchased are separate Long columns, each stored on its own. Setting one has no
    * effect on the other.
    */
   @Column(name = "leased", nullable = true)
   private Long leased;

   @Column(name = "purchased", nullable = true)
   private Long purchased;

   @Column(name = "lease_date_epoch", nullable = true)
   private Long leaseDateEpoch;

   @Column(name = "po_date_epoch", nullable = true)
   private Long poDateEpoch;

   @Column(name = "warranty_date_epoch", nullable = true)
   private Long warrantyDateEpoch;

   /**
    * Held as text rather than a number, so no arithmetic or currency handling happens here.
    * Whatever format the caller supplies is stored after checkStringForUnicodeCompliance.
    */
   @Column(name = "purchase_price", nullable = true)
   private String purchasePrice;

   /**
    * Stored as a Long with no unit conversion. Nothing here combines it with poDateEpoch or
    * warrantyDateEpoch to derive a date.
    */
   @Column(name = "life_expectancy", nullable = true)
   private Long lifeExpectancy;

   @Column(name = "purchasing_account", nullable = true)
   private String purchasingAccount;

   @Column(name = "purchasing_contact", nullable = true)
   private String purchasingContact;

   @Column(name = "ble_capable", nullable = true)
   private Long bleCapable;

   @Column(name = "itunes_store_account_is_active", nullable = true)
   private Long itunesStoreAccountIsActive;

   @Column(name = "itunes_store_account_hash", nullable = true)
   private String itunesStoreAccountHash;

   /**
    * The certificate expiration columns are raw Long values, like the *_epoch columns, even though
    * their names lack that suffix. No conversion is done.
    */
   @Column(name = "device_certificate_expiration", nullable = true)
   private Long deviceCertificateExpiration;

   @Column(name = "mdm_certificate_expiration", nullable = true)
   private Long mdmCertificateExpiration;

   /**
    * Lazy one-to-one link through last_location_id. The provider may return a proxy here that
    * loads on first access. No mappedBy is given, so this side owns the foreign key. No cascade is
    * declared either, so a new LocationEntity must be persisted on its own before this entity
    * refers to it.
    */
   @OneToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "last_location_id", nullable = true)
   private LocationEntity locationEntity;

   /**
    * Returns null on a new instance until setComputerID is called, and otherwise the key the
    * provider loaded.
    */
   public Integer getComputerID() {
      return computerID;
   }

   /**
    * JPA expects the key of a managed entity to stay fixed, so this is meant for new instances.
    * Changing it on a loaded entity does not move the row.
    */
   public void setComputerID(Integer computerID) {
      this.computerID = computerID;
   }

   public String getComputerName() {
      return computerName;
   }

   /**
    * Stores the value returned by checkStringForUnicodeCompliance rather than the argument itself,
    * as every String setter here does. A later get may therefore return a different string from
    * the one passed in.
    */
   public void setComputerName(String computerName) {
      this.computerName = checkStringForUnicodeCompliance(computerName);
   }

   public String getUdid() {
      return udid;
   }

   public void setUdid(String udid) {
      this.udid = checkStringForUnicodeCompliance(udid);
   }

   public Long getLastReportId() {
      return lastReportId;
   }

   /**
    * Numeric setters skip checkStringForUnicodeCompliance and store the boxed value as passed,
    * null included.
    */
   public void setLastReportId(Long lastReportId) {
      this.lastReportId = lastReportId;
   }

   public String getAssetTag() {
      return assetTag;
   }

   public void setAssetTag(String assetTag) {
      this.assetTag = checkStringForUnicodeCompliance(assetTag);
   }

   public String getPlatform() {
      return platform;
   }

   public void setPlatform(String platform) {
      this.platform = checkStringForUnicodeCompliance(platform);
   }

   public String getBarCode1() {
      return barCode1;
   }

   public void setBarCode1(String barCode1) {
      this.barCode1 = checkStringForUnicodeCompliance(barCode1);
   }

   public String getBarCode2() {
      return barCode2;
   }

   public void setBarCode2(String barCode2) {
      this.barCode2 = checkStringForUnicodeCompliance(barCode2);
   }

   public Long getLastContactTimeEpoch() {
      return lastContactTimeEpoch;
   }

   public void setLastContactTimeEpoch(Long lastContactTimeEpoch) {
      this.lastContactTimeEpoch = lastContactTimeEpoch;
   }

   public Long getLastReportDateEpoch() {
      return lastReportDateEpoch;
   }

   public void setLastReportDateEpoch(Long lastReportDateEpoch) {
      this.lastReportDateEpoch = lastReportDateEpoch;
   }

   public Long getLastCloudBackupDateEpoch() {
      return lastCloudBackupDateEpoch;
   }

   public void setLastCloudBackupDateEpoch(Long lastCloudBackupDateEpoch) {
      this.lastCloudBackupDateEpoch = lastCloudBackupDateEpoch;
   }

   public Long getLastEnrolledDateEpoch() {
      return lastEnrolledDateEpoch;
   }

   public void setLastEnrolledDateEpoch(Long lastEnrolledDateEpoch) {
      this.lastEnrolledDateEpoch = lastEnrolledDateEpoch;
   }

   public Long getIsManaged() {
      return isManaged;
   }

   /**
    * Accepts any Long, including null. This class does not limit the value to a fixed set.
    */
   public void setIsManaged(Long isManaged) {
      this.isManaged = isManaged;
   }

   public String getJamfBinaryVersion() {
      return jamfBinaryVersion;
   }

   public void setJamfBinaryVersion(String jamfBinaryVersion) {
      this.jamfBinaryVersion = checkStringForUnicodeCompliance(jamfBinaryVersion);
   }

   public String getLastIp() {
      return lastIp;
   }

   public void setLastIp(String lastIp) {
      this.lastIp = checkStringForUnicodeCompliance(lastIp);
   }

   public String getLastReportedIp() {
      return lastReportedIp;
   }

   public void setLastReportedIp(String lastReportedIp) {
      this.lastReportedIp = checkStringForUnicodeCompliance(lastReportedIp);
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = checkStringForUnicodeCompliance(username);
   }

   public String getRealname() {
      return realname;
   }

   public void setRealname(String realname) {
      this.realname = checkStringForUnicodeCompliance(realname);
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = checkStringForUnicodeCompliance(email);
   }

   /**
    * The primitive return type forces unboxing, which is why null is mapped to 0 here instead of
    * being returned.
    */
   public int getDepartmentId() {
      return departmentId == null ? 0 : departmentId;
   }

   /**
    * Takes a primitive int, so this setter can assign the field but can never clear it back to
    * null. A caller passing a null Integer fails with a NullPointerException during unboxing at
    * the call site.
    */
   public void setDepartmentId(int departmentId) {
      this.departmentId = departmentId;
   }

   /**
    * Uses the same null-to-0 mapping as getDepartmentId. For example, an entity whose building_id
    * column is NULL reports 0 here while toString prints buildingId=null.
    */
   public int getBuildingId() {
      return buildingId == null ? 0 : buildingId;
   }

   /**
    * As with setDepartmentId, the primitive argument means the building id cannot be reset to null
    * here.
    */
   public void setBuildingId(int buildingId) {
      this.buildingId = buildingId;
   }

   public String getDepartmentName() {
      return departmentName;
   }

   /**
    * Leaves departmentId untouched, so callers must keep the name and the id in step themselves.
    */
   public void setDepartmentName(String departmentName) {
      this.departmentName = checkStringForUnicodeCompliance(departmentName);
   }

   public String getBuildingName() {
      return buildingName;
   }

   public void setBuildingName(String buildingName) {
      this.buildingName = checkStringForUnicodeCompliance(buildingName);
   }

   public String getRoom() {
      return room;
   }

   public void setRoom(String room) {
      this.room = checkStringForUnicodeCompliance(room);
   }

   public String getPhone() {
      return phone;
   }

   public void setPhone(String phone) {
      this.phone = checkStringForUnicodeCompliance(phone);
   }

   public String getPosition() {
      return position;
   }

   public void setPosition(String position) {
      this.position = checkStringForUnicodeCompliance(position);
   }

   public String getMake() {
      return make;
   }

   public void setMake(String make) {
      this.make = checkStringForUnicodeCompliance(make);
   }

   public String getModel() {
      return model;
   }

   public void setModel(String model) {
      this.model = checkStringForUnicodeCompliance(model);
   }

   public String getModelIdentifier() {
      return modelIdentifier;
   }

   public void setModelIdentifier(String modelIdentifier) {
      this.modelIdentifier = checkStringForUnicodeCompliance(modelIdentifier);
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = checkStringForUnicodeCompliance(macAddress);
   }

   public String getAltMacAddress() {
      return altMacAddress;
   }

   public void setAltMacAddress(String altMacAddress) {
      this.altMacAddress = checkStringForUnicodeCompliance(altMacAddress);
   }

   public String getNicSpeed() {
      return nicSpeed;
   }

   public void setNicSpeed(String nicSpeed) {
      this.nicSpeed = checkStringForUnicodeCompliance(nicSpeed);
   }

   public String getOpticalDrive() {
      return opticalDrive;
   }

   public void setOpticalDrive(String opticalDrive) {
      this.opticalDrive = checkStringForUnicodeCompliance(opticalDrive);
   }

   public String getBootRom() {
      return bootRom;
   }

   public void setBootRom(String bootRom) {
      this.bootRom = checkStringForUnicodeCompliance(bootRom);
   }

   public Long getBusSpeedMhz() {
      return busSpeedMhz;
   }

   public void setBusSpeedMhz(Long busSpeedMhz) {
      this.busSpeedMhz = busSpeedMhz;
   }

   public String getSerialNumber() {
      return serialNumber;
   }

   public void setSerialNumber(String serialNumber) {
      this.serialNumber = checkStringForUnicodeCompliance(serialNumber);
   }

   public Long getProcessorSpeedMhz() {
      return processorSpeedMhz;
   }

   public void setProcessorSpeedMhz(Long processorSpeedMhz) {
      this.processorSpeedMhz = processorSpeedMhz;
   }

   public Long getProcessorCount() {
      return processorCount;
   }

   public void setProcessorCount(Long processorCount) {
      this.processorCount = processorCount;
   }

   public String getProcessorType() {
      return processorType;
   }

   public void setProcessorType(String processorType) {
      this.processorType = checkStringForUnicodeCompliance(processorType);
   }

   public String getProcessorArchitecture() {
      return processorArchitecture;
   }

   public void setProcessorArchitecture(String processorArchitecture) {
      this.processorArchitecture = checkStringForUnicodeCompliance(processorArchitecture);
   }

   public Long getTotalRamMb() {
      return totalRamMb;
   }

   public void setTotalRamMb(Long totalRamMb) {
      this.totalRamMb = totalRamMb;
   }

   public Long getOpenRamSlots() {
      return openRamSlots;
   }

   public void setOpenRamSlots(Long openRamSlots) {
      this.openRamSlots = openRamSlots;
   }

   public String getSmcVersion() {
      return smcVersion;
   }

   public void setSmcVersion(String smcVersion) {
      this.smcVersion = checkStringForUnicodeCompliance(smcVersion);
   }

   public Long getBatteryCapacity() {
      return batteryCapacity;
   }

   public void setBatteryCapacity(Long batteryCapacity) {
      this.batteryCapacity = batteryCapacity;
   }

   public String getFileVault1Status() {
      return fileVault1Status;
   }

   public void setFileVault1Status(String fileVault1Status) {
      this.fileVault1Status = checkStringForUnicodeCompliance(fileVault1Status);
   }

   public Long getFileVault1StatusPercent() {
      return fileVault1StatusPercent;
   }

   /**
    * Stored exactly as passed, with no range check. Passing 150 keeps 150.
    */
   public void setFileVault1StatusPercent(Long fileVault1StatusPercent) {
      this.fileVault1StatusPercent = fileVault1StatusPercent;
   }

   public String getFileVault2Status() {
      return fileVault2Status;
   }

   public void setFileVault2Status(String fileVault2Status) {
      this.fileVault2Status = checkStringForUnicodeCompliance(fileVault2Status);
   }

   public String getFileVault2RecoveryKeyType() {
      return fileVault2RecoveryKeyType;
   }

   public void setFileVault2RecoveryKeyType(String fileVault2RecoveryKeyType) {
      this.fileVault2RecoveryKeyType = checkStringForUnicodeCompliance(fileVault2RecoveryKeyType);
   }

   public Long getFileVault2RecoveryKeyValid() {
      return fileVault2RecoveryKeyValid;
   }

   public void setFileVault2RecoveryKeyValid(Long fileVault2RecoveryKeyValid) {
      this.fileVault2RecoveryKeyValid = fileVault2RecoveryKeyValid;
   }

   public Long getFileVault2InstitutionalKeyPresent() {
      return fileVault2InstitutionalKeyPresent;
   }

   public void setFileVault2InstitutionalKeyPresent(Long fileVault2InstitutionalKeyPresent) {
      this.fileVault2InstitutionalKeyPresent = fileVault2InstitutionalKeyPresent;
   }

   public String getFileVault2EligibilityMessage() {
      return fileVault2EligibilityMessage;
   }

   public void setFileVault2EligibilityMessage(String fileVault2EligibilityMessage) {
      this.fileVault2EligibilityMessage = checkStringForUnicodeCompliance(fileVault2EligibilityMessage);
   }

   public String getDiskEncryptionConfiguration() {
      return diskEncryptionConfiguration;
   }

   public void setDiskEncryptionConfiguration(String diskEncryptionConfiguration) {
      this.diskEncryptionConfiguration = checkStringForUnicodeCompliance(diskEncryptionConfiguration);
   }

   public Long getHardDriveSizeMb() {
      return hardDriveSizeMb;
   }

   public void setHardDriveSizeMb(Long hardDriveSizeMb) {
      this.hardDriveSizeMb = hardDriveSizeMb;
   }

   public String getSmartStatus() {
      return smartStatus;
   }

   public void setSmartStatus(String smartStatus) {
      this.smartStatus = checkStringForUnicodeCompliance(smartStatus);
   }

   public Long getLvmManagedBootPartition() {
      return lvmManagedBootPartition;
   }

   public void setLvmManagedBootPartition(Long lvmManagedBootPartition) {
      this.lvmManagedBootPartition = lvmManagedBootPartition;
   }

   public Long getBootDrivePercentFull() {
      return bootDrivePercentFull;
   }

   public void setBootDrivePercentFull(Long bootDrivePercentFull) {
      this.bootDrivePercentFull = bootDrivePercentFull;
   }

   public String getOperatingSystemName() {
      return operatingSystemName;
   }

   public void setOperatingSystemName(String operatingSystemName) {
      this.operatingSystemName = checkStringForUnicodeCompliance(operatingSystemName);
   }

   public String getOperatingSystemVersion() {
      return operatingSystemVersion;
   }

   public void setOperatingSystemVersion(String operatingSystemVersion) {
      this.operatingSystemVersion = checkStringForUnicodeCompliance(operatingSystemVersion);
   }

   public String getOperatingSystemBuild() {
      return operatingSystemBuild;
   }

   public void setOperatingSystemBuild(String operatingSystemBuild) {
      this.operatingSystemBuild = checkStringForUnicodeCompliance(operatingSystemBuild);
   }

   public Long getOperatingSystemComparable() {
      return operatingSystemComparable;
   }

   public void setOperatingSystemComparable(Long operatingSystemComparable) {
      this.operatingSystemComparable = operatingSystemComparable;
   }

   public String getServicePack() {
      return servicePack;
   }

   public void setServicePack(String servicePack) {
      this.servicePack = checkStringForUnicodeCompliance(servicePack);
   }

   public Long getMasterPasswordSet() {
      return masterPasswordSet;
   }

   public void setMasterPasswordSet(Long masterPasswordSet) {
      this.masterPasswordSet = masterPasswordSet;
   }

   public String getActiveDirectoryStatus() {
      return activeDirectoryStatus;
   }

   public void setActiveDirectoryStatus(String activeDirectoryStatus) {
      this.activeDirectoryStatus = checkStringForUnicodeCompliance(activeDirectoryStatus);
   }

   public Long getNumberOfAvailableUpdates() {
      return numberOfAvailableUpdates;
   }

   public void setNumberOfAvailableUpdates(Long numberOfAvailableUpdates) {
      this.numberOfAvailableUpdates = numberOfAvailableUpdates;
   }

   public String getApplecareId() {
      return applecareId;
   }

   public void setApplecareId(String applecareId) {
      this.applecareId = checkStringForUnicodeCompliance(applecareId);
   }

   public String getPoNumber() {
      return poNumber;
   }

   public void setPoNumber(String poNumber) {
      this.poNumber = checkStringForUnicodeCompliance(poNumber);
   }

   public String getVendor() {
      return vendor;
   }

   public void setVendor(String vendor) {
      this.vendor = checkStringForUnicodeCompliance(vendor);
   }

   public Long getLeased() {
      return leased;
   }

   public void setLeased(Long leased) {
      this.leased = leased;
   }

   public Long getPurchased() {
      return purchased;
   }

   public void setPurchased(Long purchased) {
      this.purchased = purchased;
   }

   public Long getLeaseDateEpoch() {
      return leaseDateEpoch;
   }

   public void setLeaseDateEpoch(Long leaseDateEpoch) {
      this.leaseDateEpoch = leaseDateEpoch;
   }

   public Long getPoDateEpoch() {
      return poDateEpoch;
   }

   public void setPoDateEpoch(Long poDateEpoch) {
      this.poDateEpoch = poDateEpoch;
   }

   public Long getWarrantyDateEpoch() {
      return warrantyDateEpoch;
   }

   public void setWarrantyDateEpoch(Long warrantyDateEpoch) {
      this.warrantyDateEpoch = warrantyDateEpoch;
   }

   public String getPurchasePrice() {
      return purchasePrice;
   }

   public void setPurchasePrice(String purchasePrice) {
      this.purchasePrice = checkStringForUnicodeCompliance(purchasePrice);
   }

   public Long getLifeExpectancy() {
      return lifeExpectancy;
   }

   public void setLifeExpectancy(Long lifeExpectancy) {
      this.lifeExpectancy = lifeExpectancy;
   }

   public String getPurchasingAccount() {
      return purchasingAccount;
   }

   public void setPurchasingAccount(String purchasingAccount) {
      this.purchasingAccount = checkStringForUnicodeCompliance(purchasingAccount);
   }

   public String getPurchasingContact() {
      return purchasingContact;
   }

   public void setPurchasingContact(String purchasingContact) {
      this.purchasingContact = checkStringForUnicodeCompliance(purchasingContact);
   }

   public Long getBleCapable() {
      return bleCapable;
   }

   public void setBleCapable(Long bleCapable) {
      this.bleCapable = bleCapable;
   }

   public Long getItunesStoreAccountIsActive() {
      return itunesStoreAccountIsActive;
   }

   public void setItunesStoreAccountIsActive(Long itunesStoreAccountIsActive) {
      this.itunesStoreAccountIsActive = itunesStoreAccountIsActive;
   }

   public String getItunesStoreAccountHash() {
      return itunesStoreAccountHash;
   }

   public void setItunesStoreAccountHash(String itunesStoreAccountHash) {
      this.itunesStoreAccountHash = checkStringForUnicodeCompliance(itunesStoreAccountHash);
   }

   public Long getDeviceCertificateExpiration() {
      return deviceCertificateExpiration;
   }

   public void setDeviceCertificateExpiration(Long deviceCertificateExpiration) {
      this.deviceCertificateExpiration = deviceCertificateExpiration;
   }

   public Long getMdmCertificateExpiration() {
      return mdmCertificateExpiration;
   }

   public void setMdmCertificateExpiration(Long mdmCertificateExpiration) {
      this.mdmCertificateExpiration = mdmCertificateExpiration;
   }

   /**
    * With lazy fetching this may return an uninitialized proxy. Its own fields load on first
    * access, which needs an open persistence context.
    */
   public LocationEntity getLocationEntity() {
      return locationEntity;
   }

   /**
    * Sets only this side of the link and does not update LocationEntity. The new reference reaches
    * last_location_id when the entity is flushed.
    */
   public void setLocationEntity(LocationEntity locationEntity) {
      this.locationEntity = locationEntity;
   }

   /**
    * Prints all the mapped fields in declaration order, reading the fields directly rather than
    * through the getters. It appends locationEntity through that object's own toString, so
    * printing a loaded entity outside a persistence context reaches into the lazy association and
    * may fail there.
    */
   @Override
   public String toString() {
      // String fields are wrapped in single quotes and numeric fields are not. String
      // concatenation turns a null String into the text null, so a null field and a field holding
      // the literal text "null" print the same, for example computerName='null'. departmentId and
      // buildingId print null when unset.
      return "ComputersDenormalizedEntity{" +
              "computerID=" + computerID +
              ", computerName='" + computerName + '\'' +
              ", udid='" + udid + '\'' +
              ", lastReportId=" + lastReportId +
              ", assetTag='" + assetTag + '\'' +
              ", platform='" + platform + '\'' +
              ", barCode1='" + barCode1 + '\'' +
              ", barCode2='" + barCode2 + '\'' +
              ", lastContactTimeEpoch=" + lastContactTimeEpoch +
              ", lastReportDateEpoch=" + lastReportDateEpoch +
              ", lastCloudBackupDateEpoch=" + lastCloudBackupDateEpoch +
              ", lastEnrolledDateEpoch=" + lastEnrolledDateEpoch +
              ", isManaged=" + isManaged +
              ", jamfBinaryVersion='" + jamfBinaryVersion + '\'' +
              ", lastIp='" + lastIp + '\'' +
              ", lastReportedIp='" + lastReportedIp + '\'' +
              ", username='" + username + '\'' +
              ", realname='" + realname + '\'' +
              ", email='" + email + '\'' +
              ", departmentId=" + departmentId +
              ", buildingId=" + buildingId +
              ", departmentName='" + departmentName + '\'' +
              ", buildingName='" + buildingName + '\'' +
              ", room='" + room + '\'' +
              ", phone='" + phone + '\'' +
              ", position='" + position + '\'' +
              ", make='" + make + '\'' +
              ", model='" + model + '\'' +
              ", modelIdentifier='" + modelIdentifier + '\'' +
              ", macAddress='" + macAddress + '\'' +
              ", altMacAddress='" + altMacAddress + '\'' +
              ", nicSpeed='" + nicSpeed + '\'' +
              ", opticalDrive='" + opticalDrive + '\'' +
              ", bootRom='" + bootRom + '\'' +
              ", busSpeedMhz=" + busSpeedMhz +
              ", serialNumber='" + serialNumber + '\'' +
              ", processorSpeedMhz=" + processorSpeedMhz +
              ", processorCount=" + processorCount +
              ", processorType='" + processorType + '\'' +
              ", processorArchitecture='" + processorArchitecture + '\'' +
              ", totalRamMb=" + totalRamMb +
              ", openRamSlots=" + openRamSlots +
              ", smcVersion='" + smcVersion + '\'' +
              ", batteryCapacity=" + batteryCapacity +
              ", fileVault1Status='" + fileVault1Status + '\'' +
              ", fileVault1StatusPercent=" + fileVault1StatusPercent +
              ", fileVault2Status='" + fileVault2Status + '\'' +
              ", fileVault2RecoveryKeyType='" + fileVault2RecoveryKeyType + '\'' +
              ", fileVault2RecoveryKeyValid=" + fileVault2RecoveryKeyValid +
              ", fileVault2InstitutionalKeyPresent=" + fileVault2InstitutionalKeyPresent +
              ", fileVault2EligibilityMessage='" + fileVault2EligibilityMessage + '\'' +
              ", diskEncryptionConfiguration='" + diskEncryptionConfiguration + '\'' +
              ", hardDriveSizeMb=" + hardDriveSizeMb +
              ", smartStatus='" + smartStatus + '\'' +
              ", lvmManagedBootPartition=" + lvmManagedBootPartition +
              ", bootDrivePercentFull=" + bootDrivePercentFull +
              ", operatingSystemName='" + operatingSystemName + '\'' +
              ", operatingSystemVersion='" + operatingSystemVersion + '\'' +
              ", operatingSystemBuild='" + operatingSystemBuild + '\'' +
              ", operatingSystemComparable=" + operatingSystemComparable +
              ", servicePack='" + servicePack + '\'' +
              ", masterPasswordSet=" + masterPasswordSet +
              ", activeDirectoryStatus='" + activeDirectoryStatus + '\'' +
              ", numberOfAvailableUpdates=" + numberOfAvailableUpdates +
              ", applecareId='" + applecareId + '\'' +
              ", poNumber='" + poNumber + '\'' +
              ", vendor='" + vendor + '\'' +
              ", leased=" + leased +
              ", purchased=" + purchased +
              ", leaseDateEpoch=" + leaseDateEpoch +
              ", poDateEpoch=" + poDateEpoch +
              ", warrantyDateEpoch=" + warrantyDateEpoch +
              ", purchasePrice='" + purchasePrice + '\'' +
              ", lifeExpectancy=" + lifeExpectancy +
              ", purchasingAccount='" + purchasingAccount + '\'' +
              ", purchasingContact='" + purchasingContact + '\'' +
              ", bleCapable=" + bleCapable +
              ", itunesStoreAccountIsActive=" + itunesStoreAccountIsActive +
              ", itunesStoreAccountHash='" + itunesStoreAccountHash + '\'' +
              ", deviceCertificateExpiration=" + deviceCertificateExpiration +
              ", mdmCertificateExpiration=" + mdmCertificateExpiration +
              ", locationEntity=" + locationEntity +
              '}';
   }
}
