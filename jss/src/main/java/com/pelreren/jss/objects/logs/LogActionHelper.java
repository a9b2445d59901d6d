/*
 * Stores LogAction objects in the log_actions table through DataSource statements. create inserts
 * an empty row, puts the generated key on the object with setID, then calls update to write the
 * other columns, so update's WHERE id=? relies on that ID being set first. read rebuilds one log's
 * actions through the LogAction(ResultSet) constructor, while update and delete match rows by the
 * object's own ID. Each method catches every exception, logs it and closes its statement in
 * finally; create, update and delete then return false, and read returns whatever list it had
 * built.
 */
package com.pelreren.jss.objects.logs;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LogActionHelper {

    /**
     * Shared static logger; each catch block passes the exception to it as both the message and
     * the throwable.
     */
    private static Logger jamfLog = Logger.getLogger(LogActionHelper.class);

    public boolean create(LogAction object) {
        PreparedStatement ps = null;
        try {
            // try to create a new log_actions row and write back the generated id.
            String STATEMENT_INSERT = "INSERT INTO log_actions () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // If the insert throws, setID is never reached and the catch returns false.
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // Save the rest of the unpopulated fields on the object.
            if (!update(object)) {
                return false;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // Returns false if any step throws or the update reports failure.
        return true;
    }

    public List<LogAction> read(int id) {
        // The list is created before the try, so even on failure the caller gets a non-null list,
        // possibly partly filled.
        List<LogAction> logActions = new ArrayList<LogAction>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // read all actions of the given log, ordered by event order.
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM log_actions WHERE log_id=? ORDER BY event_order";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            // The parameter is the parent log's ID, matched against log_id and not against the
            // action's own id column.
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                LogAction la = new LogAction(rs);
                logActions.add(la);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return logActions;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return logActions;
    }

    public boolean update(LogAction object) {
        PreparedStatement ps = null;
        try {
            // write the remaining fields of the object to its row.
            String STATEMENT_UPDATE = "UPDATE log_actions SET log_id=?, action_type=?, action=?, event_order=? WHERE id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // idx rises after each bind, so the set calls must follow the placeholder order in the
            // SQL; with four SET columns, the object's ID lands on index 5 for the WHERE clause.
            int idx = 1;
            ps.setInt(idx++, object.getLogID());
            ps.setInt(idx++, object.getActionType());
            ps.setString(idx++, object.getAction());
            ps.setInt(idx++, object.getEventOrder());
            ps.setInt(idx, object.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    public boolean delete(LogAction object) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_DELETE = "DELETE FROM log_actions WHERE id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            // Only the object's ID is used here; its other fields are ignored.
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
}
