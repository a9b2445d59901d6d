/*
 * Reads and writes rows of the logs table with JDBC, passing each log's actions to
 * LogActionHelper. save sends a log with id -1 to create, which inserts an empty row for an auto
 * id, stores it on the object and then calls update to write the fields and actions; any other log
 * goes straight to update. read loads one row and appends its actions, and the Autorun lookup
 * finds the newest Autorun log for a computer, creating one when none exists. The delete methods
 * remove policy_history rows and policy logs.
 */
package com.pelreren.jss.objects.logs;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("Duplicates")
public class LogHelper {

    private static Logger jamfLog = Logger.getLogger(LogHelper.class);

    /**
     * Inserts an empty row to get an auto id, then writes the real fields with update. This
     * returns false when the insert or the update fails.
     */
    public static boolean create(Log object) {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_INSERT = "INSERT INTO logs () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The id must be set before update runs, because update matches the row by log_id and
            // stamps that id on each action.
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!LogHelper.update(object)) {
                return false;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }


    public static Log read(int id) {
        // Returned as is when no row matches, so callers get a default Log rather than null.
        Log log = new Log();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM logs WHERE log_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                log = new Log(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error reading log: ", e);

        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Actions are looked up by the loaded log's id and appended even when the query found no
        // row or failed.
        log.getLogActions().addAll(new LogActionHelper().read(log.getID()));
        return log;
    }


    public static boolean update(Log object) {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_UPDATE =
                    "UPDATE logs SET type=?, computer_id=?, user_id=?, " +
                            "date_entered_epoch=?, error=? WHERE log_id=?";

            LogActionHelper lah = new LogActionHelper();
            // New actions (id -1) are inserted through create; stored ones are updated in place.
            for (LogAction action : object.getLogActions()) {
                action.getAction().toLowerCase();
                // Each action is linked to this log's id before it is written, and all action
                // writes happen before the log row itself is updated.
                action.setLogID(object.getID());
                if (action.getID() == -1)
                    lah.create(action);
                else
                    lah.update(action);
            }

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            int idx = 1;
            ps.setString(idx++, object.getType());
            ps.setInt(idx++, object.getComputerID());
            ps.setInt(idx++, object.getUserID());
            ps.setLong(idx++, object.getDateEntered().getTime().getTime());
            // The error flag is stored as 1 or 0.
            ps.setInt(idx++, object.isError() ? 1 : 0);
            ps.setInt(idx, object.getID());

            DataSource.execute(ps);
        } catch (Exception e) {
            // Any exception, from an action write or from the row update, is logged and reported
            // as false.
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }


    public static boolean delete(Log object) {
        PreparedStatement ps = null;
        try {
            // Removes the policy_history rows for this log's id; the logs row itself is left in
            // place.
            final String STATEMENT_DELETE = "DELETE FROM policy_history WHERE log_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }


    public static boolean save(Log object) {
        if (object.getID() == -1) {
            return create(object);
        }
        return update(object);
    }

    public static List<Log> getLogs(String type, int computerId) {
        List<Log> logs = new ArrayList<>();

        String SQL_STRING = "SELECT * FROM logs WHERE type=? AND computer_id=?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, type);
            ps.setInt(2, computerId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Rows are built straight from the result set, without the action lookup that read
                // performs; on a query error whatever was collected so far is returned.
                logs.add(new Log(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return logs;
    }


    public static Log getLogByLogID(int id) {
        return getLogByLogID(id, true);
    }

    public static Log getLogByLogID(int id, boolean lookupLogActions) {
        Log log = read(id);
        // read already appends the actions, so with lookupLogActions true they are replaced by a
        // second lookup, and with false the log still carries them.
        if (log != null && lookupLogActions) {
            log.setLogActions(new LogActionHelper().read(id));
        }
        return log;
    }

    public static Log getAutoRunLogForImaging(int computerID) {
        int logId = getLogIdForLegacyImaging(computerID);
        Log log = read(logId);
        return log;
    }


    private static int getLogIdForLegacyImaging(int computerID) {
        // Stays -1 if the query throws; that value skips the creation below, so the caller then
        // reads log -1.
        int returnInt = -1;
        String SQL_STRING = "SELECT MAX(log_id) FROM logs WHERE computer_id=? AND type=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computerID);
            ps.setString(2, "Autorun");
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                returnInt = rs.getInt("MAX(log_id)");
            }
        } catch (Exception t) {
            jamfLog.error("Error reading MAX log_id for legacy imaging", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // MAX returns NULL when no Autorun log exists, and getInt reads that as 0. A new Autorun
        // log for the computer is then created.
        if (returnInt == 0) {
            Log log = new Log();
            log.setType("Autorun");
            log.setComputerID(computerID);
            log.setDateEntered(new Date());
            create(log);
            // create stores the new auto id on the object; if create fails, whatever id the object
            // holds is returned.
            returnInt = log.getID();
        }
        return returnInt;
    }


    public static void deleteManagementHistory(int id) {
        PreparedStatement ps = null;
        try {
            // Two independent deletes: the computer's policy history, then its logs of type
            // "policy". A failure is logged and the second delete runs regardless.
            String SQL_STRING = "DELETE FROM policy_history WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting policy history", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        try {
            String SQL_STRING = "DELETE FROM logs WHERE computer_id=? AND type=? ";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            ps.setString(2, "policy");
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting policy history", t);
        } finally {
            DataSource.closeStatement(ps);
        }

    }

}
