package com.pelreren.jss.objects.computer;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.utils.DateUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Loads MDM command history and location data for a computer, and keeps its denormalized row in
 * step with the computer object.
 */
public class ComputerHelper extends CRUDHelper<Computer> {
    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);

    /**
     * Fills the computer's completed, pending and failed command lists. Device-level commands are
     * loaded first, then commands sent through a user push token on this computer; each list is
     * then sorted newest first.
     */
    public static void lookupMDMCommands(final Computer computer, final Site site) {
        // Site filtering below acts on this local list rather than on the list the helper
        // returned.
        final List<OSXConfigurationProfile> configurationProfiles =
                new ArrayList<OSXConfigurationProfile>(OSXConfigurationProfileHelper.getProfilesIncludingHidden(true));
        final List<MacApp> macApps = MacAppHelper.getMacApps();

        // A null site means no filtering, so every profile, hidden ones included, can be matched
        // when building command display text.
        if (site != null) {
            site.filterArrayList(configurationProfiles);
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            // Get acknowledged commands
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status=? AND date_completed_epoch>0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Acknowledged");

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
                mdmc.setPasscode(rs.getString("passcode"));

                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                computer.getManagementCommands().add(mdmc);
            }

            // Each query reuses ps and rs, so the previous pair is closed before they are
            // reassigned. Only the last pair is still referenced by the finally block.
            DataSource.closeResultSet(ps, rs);

            // Get the pending commands
            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status<>? AND apns_result_status<>?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Acknowledged");
            ps.setString(3, "Error");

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
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                computer.addPendingCommand(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // Get the failed commands

            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Error");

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
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                computer.addFailedCommand(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

        } catch (Exception e) {
            jamfLog.error("Error looking computer MDM History: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // User-level commands are matched through computer_user_pushtokens on computer_id, not
        // through the command row's computer_id, so they are found even when that column does not
        // point at this computer.
        try {

            // Caches push tokens by id across the user-level phases, so a token shared by several
            // commands is looked up once. Ids whose lookup returned null are not cached and are
            // looked up again each time.
            Map<Integer, UserPushToken> tokenMap = new HashMap<Integer, UserPushToken>();

            // Do the Acknowledged Commands for users
            String SQL_STRING = "SELECT mdmc.* FROM mobile_device_management_commands mdmc JOIN computer_user_pushtokens cup ON " +
                    "mdmc.computer_user_pushtoken_id = cup.computer_user_pushtoken_id WHERE cup.computer_id = ? AND mdmc.apns_result_status=? AND mdmc.date_completed_epoch>0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Acknowledged");

            rs = DataSource.executeQuery(ps);

            // Rows are gathered first and token lookups run only after the result set is closed,
            // so no lookup query runs while this cursor is open. The list is cleared and reused
            // for each phase.
            final List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();

            while (rs.next()) {
                // These rows are marked as user commands, unlike the device-level rows above,
                // which use MDMCapableType.Computer.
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
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            for (final MobileDeviceManagementCommand mdmc : commands) {
                // Get the user information
                UserPushToken token = tokenMap.get(mdmc.getComputerUserPushTokenID());
                if (token == null) {
                    token = UserPushToken.lookupUserTokensForID(mdmc.getComputerUserPushTokenID());
                }

                // If no token is found, the command is still added, just with no user attached.
                if (token != null) {
                    mdmc.getUsers().add(token);
                    if (!tokenMap.containsKey(mdmc.getComputerUserPushTokenID())) {
                        tokenMap.put(mdmc.getComputerUserPushTokenID(), token);
                    }
                }

                // Completed user commands go into the same list as the device-level ones, so the
                // sort below interleaves both kinds.
                computer.getManagementCommands().add(mdmc);
            }


            // Do the Pending Commands for users
            SQL_STRING = "SELECT mdmc.* FROM mobile_device_management_commands mdmc JOIN computer_user_pushtokens cup ON " +
                    "mdmc.computer_user_pushtoken_id = cup.computer_user_pushtoken_id WHERE cup.computer_id = ? AND mdmc.apns_result_status<>? AND mdmc.apns_result_status<>?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Acknowledged");
            ps.setString(3, "Error");

            rs = DataSource.executeQuery(ps);
            // Clearing the list drops the completed commands, which have already been moved onto
            // the computer.
            commands.clear();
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
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            for (final MobileDeviceManagementCommand mdmc : commands) {
                // Get the user information
                UserPushToken token = tokenMap.get(mdmc.getComputerUserPushTokenID());
                if (token == null) {
                    token = UserPushToken.lookupUserTokensForID(mdmc.getComputerUserPushTokenID());
                }

                if (token != null) {
                    mdmc.getUsers().add(token);
                    if (!tokenMap.containsKey(mdmc.getComputerUserPushTokenID())) {
                        tokenMap.put(mdmc.getComputerUserPushTokenID(), token);
                    }
                }

                computer.addPendingCommand(mdmc);
            }


            // Do the Failed Commands for users
            SQL_STRING = "SELECT mdmc.* FROM mobile_device_management_commands mdmc JOIN computer_user_pushtokens cup ON " +
                    "mdmc.computer_user_pushtoken_id = cup.computer_user_pushtoken_id WHERE cup.computer_id = ? AND mdmc.apns_result_status=? ";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Error");

            rs = DataSource.executeQuery(ps);
            commands.clear();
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
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // Failed commands only read the cache and never add to it. This is the last phase, so
            // nothing later would use new entries.
            for (final MobileDeviceManagementCommand mdmc : commands) {
                // Get the user information
                UserPushToken token = tokenMap.get(mdmc.getComputerUserPushTokenID());
                if (token == null) {
                    token = UserPushToken.lookupUserTokensForID(mdmc.getComputerUserPushTokenID());
                }

                if (token != null) {
                    mdmc.getUsers().add(token);
                }

                computer.addFailedCommand(mdmc);
            }


        } catch (Exception e) {
            jamfLog.error("Error looking computer MDM History: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Sorts by completion date, newest first, because o2 is compared to o1. Every element
        // needs a non-null completion date for compareTo to work.
        Collections.sort(computer.getManagementCommands(), new Comparator<MobileDeviceManagementCommand>() {
            @Override
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2) {
                return o2.getDateCompleted().compareTo(o1.getDateCompleted());
            }
        });

        // Pending commands have no completion date, so they are ordered by the date they were
        // sent, newest first.
        Collections.sort(computer.getPendingCommands(), new Comparator<MobileDeviceManagementCommand>() {
            @Override
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2) {
                return o2.getDateSent().compareTo(o1.getDateSent());
            }
        });

        // Failed commands are also ordered by send date, newest first.
        Collections.sort(computer.getFailedCommands(), new Comparator<MobileDeviceManagementCommand>() {
            @Override
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2) {
                return o2.getDateSent().compareTo(o1.getDateSent());
            }
        });
    }

    /**
     * Returns the computer's last recorded location, or null if no matching location row exists or
     * a query fails.
     */
    public static LocationInformation getComputerLocationInformation(int computerID) {
        LocationInformation li = null;


        PreparedStatement ps = null;
        ResultSet rs = null;

        // Stays 0 when the computer has no denormalized row. The second query then looks up
        // location_id 0 and normally returns nothing, leaving the result null.
        int locationID = 0;

        try {

            String SQL_STRING = "SELECT last_location_id FROM computers_denormalized WHERE computer_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computerID);

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                locationID = rs.getInt(1);
            }

            // Closed before ps and rs are reassigned for the second query. The finally block
            // closes only the last pair.
            DataSource.closeResultSet(ps, rs);

            SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, locationID);

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                li = new LocationInformation(rs);
            }

            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers see the same null as for a missing
            // location.
            jamfLog.error("Error looking up detailed computer - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }

        return li;
    }


    /**
     * Writes the computer's denormalized summary row, creating it if an update cannot. Always
     * returns true, whatever the outcome.
     */
    public static boolean writeDenormalizedRecord(Computer c) {
        // Tell the computer to calculate it's denormalized data
        c.calculateDenormalizedData();

        // The update is tried first. The rebuild below runs only when that reports failure, for
        // example when no row exists yet.
        if (!updateDenormalizedRecord(c)) {
            PreparedStatement ps = null;

            try {
                // Removes any existing rows for this computer first, so the insert leaves exactly
                // one row per computer_id.
                String DELETE_ROWS = "DELETE FROM computers_denormalized WHERE computer_id=?";

                ps = DataSource.prepareStatementForExecute(DELETE_ROWS);
                ps.setInt(1, c.getID());

                DataSource.execute(ps);

                // Inserts a stub holding only computer_id. The follow-up update fills in the
                // remaining columns.
                String INSERT_ROW = "INSERT INTO computers_denormalized (computer_id) VALUES (?)";

                ps = DataSource.prepareStatementForExecute(INSERT_ROW);
                ps.setInt(1, c.getID());

                DataSource.execute(ps);

                // The result of this second update is not checked.
                updateDenormalizedRecord(c);

            } catch (Exception e) {
                jamfLog.error("Error writing denormalized record - " + e.toString(), e);
                jamfLog.debug("Exception", e);
            } finally {
                // Only the last statement assigned to ps is closed here.
                DataSource.closeStatement(ps);
            }
        }
        return true;
    }
}
