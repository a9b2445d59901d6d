/*
 * Implements RosterLocationRepository against the roster_location table, with the same shape as
 * the course repository: one eager instance, fixed SQL strings, and rows mapped through
 * RosterLocation's ResultSet constructor. Inserts and updates bind bean fields by position, and
 * the lookup returns the first match or null. Pruning a dep goes through RosterRepoUtils, which
 * first selects the dep's identifiers missing from the kept set and then deletes them in batches.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.apache.log4j.Logger;

public class RosterLocationRepositoryImpl implements RosterLocationRepository {

    private static Logger log = Logger.getLogger(RosterLocationRepositoryImpl.class);

    private static final String INSERT_SQL = "INSERT INTO roster_location (unique_identifier, name, source, source_system_identifier, dep_id) VALUES (?,?,?,?,?)";
    /**
     * The identifier filter is part of this statement, unlike the course repository's SELECT_SQL,
     * so this SELECT serves only the single-row lookup.
     */
    private static final String SELECT_SQL = "SELECT roster_location_id, unique_identifier, name, source, source_system_identifier, dep_id FROM roster_location WHERE unique_identifier = ?";
    private static final String UPDATE_SQL = "UPDATE roster_location SET  unique_identifier = ?,  name = ?,  source = ?,  source_system_identifier = ?,  dep_id = ?  WHERE roster_location_id = ?";

    private static final String SELECT_ALL_IDS = "SELECT unique_identifier FROM roster_location WHERE dep_id = ?";

    private static final String DELETE_SQL = "DELETE FROM roster_location WHERE unique_identifier = ?";

    private static RosterLocationRepository instance = new RosterLocationRepositoryImpl();

    private RosterLocationRepositoryImpl() {
    }

    public static RosterLocationRepository getInstance() {
        return instance;
    }

    @Override
    public RosterLocation lookupRosterLocationByUniqueId(String uniqueIdentifier) {
        return DataSource.runSelect(SELECT_SQL, log, new RsFunction<RosterLocation>() {
            @Override
            public RosterLocation apply(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return new RosterLocation(rs);
                }
                return null;
            }
        }, uniqueIdentifier);
    }

    @Override
    public boolean insertRosterLocation(RosterLocation location) {
        return DataSource.runQuery(INSERT_SQL, log, location.getUniqueIdentifier(),
            location.getName(), location.getSource(), location.getSourceSystemIdentifier(), location.getDepId());
    }

    @Override
    public boolean updateRosterLocation(RosterLocation location) {
        // Binds the five columns in INSERT order, then the location id for the WHERE clause. A
        // location that was never given an id binds -1.
        return DataSource.runQuery(UPDATE_SQL, log, location.getUniqueIdentifier(),
            location.getName(), location.getSource(), location.getSourceSystemIdentifier(), location.getDepId(), location.getId());
    }

    @Override
    public boolean deleteRosterLocation(String uniqueIdentifier) {
        // Matches on the identifier alone, so matching rows in every dep are deleted.
        return DataSource.runQuery(DELETE_SQL, log, uniqueIdentifier);
    }

    @Override
    public void deleteRosterLocationsNotIn(int depId, Set<String> notIn) {
        // The dep id is bound to SELECT_ALL_IDS, and identifiers found in notIn are dropped in
        // Java rather than in SQL.
        Set<String> ids = RosterRepoUtils.getInstance().selectNotIn(SELECT_ALL_IDS, log, "unique_identifier", depId, notIn);
        // Deletion is by unique identifier within depId only.
        RosterRepoUtils.getInstance().deleteInBatch(DELETE_SQL + " AND dep_id = ?", log, ids, String.valueOf(depId));
    }
}
