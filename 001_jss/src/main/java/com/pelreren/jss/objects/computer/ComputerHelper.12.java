package com.pelreren.jss.objects.computer;
import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.communication.beans.PartitionType;
import com.pelreren.eventnotifications.events.ComputerPushCapabilityChanged;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.harddrive.HardDrive;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartition;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.policy.history.PolicyHistory;
import com.pelreren.jss.objects.policy.history.PolicyHistoryHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.Selector;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ComputerHelper extends CRUDHelper<Computer>
{
    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);

    /**
     * Builds a lookup shell from device-reported identity only: the UUID plus up to two MAC
     * addresses, chosen in comparator order so the same device yields the same pair regardless of
     * report order.
     */
    public static ComputerShell createComputerShell(DeviceInformation deviceInfo) {
        ComputerShell c = new ComputerShell();
        c.setUdid(deviceInfo.getUuid());
        List<MacAddress> addresses = deviceInfo.getMacAddresses().getMacAddress();
        Collections.sort(addresses, MacAddressComparator);
        // The list was sorted in place above, so index 0 is the lowest address under
        // MacAddressComparator; an empty list leaves both MAC fields unset.
        if (!deviceInfo.getMacAddresses().getMacAddress().isEmpty()) {
            c.setMacAddress(addresses.get(0).getValue());
        }
        // A second address becomes the alternate MAC only when at least two exist; any beyond the
        // second are ignored.
        if (deviceInfo.getMacAddresses().getMacAddress().size() > 1) {
            c.setAltMacAddress(addresses.get(1).getValue());
        }
        return c;
    }

    /**
     * Drops shells whose report ID is negative, meaning they have no usable inventory report; the
     * list is modified in place.
     */
    public static void removeInvalidReportIDs(List<ComputerShell> matchingComputers) {
        CollectionUtils.remove(matchingComputers, new Selector<ComputerShell>() {
            @Override
            public boolean matches(ComputerShell o) {
                return o.getReportID() < 0;
            }
        });
    }

    /**
     * Passing -1 selects every extension attribute rather than one type.
     */
    public static List<ComputerExtensionAttribute> getExtensionAttributeValues(ComputerShell computer) {
        return getExtensionAttributeValues(computer, -1);
    }

    /**
     * Returns the attribute definitions with their client values filled in from this computer's
     * report. Attributes with no stored row keep whatever value they already had, and on an SQL
     * error the list is still returned, only partly or not at all populated.
     */
    public static List<ComputerExtensionAttribute> getExtensionAttributeValues(ComputerShell computer, int type) {
        List<ComputerExtensionAttribute> attributes;
        // -1 is the sentinel for all types; any other value is passed through as a type filter.
        if (type == -1) {
            //get all extension attributes
            attributes = new ArrayList<>(ComputerExtensionAttributeHelper.getComputerExtensionAttributes());
        } else {
            //get requested types
            attributes = new ArrayList<>(ComputerExtensionAttributeHelper.getComputerExtensionAttributes(type));
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM extension_attribute_values WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, computer.getReportID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                int attributeID = rs.getInt("extension_attribute_id");

                // Each row is matched against every attribute by ID, so a duplicate attribute ID
                // in the definition list receives the same value in both entries.
                for (ComputerExtensionAttribute attribute : attributes) {
                    if (attribute.getID() == attributeID) {
                        attribute.setValueOnClient(rs.getString("value_on_client"));
                    }
                }
            }

        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return attributes;
    }

    /**
     * Puts the computer object into an "unmanaged" state.
     *
     * @param comp The computer
     */
    public static void deleteManagementAccountInformation(Computer comp) {
        comp.setManagementUsername("");
        comp.setManagementPassword("");
        comp.setManaged(false);
    }

    /**
     * Defaults to persisting the computer as part of clearing management.
     */
    public static boolean deleteManagementInformation(Computer comp, boolean userUnmanaged) {
        return deleteManagementInformation(comp, userUnmanaged, true);
    }

    /**
     * Clears MDM state from the computer: push credentials, installed profiles, pending commands
     * and per-user push tokens. Returns false if either the computer update or the token delete
     * failed; the remaining steps still run after a failure.
     */
    public static boolean deleteManagementInformation(Computer comp, boolean userUnmanaged, boolean updateComputer) {
        boolean success = true;

        // The user-removed flag is only recorded for MDM-capable computers; others keep their
        // previous value.
        if (comp.isMDMCapable()) {
            comp.setUserRemovedMDMProfile(userUnmanaged);
        }

        comp.setApnToken("");
        comp.setPushMagic("");
        comp.getInstalledConfigurationProfiles().clear();
        comp.setDelayedUserMdm(false);

        // Callers that pass false must persist the cleared fields themselves, since only the
        // in-memory object is changed here.
        if (updateComputer) {
            success &= comp.update(null, UpdateCriteria.INSTALLED_PROFILES, UpdateCriteria.RECALCULATE);
        }

        // Pending commands are dropped after the token is cleared so none can be pushed to the
        // now-unreachable device.
        MDMHelper.deletePendingForDevice(comp);

        success &= deleteMDMUsers(comp);
        // If ComputerPushCapabilityChanged is registered
        if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.ComputerPushCapabilityChanged)) {
            // Create an event with the updated Computer object
            JAMFEventNotificationCenter.getInstance().eventOccurred(new ComputerPushCapabilityChanged(comp.getEventObject(), false));
        }
        return success;
    }

    /**
     * Removes every per-user push token row for this computer. Returns false on any failure, which
     * is logged rather than rethrown.
     */
    public static boolean deleteMDMUsers(Computer comp) {
        boolean output = true;
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "DELETE FROM computer_user_pushtokens WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, comp.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting computer_user_pushtokens for device " + comp.getName(), t);
            output = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Marks boot partitions as FileVault 2 pending and derives the key type from the supplied key.
     * Does nothing for a null computer, but fv2CompKey must not be null.
     */
    public static void updateFileVault2Info(Computer computer, FileVault2ComputerKey fv2CompKey, DiskEncryption de) {
        if (computer == null) {
            return;
        }

        // Update FileVault2Status on computer
        for (HardDrive disk : computer.getDisks()) {
            for (HardDrivePartition partition : disk.getPartitions()) {
                if (partition.getPartitionType().equals(PartitionType.BOOT.value())) {
                    partition.setFileVault2Status(String.valueOf(Computer.FileVault2Status.PENDING));
                }
            }
        }

        // Update FileVault2KeyType on computer
        boolean hasIndividual = fv2CompKey.getIndividualKey() != null && !fv2CompKey.getIndividualKey().isEmpty();
        // A certificate ID of zero or below counts as no institutional key.
        boolean hasInstitutional = fv2CompKey.getFileVault2CertificateId() > 0;
        if (hasIndividual && hasInstitutional) {
            computer.setFileVault2KeyType(Computer.FileVault2KeyType.BOTH);
        } else if (hasIndividual) {
            computer.setFileVault2KeyType(Computer.FileVault2KeyType.INDIVIDUAL);
        } else if (hasInstitutional) {
            computer.setFileVault2KeyType(Computer.FileVault2KeyType.INSTITUTIONAL);
        } else {
            // With neither key present the key type is cleared rather than left at its old value.
            computer.setFileVault2KeyType(null);
        }

        // A null configuration is stored as an empty name.
        computer.setDiskEncryptionConfiguration(de == null ? "" : de.getName());
    }

    /**
     * Writes only the encrypted management password column; errors are logged and not reported to
     * the caller.
     */
    public static void updateManagementAccountPassword(ComputerShell shell) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute("UPDATE computers SET management_password_encrypted = ? WHERE computer_id = ?");
            ps.setString(1, PasswordService.encrypt(shell.getManagementPassword()));
            ps.setInt(2, shell.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Locates a computer for a legacy request with the given HttpServletRequest.
     *
     * @param request The HttpServletRequest
     * @return The computer found, or null if none could be found
     */
    public static ComputerShell lookupComputerForLegacyRequest(HttpServletRequest request) {
        ComputerShell computerShell = null;

        // Empty strings, not null, are passed on when no MAC parameters are supplied.
        String mac = "";
        String altMac = "";
        String udid = "";

        // The short parameter name takes precedence over the long one when both are present.
        if (request.getParameter("mac") != null) {
            mac = request.getParameter("mac");
        } else if (request.getParameter("macAddress") != null) {
            mac = request.getParameter("macAddress");
        }
        if (request.getParameter("altMac") != null) {
            altMac = request.getParameter("altMac");
        } else if (request.getParameter("altMacAddress") != null) {
            altMac = request.getParameter("altMacAddress");
        }

        if (request.getParameter("udid") != null) {
            udid = request.getParameter("udid");
        }

        // UDID lookup is preferred; MAC matching is the fallback when the UDID is blank or matches
        // nothing.
        if (StringUtils.isNotBlank(udid)) {
            computerShell = getComputerByUDID(udid);
        }

        if (computerShell == null) {
            computerShell = getComputerByMACAddress(mac, altMac);
        }
        return computerShell;
    }

    public static void updateMinimalInformationWithoutRecalculate(Computer c) {
        // An empty criteria array updates the record without triggering membership recalculation.
        new ComputerHelper().update(c, new CRUDHelper.UpdateCriteria[0]);
    }

    /**
     * Location must be written first so the computer record saved next carries the new location
     * ID; the denormalized copy is then rebuilt before memberships are recalculated from it.
     */
    public static void updateMinimalInformation(Computer c) {
        //update the locationID if applicable
        if (c.getLocationInformation().isChanged()) {
            LocationInformationHelper.enterLocation(c.getLocationInformation(), c);
            c.setLocationID(c.getLocationInformation().getID());
        }
        updateRecord(c);
        writeDenormalizedRecord(c);
        recalculateMemberships(c);
    }

    public static void updateMinimalInformation(Computer c, Set<String> changedCriteria) {
        updateMinimalInformation(c, null, changedCriteria);
    }

    /**
     * Same sequence as the single-argument form, but recalculation is limited to the changed
     * criteria and may be attributed to the given user, which can be null.
     */
    public static void updateMinimalInformation(Computer c, User user, Set<String> changedCriteria) {
        //update the locationID if applicable
        if (c.getLocationInformation().isChanged()) {
            LocationInformationHelper.enterLocation(c.getLocationInformation(), c);
            c.setLocationID(c.getLocationInformation().getID());
        }
        updateRecord(c);
        writeDenormalizedRecord(c);
        recalculateMemberships(c, user, changedCriteria);
    }

    /**
     * Gets a list of objects which depends on a dependency object.
     *
     * @param dependency The object which is being depended on.
     * @return A List of objects which depend on the class.
     */
    @Override
    public List<Computer> getDependsOn(CRUDObject dependency) {
        // A user's dependent computers come from the user object instead of the generic lookup.
        if (dependency instanceof User) {
            return ((User) dependency).getComputers();
        }
        return super.getDependsOn(dependency);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();

        // Rows are grouped by version alone, so two operating system names sharing a version
        // string fall into one bucket labelled by one of the names.
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Managed,
                "SELECT COUNT(*) AS cnt,CONCAT(operating_system_name, ' ', operating_system_version) AS metricType FROM computers_denormalized WHERE is_managed = 1 GROUP BY operating_system_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Unmanaged,
                "SELECT COUNT(*) AS cnt,CONCAT(operating_system_name, ' ', operating_system_version) AS metricType FROM computers_denormalized WHERE is_managed = 0 GROUP BY operating_system_version"));


        return metrics;
    }

    /**
     * Persists the flag as 1 or 0; failures are logged only.
     */
    public static void updateMdmCertDirty(boolean isDirty, int id) {
        jamfLog.debug("Setting isDirty " + isDirty + " for computer " + id);
        PreparedStatement ps = null;
        try {
            String UPDATE_ROW = "UPDATE computers SET mdm_cert_dirty = ? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            ps.setInt(1, isDirty ? 1 : 0);
            ps.setInt(2, id);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Persists the flag as 1 or 0; failures are logged only.
     */
    public static void updateRequiresTokenUpdate(boolean requiresTokenUpdate, int id) {
        PreparedStatement ps = null;
        try {
            String UPDATE_ROW = "UPDATE computers SET requires_token_update = ? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            ps.setInt(1, requiresTokenUpdate ? 1 : 0);
            ps.setInt(2, id);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns an empty set if the query fails, which callers cannot tell apart from having no
     * computers.
     */
    public static Set<Integer> getAllComputerIds() {
        Set<Integer> results = new HashSet<Integer>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT computer_id FROM computers";

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                results.add(rs.getInt("computer_id"));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;
    }

    public static List<ComputerApplication> lookupApplications(ComputerShell computer) {
        List<ComputerApplication> applications = new ArrayList<ComputerApplication>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String SQL_STRING = "SELECT * FROM applications WHERE report_id=? ORDER BY application_name";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getReportID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                applications.add(new ComputerApplication(rs));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return applications;
    }

    /**
     * Pending means any status other than Acknowledged or Error, so commands not yet sent are
     * included.
     */
    public static List<MobileDeviceManagementCommand> lookupPendingComputerInstallApplicationCommands(int id) {
        List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status<>? AND apns_result_status<>? AND command=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            ps.setString(2, "Acknowledged");
            ps.setString(3, "Error");
            ps.setString(4, MDMCommand.InstallApplication.getCommandName());

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                MobileDeviceManagementCommand command = new MobileDeviceManagementCommand(rs);
                command.setProfileID(rs.getInt("computer_profile_id"));
                commands.add(command);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return commands;
    }

    /**
     * Collects failed install-application commands addressed to the device itself and, in a second
     * query, those addressed to any of its users' push tokens.
     */
    public static List<MobileDeviceManagementCommand> lookupFailedInstallApplicationCommands(int id) {
        List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status=? AND command=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            ps.setString(2, "Error");
            ps.setString(3, MDMCommand.InstallApplication.getCommandName());

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.Computer);

                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));
                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_english_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_localized_description"));
                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                commands.add(mdmc);
            }

            // The first statement is closed before reassigning ps and rs so it is not leaked; the
            // finally block closes only the second.
            DataSource.closeResultSet(ps, rs);

            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_user_pushtoken_id IN (SELECT computer_user_pushtoken_id FROM computer_user_pushtokens WHERE computer_id = ?) AND apns_result_status=?  AND command=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);

            ps.setInt(1, id);
            ps.setString(2, "Error");
            ps.setString(3, MDMCommand.InstallApplication.getCommandName());

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.User);
                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));
                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_english_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_localized_description"));
                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                // User-channel commands are given their push token so the failing user can be
                // identified; a missing token leaves the user list empty.
                UserPushToken token = UserPushToken.lookupUserTokensForID(mdmc.getComputerUserPushTokenID());
                if (token != null) {
                    mdmc.getUsers().add(token);
                }

                commands.add(mdmc);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return commands;
    }

    public static void loadIBeaconProximities(Collection<ComputerShell> matchingComputers) {
        for (ComputerShell computer : matchingComputers) {
            IBeaconHelper.applyIBeaconDeviceProximities(computer);
        }
    }

    /**
     * Splits policy history into policy logs and remote logs. Entries whose policy no longer
     * exists, or was created by the client app, go to the remote logs and keep their stored name.
     */
    public static void lookupPolicyRemoteLogs(Computer computer) {
        List<PolicyHistory> policyLogs = PolicyHistoryHelper.getHistoryByComputerID(computer.getID());
        for (PolicyHistory ph : policyLogs) {
            ph.setLog(LogHelper.getLogByLogID(ph.getLogId(), false));
            Policy p = PolicyHelper.getPolicyById(ph.getSelfServiceObjectId());
            if (p != null && p.getCreatedBy() != Policy.PolicyCreatedByType.ClientApp) {
                ph.setName(p.getName());
                computer.getPolicyLogs().add(ph);
            } else {
                computer.getCasperRemoteLogs().add(ph);
            }
        }
    }
}
