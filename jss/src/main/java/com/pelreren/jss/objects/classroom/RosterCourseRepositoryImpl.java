/*
 * Reads and writes roster_course rows through the shared DataSource helpers, turning each row into
 * a RosterCourse and each RosterCourse into positional SQL parameters. A single eager instance,
 * reached through getInstance, serves all callers and keeps no per-call state. The SQL strings are
 * built once, when the class loads. Pruning a dep is a two-call sequence: RosterRepoUtils first
 * selects the dep's stored identifiers that are missing from the incoming set, then deletes those
 * in batches.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

public class RosterCourseRepositoryImpl implements RosterCourseRepository {

    private static Logger jamfLog = Logger.getLogger(RosterCourseRepositoryImpl.class);

    /**
     * Index 0 is the key in UPDATE_SQL's WHERE clause, and index 1 is the column read back by
     * deleteRosterCoursesNotIn, so reordering this array changes both.
     */
    protected static final String[] COLUMNS = {"roster_course_id", "unique_identifier", "name", "source", "source_system_identifier", "dep_id"};
    private static final String INSERT_SQL = "INSERT INTO roster_course (unique_identifier, name, source, source_system_identifier, dep_id) VALUES (?,?,?,?,?)";
    /**
     * Expands to SELECT roster_course_id, unique_identifier, name, source,
     * source_system_identifier, dep_id FROM roster_course, and callers append their own WHERE
     * clause.
     */
    private static final String SELECT_SQL = MessageFormat.format("SELECT {0} FROM roster_course", String.join(", ", COLUMNS));
    private static final String UPDATE_SQL = MessageFormat.format("UPDATE roster_course SET  unique_identifier = ?,  name = ?,  source = ?,  source_system_identifier = ?,  dep_id = ?  WHERE {0} = ?", COLUMNS[0]);

    private static final String SELECT_ALL_IDS = "SELECT unique_identifier FROM roster_course WHERE dep_id = ?";

    private static final String DELETE_SQL = "DELETE FROM roster_course WHERE unique_identifier = ?";
    private static final String DELETE_IN_DEP_SQL = DELETE_SQL + " AND dep_id = ?";
    private static final String DELETE_FOR_DEP_SQL = "DELETE FROM roster_course WHERE dep_id = ?";

    private static RosterCourseRepository instance = new RosterCourseRepositoryImpl();

    private RosterCourseRepositoryImpl() {
    }

    public static RosterCourseRepository getInstance() {
        return instance;
    }

    @Override
    public RosterCourse lookupRosterCourseByUniqueId(String uniqueIdentifier) {
        return DataSource.runSelect(SELECT_SQL + " WHERE unique_identifier = ?", jamfLog, new RsFunction<RosterCourse>() {
            @Override
            public RosterCourse apply(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return new RosterCourse(rs);
                }
                return null;
            }
        }, uniqueIdentifier);
    }

    @Override
    public boolean insertRosterCourse(RosterCourse location) {
        return DataSource.runQuery(INSERT_SQL, jamfLog, location.getUniqueIdentifier(),
            location.getName(), location.getSource(), location.getSourceSystemIdentifier(), location.getDepId());
    }

    @Override
    public boolean updateRosterCourse(RosterCourse location) {
        // Binds the same five values as insert, in the same order, then the course id for
        // roster_course_id, so the row's unique identifier itself can be changed.
        return DataSource.runQuery(UPDATE_SQL, jamfLog, location.getUniqueIdentifier(),
            location.getName(), location.getSource(), location.getSourceSystemIdentifier(), location.getDepId(), location.getId());
    }

    @Override
    public boolean deleteRosterCourse(String uniqueIdentifier) {
        // Matches on the identifier alone, so rows with this identifier are removed in every dep.
        return DataSource.runQuery(DELETE_SQL, jamfLog, uniqueIdentifier);
    }

    @Override
    public void deleteRosterCoursesNotIn(int depId, Set<String> notIn) {
        // Two steps: collect this dep's identifiers absent from notIn, then delete each by unique
        // identifier within depId only, so a shared identifier in another dep is kept.
        Set<String> ids = RosterRepoUtils.getInstance().selectNotIn(SELECT_ALL_IDS, jamfLog, COLUMNS[1], depId, notIn);
        RosterRepoUtils.getInstance().deleteInBatch(DELETE_IN_DEP_SQL, jamfLog, ids, String.valueOf(depId));
    }

    @Override
    public Collection<RosterCourse> lookupRosterCoursesByAsmDepId(int depId) {
        // Builds the list in name order, and with no matching rows the function returns an empty
        // list rather than null.
        return DataSource.runSelect(SELECT_SQL + " WHERE dep_id = ? ORDER BY name", jamfLog, new RsFunction<Collection<RosterCourse>>() {
            @Override
            public Collection<RosterCourse> apply(ResultSet rs) throws SQLException {
                Collection<RosterCourse> users = new ArrayList<>();
                while (rs.next()) {
                    users.add(new RosterCourse(rs));
                }
                return users;
            }
        }, depId);
    }

    @Override
    public boolean deleteRosterCourseForDepId(int depId) {
        // Removes every course of the dep in one statement, unlike the per-identifier deletes used
        // by deleteRosterCoursesNotIn.
        return DataSource.runQuery(DELETE_FOR_DEP_SQL, jamfLog, depId);
    }
}
