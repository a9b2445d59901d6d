package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.VersionFormatUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.apache.log4j.Logger;

/**
 * The device-type helpers listed here are declared as dependencies of this class.
 */
@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {
    /**
     * Logger
     */
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);
    // One shared cache for all MobileDevice subtypes. updateDenormalizedRecord refreshes it after
    // a successful write.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<MobileDevice>(0, getHashMaps());

    // Fills the given device in place from one row of mobile_devices_denormalized and returns that
    // same instance. Column names here must match the columns written by updateDenormalizedRecord.
    public static MobileDevice fillMobileDeviceFromDenormalizedRecord(ResultSet rs, MobileDevice mobileDevice) throws SQLException {
        mobileDevice.setID(rs.getInt("mobile_device_id"));
        mobileDevice.setName(rs.getString("display_name"));
        mobileDevice.setUdid(rs.getString("udid"));
        mobileDevice.setReportID(rs.getInt("last_report_id"));
        mobileDevice.setAssetTag(rs.getString("asset_tag"));
        // The stored value is encrypted on write, so it is decrypted on read. The helper's name
        // indicates that a value which cannot be decrypted is still accepted.
        mobileDevice.setTvPassword(decryptIfPossible(rs.getString("tv_password")));
        mobileDevice.setLocales(rs.getString("locales"));
        mobileDevice.setLanguages(rs.getString("languages"));
        mobileDevice.setDeviceID(rs.getString("device_id"));

        // Epoch columns are read with getLong, which returns 0 for SQL NULL, so a missing date
        // becomes whatever DateUtils produces for epoch 0.
        mobileDevice.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("last_report_date_epoch")));
        mobileDevice.setLastBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_backup_time_epoch")));
        mobileDevice.setLastEnrolledDate(DateUtils.getGCFromEpoch(rs.getLong("last_enrolled_date_epoch")));

        // Integer flags are stored as 0 or 1. Only the value 1 counts as true, and NULL reads as
        // 0, which gives false.
        mobileDevice.setManaged(1 == rs.getInt("is_managed"));

        mobileDevice.setWifiMacAddress(rs.getString("wifi_mac_address"));
        mobileDevice.setBluetoothMacAddress(rs.getString("bluetooth_mac_address"));
        mobileDevice.setSerialNumber(rs.getString("serial_number"));
        mobileDevice.setIpAddress(rs.getString("ip_address"));
        mobileDevice.setPhoneNumber(rs.getString("phone_number"));
        mobileDevice.setDiskAvailableMB(rs.getInt("disk_available_mb"));
        mobileDevice.setDiskSizeMB(rs.getInt("disk_size_mb"));
        mobileDevice.setDiskPercentFull(rs.getInt("disk_percent_full"));

        mobileDevice.setCurrentModel(rs.getString("model"));
        mobileDevice.setModelIdentifier(rs.getString("model_identifier"));
        mobileDevice.setModelVersionNumber(rs.getString("model_version_number"));
        mobileDevice.setOperatingSystemVersion(rs.getString("os_version"));
        mobileDevice.setOperatingSystemBuild(rs.getString("os_build"));
        mobileDevice.setModemFirmware(rs.getString("modem_firmware"));

        mobileDevice.setHardwareEncryptionCapabilities(rs.getInt("hardware_encryption_capabilities"));
        mobileDevice.setPasscodePresent(1 == rs.getInt("passcode_present"));
        mobileDevice.setBlockLevelEncryptionCapable(1 == rs.getInt("block_level_encryption"));
        mobileDevice.setFileLevelEncryptionCapable(1 == rs.getInt("file_level_encryption"));
        mobileDevice.setDataProtected(1 == rs.getInt("data_protection"));
        mobileDevice.setPasscodeIsCompliant(1 == rs.getInt("passcode_is_compliant"));
        mobileDevice.setPasscodeIsCompliantWithProfile(1 == rs.getInt("passcode_is_compliant_with_profile"));
        mobileDevice.setActivationLockEnabled(1 == rs.getInt("activation_lock_enabled"));

        mobileDevice.setIccid(rs.getString("iccid"));
        mobileDevice.setImei(rs.getString("imei"));
        mobileDevice.setMeid(rs.getString("meid"));
        mobileDevice.setCellularTechnology(rs.getInt("cellular_technology"));
        mobileDevice.setVoiceRoamingEnabled(rs.getInt("voice_roaming_enabled"));
        mobileDevice.setNetwork(rs.getString("network"));
        mobileDevice.setCarrier(rs.getString("carrier"));
        mobileDevice.setCarrierSettingsVersion(rs.getString("carrier_settings_version"));
        mobileDevice.setCurrentMobileCountryCode(rs.getString("current_mobile_country_code"));
        mobileDevice.setCurrentMobileNetworkCode(rs.getString("current_mobile_network_code"));
        mobileDevice.setHomeMobileCountryCode(rs.getString("home_mobile_country_code"));
        mobileDevice.setHomeMobileNetworkCode(rs.getString("home_mobile_network_code"));
        mobileDevice.setDataRoamingEnabled(1 == rs.getInt("data_roaming_enabled"));
        mobileDevice.setRoaming(1 == rs.getInt("is_roaming"));

        mobileDevice.setBatteryLevel(rs.getInt("battery_level"));

        mobileDevice.setByoProfileCurrent(1 == rs.getInt("is_byo_profile_current"));

        //Location information
        mobileDevice.getLocationInformation().setID(rs.getInt("last_location_id"));
        mobileDevice.getLocationInformation().setUsername(rs.getString("username"));
        mobileDevice.getLocationInformation().setRealname(rs.getString("realname"));
        // Building and department are resolved by ID through the Spring beans, not built from the
        // name columns stored in the row. This means one lookup per row each.
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        mobileDevice.getLocationInformation().setBuilding(buildingHelper.getBuildingByID(rs.getInt("building_id")));
        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        mobileDevice.getLocationInformation().setDepartment(departmentHelper.getDepartmentByID(rs.getInt("department_id")));
        mobileDevice.getLocationInformation().setPhone(rs.getString("phone"));
        mobileDevice.getLocationInformation().setEmail(rs.getString("email"));
        mobileDevice.getLocationInformation().setRoom(rs.getString("room"));
        mobileDevice.getLocationInformation().setPosition(rs.getString("position"));

        //Purchasing information
        mobileDevice.setPurchasingInformation(new PurchasingInformation(rs));
        mobileDevice.setSupervised(1 == rs.getInt("is_supervised"));
        mobileDevice.setPersonal(1 == rs.getInt("is_personal"));

        // The stored integer is mapped back to an enum value. This matches the getValue() written
        // by the update.
        mobileDevice.setSystemIntegrity(MobileDeviceSystemIntegrity.fromValue(rs.getInt("system_integrity_state")));

        mobileDevice.setDoNotDisturbInEffect(1 == rs.getInt("do_not_disturb_in_effect"));

        mobileDevice.setCloudBackupEnabled(1 == rs.getInt("cloud_backup_enabled"));
        mobileDevice.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));

        mobileDevice.setBleCapable(1 == rs.getInt("ble_capable"));

        mobileDevice.setLocationServicesEnabled(1 == rs.getInt("location_services_enabled"));

        mobileDevice.setiTunesStoreAccountActive(1 == rs.getInt("itunes_store_account_is_active"));
        mobileDevice.setiTunesStoreAccountHash(rs.getString("itunes_store_account_hash"));

        mobileDevice.setMDMLostModeEnabled(1 == rs.getInt("lost_mode"));
        mobileDevice.setLostModeEnabledDate(DateUtils.getGCFromEpoch(rs.getLong("lost_mode_enabled_date_epoch")));

        mobileDevice.setMultiUser(1 == rs.getInt("is_device_multiuser"));

        // DeviceName and PurchasingInformation read their own columns directly from the same row.
        mobileDevice.setDeviceName(new DeviceName(rs));
        mobileDevice.setDiagnosticSubmissionEnabled(1 == rs.getInt("diagnostic_submission_enabled"));
        mobileDevice.setAppAnalyticsEnabled(1 == rs.getInt("app_analytics_enabled"));

        return mobileDevice;
    }

    // Rewrites every column of the device's denormalized row from the in-memory object. Returns
    // true only if exactly one row was updated.
    private boolean updateDenormalizedRecord(MobileDevice mobileDevice) {
        jamfLog.debug("updateDenormalizedRecord");
        PreparedStatement ps = null;
        try {
            // The department and building names are stored next to their IDs in this flattened
            // table, so a row only reflects a renamed building or department after the device
            // itself is written again.
            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET display_name=?, udid=?, last_report_id=?, last_report_date_epoch=?, last_backup_time_epoch=?, last_enrolled_date_epoch=?, is_managed=?, wifi_mac_address=?, bluetooth_mac_address=?, serial_number=?, ip_address=?, disk_size_mb=?, disk_available_mb=?, disk_percent_full=?, phone_number=?, last_location_id=?, username=?, realname=?, email=?, department_id=?, building_id=?, department_name=?, building_name=?, room=?, phone=?, position=?, model=?, model_identifier=?,  model_version_number=?,os_version=?, os_build=?, modem_firmware=?, po_number=?, vendor=?, applecare_id=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?, warranty_date_epoch=?, purchase_price=?, life_expectancy=?, purchasing_account=?, purchasing_contact=?, hardware_encryption_capabilities=?, passcode_present=?, passcode_is_compliant=?, passcode_is_compliant_with_profile=?, file_level_encryption=?, block_level_encryption=?, data_protection=?, iccid=?, imei=?, meid=?, cellular_technology=?, voice_roaming_enabled=?, network=?, carrier=?, carrier_settings_version=?, current_mobile_country_code=?, current_mobile_network_code=?, home_mobile_country_code=?, home_mobile_network_code=?, data_roaming_enabled=?, is_roaming=?, battery_level=?, is_byo_profile_current=?, asset_tag=?, is_supervised=?, is_personal=?, tv_password = ?, locales = ?, languages = ?, device_id = ?, device_locator_service_enabled = ?, do_not_disturb_in_effect = ?, activation_lock_enabled = ?, cloud_backup_enabled = ?, last_cloud_backup_date_epoch = ?, mdm_profile_removable = ?, itunes_store_account_is_active=?, itunes_store_account_hash=?, system_integrity_state = ?, device_name_type=?, managed_device_name=?, device_certificate_expiration=?, lost_mode=?, lost_mode_enabled_date_epoch=?, os_version_comparable=?, is_device_multiuser=?, diagnostic_submission_enabled = ?, app_analytics_enabled = ? WHERE mobile_device_id=?";

            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            // Parameters are bound positionally through i, so every set call below must follow the
            // column order of UPDATE_ROW exactly. Adding, removing or reordering a column in the
            // SQL means changing the matching call at the same position, or every later value
            // lands in the wrong column.
            int i = 1;

            ps.setString(i++, mobileDevice.getName());
            ps.setString(i++, mobileDevice.getUdid());
            ps.setInt(i++, mobileDevice.getReportID());
            // Dates are stored as epoch milliseconds taken from the calendar objects. Each date
            // getter must return non-null, or the resulting exception is caught below and the
            // update fails.
            ps.setLong(i++, mobileDevice.getLastReportDate().getTime().getTime());

            ps.setLong(i++, mobileDevice.getLastBackupDate().getTime().getTime());
            ps.setLong(i++, mobileDevice.getLastEnrolledDate().getTime().getTime());
            ps.setInt(i++, mobileDevice.isManaged() ? 1 : 0);

            ps.setString(i++, mobileDevice.getWifiMacAddress());
            ps.setString(i++, mobileDevice.getBluetoothMacAddress());
            ps.setString(i++, mobileDevice.getSerialNumber());
            ps.setString(i++, mobileDevice.getIpAddress());
            ps.setInt(i++, mobileDevice.getDiskSizeMB());
            ps.setInt(i++, mobileDevice.getDiskAvailableMB());
            ps.setInt(i++, mobileDevice.getDiskPercentFull());
            ps.setString(i++, mobileDevice.getPhoneNumber());

            ps.setInt(i++, mobileDevice.getLocationID());
            ps.setString(i++, mobileDevice.getLocationInformation().getUsername());
            ps.setString(i++, mobileDevice.getLocationInformation().getRealname());
            ps.setString(i++, mobileDevice.getLocationInformation().getEmail());
            ps.setInt(i++, mobileDevice.getLocationInformation().getDepartment().getID());
            ps.setInt(i++, mobileDevice.getLocationInformation().getBuilding().getID());

            ps.setString(i++, mobileDevice.getLocationInformation().getDepartment().getName());
            ps.setString(i++, mobileDevice.getLocationInformation().getBuilding().getName());
            ps.setString(i++, mobileDevice.getLocationInformation().getRoom());
            ps.setString(i++, mobileDevice.getLocationInformation().getPhone());
            ps.setString(i++, mobileDevice.getLocationInformation().getPosition());

            ps.setString(i++, mobileDevice.getModel());
            ps.setString(i++, mobileDevice.getModelIdentifier());
            ps.setString(i++, mobileDevice.getModelVersionNumber());
            ps.setString(i++, mobileDevice.getOperatingSystemVersion());
            ps.setString(i++, mobileDevice.getOperatingSystemBuild());
            ps.setString(i++, mobileDevice.getModemFirmware());

            ps.setString(i++, mobileDevice.getPurchasingInformation().getPoNumber());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getVendor());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getAppleCareID());
            ps.setInt(i++, mobileDevice.getPurchasingInformation().isLeased() ? 1 : 0);
            ps.setInt(i++, mobileDevice.getPurchasingInformation().isPurchased() ? 1 : 0);
            ps.setLong(i++, mobileDevice.getPurchasingInformation().getLeaseDate().getTime().getTime());
            ps.setLong(i++, mobileDevice.getPurchasingInformation().getPoDate().getTime().getTime());
            ps.setLong(i++, mobileDevice.getPurchasingInformation().getWarrantyDate().getTime().getTime());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasePrice());
            ps.setInt(i++, mobileDevice.getPurchasingInformation().getLifeExpectancy());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingAccount());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingContact());

            ps.setInt(i++, mobileDevice.getHardwareEncryptionCapabilities());
            ps.setInt(i++, mobileDevice.isPasscodePresent() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isPasscodeIsCompliant() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isPasscodeIsCompliantWithProfile() ? 1 : 0);
            // Writes file_level_encryption as 1 only when the capability value is 2 or 3, for
            // every device type, so it is derived from hardware_encryption_capabilities and never
            // taken from the device's own file-level flag. A value of 3 marks both this column and
            // block_level_encryption.
            if (mobileDevice.getHardwareEncryptionCapabilities() == 2 || mobileDevice.getHardwareEncryptionCapabilities() == 3) {
                ps.setInt(i++, 1);
            } else {
                ps.setInt(i++, 0);
            }

            // Android devices write block_level_encryption and data_protection from their own
            // flags. Every other device type derives both from hardware_encryption_capabilities,
            // so the two branches must each bind exactly two parameters to keep the positional
            // index aligned with the column list.
            if (mobileDevice instanceof Android) {
                ps.setInt(i++, mobileDevice.isBlockLevelEncryptionCapable() ? 1 : 0);
                ps.setInt(i++, mobileDevice.isDataProtected() ? 1 : 0);
            } else {
                // Block-level encryption is written as 1 for capability values 1 or 3. Example: a
                // value of 3 sets file_level_encryption, block_level_encryption and, with a
                // passcode present, data_protection all to 1.
                if (mobileDevice.getHardwareEncryptionCapabilities() == 1 || mobileDevice.getHardwareEncryptionCapabilities() == 3) {
                    ps.setInt(i++, 1);
                } else {
                    ps.setInt(i++, 0);
                }

                //If for some reason the passcode isn't present, set data_protection to false
                if (mobileDevice.getHardwareEncryptionCapabilities() == 3 && mobileDevice.isPasscodePresent()) {
                    ps.setInt(i++, 1);
                } else {
                    ps.setInt(i++, 0);
                }
            }
            ps.setString(i++, mobileDevice.getIccid());
            ps.setString(i++, mobileDevice.getImei());
            ps.setString(i++, mobileDevice.getMeid());
            ps.setInt(i++, mobileDevice.getCellularTechnology());
            ps.setInt(i++, mobileDevice.getVoiceRoamingEnabled());
            ps.setString(i++, mobileDevice.getNetwork());
            ps.setString(i++, mobileDevice.getCarrier());
            ps.setString(i++, mobileDevice.getCarrierSettingsVersion());
            ps.setString(i++, mobileDevice.getCurrentMobileCountryCode());
            ps.setString(i++, mobileDevice.getCurrentMobileNetworkCode());
            ps.setString(i++, mobileDevice.getHomeMobileCountryCode());
            ps.setString(i++, mobileDevice.getHomeMobileNetworkCode());
            ps.setInt(i++, mobileDevice.isDataRoamingEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isRoaming() ? 1 : 0);

            ps.setInt(i++, mobileDevice.getBatteryLevel());
            ps.setInt(i++, mobileDevice.isByoProfileCurrent() ? 1 : 0);

            ps.setString(i++, mobileDevice.getAssetTag());

            ps.setInt(i++, mobileDevice.isSupervised() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isPersonal() ? 1 : 0);

            // The TV password is encrypted before storage. The read path passes the stored value
            // through decryptIfPossible, so the two directions have to stay paired.
            ps.setString(i++, PasswordService.encrypt(mobileDevice.getTvPassword()));
            ps.setString(i++, mobileDevice.getLocales());
            ps.setString(i++, mobileDevice.getLanguages());
            ps.setString(i++, mobileDevice.getDeviceID());

            ps.setInt(i++, mobileDevice.isDeviceLocatorServiceEnabled() ? 1 : 0);

            ps.setInt(i++, mobileDevice.isDoNotDisturbInEffect() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isActivationLockEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isCloudBackupEnabled() ? 1 : 0);
            ps.setLong(i++, mobileDevice.getLastCloudBackupDate().getTime().getTime());

            ps.setInt(i++, mobileDevice.isMDMProfileRemovable() ? 1 : 0);

            ps.setInt(i++, mobileDevice.isiTunesStoreAccountActive() ? 1 : 0);
            ps.setString(i++, mobileDevice.getiTunesStoreAccountHash());

            ps.setInt(i++, mobileDevice.getSystemIntegrity().getValue());

            ps.setInt(i++, mobileDevice.getDeviceName().getDeviceNameType().getValue());
            ps.setString(i++, mobileDevice.getManagedName());
            ps.setLong(i++, mobileDevice.getDeviceCertificateExpiration());

            ps.setInt(i++, mobileDevice.isMDMLostModeEnabled() ? 1 : 0);
            ps.setLong(i++, mobileDevice.getLostModeEnabledDate().getTime().getTime());
            // os_version_comparable stores the version as a number so it can be compared
            // numerically. A blank or null version string is stored as 0 instead of being passed
            // to the converter.
            ps.setLong(i++, StringUtils.isNotBlank(mobileDevice.getOperatingSystemVersion()) ? VersionFormatUtils.toNumber(mobileDevice.getOperatingSystemVersion()) : 0L);
            ps.setInt(i++, mobileDevice.isMultiUser() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isDiagnosticSubmissionEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isAppAnalyticsEnabled() ? 1 : 0);

            // The last placeholder is the WHERE key. i is not incremented because no parameter
            // follows it.
            ps.setInt(i, mobileDevice.getID());

            // Exactly one row must match the device ID. Zero matches means no denormalized row
            // exists for this device and the cached copy is left unchanged. The cache is only
            // updated after a successful single-row write.
            int matches = DataSource.execute(ps);
            jamfLog.debug("Matches: " + matches);
            if (matches != 1) {
                return false;
            } else {
                objectManager.updateItem(mobileDevice);
                return true;
            }

        } catch (Exception ex) {
            jamfLog.error("Error updating denormalized record", ex);
            return false;
        } finally {
            // The statement is closed on every path, including the early false return and the
            // exception path.
            DataSource.closeStatement(ps);
        }
    }

}
