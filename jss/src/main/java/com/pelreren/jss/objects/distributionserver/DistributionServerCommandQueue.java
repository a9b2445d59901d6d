/*
 * Keeps the queue of management commands for distribution servers in the
 * distribution_server_management_commands table. Each static method prepares its statement through
 * DataSource and closes it before returning. A command is added as PENDING with a date_valid_epoch
 * that the readers compare against the current time, so it becomes visible only once that moment
 * has passed. addCommandToQueue reuses a matching pending row instead of inserting a duplicate.
 * Commands are later found by server and status, by uuid or by id, written back with update, and
 * removed by the two delete methods. Apart from SQLExceptions in addCommandToQueue, which are
 * rethrown, errors are logged and yield empty, partial, null or no-op results.
 */
package com.pelreren.jss.objects.distributionserver;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DistributionServerCommandQueue {

    private static Logger jamfLog = Logger.getLogger(DistributionServerCommandQueue.class);

    /**
     * Returns the server's PENDING commands whose date_valid_epoch is already earlier than now. A
     * row inserted with -1 qualifies at once, while a delayed row stays hidden until its time
     * passes. On an error, the list built so far is returned after logging.
     */
    public static List<DistributionServerManagementCommand> getCommandQueue(DistributionServer server) {

        List<DistributionServerManagementCommand> commands = new ArrayList<DistributionServerManagementCommand>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_EXISTING = "SELECT * FROM distribution_server_management_commands"
                    + " WHERE distribution_server_id=?"
                    + " AND status=?"
                    + " AND date_valid_epoch < ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_EXISTING);
            ps.setInt(1, server.getID());
            ps.setInt(2, DistributionServerManagementCommand.DSCommandStatus.PENDING.getValue());
            ps.setLong(3, DateUtils.now());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                commands.add(new DistributionServerManagementCommand(rs));
            }

            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error entering command:", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return commands;
    }

    
    /**
     * Looks for a PENDING row with the same server, command type, resource id and file name. If
     * one exists, it is returned as read from the database and nothing is inserted. Otherwise the
     * command is inserted as PENDING, and the passed object itself is returned with its new id and
     * creation time set. SQLExceptions are logged and rethrown; other exceptions are logged and
     * can leave null as the result.
     */
    public static DistributionServerManagementCommand addCommandToQueue(DistributionServerManagementCommand command) throws SQLException {

        DistributionServerManagementCommand output = null;
        boolean commandAlreadyExists = false;
        
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_EXISTING = "SELECT * FROM distribution_server_management_commands"
                    + " WHERE distribution_server_id=?"
                    + " AND command=?"
                    + " AND resource_id=?"
                    + " AND status = ?"
                    + " AND file_name = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_EXISTING);
            ps.setInt(1, command.getDistributionServerID());
            ps.setInt(2, command.getCommandType().getValue());
            ps.setInt(3, command.getResourceID());
            ps.setInt(4, DistributionServerManagementCommand.DSCommandStatus.PENDING.getValue());
            // A null file name is stored as the empty string on insert, so the lookup maps null
            // the same way to match rows written by this method.
            ps.setString(5, command.getFileName() == null ? "" : command.getFileName());
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                commandAlreadyExists = true;
                output = new DistributionServerManagementCommand(rs); // The command that already exists
            }

            // The lookup's statement and result set are closed here because ps is reassigned for
            // the insert below, and the finally block only sees the last statement.
            DataSource.closeResultSet(ps, rs);

            if (!commandAlreadyExists) // New command or different command
            {
                // -1 makes the command valid at once under the date_valid_epoch < now checks. With
                // clustering on, validity is pushed back by the cluster monitor frequency in
                // seconds; for example, a frequency of 60 gives now + 60000 ms.
                long delayUntil = -1L;
                if (ClusteringHelper.isClusteringEnabled()) {
                    delayUntil = DateUtils.now() + TimeUnit.SECONDS.toMillis(ClusteringHelper.getClustering().getClusterMonitorFrequency());
                }

                String STATEMENT_INSERT = "INSERT INTO distribution_server_management_commands"
                        + " (distribution_server_id, command, resource_id, file_name, file_type, uuid, date_created_epoch, status, date_valid_epoch)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                long dateCreated = DateUtils.now();

                ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
                ps.setInt(1, command.getDistributionServerID());
                ps.setInt(2, command.getCommandType().getValue());
                ps.setInt(3, command.getResourceID());
                ps.setString(4, command.getFileName() == null ? "" : command.getFileName());
                ps.setInt(5, command.getFileType().getValue());
                ps.setString(6, command.getUuid());
                ps.setLong(7, dateCreated);
                ps.setInt(8, DistributionServerManagementCommand.DSCommandStatus.PENDING.getValue());
                ps.setLong(9, delayUntil);

                int id = DataSource.executeInsertAndReturnAutoID(ps);
                // The caller's object is updated in place and returned; the uuid stored in the row
                // was taken from this same object.
                output = command; // Already has UUID and other non-set values
                output.setCommandID(id);
                output.setDateCreated(dateCreated);
            }

        } catch (SQLException e) {
            jamfLog.error("Error entering command:", e);
            DataSource.closeStatement(ps);
            throw e;
        } catch (Exception t) {
            jamfLog.error("Error entering command:", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return output;
    }

    /**
     * Deletes this server's ADDFILE commands for the given file id and type whose date_valid_epoch
     * has passed, whatever their status. Commands still delayed into the future are kept. Errors
     * are only logged.
     */
    public static void clearPendingFileInstallCommands(int fileID, DistributionServerFileType type, DistributionServer server) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute("DELETE FROM distribution_server_management_commands"
                    + " WHERE distribution_server_id = ? AND resource_id = ? AND file_type = ?"
                    + " AND command = ? AND date_valid_epoch < ?");
            ps.setInt(1, server.getID());
            ps.setInt(2, fileID);
            ps.setInt(3, type.getValue());
            ps.setInt(4, DistributionServerCommandType.ADDFILE.getValue());
            ps.setLong(5, DateUtils.now());
            DataSource.execute(ps);
        } catch (Exception e) {
        	DataSource.closeStatement(ps);
            jamfLog.error("Error removing pending file install commands", e);
        } finally {
        	DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns the first row with the given uuid, or null when none matches or the lookup fails.
     */
    public static DistributionServerManagementCommand getManagementCommand(String uuid) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        DistributionServerManagementCommand command = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM distribution_server_management_commands WHERE uuid = ?");
            ps.setString(1, uuid);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                command = new DistributionServerManagementCommand(rs);
            }

            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
        	DataSource.closeStatement(ps);
            jamfLog.error("Error looking up distribution server management command", e);
        } finally {
        	DataSource.closeResultSet(ps, rs);
        }

        return command;
    }

    /**
     * Looks up by the command id column and returns null when no row matches or on error.
     */
    public static DistributionServerManagementCommand getManagementCommand(int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        DistributionServerManagementCommand command = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM distribution_server_management_commands WHERE distribution_server_management_command_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                command = new DistributionServerManagementCommand(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
        	DataSource.closeStatement(ps);
            jamfLog.error("Error looking up distribution server management command", e);
        } finally {
        	DataSource.closeResultSet(ps, rs);
        }
        return command;
    }

    /**
     * Writes every listed field of the command back to the row with its command id.
     * date_valid_epoch is not in the SET list, so any delay stays as stored. The file name is
     * written as given, without the null-to-empty mapping used on insert. Failures are only
     * logged.
     */
    public static void update(DistributionServerManagementCommand command) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute("UPDATE distribution_server_management_commands SET distribution_server_id=?, uuid=?, command=?, resource_id=?, file_name=?,"
                    + " file_type=?, status=?, date_created_epoch=?, date_completed_epoch=?, error_code=?, error_english_description=? WHERE distribution_server_management_command_id = ?");
            ps.setInt(1, command.getDistributionServerID());
            ps.setString(2, command.getUuid());
            ps.setInt(3, command.getCommandType().getValue());
            ps.setInt(4, command.getResourceID());
            ps.setString(5, command.getFileName());
            ps.setInt(6, command.getFileType().getValue());
            ps.setInt(7, command.getStatus().getValue());
            ps.setLong(8, command.getDateCreated());
            ps.setLong(9, command.getDateCompleted());
            ps.setInt(10, command.getErrorCode());
            ps.setString(11, command.getErrorEnglishDescription());
            ps.setInt(12, command.getCommandID());
            DataSource.execute(ps);
        } catch (Exception e) {
        	DataSource.closeStatement(ps);
            jamfLog.error("Error looking up distribution server management command", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns the server's commands in the given status that are already valid, optionally limited
     * to the listed command types; with no types given, every type matches.
     */
    public static List<DistributionServerManagementCommand> getManagementCommands(DistributionServer server, DistributionServerManagementCommand.DSCommandStatus status, DistributionServerCommandType... types) {
        List<DistributionServerManagementCommand> output = new ArrayList<DistributionServerManagementCommand>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STATEMENT = "SELECT * FROM distribution_server_management_commands WHERE distribution_server_id = ? AND status = ? AND date_valid_epoch < ?";
            if (types != null && types.length > 0) {
                // Builds one placeholder per type joined by OR. Two types give " AND (command=? OR
                // command=? )", and these are bound from index 4 onward.
                String commandTypesString = " AND (";
                for (int i = 0; i < types.length; i++) {
                    commandTypesString += "command=? ";
                    if (i != types.length - 1) {
                        commandTypesString += "OR ";
                    }
                }
                commandTypesString += ")";
                SQL_STATEMENT += commandTypesString;
            }

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STATEMENT);
            // Binding order must follow the SQL text: server id, status, current time, then each
            // type in array order.
            int i = 1;
            ps.setInt(i++, server.getID());
            ps.setInt(i++, status.getValue());
            ps.setLong(i++, DateUtils.now());
            for (DistributionServerCommandType type : types) {
                ps.setInt(i++, type.getValue());
            }
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                output.add(new DistributionServerManagementCommand(rs));
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Unable to lookup commands for server " + server.getName() + " with status " + status + " of types " + types, e);
            DataSource.closeStatement(ps);
        } finally {
        	DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    /**
     * Deletes ADDFILE commands in PENDING or FAILED status for the resource id and file type on
     * every server, without regard to date_valid_epoch, so delayed commands are removed too.
     * Errors are only logged.
     */
    public static void removePendingAddCommands(int crudID, DistributionServerFileType type) {

        PreparedStatement ps = null;

        try {
            String SQL_STRING = "DELETE FROM distribution_server_management_commands WHERE command = ? AND (status = ? OR status = ?) AND file_type = ? AND resource_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, DistributionServerCommandType.ADDFILE.getValue());
            ps.setInt(2, DistributionServerManagementCommand.DSCommandStatus.PENDING.getValue());
            ps.setInt(3, DistributionServerManagementCommand.DSCommandStatus.FAILED.getValue());
            ps.setInt(4, type.getValue());
            ps.setInt(5, crudID);
            DataSource.execute(ps);

        } catch (Exception t) {
            jamfLog.error("Unable to remove pending \"Add File\" commands", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

}
