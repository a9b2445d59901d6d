/*
 * Static helpers that store and query BYOProfileSubcommand rows in byo_profile_subcommands through
 * DataSource prepared statements. createSubcommands fans one parent command out into one row per
 * profile or app id. updateStatus later writes the MDM result onto a row found by device id and
 * subcommand UUID. The readers fetch rows by command or by UUID, and hasSubcommands and
 * hasFailedSubcommands test for rows whose status is still empty or equals "Error". Each method
 * logs exceptions it catches and returns false, null or an empty or partial list instead of
 * throwing. The class keeps no state apart from the logger.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.mdm.actions.requests.MDMError;
import com.pelreren.jss.mdm.actions.requests.MDMStatus;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BYOProfileSubcommandCommandHelper {

    private static final Logger jamfLog = Logger.getLogger(BYOProfileSubcommandCommandHelper.class);

    /**
     * Builds all subcommands in memory first, then stamps every one with the shared command and
     * device id and inserts them one at a time. For example, 2 install profile ids plus 1 remove
     * app id give 3 rows, all carrying commandId. All four collections must be non-null, and a
     * null element fails when it is unboxed. Each insert is a separate statement, so a failed row
     * is logged and the remaining rows are still inserted.
     */
    public static void createSubcommands(int commandId, 
            int deviceId, 
            Collection<Integer> installProfileIds, 
            Collection<Integer> removeProfileIds, 
            Collection<Integer> installAppIds, 
            Collection<Integer> removeAppIds) {
        List<BYOProfileSubcommand> subcommands = new ArrayList<BYOProfileSubcommand>();
        for (Integer id : installProfileIds) {
            BYOProfileSubcommand subcommand = new BYOProfileSubcommand();
            subcommand.setByoConfigurationProfileId(id);
            subcommand.setRandomSubcommandUuid();
            subcommand.setInstall(true);
            subcommands.add(subcommand);
        }
        for (Integer id : removeProfileIds) {
            BYOProfileSubcommand subcommand = new BYOProfileSubcommand();
            subcommand.setByoConfigurationProfileId(id);
            subcommand.setRandomSubcommandUuid();
            subcommand.setMobileDeviceId(deviceId);
            subcommand.setInstall(false);
            subcommands.add(subcommand);
        }
        for (Integer id : installAppIds) {
            BYOProfileSubcommand subcommand = new BYOProfileSubcommand();
            subcommand.setApplicationId(id);
            subcommand.setRandomSubcommandUuid();
            subcommand.setInstall(true);
            subcommands.add(subcommand);
        }
        for (Integer id : removeAppIds) {
            BYOProfileSubcommand subcommand = new BYOProfileSubcommand();
            subcommand.setApplicationId(id);
            subcommand.setRandomSubcommandUuid();
            subcommand.setInstall(false);
            subcommands.add(subcommand);
        }
        // Setting command and device id here covers all four kinds of subcommand in one place.
        for (BYOProfileSubcommand s : subcommands) {
            s.setCommandId(commandId);
            s.setMobileDeviceId(deviceId);
            createSubcommand(s);
        }
    }

    /**
     * Returns false for a null subcommand or when any exception is caught. The status and error
     * columns are not part of the insert.
     */
    private static boolean createSubcommand(BYOProfileSubcommand subcommand) {
        if (subcommand == null) {
            return false;
        }
        String STATEMENT_CREATE = "INSERT INTO byo_profile_subcommands (mobile_device_management_command_id, subcommand_uuid, byo_profile_configuration_id, mobile_device_app_id, mobile_device_id, install) VALUES (?, ?, ?, ?, ?, ?)";

        PreparedStatement ps = DataSource.prepareStatementForExecute(STATEMENT_CREATE);

        try {
            ps.setInt(1, subcommand.getCommandId());
            ps.setString(2, subcommand.getSubcommandUuid());
            ps.setInt(3, subcommand.getByoProfileConfigurationId());
            ps.setInt(4, subcommand.getApplicationId());
            ps.setInt(5, subcommand.getMobileDeviceId());
            // Stored as 1 or 0, matching the == 1 test in the ResultSet constructor.
            ps.setInt(6, subcommand.isInstall() ? 1 : 0);

            DataSource.execute(ps);
            return true;
        }
        catch(Exception e) {
            jamfLog.error("error creating subcommand", e);
            return false;
        }
        finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Removes every subcommand row of that command for that device; a row must match both ids to
     * be deleted.
     */
    public static void deleteSubcommands(int commandId, int mobileDeviceId) {
        PreparedStatement ps = null;
        String SQL_STRING = "DELETE FROM byo_profile_subcommands WHERE mobile_device_management_command_id = ? AND mobile_device_id = ?";
        try {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, commandId);
            ps.setInt(2, mobileDeviceId);
            DataSource.execute(ps);
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * A blank UUID returns true without any database write. The row is matched on both device id
     * and UUID, so an update that matches no row still returns true. A null status fails inside
     * the try, is logged, and gives false.
     */
    public static boolean updateStatus(int deviceID, String commandUUID, MDMStatus status, MDMError error) {
        boolean result = true;

        if (StringUtils.isBlank(commandUUID)) {
            return result;
        }

        String sql = "UPDATE byo_profile_subcommands SET mdm_result_status=?, mdm_error_code=?, mdm_error_description=? WHERE mobile_device_id=? AND subcommand_uuid=?";


        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);

            // With no error these are -1 and "", the same values BYOProfileSubcommand starts with.
            int errorCode = -1;
            String errorEnglish = "";

            if (error != null) {
                // The error code is narrowed to int for the integer column.
                errorCode = (int) error.getErrorCode();
                errorEnglish = error.getUsEnglishDescription();
            }

            ps.setString(1, status.getValue());
            ps.setInt(2, errorCode);
            ps.setString(3, errorEnglish);
            ps.setInt(4, deviceID);
            ps.setString(5, commandUUID);

            DataSource.execute(ps);

        }
        catch (final Exception t) {
            // Only the message is logged at error level; the full stack trace appears only at
            // debug level.
            jamfLog.error("Error updating byo subcommand status - " + t.toString());
            jamfLog.debug("Error updating byo subcommand status", t);
            result = false;
        }
        finally {
            DataSource.closeStatement(ps);
        }

        return result;
    }

    /**
     * Deletes by UUID alone, so any row with the same UUID is removed whatever its command or
     * device; a null subcommand does nothing.
     */
    public static void deleteSubcommand(BYOProfileSubcommand subcommand) {
        PreparedStatement ps = null;
        if (subcommand == null) {
            return;
        }
        String SQL_STRING = "DELETE FROM byo_profile_subcommands WHERE subcommand_uuid = ?";
        try {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString(1, subcommand.getSubcommandUuid());
            DataSource.execute(ps);
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns the first subcommand of the command in UUID string order, or null if there is none,
     * if command is null, or on error. Because the UUIDs are random, the row chosen depends on
     * their text and not on the order in which the rows were created.
     */
    public static BYOProfileSubcommand getSubcommand(MobileDeviceManagementCommand command, AppleMDMCapable device) {
        BYOProfileSubcommand subcommand = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (command == null) {
            return null;
        }
        String SQL_STRING = "SELECT * FROM byo_profile_subcommands WHERE mobile_device_management_command_id = ? ORDER BY subcommand_uuid LIMIT 1";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, command.getId());
            rs = DataSource.executeQuery(ps);
            // init subcommand only if one is found
            if (rs.next()) {
                subcommand = new BYOProfileSubcommand(rs);
            }
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeStatement(ps);
        }
        return subcommand;
    }

    /**
     * Returns all rows of the command. The list is empty for a null command or when the query
     * fails, and partial if reading fails partway, since rows already added are kept.
     */
    public static List<BYOProfileSubcommand> getSubcommands(MobileDeviceManagementCommand command, AppleMDMCapable device) {
        List<BYOProfileSubcommand> subcommands = new ArrayList<BYOProfileSubcommand>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (command == null) {
            return subcommands;
        }
        String SQL_STRING = "SELECT * FROM byo_profile_subcommands WHERE mobile_device_management_command_id = ?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, command.getId());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                subcommands.add(new BYOProfileSubcommand(rs));
            }
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }
        return subcommands;
    }

    /**
     * True only when at least one row of the command has a status exactly equal to "", the value
     * that updateStatus overwrites. Rows whose status is SQL NULL do not match =. LIMIT 1 makes
     * the query stop at the first hit.
     */
    public static boolean hasSubcommands(MobileDeviceManagementCommand command) {
        boolean hasSubcommands = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (command == null) {
            return false;
        }
        String SQL_STRING = "SELECT 1 FROM byo_profile_subcommands WHERE mobile_device_management_command_id = ? AND mdm_result_status = ? LIMIT 1";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, command.getId());
            ps.setString(2, "");
            rs = DataSource.executeQuery(ps);
            hasSubcommands = rs.next();
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeStatement(ps);
        }
        return hasSubcommands;
    }

    /**
     * Same probe for status exactly "Error". A null command throws inside the try, which is logged
     * and yields false.
     */
    public static boolean hasFailedSubcommands(MobileDeviceManagementCommand command) {
        boolean haveCommandsFailed = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String SQL_STRING = "SELECT 1 FROM byo_profile_subcommands WHERE mobile_device_management_command_id = ? AND mdm_result_status = ? LIMIT 1";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, command.getId());
            ps.setString(2, "Error");
            rs = DataSource.executeQuery(ps);
            haveCommandsFailed = rs.next();
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeStatement(ps);
        }
        return haveCommandsFailed;
    }

    /**
     * A blank UUID returns null without running a query; otherwise the first matching row is
     * loaded, or null if none matches or on error.
     */
    public static BYOProfileSubcommand getSubcommandByUuid(String uuid) {
        BYOProfileSubcommand subcommand = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        if (StringUtils.isBlank(uuid)) {
            return null;
        }
        try {
            String SQL_STRING = "SELECT * FROM byo_profile_subcommands WHERE subcommand_uuid = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, uuid);
            rs = DataSource.executeQuery(ps);
            // init subcommand only if one is found
            if (rs.next()) {
                subcommand = new BYOProfileSubcommand(rs);
            }
        }
        catch (final Exception e) {
            jamfLog.error("Could not load subcommand", e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }
        return subcommand;
    }

    /**
     * Same query as getSubcommands but takes the raw command id, so no null check is needed;
     * errors partway keep the rows read so far.
     */
    public static List<BYOProfileSubcommand> getSubcommandByCommandID(int id) {
        List<BYOProfileSubcommand> subcommands = new ArrayList<BYOProfileSubcommand>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "SELECT * FROM byo_profile_subcommands WHERE mobile_device_management_command_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // add subcommand to list if one is found
            while (rs.next()) {
                subcommands.add(new BYOProfileSubcommand(rs));
            }
        }
        catch (final Exception e) {
            jamfLog.error("Could not load subcommand by command id", e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }
        return subcommands;
    }

}
