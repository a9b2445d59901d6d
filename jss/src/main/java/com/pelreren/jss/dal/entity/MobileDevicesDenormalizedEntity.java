/*
 * Maps one row of the mobile_devices_denormalized table onto a JPA entity keyed by
 * mobile_device_id. Every scalar column is nullable and is held in a boxed Long, Integer or String
 * field. The @Id annotation sits on a field, so the persistence provider reads and writes these
 * fields directly when it loads or flushes a row, while application code goes through the getters
 * and setters. Each String setter passes its argument through the inherited
 * checkStringForUnicodeCompliance and stores what that returns; numeric setters store their
 * argument as given. Department and building ids are read back as primitive ints, and the last
 * known location is reached through a lazily fetched one-to-one link.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "mobile_devices_denormalized")
@SuppressWarnings({"unused"})
public class MobileDevicesDenormalizedEntity extends AbstractEntity
{
	// If instances are serialized, Java serialization compares this value on read. Changing it
	// makes previously serialized instances fail to deserialize with InvalidClassException.
	private static final long serialVersionUID = -2867376900791390792L;

	// Primary key of the entity: within one persistence context there is at most one managed
	// instance for each mobileDeviceId value. Placing @Id on a field is also what gives the whole
	// entity field access.
	@Id
	@Column(name = "mobile_device_id", nullable = true)
	private Integer mobileDeviceId;

	@Column(name = "display_name", nullable = true)
	private String displayName;

	@Column(name = "asset_tag", nullable = true)
	private String assetTag;

	@Column(name = "udid", nullable = true)
	private String udid;

	// Stored as a bare Long with no association to any report entity in this class. It is null
	// when the column is NULL, so callers must check before unboxing.
	@Column(name = "last_report_id", nullable = true)
	private Long lastReportId;

	// This field and the other fields ending in Epoch are plain Long values passed through
	// unchanged. No conversion to or from a date happens in this class, so any unit or time-zone
	// handling belongs to the callers.
	@Column(name = "last_report_date_epoch", nullable = true)
	private Long lastReportDateEpoch;

	@Column(name = "last_backup_time_epoch", nullable = true)
	private Long lastBackupTimeEpoch;

	@Column(name = "last_enrolled_date_epoch", nullable = true)
	private Long lastEnrolledDateEpoch;

	// Flag-like columns such as this one are held as Long rather than boolean, so a NULL column
	// stays distinct from every stored value. Comparing with equals against a Long is null-safe,
	// whereas getIsManaged() == 1L unboxes and throws NullPointerException when the column was
	// NULL.
	@Column(name = "is_managed", nullable = true)
	private Long isManaged;

	@Column(name = "wifi_mac_address", nullable = true)
	private String wifiMacAddress;

	@Column(name = "bluetooth_mac_address", nullable = true)
	private String bluetoothMacAddress;

	@Column(name = "serial_number", nullable = true)
	private String serialNumber;

	@Column(name = "ip_address", nullable = true)
	private String ipAddress;

	// The three disk columns are stored independently. Nothing in this class derives
	// diskPercentFull from diskSizeMb and diskAvailableMB, so setting one leaves the other two
	// untouched, and callers must keep them consistent.
	@Column(name = "disk_size_mb", nullable = true)
	private Long diskSizeMb;

	@Column(name = "disk_available_mb", nullable = true)
	private Long diskAvailableMB;

	@Column(name = "disk_percent_full", nullable = true)
	private Long diskPercentFull;

	@Column(name = "phone_number", nullable = true)
	private String phoneNumber;

	@Column(name = "model", nullable = true)
	private String model;

	@Column(name = "model_identifier", nullable = true)
	private String modelIdentifier;

	@Column(name = "os_version", nullable = true)
	private String osVersion;

	@Column(name = "os_build", nullable = true)
	private String osBuild;

	@Column(name = "modem_firmware", nullable = true)
	private String modemFirmware;

	@Column(name = "username", nullable = true)
	private String username;

	@Column(name = "realname", nullable = true)
	private String realname;

	@Column(name = "email", nullable = true)
	private String email;

	// Held as an Integer because the column allows null; the getter returns 0 while no value is
	// held.
	@Column(name = "department_id", nullable = true)
	private Integer departmentId;

	// Integer like departmentId; the getter reads an unset building as 0 rather than null.
	@Column(name = "building_id", nullable = true)
	private Integer buildingId;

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

	@Column(name = "po_number", nullable = true)
	private String poNumber;

	@Column(name = "vendor", nullable = true)
	private String vendor;

	@Column(name = "applecare_id", nullable = true)
	private String applecareId;

	// Leased and purchased are separate Long columns. Nothing here keeps them consistent with each
	// other or with the lease and purchase-order dates below.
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

	// Held as text, not as a number. No parsing, rounding or currency handling of the amount
	// happens here beyond the string check in its setter.
	@Column(name = "purchase_price", nullable = true)
	private String purchasePrice;

	@Column(name = "life_expectancy", nullable = true)
	private Long lifeExpectancy;

	@Column(name = "purchasing_account", nullable = true)
	private String purchashingAccount;

	@Column(name = "purchasing_contact", nullable = true)
	private String purchasingContract;

	@Column(name = "hardware_encryption_capabilities", nullable = true)
	private Long hardwareEncryptionCapabilities;

	@Column(name = "passcode_present", nullable = true)
	private Long passcodePresent;

	@Column(name = "block_level_encryption", nullable = true)
	private Long blockLevelEncryption;

	@Column(name = "file_level_encryption", nullable = true)
	private Long fileLevelEncryption;

	@Column(name = "data_protection", nullable = true)
	private Long dataProtection;

	@Column(name = "passcode_is_compliant", nullable = true)
	private Long passcodeIsCompliant;

	@Column(name = "passcode_is_compliant_with_profile", nullable = true)
	private Long passcodeIsCompliantWithProfile;

	@Column(name = "iccid", nullable = true)
	private String iccid;

	@Column(name = "imei", nullable = true)
	private String imei;

	@Column(name = "meid", nullable = true)
	private String meid;

	@Column(name = "cellular_technology", nullable = true)
	private Long cellualarTechnology;

	@Column(name = "voice_roaming_enabled", nullable = true)
	private Long voiceRoamingEnabled;

	@Column(name = "network", nullable = true)
	private String network;

	@Column(name = "carrier", nullable = true)
	private String carrier;

	@Column(name = "carrier_settings_version", nullable = true)
	private String carrierSettingsVersion;

	// The four mobile country and network codes are held as text, so any leading zeros in a value
	// survive a round trip. Converting them to numbers would drop those zeros.
	@Column(name = "current_mobile_country_code", nullable = true)
	private String currentMobileCountryCode;

	@Column(name = "current_mobile_network_code", nullable = true)
	private String currentMobileNetworkCode;

	@Column(name = "home_mobile_country_code", nullable = true)
	private String homeMobileCountryCode;

	@Column(name = "home_mobile_network_code", nullable = true)
	private String homeMobileNetworkCode;

	@Column(name = "data_roaming_enabled", nullable = true)
	private Long dataRomaingEnabled;

	@Column(name = "is_roaming", nullable = true)
	private Long isRoaming;

	// A Long with no scale or range fixed by this class. Callers decide how to read it, and null
	// means the column was NULL.
	@Column(name = "battery_level", nullable = true)
	private Long batteryLevel;

	@Column(name = "is_supervised", nullable = true)
	private Long isSupervised;

	@Column(name = "is_personal", nullable = true)
	private Long isPersonal;

	@Column(name = "is_byo_profile_current", nullable = true)
	private Long isByoProfileCurrent;

	@Column(name = "tv_password", nullable = true)
	private String tvPassword;

	@Column(name = "locales", nullable = true)
	private String locales;

	@Column(name = "languages", nullable = true)
	private String languages;

	@Column(name = "device_id", nullable = true)
	private String deviceId;

	@Column(name = "device_locator_service_enabled", nullable = true)
	private Long deviceLocatorServiceEnabled;

	@Column(name = "do_not_disturb_in_effect", nullable = true)
	private Long doNotDisturbInEffect;

	@Column(name = "activation_lock_enabled", nullable = true)
	private Long activationLockEnabled;

	@Column(name = "cloud_backup_enabled", nullable = true)
	private Long cloudBackupEnabled;

	@Column(name = "last_cloud_backup_date_epoch", nullable = true)
	private Long lastCloudBackupDateEpoch;

	@Column(name = "mdm_profile_removable", nullable = true)
	private Long mdmProfileRemovable;

	@Column(name = "system_integrity_state", nullable = true)
	private Long systemIntegrityState;

	@Column(name = "ble_capable", nullable = true)
	private Long bleCapable;

	@Column(name = "location_services_enabled", nullable = true)
	private Long locationServicesEnabled;

	@Column(name = "device_name_type", nullable = true)
	private Long deviceNameType;

	@Column(name = "managed_device_name", nullable = true)
	private String managedDeviceName;

	@Column(name = "itunes_store_account_is_active", nullable = true)
	private Long itunesStoreAccountIsActive;

	@Column(name = "itunes_store_account_hash", nullable = true)
	private String itunedStoreAccountHash;

	// Unlike the columns ending in Epoch, this Long carries no suffix, but it is treated the same
	// way: stored and returned with no conversion.
	@Column(name = "device_certificate_expiration", nullable = true)
	private Long deviceCertificateExpiration;

	// One-to-one link through the last_location_id foreign key; a NULL key gives a null
	// locationEntity. LAZY is only a hint to the provider, so the location may arrive already
	// loaded or as a proxy that loads the row on first access.
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "last_location_id", nullable = true)
	private LocationEntity locationEntity;

	// Builds a one-line dump of every column field plus the linked location, in field declaration
	// order. Appending locationEntity calls its toString, which on the lazy association may make
	// the provider load the location row.
	@Override public String toString()
	{
		// String values are wrapped in single quotes and numbers are not. Concatenation turns null
		// into the text null, so a null displayName prints as displayName='null', the same as the
		// four-letter string. A null buildingId prints as buildingId=null, even though
		// getBuildingId() would return 0 for it.
		return "MobileDevicesDenormalizedEntity{" +
				"mobileDeviceId=" + mobileDeviceId +
				", displayName='" + displayName + '\'' +
				", assetTag='" + assetTag + '\'' +
				", udid='" + udid + '\'' +
				", lastReportId=" + lastReportId +
				", lastReportDateEpoch=" + lastReportDateEpoch +
				", lastBackupTimeEpoch=" + lastBackupTimeEpoch +
				", lastEnrolledDateEpoch=" + lastEnrolledDateEpoch +
				", isManaged=" + isManaged +
				", wifiMacAddress='" + wifiMacAddress + '\'' +
				", bluetoothMacAddress='" + bluetoothMacAddress + '\'' +
				", serialNumber='" + serialNumber + '\'' +
				", ipAddress='" + ipAddress + '\'' +
				", diskSizeMb=" + diskSizeMb +
				", diskAvailableMB=" + diskAvailableMB +
				", diskPercentFull=" + diskPercentFull +
				", phoneNumber='" + phoneNumber + '\'' +
				", model='" + model + '\'' +
				", modelIdentifier='" + modelIdentifier + '\'' +
				", osVersion='" + osVersion + '\'' +
				", osBuild='" + osBuild + '\'' +
				", modemFirmware='" + modemFirmware + '\'' +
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
				", poNumber='" + poNumber + '\'' +
				", vendor='" + vendor + '\'' +
				", applecareId='" + applecareId + '\'' +
				", leased=" + leased +
				", purchased=" + purchased +
				", leaseDateEpoch=" + leaseDateEpoch +
				", poDateEpoch=" + poDateEpoch +
				", warrantyDateEpoch=" + warrantyDateEpoch +
				", purchasePrice='" + purchasePrice + '\'' +
				", lifeExpectancy=" + lifeExpectancy +
				", purchashingAccount='" + purchashingAccount + '\'' +
				", purchasingContract='" + purchasingContract + '\'' +
				", hardwareEncryptionCapabilities=" + hardwareEncryptionCapabilities +
				", passcodePresent=" + passcodePresent +
				", blockLevelEncryption=" + blockLevelEncryption +
				", fileLevelEncryption=" + fileLevelEncryption +
				", dataProtection=" + dataProtection +
				", passcodeIsCompliant=" + passcodeIsCompliant +
				", passcodeIsCompliantWithProfile=" + passcodeIsCompliantWithProfile +
				", iccid='" + iccid + '\'' +
				", imei='" + imei + '\'' +
				", meid='" + meid + '\'' +
				", cellualarTechnology=" + cellualarTechnology +
				", voiceRoamingEnabled=" + voiceRoamingEnabled +
				", network='" + network + '\'' +
				", carrier='" + carrier + '\'' +
				", carrierSettingsVersion='" + carrierSettingsVersion + '\'' +
				", currentMobileCountryCode='" + currentMobileCountryCode + '\'' +
				", currentMobileNetworkCode='" + currentMobileNetworkCode + '\'' +
				", homeMobileCountryCode='" + homeMobileCountryCode + '\'' +
				", homeMobileNetworkCode='" + homeMobileNetworkCode + '\'' +
				", dataRomaingEnabled=" + dataRomaingEnabled +
				", isRoaming=" + isRoaming +
				", batteryLevel=" + batteryLevel +
				", isSupervised=" + isSupervised +
				", isPersonal=" + isPersonal +
				", isByoProfileCurrent=" + isByoProfileCurrent +
				", tvPassword='" + tvPassword + '\'' +
				", locales='" + locales + '\'' +
				", languages='" + languages + '\'' +
				", deviceId='" + deviceId + '\'' +
				", deviceLocatorServiceEnabled=" + deviceLocatorServiceEnabled +
				", doNotDisturbInEffect=" + doNotDisturbInEffect +
				", activationLockEnabled=" + activationLockEnabled +
				", cloudBackupEnabled=" + cloudBackupEnabled +
				", lastCloudBackupDateEpoch=" + lastCloudBackupDateEpoch +
				", mdmProfileRemovable=" + mdmProfileRemovable +
				", systemIntegrityState=" + systemIntegrityState +
				", bleCapable=" + bleCapable +
				", locationServicesEnabled=" + locationServicesEnabled +
				", deviceNameType=" + deviceNameType +
				", managedDeviceName='" + managedDeviceName + '\'' +
				", itunesStoreAccountIsActive=" + itunesStoreAccountIsActive +
				", itunedStoreAccountHash='" + itunedStoreAccountHash + '\'' +
				", deviceCertificateExpiration=" + deviceCertificateExpiration +
				", locationEntity=" + locationEntity +
				'}';
	}

	// A new instance returns null until an id is set. No generator is declared on the key, so the
	// id must be supplied before the entity is persisted.
	public Integer getMobileDeviceId()
	{
		return mobileDeviceId;
	}

	// JPA does not support changing the primary key of an entity that is already managed, so set
	// this only on new or detached instances.
	public void setMobileDeviceId(Integer mobileDeviceId)
	{
		this.mobileDeviceId = mobileDeviceId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	// Every String setter follows this shape: the argument goes through the inherited
	// checkStringForUnicodeCompliance, and the field keeps that method's return value rather than
	// necessarily the argument itself. Code that needs the raw input must keep its own copy.
	public void setDisplayName(String displayName)
	{
		this.displayName = checkStringForUnicodeCompliance(displayName);
	}

	public String getAssetTag()
	{
		return assetTag;
	}

	public void setAssetTag(String assetTag)
	{
		this.assetTag = checkStringForUnicodeCompliance(assetTag);
	}

	public String getUdid()
	{
		return udid;
	}

	public void setUdid(String udid)
	{
		this.udid = checkStringForUnicodeCompliance(udid);
	}

	public Long getLastReportId()
	{
		return lastReportId;
	}

	// Numeric setters like this one store their argument unchanged, null included, with no range
	// or sign check. On a managed instance, a null written here becomes a NULL column at the next
	// flush.
	public void setLastReportId(Long lastReportId)
	{
		this.lastReportId = lastReportId;
	}

	public Long getLastReportDateEpoch()
	{
		return lastReportDateEpoch;
	}

	public void setLastReportDateEpoch(Long lastReportDateEpoch)
	{
		this.lastReportDateEpoch = lastReportDateEpoch;
	}

	public Long getLastBackupTimeEpoch()
	{
		return lastBackupTimeEpoch;
	}

	public void setLastBackupTimeEpoch(Long lastBackupTimeEpoch)
	{
		this.lastBackupTimeEpoch = lastBackupTimeEpoch;
	}

	public Long getLastEnrolledDateEpoch()
	{
		return lastEnrolledDateEpoch;
	}

	public void setLastEnrolledDateEpoch(Long lastEnrolledDateEpoch)
	{
		this.lastEnrolledDateEpoch = lastEnrolledDateEpoch;
	}

	// Returns the stored Long as is. See the field comment for comparing it without unboxing a
	// null.
	public Long getIsManaged()
	{
		return isManaged;
	}

	public void setIsManaged(Long isManaged)
	{
		this.isManaged = isManaged;
	}

	public String getWifiMacAddress()
	{
		return wifiMacAddress;
	}

	public void setWifiMacAddress(String wifiMacAddress)
	{
		this.wifiMacAddress = checkStringForUnicodeCompliance(wifiMacAddress);
	}

	public String getBluetoothMacAddress()
	{
		return bluetoothMacAddress;
	}

	public void setBluetoothMacAddress(String bluetoothMacAddress)
	{
		this.bluetoothMacAddress = checkStringForUnicodeCompliance(bluetoothMacAddress);
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = checkStringForUnicodeCompliance(serialNumber);
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = checkStringForUnicodeCompliance(ipAddress);
	}

	public Long getDiskSizeMb()
	{
		return diskSizeMb;
	}

	public void setDiskSizeMb(Long diskSizeMb)
	{
		this.diskSizeMb = diskSizeMb;
	}

	public Long getDiskAvailableMB()
	{
		return diskAvailableMB;
	}

	public void setDiskAvailableMB(Long diskAvailableMB)
	{
		this.diskAvailableMB = diskAvailableMB;
	}

	public Long getDiskPercentFull()
	{
		return diskPercentFull;
	}

	public void setDiskPercentFull(Long diskPercentFull)
	{
		// Accepts any Long, including values outside 0 to 100; nothing here bounds the percentage
		// or recomputes it from the disk sizes.
		this.diskPercentFull = diskPercentFull;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = checkStringForUnicodeCompliance(phoneNumber);
	}

	public String getModel()
	{
		return model;
	}

	public void setModel(String model)
	{
		this.model = checkStringForUnicodeCompliance(model);
	}

	public String getModelIdentifier()
	{
		return modelIdentifier;
	}

	public void setModelIdentifier(String modelIdentifier)
	{
		this.modelIdentifier = checkStringForUnicodeCompliance(modelIdentifier);
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public void setOsVersion(String osVersion)
	{
		this.osVersion = checkStringForUnicodeCompliance(osVersion);
	}

	public String getOsBuild()
	{
		return osBuild;
	}

	public void setOsBuild(String osBuild)
	{
		this.osBuild = checkStringForUnicodeCompliance(osBuild);
	}

	public String getModemFirmware()
	{
		return modemFirmware;
	}

	public void setModemFirmware(String modemFirmware)
	{
		this.modemFirmware = checkStringForUnicodeCompliance(modemFirmware);
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = checkStringForUnicodeCompliance(username);
	}

	public String getRealname()
	{
		return realname;
	}

	public void setRealname(String realname)
	{
		this.realname = checkStringForUnicodeCompliance(realname);
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = checkStringForUnicodeCompliance(email);
	}

	// Unboxes with a null guard. A loaded row with department_id NULL gives 0, and one holding 42
	// gives 42. Through this getter, callers cannot tell a missing department from a stored 0.
	public int getDepartmentId()
	{
		return departmentId == null ? 0 : departmentId;
	}

	// Takes a primitive int, which is autoboxed, so code can never store null through this setter.
	// Once it is called, the field stays non-null until the entity is reloaded or refreshed, and a
	// 0 passed here is persisted as 0, not NULL.
	public void setDepartmentId(int departmentId)
	{
		this.departmentId = departmentId;
	}

	// Same null guard as getDepartmentId: a building_id of NULL reads as 0, and a stored 7 reads
	// as 7.
	public int getBuildingId()
	{
		return buildingId == null ? 0 : buildingId;
	}

	// Autoboxes the int, so a building cannot be cleared back to NULL through this method. Passing
	// 0 writes an actual 0 to building_id.
	public void setBuildingId(int buildingId)
	{
		this.buildingId = buildingId;
	}

	public String getDepartmentName()
	{
		return departmentName;
	}

	public void setDepartmentName(String departmentName)
	{
		this.departmentName = checkStringForUnicodeCompliance(departmentName);
	}

	public String getBuildingName()
	{
		return buildingName;
	}

	public void setBuildingName(String buildingName)
	{
		this.buildingName = checkStringForUnicodeCompliance(buildingName);
	}

	public String getRoom()
	{
		return room;
	}

	public void setRoom(String room)
	{
		this.room = checkStringForUnicodeCompliance(room);
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = checkStringForUnicodeCompliance(phone);
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = checkStringForUnicodeCompliance(position);
	}

	public String getPoNumber()
	{
		return poNumber;
	}

	public void setPoNumber(String poNumber)
	{
		this.poNumber = checkStringForUnicodeCompliance(poNumber);
	}

	public String getVendor()
	{
		return vendor;
	}

	public void setVendor(String vendor)
	{
		this.vendor = checkStringForUnicodeCompliance(vendor);
	}

	public String getApplecareId()
	{
		return applecareId;
	}

	public void setApplecareId(String applecareId)
	{
		this.applecareId = checkStringForUnicodeCompliance(applecareId);
	}

	public Long getLeased()
	{
		return leased;
	}

	public void setLeased(Long leased)
	{
		this.leased = leased;
	}

	public Long getPurchased()
	{
		return purchased;
	}

	public void setPurchased(Long purchased)
	{
		this.purchased = purchased;
	}

	public Long getLeaseDateEpoch()
	{
		return leaseDateEpoch;
	}

	public void setLeaseDateEpoch(Long leaseDateEpoch)
	{
		this.leaseDateEpoch = leaseDateEpoch;
	}

	public Long getPoDateEpoch()
	{
		return poDateEpoch;
	}

	public void setPoDateEpoch(Long poDateEpoch)
	{
		this.poDateEpoch = poDateEpoch;
	}

	public Long getWarrantyDateEpoch()
	{
		return warrantyDateEpoch;
	}

	public void setWarrantyDateEpoch(Long warrantyDateEpoch)
	{
		this.warrantyDateEpoch = warrantyDateEpoch;
	}

	public String getPurchasePrice()
	{
		return purchasePrice;
	}

	// The price text is checked like any other string. No currency, separator or decimal handling
	// applies, so the stored form is whatever the check returns.
	public void setPurchasePrice(String purchasePrice)
	{
		this.purchasePrice = checkStringForUnicodeCompliance(purchasePrice);
	}

	public Long getLifeExpectancy()
	{
		return lifeExpectancy;
	}

	public void setLifeExpectancy(Long lifeExpectancy)
	{
		this.lifeExpectancy = lifeExpectancy;
	}

	public String getPurchashingAccount()
	{
		return purchashingAccount;
	}

	// JPQL queries name this attribute purchashingAccount, after the field. Native SQL uses the
	// column name, purchasing_account.
	public void setPurchashingAccount(String purchashingAccount)
	{
		this.purchashingAccount = checkStringForUnicodeCompliance(purchashingAccount);
	}

	public String getPurchasingContract()
	{
		return purchasingContract;
	}

	// The purchasingContract attribute maps to the purchasing_contact column. JPQL uses the field
	// name and native SQL uses the column name.
	public void setPurchasingContract(String purchasingContract)
	{
		this.purchasingContract = checkStringForUnicodeCompliance(purchasingContract);
	}

	public Long getHardwareEncryptionCapabilities()
	{
		return hardwareEncryptionCapabilities;
	}

	public void setHardwareEncryptionCapabilities(Long hardwareEncryptionCapabilities)
	{
		this.hardwareEncryptionCapabilities = hardwareEncryptionCapabilities;
	}

	public Long getPasscodePresent()
	{
		return passcodePresent;
	}

	public void setPasscodePresent(Long passcodePresent)
	{
		this.passcodePresent = passcodePresent;
	}

	public Long getBlockLevelEncryption()
	{
		return blockLevelEncryption;
	}

	public void setBlockLevelEncryption(Long blockLevelEncryption)
	{
		this.blockLevelEncryption = blockLevelEncryption;
	}

	public Long getFileLevelEncryption()
	{
		return fileLevelEncryption;
	}

	public void setFileLevelEncryption(Long fileLevelEncryption)
	{
		this.fileLevelEncryption = fileLevelEncryption;
	}

	public Long getDataProtection()
	{
		return dataProtection;
	}

	public void setDataProtection(Long dataProtection)
	{
		this.dataProtection = dataProtection;
	}

	public Long getPasscodeIsCompliant()
	{
		return passcodeIsCompliant;
	}

	public void setPasscodeIsCompliant(Long passcodeIsCompliant)
	{
		this.passcodeIsCompliant = passcodeIsCompliant;
	}

	public Long getPasscodeIsCompliantWithProfile()
	{
		return passcodeIsCompliantWithProfile;
	}

	public void setPasscodeIsCompliantWithProfile(Long passcodeIsCompliantWithProfile)
	{
		this.passcodeIsCompliantWithProfile = passcodeIsCompliantWithProfile;
	}

	public String getIccid()
	{
		return iccid;
	}

	public void setIccid(String iccid)
	{
		this.iccid = checkStringForUnicodeCompliance(iccid);
	}

	public String getImei()
	{
		return imei;
	}

	public void setImei(String imei)
	{
		this.imei = checkStringForUnicodeCompliance(imei);
	}

	public String getMeid()
	{
		return meid;
	}

	public void setMeid(String meid)
	{
		this.meid = checkStringForUnicodeCompliance(meid);
	}

	// JPQL refers to this attribute as cellualarTechnology, spelled as the field is, while the
	// column is cellular_technology.
	public Long getCellualarTechnology()
	{
		return cellualarTechnology;
	}

	public void setCellualarTechnology(Long cellualarTechnology)
	{
		this.cellualarTechnology = cellualarTechnology;
	}

	public Long getVoiceRoamingEnabled()
	{
		return voiceRoamingEnabled;
	}

	public void setVoiceRoamingEnabled(Long voiceRoamingEnabled)
	{
		this.voiceRoamingEnabled = voiceRoamingEnabled;
	}

	public String getNetwork()
	{
		return network;
	}

	public void setNetwork(String network)
	{
		this.network = checkStringForUnicodeCompliance(network);
	}

	public String getCarrier()
	{
		return carrier;
	}

	public void setCarrier(String carrier)
	{
		this.carrier = checkStringForUnicodeCompliance(carrier);
	}

	public String getCarrierSettingsVersion()
	{
		return carrierSettingsVersion;
	}

	public void setCarrierSettingsVersion(String carrierSettingsVersion)
	{
		this.carrierSettingsVersion = checkStringForUnicodeCompliance(carrierSettingsVersion);
	}

	public String getCurrentMobileCountryCode()
	{
		return currentMobileCountryCode;
	}

	public void setCurrentMobileCountryCode(String currentMobileCountryCode)
	{
		this.currentMobileCountryCode = checkStringForUnicodeCompliance(currentMobileCountryCode);
	}

	public String getCurrentMobileNetworkCode()
	{
		return currentMobileNetworkCode;
	}

	public void setCurrentMobileNetworkCode(String currentMobileNetworkCode)
	{
		this.currentMobileNetworkCode = checkStringForUnicodeCompliance(currentMobileNetworkCode);
	}

	public String getHomeMobileCountryCode()
	{
		return homeMobileCountryCode;
	}

	public void setHomeMobileCountryCode(String homeMobileCountryCode)
	{
		this.homeMobileCountryCode = checkStringForUnicodeCompliance(homeMobileCountryCode);
	}

	public String getHomeMobileNetworkCode()
	{
		return homeMobileNetworkCode;
	}

	public void setHomeMobileNetworkCode(String homeMobileNetworkCode)
	{
		this.homeMobileNetworkCode = checkStringForUnicodeCompliance(homeMobileNetworkCode);
	}

	// JPQL refers to this attribute as dataRomaingEnabled, after the field, while the column is
	// data_roaming_enabled.
	public Long getDataRomaingEnabled()
	{
		return dataRomaingEnabled;
	}

	public void setDataRomaingEnabled(Long dataRomaingEnabled)
	{
		this.dataRomaingEnabled = dataRomaingEnabled;
	}

	public Long getIsRoaming()
	{
		return isRoaming;
	}

	public void setIsRoaming(Long isRoaming)
	{
		this.isRoaming = isRoaming;
	}

	public Long getBatteryLevel()
	{
		// Returns the stored Long with no range check, or null when the column was NULL.
		return batteryLevel;
	}

	public void setBatteryLevel(Long batteryLevel)
	{
		this.batteryLevel = batteryLevel;
	}

	public Long getIsSupervised()
	{
		return isSupervised;
	}

	public void setIsSupervised(Long isSupervised)
	{
		this.isSupervised = isSupervised;
	}

	public Long getIsPersonal()
	{
		return isPersonal;
	}

	public void setIsPersonal(Long isPersonal)
	{
		this.isPersonal = isPersonal;
	}

	public Long getIsByoProfileCurrent()
	{
		return isByoProfileCurrent;
	}

	public void setIsByoProfileCurrent(Long isByoProfileCurrent)
	{
		this.isByoProfileCurrent = isByoProfileCurrent;
	}

	public String getTvPassword()
	{
		return tvPassword;
	}

	// Passes through the same string check as the other text fields. The stored value is also
	// printed verbatim by toString.
	public void setTvPassword(String tvPassword)
	{
		this.tvPassword = checkStringForUnicodeCompliance(tvPassword);
	}

	public String getLocales()
	{
		return locales;
	}

	public void setLocales(String locales)
	{
		this.locales = checkStringForUnicodeCompliance(locales);
	}

	public String getLanguages()
	{
		return languages;
	}

	public void setLanguages(String languages)
	{
		this.languages = checkStringForUnicodeCompliance(languages);
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	// Like every String setter, this stores the result of the string check. Nothing ties deviceId
	// to udid or mobileDeviceId within this class.
	public void setDeviceId(String deviceId)
	{
		this.deviceId = checkStringForUnicodeCompliance(deviceId);
	}

	public Long getDeviceLocatorServiceEnabled()
	{
		return deviceLocatorServiceEnabled;
	}

	public void setDeviceLocatorServiceEnabled(Long deviceLocatorServiceEnabled)
	{
		this.deviceLocatorServiceEnabled = deviceLocatorServiceEnabled;
	}

	public Long getDoNotDisturbInEffect()
	{
		return doNotDisturbInEffect;
	}

	public void setDoNotDisturbInEffect(Long doNotDisturbInEffect)
	{
		this.doNotDisturbInEffect = doNotDisturbInEffect;
	}

	public Long getActivationLockEnabled()
	{
		return activationLockEnabled;
	}

	public void setActivationLockEnabled(Long activationLockEnabled)
	{
		this.activationLockEnabled = activationLockEnabled;
	}

	public Long getCloudBackupEnabled()
	{
		return cloudBackupEnabled;
	}

	public void setCloudBackupEnabled(Long cloudBackupEnabled)
	{
		this.cloudBackupEnabled = cloudBackupEnabled;
	}

	public Long getLastCloudBackupDateEpoch()
	{
		return lastCloudBackupDateEpoch;
	}

	public void setLastCloudBackupDateEpoch(Long lastCloudBackupDateEpoch)
	{
		this.lastCloudBackupDateEpoch = lastCloudBackupDateEpoch;
	}

	public Long getMdmProfileRemovable()
	{
		return mdmProfileRemovable;
	}

	public void setMdmProfileRemovable(Long mdmProfileRemovable)
	{
		this.mdmProfileRemovable = mdmProfileRemovable;
	}

	public Long getSystemIntegrityState()
	{
		return systemIntegrityState;
	}

	public void setSystemIntegrityState(Long systemIntegrityState)
	{
		this.systemIntegrityState = systemIntegrityState;
	}

	public Long getBleCapable()
	{
		return bleCapable;
	}

	public void setBleCapable(Long bleCapable)
	{
		this.bleCapable = bleCapable;
	}

	public Long getLocationServicesEnabled()
	{
		return locationServicesEnabled;
	}

	public void setLocationServicesEnabled(Long locationServicesEnabled)
	{
		this.locationServicesEnabled = locationServicesEnabled;
	}

	public Long getDeviceNameType()
	{
		return deviceNameType;
	}

	public void setDeviceNameType(Long deviceNameType)
	{
		this.deviceNameType = deviceNameType;
	}

	public String getManagedDeviceName()
	{
		return managedDeviceName;
	}

	public void setManagedDeviceName(String managedDeviceName)
	{
		this.managedDeviceName = checkStringForUnicodeCompliance(managedDeviceName);
	}

	public Long getItunesStoreAccountIsActive()
	{
		return itunesStoreAccountIsActive;
	}

	public void setItunesStoreAccountIsActive(Long itunesStoreAccountIsActive)
	{
		this.itunesStoreAccountIsActive = itunesStoreAccountIsActive;
	}

	// JPQL refers to this attribute as itunedStoreAccountHash, after the field, while the column
	// is itunes_store_account_hash.
	public String getItunedStoreAccountHash()
	{
		return itunedStoreAccountHash;
	}

	public void setItunedStoreAccountHash(String itunedStoreAccountHash)
	{
		this.itunedStoreAccountHash = checkStringForUnicodeCompliance(itunedStoreAccountHash);
	}

	public Long getDeviceCertificateExpiration()
	{
		return deviceCertificateExpiration;
	}

	public void setDeviceCertificateExpiration(Long deviceCertificateExpiration)
	{
		this.deviceCertificateExpiration = deviceCertificateExpiration;
	}

	// Under lazy fetching this may return an uninitialised proxy, and calling its methods loads
	// the location row. Doing that after the persistence context has closed is outside what JPA
	// defines.
	public LocationEntity getLocationEntity()
	{
		return locationEntity;
	}

	// Changes the link only from this side. On flush, a managed instance writes the new location's
	// id, or NULL when null is passed, into last_location_id. No cascade is declared on the
	// association, so the location passed in must already be persistent.
	public void setLocationEntity(LocationEntity locationEntity)
	{
		this.locationEntity = locationEntity;
	}

}
