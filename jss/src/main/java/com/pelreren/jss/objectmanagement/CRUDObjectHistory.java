/*
 * Reads and writes rows of the object_history table, which record what happened to a CRUDObject,
 * by whom and when. Each static method prepares a statement through DataSource, catches and logs
 * its exceptions (the paged pair catches only SQLException) and closes the statement in finally,
 * so callers get an empty or partial result instead of an exception. addEvent and addNote insert
 * rows, getHistory loads one object's rows, getLastModified attaches the newest row to each listed
 * object, and the paged getHistory and getHistoryCount serve a filtered audit list.
 */
package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CRUDObjectHistory {
    
    private static Logger jamfLog = Logger.getLogger(CRUDObjectHistory.class);
    
    private int objectType = -1;
    private int objectID = -1;
    private String details;
    private String username;
    private String objectDescription;
    private GregorianCalendar timestamp;
    
    /**
     * Expects the current row to carry all six columns, object_description included; a row missing
     * one of them makes a getter throw SQLException.
     */
    public CRUDObjectHistory(ResultSet rs) throws SQLException {
        this.objectType = rs.getInt("object_type");
        this.objectID = rs.getInt("object_id");
        this.details = rs.getString("details");
        this.username = rs.getString("username");
        // timestamp_epoch holds the value DateUtils.now() wrote in addEvent or addNote, converted
        // back by DateUtils.getGCFromEpoch.
        this.timestamp = DateUtils.getGCFromEpoch(rs.getLong("timestamp_epoch"));
        this.objectDescription = rs.getString("object_description");
    }

    public String getDetails() { return this.details; }
    public String getUsername() { return this.username; }
    public String getObjectDescription() { return this.objectDescription; }
    public GregorianCalendar getTimestamp() { return this.timestamp; }
    
    public static void addEvent(CRUDObject object, Account user, String details) {
        // Read before the try block, so an exception from getObjectDescription reaches the caller
        // instead of being logged.
        String objectDescription = object.getObjectDescription(false);
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "INSERT INTO object_history (object_type, object_id, username, details, timestamp_epoch, object_description) VALUES(?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // Column 1 (object_type) is filled from getObjectID and column 2 (object_id) from
            // getID; the read queries bind the same getters in the same roles, so they find the
            // rows written here.
            ps.setInt(1, object.getObjectID());
            ps.setInt(2, object.getID());
            // A null account is recorded under the fixed system username, which the paged audit
            // queries exclude.
            if (user == null) {
                ps.setString(3, "JSS System");
            } else {
                ps.setString(3, user.getName());
            }
            ps.setString(4, details);
            ps.setLong(5, DateUtils.now());
            ps.setString(6, objectDescription);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error inserting object history: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
    
    public static void addNote(CRUDObject object, Account user, String details) {
        PreparedStatement ps = null;
        try {
            // Same insert as addEvent but without object_description, so this statement leaves
            // that column unset.
            String SQL_STRING = "INSERT INTO object_history (object_type, object_id, username, details, timestamp_epoch) VALUES(?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, object.getObjectID());
            ps.setInt(2, object.getID());
            if (user == null) {
                ps.setString(3, "JSS System");
            } else {
                ps.setString(3, user.getName());
            }
            ps.setString(4, details);
            ps.setLong(5, DateUtils.now());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error inserting object history: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
    
    public static void getLastModified(CRUDObject exampleObject, List<CRUDObject> objects) {
        // An empty list returns before any query. Otherwise the objects are indexed by ID, and
        // with a duplicate ID only the last object is kept and receives the history.
        if (objects.isEmpty()) {
            return;
        }
        Map<Integer, CRUDObject> objectsByID = new HashMap<Integer, CRUDObject>();
        for (CRUDObject o : objects) {
            objectsByID.put(o.getID(), o);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The row with the newest timestamp is taken per object_id, so all selected columns
            // come from that same row.
            String SQL_STRING = "SELECT h.timestamp_epoch as timestamp_epoch, h.object_type as object_type, h.object_description as object_description, h.object_id as object_id, h.username as username, h.details as details "
                    + " FROM object_history h "
                    + "WHERE h.object_type=? " 
                    + "AND h.timestamp_epoch = (SELECT MAX(h2.timestamp_epoch) FROM object_history h2 "
                    + "WHERE h2.object_type=h.object_type AND h2.object_id=h.object_id)";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            // Only object_type is bound, so the query returns the newest row of every object of
            // that type; the loop skips rows whose object_id is not in the list.
            ps.setInt(1, exampleObject.getObjectID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
            	if (objectsByID.containsKey(rs.getInt("object_id"))) {
            		objectsByID.get(rs.getInt("object_id")).setLastChangeManagement(new CRUDObjectHistory(rs));
            	}
            }
        } catch (Exception t) {
            jamfLog.error("Error selecting object history", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }
    
    public static List<CRUDObjectHistory> getHistory(CRUDObject object) {
        List<CRUDObjectHistory> history = new ArrayList<CRUDObjectHistory>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Returns rows newest first; on failure it returns the rows read so far, possibly
            // none.
            String SQL_STRING = "SELECT * FROM object_history WHERE object_type=? AND object_id=? ORDER BY timestamp_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, object.getObjectID());
            ps.setInt(2, object.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                history.add(new CRUDObjectHistory(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error selecting object history", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return history;
    }
    
    public static int getHistoryCount(int siteId, int offset, int limit, String orderBy, boolean descending, String search, GregorianCalendar start, GregorianCalendar end) {
        String query = "SELECT count(*) as cnt FROM object_history";
        // Counts only Deleted, Created and Edited rows not written by the system username; returns
        // 0 when the query fails or yields no row.
        query += " WHERE details IN ('Deleted', 'Created', 'Edited') AND username<>'JSS System'";    
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        int cnt=0;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(query);

            if (search != null && !search.trim().equals("")) {
                // TODO
            }

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                cnt = rs.getInt("cnt");
            }

        } catch (SQLException e) {
            jamfLog.error("Failed to get history", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return cnt;
    }
    
    public static List<CRUDObjectHistory> getHistory(int siteId, int offset, int limit, String orderBy, boolean descending, String search, GregorianCalendar start, GregorianCalendar end) {
        List<CRUDObjectHistory> history = new ArrayList<CRUDObjectHistory>();
        String query = "SELECT * FROM object_history";
        query += " WHERE details IN ('Deleted', 'Created', 'Edited') AND username<>'JSS System'";
        if (search != null && !search.trim().equals("")) {
            // TODO
        }

        // orderBy is concatenated into the SQL, so only plain column identifiers are accepted
        if (orderBy != null && orderBy.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            // descending takes effect only when an accepted orderBy is appended; without one, the
            // row order is left to the database.
            query += " ORDER BY " + orderBy + (descending ? " DESC " : "");
        }
        // Paging applies only when both values are non-negative; for example, offset 20 and limit
        // 10 append LIMIT 10 OFFSET 20 and return rows 21 to 30 of the ordering.
        if (offset >= 0 && limit >= 0) {
            query += " LIMIT " + limit + " OFFSET " + offset;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(query);

            if (search != null && !search.trim().equals("")) {
                // TODO
            }

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                history.add(new CRUDObjectHistory(rs));
            }
        } catch (SQLException e) {
            jamfLog.error("Failed to get history", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return history;
    }

    public int getObjectType() {
        return objectType;
    }

    public int getObjectID() {
        return objectID;
    }
}
