package com.pelreren.jss.objects.computer;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerPlatform;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.VersionFormatUtils;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ComputerHelper extends CRUDHelper<Computer> {

    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);

    /**
     * Builds a Computer from one row of computers_denormalized, the table written by
     * updateDenormalizedRecord, so column names here must match that UPDATE.
     */
    public static Computer createComputerFromDenormalizedRecord(ResultSet rs) throws SQLException {
        Computer c = new Computer();
        c.setID(rs.getInt("computer_id"));
        c.setName(rs.getString("computer_name"));
        c.setUdid(rs.getString("udid"));
        c.setReportID(rs.getInt("last_report_id"));
        c.setAssetTag(rs.getString("asset_tag"));
        // The platform string is converted through ComputerPlatform.fromString;
        // updateDenormalizedRecord writes it back with toString.
        c.setPlatform(ComputerPlatform.fromString(rs.getString("platform")));
        c.setBarCode1(rs.getString("bar_code_1"));
        c.setBarCode2(rs.getString("bar_code_2"));
        // Epoch columns are long milliseconds; they are converted to calendars here and back with
        // getTime().getTime() on write.
        c.setLastContactTime(DateUtils.getGCFromEpoch(rs.getLong("last_contact_time_epoch")));
        c.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("last_report_date_epoch")));
        c.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));
        c.setLastEnrolledDate(DateUtils.getGCFromEpoch(rs.getLong("last_enrolled_date_epoch")));
        c.setLastPatchUpdate(DateUtils.getGCFromEpoch(rs.getLong("last_patch_update_date_epoch")));
        // Integer flag columns hold 1 for true; any other value reads as false.
        c.setManaged(rs.getInt("is_managed") == 1);
        c.setManagementUsername(rs.getString("management_username"));
        c.setJamfBinaryVersion(rs.getString("jamf_binary_version"));
        c.setIpAddress(rs.getString("last_ip"));
        c.setReportedIpAddress(rs.getString("last_reported_ip"));
        c.setBleCapable(rs.getInt("ble_capable") == 1);

        // LOCATION
        c.getLocationInformation().setUsername(rs.getString("username"));
        c.getLocationInformation().setRealname(rs.getString("realname"));

        // Building and department are looked up by ID through the Spring beans, so each row costs
        // two extra lookups and needs the Spring context to be available.
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        c.getLocationInformation().setBuilding(buildingHelper.getBuildingByID(rs.getInt("building_id")));

        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        c.getLocationInformation().setDepartment(departmentHelper.getDepartmentByID(rs.getInt("department_id")));

        c.getLocationInformation().setPhone(rs.getString("phone"));
        c.getLocationInformation().setEmail(rs.getString("email"));
        c.getLocationInformation().setRoom(rs.getString("room"));
        c.getLocationInformation().setPosition(rs.getString("position"));

        // HARDWARE
        c.setMake(rs.getString("make"));
        c.setModelIdentifier(rs.getString("model_identifier"));
        c.setMacAddress(rs.getString("mac_address"));
        c.setAltMacAddress(rs.getString("alt_mac_address"));
        c.setNicSpeed(rs.getString("nic_speed"));
        c.setOpticalDrive(rs.getString("optical_drive"));
        c.setBootRom(rs.getString("boot_rom"));
        c.setBusSpeedMHZ(rs.getInt("bus_speed_mhz"));
        c.setSerialNumber(rs.getString("serial_number"));
        c.setProcessorSpeedMHZ(rs.getInt("processor_speed_mhz"));
        c.setProcessorCount(rs.getInt("processor_count"));
        c.setTotalCoreCount(rs.getInt("core_count"));
        c.setProcessorType(rs.getString("processor_type"));
        c.setProcessorArchitecture(rs.getString("processor_architecture"));
        c.setTotalRamMB(rs.getInt("total_ram_mb"));
        c.setOpenRamSlots(rs.getInt("open_ram_slots"));
        c.setSmcVersion(rs.getString("smc_version"));
        c.setBatteryCapacity(rs.getInt("battery_capacity"));

        // FILEVAULT
        c.setFileVault1Status(rs.getString("file_vault_1_status"));
        c.setFileVault1StatusPercent(rs.getInt("file_vault_1_status_percent"));
        c.setFileVault2Status(Computer.ComputerFileVault2Status.fromString(rs.getString("file_vault_2_status")));
        c.setLvmManagedBootPartition(rs.getInt("lvm_managed_boot_partition") == 1);
        c.setFileVault2EligibilityMessage(rs.getString("file_vault_2_eligibility_message"));
        c.setFileVault2InstitutionalKeyPresent(rs.getInt("file_vault_2_institutional_key_present") == 1);
        c.setFileVault2KeyType(Computer.FileVault2KeyType.fromString(rs.getString("file_vault_2_recovery_key_type")));
        c.setFileVault2Verified(Computer.FileVault2ValidStatus.findById(rs.getInt("file_vault_2_recovery_key_valid")));
        c.setDiskEncryptionConfiguration(rs.getString("disk_encryption_configuration"));

        // DISK
        c.setHardDriveSizeMB(rs.getInt("hard_drive_size_mb"));
        c.setSmartStatus(rs.getString("smart_status"));
        c.setBootDrivePercentFull(rs.getInt("boot_drive_percent_full"));
        c.setBootDriveAvailableMB(rs.getInt("boot_drive_available_mb"));

        // OPERATING_SYSTEM
        c.setOperatingSystemName(rs.getString("operating_system_name"));
        c.setOperatingSystemBuild(rs.getString("operating_system_build"));
        c.setOperatingSystemVersion(rs.getString("operating_system_version"));
        c.setServicePack(rs.getString("service_pack"));

        c.setMasterPasswordSet(rs.getInt("master_password_set") == 1);
        c.setActiveDirectoryStatus(rs.getString("active_directory_status"));

        // Patch
        c.setNumberOfAvailbleUpdates(rs.getInt("number_of_available_updates"));

        // iTunes
        c.setiTunesStoreAccountActive(rs.getInt("itunes_store_account_is_active") == 1);
        c.setiTunesStoreAccountHash(rs.getString("itunes_store_account_hash"));

        // PURCHASING
        c.setPurchasingInformation(new PurchasingInformation(rs));

        return c;
    }

    /**
     * Writes the computer's own row; returns false on any exception and true otherwise, even if no
     * row matched computer_id.
     */
    private static boolean updateRecord(Computer computer) {
        boolean output = true;
        PreparedStatement ps = null;
        //// Keep an APN token already stored for this computer instead of overwriting it with a blank one
        if (com.pelreren.jss.utils.StringUtils.isBlank(computer.getAPNToken())) {
            String retAPNToken = ComputerHelper.getAPNTokenForComputer(computer);
            if (!com.pelreren.jss.utils.StringUtils.isBlank(retAPNToken)) {
                /// computer checked has an APN but is about to set it null.
                /// regardless override.  But also have some logging to see how long they went without APNs
                jamfLog.debug("Was about to set APN token on computer: "+computer.toString() +" to blank, even though a non-blank token was already set.");
                computer.setApnToken(retAPNToken);
                // Only reached when a stored token exists but the in-memory one was blank; the
                // enrolled date is read as epoch milliseconds and compared with now minus one
                // hour.
                double enrollDate = computer.getLastEnrolledDate().getTimeInMillis();
                double cutoffDate = System.currentTimeMillis()- TimeUnit.HOURS.toMillis(1); /// one hour grace period
                if (enrollDate < cutoffDate) {
                    // Hours since enrollment as a fraction, for example 90 minutes gives 1.5;
                    // enrollments within the last hour are not logged.
                    double diffHours = (System.currentTimeMillis() - enrollDate) / TimeUnit.HOURS.toMillis(1);
                    jamfLog.warn("Computer: " + computer.toString() + " may require re-enrollment.  It has been " + diffHours + " since enrolled without a valid APN Token");
                }
            }
        }
        try {
            String SQL_STRING = "UPDATE " +
                    "computers SET " +
                    "computer_name=?, " +
                    "platform=?, " +
                    "mac_address=?, " +
                    "alt_mac_address=?, " +
                    "asset_tag=?, " +
                    "last_ip=?, " +
                    "last_reported_ip=?, " +
                    "bar_code_1=?, " +
                    "bar_code_2=?, " +
                    "default_distribution_point_id=?, " +
                    "default_netboot_server_id=?, " +
                    "default_software_update_server_id=?, " +
                    "jamf_version=?, " +
                    "udid=?, " +
                    "mdm_access_rights=?, " +
                    "user_removed_mdm_profile=?, " +
                    "device_certificate=?, " +
                    "mdm_certificate=?, " +
                    "management_username=?, " +
                    "management_password_encrypted=?, " +
                    "default_distribution_server_id=?, " +
                    "push_magic=?, " +
                    "apn_token=?, " +
                    "file_vault_2_eligibility_message=?, " +
                    "mdm_cert_dirty=?, " +
                    "requires_token_update=?, " +
                    "logged_in_user = ?, " +
                    "delay_user_mdm = ?, " +
                    "ble_capable = ?, " +
                    "itunes_store_account_is_active = ?, " +
                    "itunes_store_account_hash = ? WHERE computer_id=?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setString(1, computer.getName());
            ps.setString(2, computer.getPlatform().toString());
            ps.setString(3, com.pelreren.jss.utils.StringUtils.formatMACAddress(computer.getMacAddress()));
            ps.setString(4, com.pelreren.jss.utils.StringUtils.formatMACAddress(computer.getAltMacAddress()));
            ps.setString(5, computer.getAssetTag());
            ps.setString(6, computer.getIpAddress());
            ps.setString(7, computer.getReportedIpAddress());
            ps.setString(8, computer.getBarCode1());
            ps.setString(9, computer.getBarCode2());
            ps.setInt(10, computer.getDefaultDistributionPointID());
            ps.setInt(11, computer.getDefaultNetBootServerID());
            ps.setInt(12, computer.getDefaultSoftwareUpdateServerID());
            ps.setString(13, computer.getJamfBinaryVersion());
            ps.setString(14, computer.getUdid());
            ps.setInt(15, computer.getMdmAccessRights());
            ps.setInt(16, computer.getUserRemovedMDMProfile() ? 1 : 0);
            X509Certificate deviceCertificate = computer.getDeviceCertificate();
            ps.setBytes(17, deviceCertificate != null ? deviceCertificate.getEncoded() : null);
            X509Certificate mdmCertificate = computer.getMDMCertificate();
            ps.setBytes(18, mdmCertificate != null ? mdmCertificate.getEncoded() : null);
            ps.setString(19, computer.getManagementUsername());
            // The password is written encrypted; it is never passed to the debug log because only
            // the SQL text with placeholders is logged.
            ps.setString(20, PasswordService.encrypt(computer.getManagementPassword()));
            ps.setInt(21, computer.getDefaultDistributionServerID());
            ps.setString(22, computer.getPushMagic());
            // The apn_token column is bound from getPushToken, while the preservation check above
            // reads getAPNToken and writes back through setApnToken.
            ps.setString(23, computer.getPushToken());
            ps.setString(24, computer.getFileVault2EligibilityMessage());
            ps.setInt(25, computer.isMdmCertDirty() ? 1 : 0);
            ps.setInt(26, computer.isRequiresTokenUpdate() ? 1 : 0);
            ps.setString(27, computer.getLoggedInUsername());
            ps.setInt(28, computer.isDelayedUserMdm() ? 1 : 0);
            ps.setInt(29, computer.isBleCapable() ? 1 : 0);
            ps.setInt(30, computer.isiTunesStoreAccountActive() ? 1 : 0);
            ps.setString(31, computer.getiTunesStoreAccountHash());
            // The placeholder index must match the order of the SET list above; adding a column
            // means renumbering every later index and moving computer_id to the last position.
            ps.setInt(32, computer.getID());
            // log the statement without its bound values (password, push magic, APN token)
            jamfLog.debug(SQL_STRING);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error updating computer " + computer.getName(), t);
            output = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Returns null when no row exists for the ID or when the query fails; callers treat both the
     * same as a blank token.
     */
    private static String getAPNTokenForComputer(Computer computer) {
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        String retAPNToken = null;
        String CHECK_STRING = "SELECT apn_token FROM computers WHERE computer_id = ?";

        try{
            ps2 = DataSource.prepareStatementForExecuteQuery(CHECK_STRING);
            ps2.setInt(1,computer.getID());
            rs = DataSource.executeQuery(ps2);
            if (rs.next()){
                retAPNToken = rs.getString("apn_token");
            }
        }
        catch (SQLException e) {
            jamfLog.error("Failed to check apn_token for " + computer.toString(), e);
        }finally {
            DataSource.closeResultSet(ps2, rs);
        }
        return retAPNToken;
    }

    /**
     * Writes the flattened copy of a computer used by createComputerFromDenormalizedRecord;
     * returns true only when exactly one row matched computer_id, so a missing denormalized row
     * yields false.
     */
    private static boolean updateDenormalizedRecord(Computer c) {
        PreparedStatement ps = null;
        try {
            String UPDATE_ROW = "UPDATE computers_denormalized SET " +
                    "computer_name=?, " +
                    "udid=?, " +
                    "last_report_id=?, " +
                    "asset_tag=?, " +
                    "platform=?, " +
                    "bar_code_1=?, " +
                    "bar_code_2=?, " +
                    "last_contact_time_epoch=?, " +
                    "last_report_date_epoch=?, " +
                    "last_cloud_backup_date_epoch=?, " +
                    "last_enrolled_date_epoch=?, " +
                    "last_patch_update_date_epoch=?, " +
                    "is_managed=?, " +
                    "management_username=?, " +
                    "jamf_binary_version=?, " +
                    "last_ip=?, " +
                    "last_reported_ip=?, " +
                    "last_location_id=?, " +
                    "username=?, " +
                    "realname=?, " +
                    "email=?, " +
                    "department_id=?, " +
                    "building_id=?, " +
                    "department_name=?, " + // denormalization
                    "building_name=?, " + // denormalization
                    "room=?, " +
                    "phone=?, " +
                    "position=?, " +
                    "make=?, " +
                    "model=?, " +
                    "model_identifier=?, " +
                    "mac_address=?, " +
                    "alt_mac_address=?, " +
                    "nic_speed=?, " +
                    "optical_drive=?, " +
                    "boot_rom=?, " +
                    "bus_speed_mhz=?, " +
                    "serial_number=?, " +
                    "processor_speed_mhz=?, " +
                    "processor_count=?, " +
                    "core_count=?, " +
                    "processor_type=?, " +
                    "processor_architecture=?, " +
                    "total_ram_mb=?, " +
                    "open_ram_slots=?, " +
                    "smc_version=?, " +
                    "battery_capacity=?, " +
                    "file_vault_1_status=?, " +
                    "file_vault_1_status_percent=?, " +
                    "file_vault_2_status=?, " +
                    "lvm_managed_boot_partition=?, " +
                    "file_vault_2_recovery_key_type=?, " +
                    "file_vault_2_recovery_key_valid = ?, " +
                    "file_vault_2_institutional_key_present = ?, " +
                    "file_vault_2_eligibility_message = ?, " +
                    "disk_encryption_configuration=?, " +
                    "hard_drive_size_mb=?, " +
                    "smart_status=?, " +
                    "boot_drive_percent_full=?, " +
                    "boot_drive_available_mb=?, " +
                    "operating_system_name=?, " +
                    "operating_system_version=?, " +
                    "operating_system_build=?, " +
                    "operating_system_comparable=?, " +
                    "service_pack=?, " +
                    "master_password_set=?, " +
                    "active_directory_status=?, " +
                    "number_of_available_updates=?, " +
                    "applecare_id=?, " +
                    "po_number=?, " +
                    "vendor=?, " +
                    "leased=?, " +
                    "purchased=?, " +
                    "lease_date_epoch=?, " +
                    "po_date_epoch=?, " +
                    "warranty_date_epoch=?, " +
                    "purchase_price=?, " +
                    "life_expectancy=?, " +
                    "purchasing_account=?, " +
                    "purchasing_contact=?, " +
                    "ble_capable = ?, " +
                    "mdm_capability = ?," +
                    "itunes_store_account_is_active = ?, " +
                    "itunes_store_account_hash = ?, " +
                    "device_certificate_expiration=?, " +
                    "mdm_certificate_expiration=? WHERE computer_id=?";

            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            // The running index ties each bind to its column by position, so binds must stay in
            // the exact order of the SET list; after the last increment i points at the
            // computer_id placeholder.
            int i = 1;
            ps.setString(i++, c.getName());
            ps.setString(i++, c.getUdid());
            ps.setInt(i++, c.getReportID());
            ps.setString(i++, c.getAssetTag());
            ps.setString(i++, c.getPlatform().toString());
            ps.setString(i++, c.getBarCode1());
            ps.setString(i++, c.getBarCode2());
            // Dates are stored as epoch milliseconds and read back with DateUtils.getGCFromEpoch;
            // every date getter here must be non-null.
            ps.setLong(i++, c.getLastContactTime().getTime().getTime());
            ps.setLong(i++, c.getLastReportDate().getTime().getTime());
            ps.setLong(i++, c.getLastCloudBackupDate().getTime().getTime());
            ps.setLong(i++, c.getLastEnrolledDate().getTime().getTime());
            ps.setLong(i++, c.getLastPatchUpdate().getTime().getTime());
            ps.setInt(i++, c.isManaged() ? 1 : 0);
            ps.setString(i++, c.getManagementUsername());
            ps.setString(i++, c.getJamfBinaryVersion());
            ps.setString(i++, c.getIpAddress());
            ps.setString(i++, c.getReportedIpAddress());
            ps.setInt(i++, c.getLocationID());
            ps.setString(i++, c.getLocationInformation().getUsername());
            ps.setString(i++, c.getLocationInformation().getRealname());
            ps.setString(i++, c.getLocationInformation().getEmail());

            // Department and building IDs and names are copied into this row so listings need no
            // join; both objects must be non-null here.
            ps.setInt(i++, c.getLocationInformation().getDepartment().getID());
            ps.setInt(i++, c.getLocationInformation().getBuilding().getID());
            ps.setString(i++, c.getLocationInformation().getDepartment().getName());
            ps.setString(i++, c.getLocationInformation().getBuilding().getName());

            ps.setString(i++, c.getLocationInformation().getRoom());
            ps.setString(i++, c.getLocationInformation().getPhone());
            ps.setString(i++, c.getLocationInformation().getPosition());
            ps.setString(i++, c.getMake());
            ps.setString(i++, c.getModel());
            ps.setString(i++, c.getModelIdentifier());
            ps.setString(i++, com.pelreren.jss.utils.StringUtils.formatMACAddress(c.getMacAddress()));
            ps.setString(i++, com.pelreren.jss.utils.StringUtils.formatMACAddress(c.getAltMacAddress()));
            ps.setString(i++, c.getNicSpeed());
            ps.setString(i++, c.getOpticalDrive());
            ps.setString(i++, c.getBootRom());
            ps.setLong(i++, c.getBusSpeedMHZ());
            ps.setString(i++, c.getSerialNumber());
            ps.setLong(i++, c.getProcessorSpeedMHZ());
            ps.setInt(i++, c.getProcessorCount());
            ps.setInt(i++, c.getTotalCoreCount());
            ps.setString(i++, c.getProcessorType());
            ps.setString(i++, c.getProcessorArchitecture());
            ps.setLong(i++, c.getTotalRamMB());
            ps.setInt(i++, c.getOpenRamSlots());
            ps.setString(i++, c.getSmcVersion());
            ps.setInt(i++, c.getBatteryCapacity());
            ps.setString(i++, c.getFileVault1Status());
            ps.setInt(i++, c.getFileVault1StatusPercent());
            // Null FileVault 2 status, key type and eligibility message are stored as empty
            // strings rather than SQL NULL.
            ps.setString(i++, c.getFileVault2Status() == null ? "" : c.getFileVault2Status().getName());
            ps.setInt(i++, c.isLvmManagedBootPartition() ? 1 : 0);
            ps.setString(i++, c.getFileVault2KeyType() == null ? "" : c.getFileVault2KeyType().getName());
            // Unlike the neighbouring FileVault fields, the verified status has no null guard.
            ps.setInt(i++, c.getFileVault2Verified().getId());
            ps.setInt(i++, c.isFileVault2InstitutionalKeyPresent() ? 1 : 0);
            ps.setString(i++, c.getFileVault2EligibilityMessage() == null ? "" : c.getFileVault2EligibilityMessage());
            ps.setString(i++, c.getDiskEncryptionConfiguration());
            ps.setLong(i++, c.getHardDriveSizeMB());
            ps.setString(i++, c.getSmartStatus());
            ps.setInt(i++, c.getBootDrivePercentFull());
            ps.setLong(i++, c.getBootDriveAvailableMB());
            ps.setString(i++, c.getOperatingSystemName());
            ps.setString(i++, c.getOperatingSystemVersion());
            ps.setString(i++, c.getOperatingSystemBuild());
            // An empty version string short-circuits to 0 instead of going to
            // VersionFormatUtils.toNumber; non-Mac platforms also store 0, so
            // operating_system_comparable ordering only means something across Mac rows.
            if (c.getOperatingSystemVersion().isEmpty()) {
                ps.setLong(i++, 0L);
            } else {
                ps.setLong(i++, c.isMac() ? VersionFormatUtils.toNumber(c.getOperatingSystemVersion()) : 0L);
            }
            ps.setString(i++, c.getServicePack());
            ps.setInt(i++, c.isMasterPasswordSet() ? 1 : 0);
            ps.setString(i++, c.getActiveDirectoryStatus());
            ps.setInt(i++, c.getNumberOfAvailbleUpdates());
            ps.setString(i++, c.getPurchasingInformation().getAppleCareID());
            ps.setString(i++, c.getPurchasingInformation().getPoNumber());
            ps.setString(i++, c.getPurchasingInformation().getVendor());
            ps.setInt(i++, c.getPurchasingInformation().isLeased() ? 1 : 0);
            ps.setInt(i++, c.getPurchasingInformation().isPurchased() ? 1 : 0);
            ps.setLong(i++, c.getPurchasingInformation().getLeaseDate().getTime().getTime());
            ps.setLong(i++, c.getPurchasingInformation().getPoDate().getTime().getTime());
            ps.setLong(i++, c.getPurchasingInformation().getWarrantyDate().getTime().getTime());
            ps.setString(i++, c.getPurchasingInformation().getPurchasePrice());
            ps.setInt(i++, c.getPurchasingInformation().getLifeExpectancy());
            ps.setString(i++, c.getPurchasingInformation().getPurchasingAccount());
            ps.setString(i++, c.getPurchasingInformation().getPurchasingContact());
            ps.setInt(i++, c.isBleCapable() ? 1 : 0);
            ps.setInt(i++, c.isMDMCapable() ? 1 : 0);
            ps.setInt(i++, c.isiTunesStoreAccountActive() ? 1 : 0);
            // A null iTunes account hash is stored as an empty string in this table.
            ps.setString(i++, ObjectUtils.ifNull(c.getiTunesStoreAccountHash(), ""));
            ps.setLong(i++, c.getDeviceCertificateExpiration());
            ps.setLong(i++, c.getMdmCertificateExpiration());

            // Uses i without incrementing because computer_id is the final placeholder.
            ps.setInt(i, c.getID());
            int matches = DataSource.execute(ps);
            return matches == 1;

        } catch (Exception e) {
            jamfLog.error("Error updating denormalized record - " + e.toString(), e);
            jamfLog.debug("Exception", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Loads extension attribute values for all given computers in batched IN queries keyed on
     * report ID, attaching each value row to the computer with that report ID.
     */
    public static void lookupExtensionAttributesForComputers(List<Computer> computers) {
        final Map<Integer, Computer> computersByReportID = getComputersByReportID(computers);

        DataSource.batchSelect("SELECT * FROM extension_attribute_values WHERE report_id IN %batch%", getReportIDs(computers),
                new DataSource.BatchSelector<Void>() {
                    @Override
                    public Void process(ResultSet rs) throws SQLException {
                        int id = rs.getInt("report_id");
                        // Rows whose report_id matches no computer in the map are skipped.
                        if (computersByReportID.containsKey(id)) {
                            computersByReportID.get(id).setExtensionAttributeValueOnClient(rs);
                        }
                        return null;
                    }
                });
    }

    /**
     * Loads the overview for the given ID and fills in its extension attributes by reusing the
     * list-based batch lookup with a one-element list.
     */
    public static Computer lookupComputerForReport(int id) {

        Computer computer = lookupComputerOverview(id);
        List<Computer> tmp = new ArrayList<Computer>();
        tmp.add(computer);

        lookupExtensionAttributesForComputers(tmp);

        return computer;
    }
}
