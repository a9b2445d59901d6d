/*
 * Implements RosterClassRepository over JDBC through DataSource, as one shared instance. Each
 * method runs a fixed SQL string with positional parameters. Reads turn ResultSet rows into
 * RosterClass or RosterCourse objects inside anonymous RsFunction callbacks, and list lookups then
 * fill in missing class names from the course and sort by name. Class rows live in roster_class
 * and memberships in roster_class_student and roster_class_instructor, keyed by class unique
 * identifier. Deletes therefore clear memberships before class rows, and membership stores delete
 * the old rows before inserting new ones.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class RosterClassRepositoryImpl implements RosterClassRepository {

    /**
     * Created eagerly when the class loads; with the private constructor it is the only instance,
     * reached through getInstance.
     */
    private static RosterClassRepository instance = new RosterClassRepositoryImpl();

    public static RosterClassRepository getInstance() {
        return instance;
    }

    private RosterClassRepositoryImpl() { }

    /**
     * Column names of roster_class; the join query aliases them under rcls and pairs them with
     * RosterCourseRepositoryImpl.COLUMNS under rcrs.
     */
    protected static final String[] COLUMNS = new String[] {
        "roster_class_id",
        "unique_identifier",
        "name",
        "source",
        "source_system_identifier",
        "dep_id",
        "room",
        "course_unique_identifier",
        "location_unique_identifier"
    };
    /**
     * Selects each class of a dep id that has no row in classrooms, together with its course; the
     * INNER JOIN drops any class whose course_unique_identifier matches no roster_course row.
     */
    private static final String SELECT_ROSTER_CLASS_AND_COURSE =
        "SELECT "
            + StringUtils.join(ArrayUtils.addAll(SQLUtils.aliasTableAndColumns("rcls", RosterClassRepositoryImpl.COLUMNS), SQLUtils.aliasTableAndColumns("rcrs", RosterCourseRepositoryImpl.COLUMNS)), ",")
            + " FROM roster_class rcls"
            + " INNER JOIN roster_course rcrs ON rcls.course_unique_identifier = rcrs.unique_identifier"
            + " WHERE rcls.dep_id = ? AND rcls.roster_class_id NOT IN (SELECT roster_class_id FROM classrooms)";

    private static Logger jamfLog = Logger.getLogger(RosterCourseRepositoryImpl.class);
    private static final String INSERT_SQL = "INSERT INTO roster_class (unique_identifier, name, source, source_system_identifier, dep_id, room, course_unique_identifier, location_unique_identifier) VALUES (?,?,?,?,?,?,?,?)";
    private static final String SELECT_SQL = "SELECT roster_class_id, unique_identifier, name, source, source_system_identifier, dep_id, room, course_unique_identifier, location_unique_identifier FROM roster_class ";
    /**
     * Rewrites every column, unique identifier included, of the row picked by roster_class_id,
     * which is the ninth parameter.
     */
    private static final String UPDATE_SQL = "UPDATE roster_class SET  unique_identifier = ?,  name = ?,  source = ?,  source_system_identifier = ?,  dep_id = ?,  room = ?,  course_unique_identifier = ?,  location_unique_identifier = ? WHERE roster_class_id = ?";
    private static final String DELETE_SQL = "DELETE FROM roster_class WHERE unique_identifier = ?";
    private static final String SELECT_ALL_IDS_BY_DEP_ID = "SELECT unique_identifier FROM roster_class WHERE dep_id = ?";
    /**
     * Both selected columns come from the membership table, so under the LEFT JOIN a class with no
     * students still yields a row, with class_unique_id and user_unique_id both null. The %batch%
     * marker stands where the IN list of roster_class_id values goes, and the string is passed to
     * DataSource.batchSelect with the ids.
     */
    private static final String SELECT_IN_BATCH_ROSTER_CLASS_STUDENT_IDS = "SELECT class_unique_id, user_unique_id FROM roster_class LEFT JOIN roster_class_student ON roster_class.unique_identifier = roster_class_student.class_unique_id WHERE roster_class.roster_class_id IN %batch%";
    private static final String SELECT_IN_BATCH_ROSTER_CLASS_INSTRUCTOR_IDS = "SELECT class_unique_id, user_unique_id FROM roster_class LEFT JOIN roster_class_instructor ON roster_class.unique_identifier = roster_class_instructor.class_unique_id WHERE roster_class.roster_class_id IN %batch%";
    private static final String DELETE_STUDENT_MEMBERSHIP = "DELETE FROM roster_class_student WHERE class_unique_id = ?";
    private static final String DELETE_INSTRUCTOR_MEMBERSHIP = "DELETE FROM roster_class_instructor WHERE class_unique_id = ?";
    private static final String INSERT_STUDENT_MEMBERSHIP = "INSERT INTO roster_class_student (class_unique_id, user_unique_id) VALUES (?, ?)";
    private static final String INSERT_INSTRUCTOR_MEMBERSHIP = "INSERT INTO roster_class_instructor (class_unique_id, user_unique_id) VALUES (?, ?)";
    /**
     * A class counts as unassociated when its roster_class_id does not appear in classrooms.
     */
    private static final String SELECT_CLASSROOM_NOT_CREATED_BY_ASM_BY_DEP_ID = "SELECT * FROM roster_class rc WHERE rc.dep_id = ? AND rc.roster_class_id NOT IN (SELECT roster_class_id FROM classrooms)";
    private static final String SELECT_CLASSROOMS_DEP_ID = "SELECT * FROM roster_class rc WHERE rc.dep_id = ?";
    private static final String DELETE_ASM_SQL = "DELETE FROM roster_class WHERE dep_id = ?";
    /**
     * Finds memberships by joining to roster_class on dep_id, so it must run before
     * DELETE_ASM_SQL; once the class rows are gone, the join matches nothing.
     */
    private static final String DELETE_STUDENT_MEMBERSHIP_ASM = "DELETE rcs FROM roster_class_student rcs JOIN roster_class rc ON rcs.class_unique_id = rc.unique_identifier WHERE rc.dep_id = ?";
    private static final String DELETE_INSTRUCTOR_MEMBERSHIP_ASM = "DELETE rci FROM roster_class_instructor rci JOIN roster_class rc ON rci.class_unique_id = rc.unique_identifier WHERE rc.dep_id = ?";

    @Override
    public RosterClass lookupRosterClassById(int id) {
        // Takes at most the first matching row. loadClassNames gets a one-element list so that a
        // null name is filled in from the course; its sort has nothing to reorder.
        RosterClass rosterClass = DataSource.runSelect(SELECT_SQL + " WHERE roster_class_id = ?", jamfLog, new RsFunction<RosterClass>() {
            @Override
            public RosterClass apply(ResultSet rs) throws SQLException {
                RosterClass rosterClass = null;
                if(rs.next()) {
                    rosterClass = new RosterClass(rs);
                }

                return rosterClass;
            }
        }, id);
        if(rosterClass != null) {
            loadClassNames(CollectionUtils.arrayListWithObjects(rosterClass));
        }
        return rosterClass;
    }

    @Override
    public RosterClass lookupRosterClassByUniqueId(String uniqueIdentifier) {
        // SELECT_SQL ends in a space, so WHERE needs no leading one. Unlike lookupRosterClassById,
        // the name comes back as stored, with no course-based fallback.
        return DataSource.runSelect(SELECT_SQL + "WHERE unique_identifier = ?", jamfLog, new RsFunction<RosterClass>() {
            @Override
            public RosterClass apply(ResultSet rs) throws SQLException {
                if(rs.next()) {
                    return new RosterClass(rs);
                }

                return null;
            }
        }, uniqueIdentifier);
    }

    @Override
    public boolean insertRosterClass(RosterClass rosterClass) {
        // Parameters follow INSERT_SQL column order. roster_class_id is not inserted, and nothing
        // here writes a generated id back into rosterClass.
        return DataSource.runQuery(INSERT_SQL, jamfLog,
            rosterClass.getUniqueIdentifier(), 
            rosterClass.getName(), 
            rosterClass.getSource(), 
            rosterClass.getSourceSystemIdentifier(), 
            rosterClass.getDepId(), 
            rosterClass.getRoom(), 
            rosterClass.getCourseUniqueIdentifier(), 
            rosterClass.getLocationUniqueIdentifier());
    }

    @Override
    public boolean updateRosterClass(RosterClass rosterClass) {
        return DataSource.runQuery(UPDATE_SQL, jamfLog,
            rosterClass.getUniqueIdentifier(),
            rosterClass.getName(), 
            rosterClass.getSource(),
            rosterClass.getSourceSystemIdentifier(),
            rosterClass.getDepId(), 
            rosterClass.getRoom(),
            rosterClass.getCourseUniqueIdentifier(),
            rosterClass.getLocationUniqueIdentifier(), 
            rosterClass.getId());
    }

    @Override
    public boolean deleteRosterClass(String uniqueIdentifier) {
        //also delete student and instructor memberships
        boolean success = true;
        // Memberships go first so that none remain under a removed class identifier. Each &&
        // short-circuits: once a step returns false, the later deletes are skipped and false is
        // returned, which can leave memberships gone while the class row stays.
        success = DataSource.runQuery(DELETE_INSTRUCTOR_MEMBERSHIP, jamfLog, uniqueIdentifier);
        success = success && DataSource.runQuery(DELETE_STUDENT_MEMBERSHIP, jamfLog, uniqueIdentifier);
        success = success && DataSource.runQuery(DELETE_SQL, jamfLog, uniqueIdentifier);

        return success;
    }

    @Override
    public void deleteRosterClassesNotIn(int depId, Set<String> notIn) {
        // Collects the unique identifiers of this dep id's classes through
        // RosterRepoUtils.selectNotIn, with notIn passed as the set to leave out.
        Set<String> ids = RosterRepoUtils.getInstance().selectNotIn(SELECT_ALL_IDS_BY_DEP_ID, jamfLog, "unique_identifier", depId, notIn);

        //also delete student and instructor memberships
        RosterRepoUtils.getInstance().deleteInBatch(DELETE_INSTRUCTOR_MEMBERSHIP, jamfLog, ids);
        RosterRepoUtils.getInstance().deleteInBatch(DELETE_STUDENT_MEMBERSHIP, jamfLog, ids);
        // The class delete adds AND dep_id = ?, with depId passed as a String, so a row with the
        // same unique identifier under another dep id is not removed.
        RosterRepoUtils.getInstance().deleteInBatch(DELETE_SQL + " AND dep_id = ?", jamfLog, ids, String.valueOf(depId));
    }

    @Override
    public void storeInstructorMembership(String uniqueIdentifier, String[] instructorUniqueIdentifiers) {
        // Replaces the whole instructor list: new rows are inserted only if the delete returned
        // true. A null or empty array therefore leaves the class with no instructors.
        if(DataSource.runQuery(DELETE_INSTRUCTOR_MEMBERSHIP, jamfLog, uniqueIdentifier)) {
            runStoreUserInBatch(INSERT_INSTRUCTOR_MEMBERSHIP, uniqueIdentifier, instructorUniqueIdentifiers);
        }
    }

    @Override
    public void storeStudentMembership(String uniqueIdentifier, String[] studentUniqueIdentifiers) {
        // Same replace rule as storeInstructorMembership, applied to the student table.
        if(DataSource.runQuery(DELETE_STUDENT_MEMBERSHIP, jamfLog, uniqueIdentifier)) {
            runStoreUserInBatch(INSERT_STUDENT_MEMBERSHIP, uniqueIdentifier, studentUniqueIdentifiers);
        }
    }

    /**
     * Adds one (class, user) batch row per array element, duplicates included, and runs them
     * together. A null or empty array does nothing. A SQLException is logged and not rethrown, so
     * the caller sees no failure. The statement is closed in finally either way.
     */
    private void runStoreUserInBatch(String sql, String uniqueIdentifier, String[] userUniqueIdentifiers) {
        if(userUniqueIdentifiers == null || userUniqueIdentifiers.length <= 0) {
            return;
        }

        PreparedStatement ps = DataSource.prepareStatementForExecute(sql);
        try {
            for (String id : userUniqueIdentifiers) {
                DataSource.setParams(ps, uniqueIdentifier, id);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e.getMessage(), e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public Collection<RosterClass> lookupRosterClassesNotAssociatedWithClassByDepId(int depId) {
        // Rows become RosterClass objects in query order; loadClassNames then fills in missing
        // names and re-sorts the list by name, ignoring case.
        List<RosterClass> classes = DataSource.runSelect(SELECT_CLASSROOM_NOT_CREATED_BY_ASM_BY_DEP_ID, jamfLog, new RsFunction<List<RosterClass>>() {
            @Override
            public List<RosterClass> apply(ResultSet rs) throws SQLException {
                List<RosterClass> classes = new ArrayList<>();
                while(rs.next()) {
                    classes.add(new RosterClass(rs));
                }

                return classes;
            }
        }, depId);
        loadClassNames(classes);
        return classes;
    }

    @Override
    public Collection<RosterClass> lookupRosterClassesByDepId(int depId) {
        // Same as the lookup above but without the classrooms filter, so every class of the dep id
        // is returned.
        List<RosterClass> classes = DataSource.runSelect(SELECT_CLASSROOMS_DEP_ID, jamfLog, new RsFunction<List<RosterClass>>() {
            @Override
            public List<RosterClass> apply(ResultSet rs) throws SQLException {
                List<RosterClass> classes = new ArrayList<>();
                while(rs.next()) {
                    classes.add(new RosterClass(rs));
                }

                return classes;
            }
        }, depId);
        loadClassNames(classes);
        return classes;
    }

    /**
     * Fills in only names that are null, then sorts the given list in place. Example: an unnamed
     * class whose course is named "Biology" and whose source system identifier is "P3" becomes
     * "Biology P3". If the course is not found or has no name, the class unique identifier is
     * used. Each unnamed class costs one course lookup.
     */
    private void loadClassNames(List<RosterClass> classes) {
        //substitute name with course name + source id
        for (RosterClass classroom : classes) {
            if(classroom.getName() != null) {
                continue;
            }

            RosterCourse course = RosterCourseRepositoryImpl.getInstance().lookupRosterCourseByUniqueId(classroom.getCourseUniqueIdentifier());
            if(course == null || course.getName() == null) {
                classroom.setName(classroom.getUniqueIdentifier());
                continue;
            }
            classroom.setName(course.getName() + " " + classroom.getSourceSystemIdentifier());
        }

        //sort by name, ignoring case
        Comparator<RosterClass> compareName = new Comparator<RosterClass>() {
            @Override
            public int compare(RosterClass o1, RosterClass o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };

        // compareToIgnoreCase puts "algebra" before "Biology", where plain compareTo would put it
        // after. Collections.sort is stable, so names that differ only in case keep their query
        // order.
        Collections.sort(classes, compareName);
    }

    /**
     * Same naming rule and sort as loadClassNames, but the course is the pair's left side, already
     * loaded by the join, so no extra lookup is made.
     */
    private void loadClassNameForPairs(List<Pair<RosterCourse, RosterClass>> classPairs) {
        //substitute name with course name + source id
        for (Pair<RosterCourse, RosterClass> classroom : classPairs) {
            if(classroom.getRight().getName() != null) {
                continue;
            }
            if(classroom.getLeft() == null || classroom.getLeft().getName() == null) {
                classroom.getRight().setName(classroom.getRight().getUniqueIdentifier());
                continue;
            }
            classroom.getRight().setName(classroom.getLeft().getName() + " " + classroom.getRight().getSourceSystemIdentifier());
        }

        //sort by class name, ignoring case
        Comparator<Pair<RosterCourse, RosterClass>> compareName = new Comparator<Pair<RosterCourse, RosterClass>>() {
            @Override
            public int compare(Pair<RosterCourse, RosterClass> o1, Pair<RosterCourse, RosterClass> o2) {
                return o1.getRight().getName().compareToIgnoreCase(o2.getRight().getName());
            }
        };

        Collections.sort(classPairs, compareName);
    }

    @Override
    public boolean deleteRosterClassesForDepId(int depId) {
        // Memberships go before classes because DELETE_INSTRUCTOR_MEMBERSHIP_ASM and
        // DELETE_STUDENT_MEMBERSHIP_ASM reach their rows through roster_class. With &&, a failed
        // step skips the rest and false is returned.
        boolean result = DataSource.runQuery(DELETE_INSTRUCTOR_MEMBERSHIP_ASM, jamfLog, depId);
        result = result && DataSource.runQuery(DELETE_STUDENT_MEMBERSHIP_ASM, jamfLog, depId);
        result = result && DataSource.runQuery(DELETE_ASM_SQL, jamfLog, depId);
        return result;
    }

    @Override
    public Collection<String> lookupStudentUniqueIdentifiersForClass(RosterClass rosterClass) {
        // Collected into a HashSet, so duplicate user identifiers collapse and no order is kept; a
        // class with no students gives an empty set.
        return DataSource.runSelect("SELECT user_unique_id FROM roster_class_student WHERE class_unique_id = ?", jamfLog, new RsFunction<Collection<String>>() {
            @Override
            public Collection<String> apply(ResultSet rs) throws SQLException {
                Set<String> ids = new HashSet<String>();
                while (rs.next()) {
                    ids.add(rs.getString("user_unique_id"));
                }
                return ids;
            }
        }, rosterClass.getUniqueIdentifier());
    }

    @Override
    public Collection<String> lookupInstructorUniqueIdentifiersForClass(RosterClass rosterClass) {
        return DataSource.runSelect("SELECT user_unique_id FROM roster_class_instructor WHERE class_unique_id = ?", jamfLog, new RsFunction<Collection<String>>() {
            @Override
            public Collection<String> apply(ResultSet rs) throws SQLException {
                Set<String> ids = new HashSet<String>();
                while (rs.next()) {
                    ids.add(rs.getString("user_unique_id"));
                }
                return ids;
            }
        }, rosterClass.getUniqueIdentifier());
    }

    @Override
    public List<Pair<RosterCourse, RosterClass>> lookupRosterClassesAndCoursesByDepId(int deviceEnrollmentProgramInstanceId) {
        // The callback returns nothing. Rows are collected into result, which is final so that the
        // anonymous class can add to it.
        final List<Pair<RosterCourse, RosterClass>> result = new ArrayList<>();
        DataSource.runSelect(SELECT_ROSTER_CLASS_AND_COURSE, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while(rs.next()) {
                    // Both objects come from the same row: the course reads columns prefixed rcrs_
                    // and the class reads columns prefixed rcls_. loadClassNameForPairs later sets
                    // names on the class objects inside these pairs.
                    result.add(new ImmutablePair<>(new RosterCourse(rs, "rcrs_"), new RosterClass(rs, "rcls_")));
                }
                return null;
            }
        }, deviceEnrollmentProgramInstanceId);
        loadClassNameForPairs(result);

        return result;
    }

    @Override
    public Map<String, Set<String>> lookupStudentUniqueIdentifiersForClasses(Collection<RosterClass> rosterClasses) {
        return batchSelectClassAndUserIds(SELECT_IN_BATCH_ROSTER_CLASS_STUDENT_IDS, rosterClasses);
    }

    private Map<String, Set<String>> batchSelectClassAndUserIds(String sql, Collection<RosterClass> rosterClasses) {
        // Only numeric ids are sent, and duplicates collapse in the set. The map is keyed by class
        // unique identifier, so callers match results through getUniqueIdentifier.
        Set<Integer> ids = new HashSet<Integer>(rosterClasses.size());
        for (RosterClass rc : rosterClasses) {
            ids.add(rc.getId());
        }

        final Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        // result is filled as a side effect, and process returns the same placeholder object for
        // every row. Rows for a class with no members carry null in both columns, so they collect
        // under a null key as a set holding null.
        DataSource.batchSelect(sql, ids, new DataSource.BatchSelector<Object>() {
            private final Object val = new Object();
            @Override
            public Object process(ResultSet rs) throws SQLException {
                String classId = rs.getString("class_unique_id");

                // The first row for a class creates its set; later rows for that class add to it.
                if(!result.containsKey(classId)) {
                    result.put(classId, new HashSet<String>());
                }

                result.get(classId).add(rs.getString("user_unique_id"));

                return val;
            }
        });

        return result;
    }

    @Override
    public Map<String, Set<String>> lookupInstructorUniqueIdentifiersForClasses(Collection<RosterClass> rosterClasses) {
        return batchSelectClassAndUserIds(SELECT_IN_BATCH_ROSTER_CLASS_INSTRUCTOR_IDS, rosterClasses);
    }
}
