/*
 * Stores education events as one database row per object id, and drains them by reading every row,
 * regrouping the ids by object kind and event kind, then deleting the rows read. Pushing splits an
 * event into rows and popping merges rows back, so several pushes for the same object and event
 * kind come out as one EduEvent whose id set is their union. SQL errors are logged, not thrown.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EducationProfileEventRepositoryImpl implements EducationProfileEventRepository {
    
    private static final Logger log = Logger.getLogger(EducationProfileEventRepositoryImpl.class);
    
    private static final String INSERT_SQL = "INSERT INTO education_profile_event (event_type, object_type, object_id)"
            + " VALUES (?, ?, ?)";
    
    private static final String SELECT_SQL = "SELECT education_profile_event_id, event_type, object_type, object_id"
            + " FROM education_profile_event ORDER BY education_profile_event_id";
    
    /**
     * This range is used with both bounds set to the same id, so each batch entry removes exactly
     * one row.
     */
    private static final String DELETE_SQL = "DELETE FROM education_profile_event"
            + " WHERE education_profile_event_id >= ? AND education_profile_event_id <= ?";
    
    @Override
    public void pushEvent(EduEvent event) {

        PreparedStatement ps = null;
        
        try {
            
            // An event with an empty id set adds nothing to the batch, but executeBatch is still
            // called.
            ps = DataSource.prepareStatementForExecute(INSERT_SQL);
            
            for (int id : event.getIds()) {
                // Kinds are stored via toString and read back by popEvents with valueOf, so the
                // enum constants must keep matching the stored strings.
                ps.setString(1, event.getEvent().toString());
                ps.setString(2, event.getObject().toString());
                ps.setInt(3, id);
                ps.addBatch();
            }
            
            DataSource.executeBatch(ps);
            
        }
        catch (SQLException e) {
            log.error("Error writing education profile event.", e);
        }
        finally {
            DataSource.closeStatement(ps);
        }

    }

    @Override
    public Collection<EduEvent> popEvents() {
        
        // Class-wide lock so two pops in this process cannot read and delete the same ids;
        // pushEvent does not take it.
        synchronized (EducationProfileEventRepositoryImpl.class) {
            
            PreparedStatement ps = null;
            ResultSet rs = null;

            // Maps object kind, then event kind, to a set of object ids; the set drops duplicates,
            // so rows (UPDATE, USER, 5), (UPDATE, USER, 5) and (DELETE, USER, 5) yield UPDATE USER
            // {5} and DELETE USER {5}.
            Map<EduObjectType,Map<EduEventType,Set<Integer>>> eventMap = new HashMap<>();

            // Holds the primary keys of every row read, so that exactly those rows are deleted
            // afterwards.
            Set<Integer> readIds = new HashSet<>();

            try {

                ps = DataSource.prepareStatementForExecuteQuery(SELECT_SQL);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {

                    readIds.add(rs.getInt("education_profile_event_id"));

                    // An unknown stored kind string makes valueOf throw IllegalArgumentException,
                    // which the SQLException handler does not catch, so the pop fails before
                    // anything is deleted.
                    EduObjectType object = EduObjectType.valueOf(rs.getString("object_type"));
                    EduEventType event = EduEventType.valueOf(rs.getString("event_type"));

                    if (!eventMap.containsKey(object)) {
                        eventMap.put(object, new HashMap<>());
                    }

                    if (!eventMap.get(object).containsKey(event)) {
                        eventMap.get(object).put(event, new HashSet<>());
                    }

                    eventMap.get(object).get(event).add(rs.getInt("object_id"));

                }

            }
            catch (SQLException e) {
                // After a read error, whatever was collected so far is still returned and its rows
                // deleted.
                log.error("Error selecting education profile event.", e);
            }
            finally {
                DataSource.closeResultSet(ps, rs);
            }

            // Result order follows HashMap iteration, not insertion or id order, so event order
            // across kinds is not kept.
            LinkedList<EduEvent> results = new LinkedList<>();

            for (Map.Entry<EduObjectType, Map<EduEventType, Set<Integer>>> oEntry : eventMap.entrySet()) {
                for (Map.Entry<EduEventType, Set<Integer>> eEntry : oEntry.getValue().entrySet()) {
                    results.add(new EduEvent(eEntry.getKey(), oEntry.getKey(), eEntry.getValue()));
                }
            }

            // The delete is skipped when nothing was grouped.
            if (!results.isEmpty()) {

                try  {

                    // Deletes only the ids read; rows committed after the select stay queued
                    // for the next pop.
                    ps = DataSource.prepareStatementForExecute(DELETE_SQL);
                    for (int id : readIds) {
                        ps.setInt(1, id);
                        ps.setInt(2, id);
                        ps.addBatch();
                    }
                    // A failed delete is only logged and the events are still returned, so those
                    // rows remain and are popped again on the next call.
                    DataSource.executeBatch(ps);

                }
                catch (SQLException e) {
                    log.error("Failed to delete processed events!", e);
                }
                finally {
                    DataSource.closeStatement(ps);
                }

            }

            return results;
            
        }
        
    }

}
