package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserTokenRepoImpl;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.StringUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

    private static void fillMDMDeviceCommands(MobileDevice mobileDevice) {

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            // Name lookups are loaded once and shared by every command row so display text is
            // resolved without a query per row.
            Map<Integer, String> configProfileNames = IOSConfigurationProfileHelper.getProfilesNameAndID();
            Map<Integer, String> provisioningProfileNames = ProvisioningProfileHelper.getProfilesNameAndID();
            Map<Integer, String> appNames = MobileDeviceAppHelper.getAppsNameVersionAndID();
            Map<Integer, String> ebookNames = EBookHelper.getEBooksNameAndID();

            // The three queries split commands by apns_result_status into history (Acknowledged),
            // pending (anything but Acknowledged or Error) and failed (Error);
            // ManagedApplicationList and ClearActivationLockBypassCode are left out of all three.
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? " + "AND apns_result_status=? ORDER BY date_completed_epoch DESC";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Acknowledged");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addCommandHistory(mdmc);
            }

            // Closed before ps and rs are reassigned; otherwise only the last statement would be
            // released by the finally block.
            DataSource.closeResultSet(ps, rs);

            // Only the pending query filters on inactive=0, so inactive commands still show in
            // history and failures. Pending is ordered by send time because it has no completion
            // time yet.
            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? AND apns_result_status<>? AND apns_result_status<>? AND inactive=0 ORDER BY date_sent_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Acknowledged");
            ps.setString(5, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addPendingCommand(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? AND apns_result_status=? ORDER BY date_sent_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addFailedCommand(mdmc);
            }

        } catch (Exception t) {
            jamfLog.error("Error filling looking up mdm commands for device", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

    }

    private static void fillMDMUserCommands(MobileDevice mobileDevice) {
        Collection<MobileDeviceManagementCommand> commands = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sqlCompletedCommands = "SELECT mdmc.* FROM mobile_device_management_commands mdmc " +
                    " JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id " +
                    " WHERE mu.device_id = ? AND apns_result_status=? AND date_completed_epoch>0 " +
                    " ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlCompletedCommands);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Acknowledged");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                // User-channel commands get no lookup maps, unlike device commands, so their
                // display text cannot be resolved from profile, app or book names.
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addCommandHistory(mdmc);
                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // Unlike the completed query, these select all columns from both joined tables, so the
            // command is built from a row that also carries the push token columns.
            String sqlPendingCommands = "SELECT * FROM mobile_device_management_commands mdmc " +
                    " JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id " +
                    " WHERE mu.device_id = ? AND apns_result_status<>? AND apns_result_status<>? " +
                    "  ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlPendingCommands);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Acknowledged");
            ps.setString(3, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addPendingCommand(mdmc);
                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            String sqlFailedCommands = "SELECT * FROM mobile_device_management_commands mdmc " +
                    " JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id " +
                    " WHERE mu.device_id = ? AND apns_result_status = ? " +
                    " ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlFailedCommands);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addFailedCommand(mdmc);
                commands.add(mdmc);
            }

        } catch (SQLException e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        Map<Integer, MobileUserPushToken> tokens = new HashMap<>();
        for (MobileDeviceManagementCommand command : commands) {
            // Tokens are cached per id so each distinct id hits the repository once; a null lookup
            // result is not cached and is fetched again for every command with that id.
            if (tokens.get(command.getDeviceId()) == null) {
                tokens.put(command.getDeviceId(), MobileUserTokenRepoImpl.getInstance().lookupTokenById(command.getDeviceId()));
            }
            // Runs even when a query threw, attaching users to whatever commands were read before
            // the failure.
            command.getMobileUsers().add(tokens.get(command.getDeviceId()));
        }
    }

    /**
     * calls {@link #updateDenormalizedRecord(MobileDevice)} and handles writing the default row if it fails
     *
     * @param mobileDevice
     * @return true if record was created/updated successfully
     */
    public boolean writeDenormalizedRecord(MobileDevice mobileDevice) {
        boolean success = true;

        // Insert only happens when the update reports failure; the delete comes first so a device
        // never ends up with two denormalized rows, and the insert writes just the key, leaving
        // every other column to the follow-up update.
        if (!updateDenormalizedRecord(mobileDevice)) {
            // the update failed, so a row to update is needed
            PreparedStatement ps = null;
            try {
                final String DELETE_ROWS = "DELETE FROM mobile_devices_denormalized WHERE mobile_device_id=?";
                ps = DataSource.prepareStatementForExecute(DELETE_ROWS);
                ps.setInt(1, mobileDevice.getID());
                DataSource.execute(ps);
                DataSource.closeStatement(ps);


                final String INSERT_ROW = "INSERT INTO mobile_devices_denormalized (mobile_device_id) VALUES (?)";
                ps = DataSource.prepareStatementForExecute(INSERT_ROW);
                ps.setInt(1, mobileDevice.getID());
                DataSource.execute(ps);
                DataSource.closeStatement(ps);
                // row exists now, try to write the fields again

                updateDenormalizedRecord(mobileDevice);
            } catch (Exception e) {
                // Only an exception from the delete, insert or second update marks the write as
                // failed; an exception is logged, not rethrown.
                success = false;
                jamfLog.error("Error writing denormalized record", e);
            } finally {
                DataSource.closeStatement(ps);
            }
        }

        return success;
    }

    public static MobileDeviceShell createMobileDeviceShell(DeviceInformation deviceInfo) {
        MobileDeviceShell md = new MobileDeviceShell();
        md.setUdid(deviceInfo.getUuid());
        List<MacAddress> addresses = deviceInfo.getMacAddresses().getMacAddress();
        // Sorting here reorders the list held by deviceInfo itself. After sorting, the first
        // address becomes Wi-Fi and the second Bluetooth; with one address only Wi-Fi is set, with
        // none neither is.
        Collections.sort(addresses, ComputerHelper.MacAddressComparator);

        if (!deviceInfo.getMacAddresses().getMacAddress().isEmpty()) {
            md.setWifiMacAddress(addresses.get(0).getValue());
        }
        if (deviceInfo.getMacAddresses().getMacAddress().size() > 1) {
            md.setBluetoothMacAddress(addresses.get(1).getValue());
        }
        return md;
    }

    // Expects one row joining the device and denormalized tables, since both fill methods read
    // their columns from the same ResultSet.
    public MobileDevice createMobileDeviceFromJoinedRecord(ResultSet rs) throws SQLException {
        MobileDevice mobileDevice;
        mobileDevice = createDevice(rs);
        fillMobileDeviceFromMobileDeviceRecord(rs, mobileDevice);
        fillMobileDeviceFromDenormalizedRecord(rs, mobileDevice);
        return mobileDevice;
    }

    public static MobileDevice createMobileDeviceFromDenormalizedRecord(ResultSet rs) throws SQLException {
        return fillMobileDeviceFromDenormalizedRecord(rs, createDevice(getDeviceType(rs)));
    }

    public static MobileDevice fillMobileDeviceFromMobileDeviceRecord(ResultSet rs, MobileDevice mobileDevice) throws SQLException {
        // Falls back to the serial number when no name is set; a name already set, such as one
        // read earlier, is kept.
        if (StringUtils.isBlank(mobileDevice.getName())) {
            mobileDevice.setName(rs.getString("serial_number"));
        }

        // The epoch columns read as 0 when SQL NULL, because getLong returns 0 for NULL.
        mobileDevice.setInitialEntryDate(DateUtils.getGCFromEpoch(rs.getLong("initial_entry_date_epoch")));
        mobileDevice.setReportID(rs.getInt("last_report_id"));
        mobileDevice.setUdid(rs.getString("udid"));
        mobileDevice.setSerialNumber(rs.getString("serial_number"));
        mobileDevice.setConfigurationProfileId(rs.getInt("configuration_profile_applied"));
        mobileDevice.setWifiMacAddress(rs.getString("wifi_mac_address"));
        mobileDevice.setBluetoothMacAddress(rs.getString("bluetooth_mac_address"));
        // Flag columns are true only for exactly 1; NULL reads as 0 and any other value is false.
        mobileDevice.setManaged(rs.getInt("is_managed") == 1);
        mobileDevice.setUserRemovedMDMProfile(rs.getInt("user_removed_mdm_profile") == 1);
        mobileDevice.setApnToken(rs.getString("apn_token"));
        mobileDevice.setPushMagic(rs.getString("push_magic"));
        mobileDevice.setMdmAccessRights(rs.getInt("mdm_access_rights"));
        mobileDevice.setCheckInURL(rs.getString("mdm_check_in_url"));
        mobileDevice.setInventoryCompleteAfterLastEnroll(rs.getInt("completed_inventory_report_since_enrollment") == 1);
        mobileDevice.setCurrentModel(rs.getString("model"));
        mobileDevice.setDeviceName(new DeviceName(rs));
        mobileDevice.setOperatingSystemBuild(rs.getString("os_build"));
        mobileDevice.setOperatingSystemVersion(rs.getString("os_version"));
        byte[] certificateContents = rs.getBytes("device_certificate");
        // When the stored bytes do not parse as a certificate, a legacy certificate is built from
        // the same bytes plus the device fields set above, so udid and serial must already be
        // filled. If both fail the certificate stays null and only a debug line is logged.
        mobileDevice.setDeviceCertificate(CertificateUtils.byteToCert(certificateContents));
        if (mobileDevice.getDeviceCertificate() == null) {
            mobileDevice.setDeviceCertificate(CertificateUtils.createLegacyMobileDeviceCertificate(certificateContents, mobileDevice));
            if (mobileDevice.getDeviceCertificate() == null) {
                jamfLog.debug("Unable to load certificate for device " + mobileDevice.getUdid());
            }
        }
        mobileDevice.setAssetTag(rs.getString("asset_tag"));
        mobileDevice.setTvPassword(decryptIfPossible(rs.getString("tv_password")));
        mobileDevice.setLocales(rs.getString("locales"));
        mobileDevice.setLanguages(rs.getString("languages"));
        mobileDevice.setDeviceID(rs.getString("device_id"));
        mobileDevice.setDefaultToCloudDistributionPoint(rs.getInt("use_cloud_distribution_point") == 1);
        mobileDevice.setDefaultDistributionServerID(rs.getInt("default_distribution_server_id"));
        mobileDevice.setDeviceLocatorServiceEnabled(rs.getInt("device_locator_service_enabled") == 1);
        mobileDevice.setDoNotDisturbInEffect(rs.getInt("do_not_disturb_in_effect") == 1);
        mobileDevice.setCloudBackupEnabled(rs.getInt("cloud_backup_enabled") == 1);
        mobileDevice.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));
        mobileDevice.setBleCapable(rs.getInt("ble_capable") == 1);
        mobileDevice.setLocationServicesEnabled(rs.getInt("location_services_enabled") == 1);
        mobileDevice.setMultiUser(rs.getInt("is_device_multiuser") == 1);
        mobileDevice.setMaximumResidentUsers(rs.getInt("maximum_resident_users"));

        mobileDevice.setMDMLostModeEnabled(rs.getInt("lost_mode") == 1);
        mobileDevice.setLostLocationTime(DateUtils.getGCFromEpoch(rs.getLong("lost_location_time")));
        // getDouble returns 0.0 for NULL, so a missing lost location reads as 0,0 rather than
        // absent.
        mobileDevice.setLostLocationLatitude(rs.getDouble("lost_location_latitude"));
        mobileDevice.setLostLocationLongitude(rs.getDouble("lost_location_longitude"));
        mobileDevice.setLostMessage(rs.getString("lost_message"));
        mobileDevice.setLostPhone(rs.getString("lost_phone"));
        mobileDevice.setLostFootnote(rs.getString("lost_footnote"));

        return mobileDevice;
    }

}
