/*
 * Stores and reads roster user rows in the roster_user table through DataSource helper calls,
 * building each RosterUser from a result row with its ResultSet constructor. Single lookups take
 * the first matching row, list lookups gather every row, and batch lookups group users under their
 * class id in a map that the row callback fills. Writes bind the object's getters in the exact
 * column order of the SQL text, and inserts copy the returned key back onto the object. Criteria
 * searches build a student query and an instructor query with the same WHERE text and join them
 * with UNION, adding bind values to a caller-supplied list as the text grows. Only one instance
 * exists, reached through getInstance, since the constructor is private.
 */
package com.pelreren.jss.objects.users.roster;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterRepoUtils;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserAssistant;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RosterUserRepositoryImpl implements RosterUserRepository {

    private static final Logger jamfLog = Logger.getLogger(RosterUserRepositoryImpl.class);
    /**
     * Column list "roster_user.*", filled in the static block; criteria searches use it as the
     * select list when they must return whole rows for the RosterUser constructor.
     */
    private static final Collection<String> SELECT_STAR = new ArrayList<String>(1);
    /**
     * Column list holding only roster_user.roster_user_id, filled in the static block; passing it
     * as the columns argument of buildSelectFromCriteria selects just ids.
     */
    public static final Collection<String> SELECT_ROSTER_ID;

    private static RosterUserRepository instance = new RosterUserRepositoryImpl();

    /**
     * Shared select list, so rows from every query built on it have the same shape for the
     * RosterUser(ResultSet) constructor.
     */
    private static final String RU_FIELDS = "ru.roster_user_id, ru.user_object_id, ru.roster_name, ru.roster_managed_apple_id, ru.roster_source, ru.roster_source_system_identifier, ru.roster_unique_identifier, ru.roster_passcode_type, ru.roster_grade, ru.dep_id";
    private static final String SELECT_ROSTER_USER =
            "SELECT " + RU_FIELDS + " " +
                    "FROM roster_user ru ";

    private static final String SELECT_STUDENTS_FOR_CLASS =
            "SELECT " + RU_FIELDS + " " +
                    "FROM roster_user ru " +
                    " INNER JOIN roster_class_student rcs ON ru.roster_unique_identifier = rcs.user_unique_id " +
                    "WHERE rcs.class_unique_id = ?";

    private static final String SELECT_INSTRUCTORS_FOR_CLASS =
            "SELECT " + RU_FIELDS + " " +
                    "FROM roster_user ru " +
                    " INNER JOIN roster_class_instructor rci ON ru.roster_unique_identifier = rci.user_unique_id " +
                    "WHERE rci.class_unique_id = ?";

    /**
     * Bind order is the nine SET values in this order, then roster_user_id for the WHERE, matching
     * the argument order in updateRosterUser.
     */
    private static final String UPDATE_SQL =
            "UPDATE roster_user SET " +
                    " user_object_id = ?, " +
                    " roster_managed_apple_id = ?, " +
                    " roster_name = ?, " +
                    " roster_source = ?, " +
                    " roster_source_system_identifier = ?, " +
                    " roster_unique_identifier = ?, " +
                    " roster_passcode_type = ?, " +
                    " roster_grade = ?, " +
                    " dep_id = ? " +
                    "WHERE roster_user_id = ?";

    /**
     * Starts from roster_class with LEFT JOINs, so each matched class yields at least one row, and
     * adds rc.roster_class_id so rows can be grouped per class; %batch% is left for
     * DataSource.batchSelect.
     */
    private static final String SELECT_STUDENTS_FOR_CLASSES_IN_BATCH =
            "SELECT " + RU_FIELDS + ", rc.roster_class_id " +
                    "FROM roster_class rc " +
                    "LEFT JOIN roster_class_student rcs ON rc.unique_identifier = rcs.class_unique_id " +
                    "LEFT JOIN roster_user ru ON ru.roster_unique_identifier = rcs.user_unique_id " +
                    "WHERE rc.roster_class_id IN %batch%";

    private static final String SELECT_INSTRUCTORS_FOR_CLASSES_IN_BATCH =
            "SELECT " + RU_FIELDS + ", rc.roster_class_id " +
                    "FROM roster_class rc " +
                    "LEFT JOIN roster_class_instructor rci ON rc.unique_identifier = rci.class_unique_id " +
                    "LEFT JOIN roster_user ru ON ru.roster_unique_identifier = rci.user_unique_id " +
                    "WHERE rc.roster_class_id IN %batch%";

    private static final String INSERT_SQL =
            "INSERT INTO roster_user (user_object_id, roster_managed_apple_id, roster_name, roster_source, roster_source_system_identifier, roster_unique_identifier, roster_passcode_type, roster_grade, dep_id) " +
                    "VALUES(?,?,?,?,?,?,?,?,?)";

    private static final String SELECT_ALL_IDS = "SELECT roster_unique_identifier FROM roster_user WHERE dep_id = ?";

    private static final String DELETE_SQL = "DELETE FROM roster_user WHERE roster_unique_identifier = ?";

    /**
     * %s becomes a comma-joined column list, and the aliases class and course are the names the
     * generated WHERE clause uses. DISTINCT collapses the repeated rows a user gets from belonging
     * to several classes.
     */
    private static final String FIND_STUDENT_USERS = "SELECT DISTINCT %s " +
            "FROM roster_user " +
            "LEFT JOIN roster_class_student ON roster_user.roster_unique_identifier = roster_class_student.user_unique_id " +
            "LEFT JOIN roster_class AS class ON class.unique_identifier = roster_class_student.class_unique_id " +
            "LEFT JOIN roster_course course ON course.unique_identifier = class.course_unique_identifier ";

    private static final String FIND_INSTRUCTOR_USERS = "SELECT DISTINCT %s " +
            "FROM roster_user " +
            "LEFT JOIN roster_class_instructor ON roster_user.roster_unique_identifier = roster_class_instructor.user_unique_id " +
            "LEFT JOIN roster_class AS class ON class.unique_identifier = roster_class_instructor.class_unique_id " +
            "LEFT JOIN roster_course course ON course.unique_identifier = class.course_unique_identifier ";

    private static final String SELECT_GRADE_BY_SYNC = "SELECT DISTINCT(roster_grade) AS grade FROM roster_user WHERE dep_id = ? AND roster_grade IS NOT NULL ORDER BY roster_grade";

    private static final String DELETE_FOR_DEP_SQL = "DELETE FROM roster_user WHERE dep_id = ?";

    static {
        SELECT_STAR.add("roster_user.*");
        SELECT_ROSTER_ID = new ArrayList<String>(1);
        SELECT_ROSTER_ID.add("roster_user.roster_user_id");
    }

    public static RosterUserRepository getInstance() {
        return instance;
    }

    private RosterUserRepositoryImpl() {
    }

    @Override
    public RosterUser lookupRosterUserFromUser(User user) {
        // Returns only the first row found for this user's id, or null when no row matches.
        return DataSource.runSelect(SELECT_ROSTER_USER + " WHERE user_object_id = ?", jamfLog, new RsFunction<RosterUser>() {
            @Override
            public RosterUser apply(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return new RosterUser(rs);
                }
                return null;
            }
        }, user.getID());
    }

    @Override
    public RosterUser lookupRosterUserFromAppleId(String appleId) {
        return DataSource.runSelect(SELECT_ROSTER_USER + " WHERE roster_managed_apple_id = ?", jamfLog, new RsFunction<RosterUser>() {
            @Override
            public RosterUser apply(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return new RosterUser(rs);
                }
                return null;
            }
        }, appleId);
    }

    @Override
    public RosterUser lookupRosterUserFromUniqueIdentifier(String uniqueIdentifier) {
        // As in the two lookups above, a match yields only the first row and no match yields null.
        return DataSource.runSelect(SELECT_ROSTER_USER + " WHERE roster_unique_identifier = ?", jamfLog, new RsFunction<RosterUser>() {
            @Override
            public RosterUser apply(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return new RosterUser(rs);
                }
                return null;
            }
        }, uniqueIdentifier);
    }

    @Override
    public List<RosterUser> lookupRosterUserStudentsByRosterClassUniqueId(String classUniqueIdentifier) {
         return selectList(SELECT_STUDENTS_FOR_CLASS, classUniqueIdentifier);
    }

    @Override
    public List<RosterUser> lookupRosterUserInstructorsByRosterClassUniqueId(String classUniqueIdentifier) {
        return selectList(SELECT_INSTRUCTORS_FOR_CLASS, classUniqueIdentifier);
    }

    @Override
    public Map<Integer, List<RosterUser>> lookupInBatchRosterUserStudentsByRosterClasses(Collection<RosterClass> rosterClasses) {
        return batchSelectClassIdAndRosterUsers(SELECT_STUDENTS_FOR_CLASSES_IN_BATCH, rosterClasses);
    }

    @Override
    public Map<Integer, List<RosterUser>> lookupInBatchRosterUserInstructorsByRosterClasses(Collection<RosterClass> rosterClasses) {
        return batchSelectClassIdAndRosterUsers(SELECT_INSTRUCTORS_FOR_CLASSES_IN_BATCH, rosterClasses);
    }

    private Map<Integer, List<RosterUser>> batchSelectClassIdAndRosterUsers(String sql, Collection<RosterClass> rosterClasses) {
        // Duplicate class ids collapse in the set, so each class is queried once; an empty input
        // still reaches batchSelect with an empty set.
        Set<Integer> ids = new HashSet<Integer>(rosterClasses.size());
        for (RosterClass rc : rosterClasses) {
            ids.add(rc.getId());
        }
        // Results come from this map, which the row callback below fills, not from what
        // batchSelect returns; the constant returned per row carries no data.
        final Map<Integer, List<RosterUser>> result = new HashMap<Integer, List<RosterUser>>();
        DataSource.batchSelect(sql, ids, new DataSource.BatchSelector<Object>() {
            private final Object VAL = new Object();

            @Override
            public Object process(ResultSet rs) throws SQLException {
                int classId = rs.getInt("roster_class_id");
                // The first row for a class creates its list and later rows append to it, so a map
                // key exists only for class ids that produced rows.
                if (!result.containsKey(classId)) {
                    result.put(classId, new ArrayList<RosterUser>());
                }
                result.get(classId).add(new RosterUser(rs));
                return VAL;
            }
        });
        return result;
    }

    /**
     * Shared by the per-class student and instructor lookups; the single parameter binds the class
     * unique id, and no rows gives an empty list, not null.
     */
    private List<RosterUser> selectList(String sql, String classUniqueIdentifier) {
        return DataSource.runSelect(sql, jamfLog, new RsFunction<List<RosterUser>>() {
            @Override
            public List<RosterUser> apply(ResultSet rs) throws SQLException {
                List<RosterUser> users = new ArrayList<RosterUser>();
                while (rs.next())  {
                    users.add(new RosterUser(rs));
                }
                return users;
            }
        }, classUniqueIdentifier);
    }

    @Override
    public Collection<RosterUser> lookupRosterUsersByDepId(int depId) {
        // Also the fallback for criteria searches that have no criteria; no rows gives an empty
        // collection.
        return DataSource.runSelect(SELECT_ROSTER_USER + " WHERE dep_id = ?", jamfLog, new RsFunction<Collection<RosterUser>>() {
            @Override
            public Collection<RosterUser> apply(ResultSet rs) throws SQLException {
                Collection<RosterUser> users = new ArrayList<RosterUser>();
                while (rs.next()) {
                    users.add(new RosterUser(rs));
                }
                return users;
            }
        }, depId);
    }

    @Override
    public boolean updateRosterUser(RosterUser rosterUser) {
        // Returns DataSource.runQuery's boolean; the passcode type is stored through getValue(),
        // so getPasscodeType must be non-null before this is called.
        return DataSource.runQuery(UPDATE_SQL, jamfLog,
                rosterUser.getUserObjectId(),
                rosterUser.getManagedAppleId(),
                rosterUser.getName(),
                rosterUser.getSource(),
                rosterUser.getSourceSystemIdentifier(),
                rosterUser.getUniqueIdentifier(),
                rosterUser.getPasscodeType().getValue(),
                rosterUser.getGrade(),
                rosterUser.getDepId(),
                rosterUser.getId());
    }

    @Override
    public boolean insertRosterUser(final RosterUser rosterUser) {
        // The callback gets the key from runInsert and copies it onto the object only when it is
        // non-null, so after a successful insert the in-memory RosterUser carries its new
        // roster_user_id.
        return DataSource.runInsert(INSERT_SQL, jamfLog, new Function<Integer, Void>() {
            @Override
            public Void apply(Integer input) {
                if (input != null) {
                    rosterUser.setId(input);
                }
                return null;
            }
        },
                rosterUser.getUserObjectId(),
                rosterUser.getManagedAppleId(),
                rosterUser.getName(),
                rosterUser.getSource(),
                rosterUser.getSourceSystemIdentifier(),
                rosterUser.getUniqueIdentifier(),
                rosterUser.getPasscodeType().getValue(),
                rosterUser.getGrade(),
                rosterUser.getDepId());
    }

    @Override
    public void createOrUpdateRosterUserForUser(User user) {
        // A null user does nothing. The checks run in order: a row already linked to this user,
        // then a RosterUser holding an id other than -1, and only otherwise an insert; both update
        // paths first set user_object_id to this user.
        if (user != null) {
            // linked rosterUser was deleted
            if (user.getRosterUser() == null) {
                // When the user no longer holds a RosterUser, every row linked to its id is
                // deleted.
                deleteRosterUserByUser(user.getID());
            } else {
                // record has been previously created, need to update instead of insert
                if (lookupRosterUserFromUser(user) != null) {
                    updateRosterUser(user, user.getRosterUser());
                    // roster user already has an id, so update it
                } else if (user.getRosterUser().getId() != -1) {
                    updateRosterUser(user, user.getRosterUser());
                    // new record
                } else {
                    insertRosterUser(user, user.getRosterUser());
                }
            }
        }
    }

    /**
     * Sets the owning user id before the insert so the stored row links back to the user.
     */
    private void insertRosterUser(User user, RosterUser rosterUser) {
        rosterUser.setUserObjectId(user.getID());
        insertRosterUser(rosterUser);
    }

    private void updateRosterUser(User user, RosterUser rosterUser) {
        rosterUser.setUserObjectId(user.getID());
        updateRosterUser(rosterUser);
    }

    @Override
    public void unlinkRosterFromUser(RosterUser rosterUser) {
        // -1 marks the row as linked to no user; the row stays and is rewritten with all its other
        // current values.
        rosterUser.setUserObjectId(-1);
        updateRosterUser(rosterUser);
    }

    @Override
    public void deleteRosterUserByUser(int id) {
        // Removes every row whose user_object_id is this id, not just the first.
        DataSource.runQuery("DELETE FROM roster_user WHERE user_object_id = ?", jamfLog, id);
    }

    @Override
    public boolean deleteRosterUser(String uniqueIdentifier) {
        return DataSource.runQuery(DELETE_SQL, jamfLog, uniqueIdentifier);
    }

    @Override
    public void deleteRosterUserNotIn(int depId, Set<String> notIn) {
        // Finds identifiers stored for this DEP instance that are absent from notIn, then deletes
        // those rows within this DEP instance only.
        Set<String> ids = RosterRepoUtils.getInstance().selectNotIn(SELECT_ALL_IDS,
                jamfLog, "roster_unique_identifier", depId, notIn);
        // depId goes as a String to fill the dep_id placeholder appended to DELETE_SQL.
        RosterRepoUtils.getInstance().deleteInBatch(DELETE_SQL + " AND dep_id = ?", jamfLog, ids, String.valueOf(depId));
    }

    @Override
    public Collection<RosterUser> lookupRosterUsersByRosterUserCriteria(UserAssistant.UserImportSettings settings) {
        // CollectionUtils.isEmpty treats null and empty alike, so either case returns every roster
        // user of the source DEP instance.
        if (CollectionUtils.isEmpty(settings.getSubsetCriteria())) {
            return RosterUserRepositoryImpl.getInstance().lookupRosterUsersByDepId(settings.getSource().getDeviceEnrollmentProgramInstanceId());
        }

        List<Object> params = new ArrayList<Object>();
        // params starts empty and the builder fills it in placeholder order; its array is then
        // bound to the combined query.
        String sql = buildSelectFromCriteria(SELECT_STAR, settings.getSubsetCriteria(), params, settings.getSource().getDeviceEnrollmentProgramInstanceId());

        return DataSource.runSelect(sql, jamfLog, new RsFunction<Collection<RosterUser>>() {
            @Override
            public Collection<RosterUser> apply(ResultSet rs) throws SQLException {
                Collection<RosterUser> users = new ArrayList<RosterUser>();
                while (rs.next()) {
                    users.add(new RosterUser(rs));
                }
                return users;
            }
        }, params.toArray());
    }

    @Override
    public Collection<String> lookupGradesByAsmDepId(int depId) {
        // Yields each distinct non-null grade of the DEP instance once, in the ORDER BY order; an
        // instance with no graded users gives an empty collection.
        return DataSource.runSelect(SELECT_GRADE_BY_SYNC, jamfLog, new RsFunction<Collection<String>>() {
            @Override
            public Collection<String> apply(ResultSet rs) throws SQLException {
                Collection<String> grades = new ArrayList<String>();
                while (rs.next()) {
                    grades.add(rs.getString("grade"));
                }
                return grades;
            }
        }, depId);
    }

    /**
     * Student and instructor users are selected with the same where clause and combined with a UNION statement.
     */
    @Override
    public String buildSelectFromCriteria(Collection<String> columns, Collection<RosterUserCriteria> rosterCriteria, List<Object> params, int depId) {
        // Both halves append to the same params list in turn, so it ends with each bound criterion
        // value twice, student half first, matching the placeholder order of the UNION text.
        return buildSelectStringFromCriteria(FIND_STUDENT_USERS, columns, rosterCriteria, params, depId) + " UNION " + buildSelectStringFromCriteria(FIND_INSTRUCTOR_USERS, columns, rosterCriteria, params, depId);
    }

    private String buildSelectStringFromCriteria(String baseQuery, Collection<String> columns, Collection<RosterUserCriteria> rosterCriteria, List<Object> params, int depId) {
        // The base query's %s becomes the comma-joined columns, e.g. ["roster_user.*"] gives
        // "SELECT DISTINCT roster_user.* FROM ...".
        StringBuilder whereString = new StringBuilder(String.format(baseQuery, StringUtils.join(columns.toArray(), ",")));

        whereString.append(" WHERE roster_user.dep_id = ");
        // depId is an int written straight into the text, so it adds no bind value to params.
        whereString.append(depId);
        // Wrap criteria strings in parens since we are using OR blocks
        whereString.append(" AND (");
        int index = 0;
        // Example: GRADE "5", then CLASS "12" whose andOr prints as OR, with depId 3, gives "WHERE
        // roster_user.dep_id = 3 AND ( roster_user.roster_grade = ?  OR class.roster_class_id = ?
        // )" and adds "5", "12" to params.
        for (RosterUserCriteria rosterUserCriteria : rosterCriteria) {
            // The joiner is written only from the second criterion on, so the first criterion's
            // andOr is never emitted. The counter advances on every criterion. A missing
            // joiner after the first would leave two conditions with nothing between them.
            if (index++ > 0 && rosterUserCriteria.getAndOr() != null)
                whereString.append(" " + rosterUserCriteria.getAndOr());

            // Each field that binds a value writes exactly one ? and adds one params entry,
            // keeping the text and the values aligned.
            if (rosterUserCriteria.getField() == RosterUserCriteria.RosterUserField.CLASS) {
                whereString.append(" class.roster_class_id = ? ");
                params.add(rosterUserCriteria.getValue());
            } else if (rosterUserCriteria.getField() == RosterUserCriteria.RosterUserField.COURSE) {
                whereString.append(" course.roster_course_id = ? ");
                params.add(rosterUserCriteria.getValue());
            } else if (rosterUserCriteria.getField() == RosterUserCriteria.RosterUserField.GRADE) {
                whereString.append(" roster_user.roster_grade = ? ");
                params.add(rosterUserCriteria.getValue());
            } else if (rosterUserCriteria.getField() == RosterUserCriteria.RosterUserField.MANAGED_ID) {
                // Only the exact string "true" selects users with a non-empty managed Apple ID;
                // any other value selects empty ones, and neither branch adds a bind value.
                if (rosterUserCriteria.getValue().equals("true")) {
                    whereString.append(" roster_user.roster_managed_apple_id <> '' ");
                } else {
                    whereString.append(" roster_user.roster_managed_apple_id = '' ");
                }
            }
        }
        // Closes the paren opened after the dep_id test, so criteria joined by OR cannot reach
        // rows outside the DEP filter.
        whereString.append(")");
        return whereString.toString();
    }

    @Override
    public boolean deleteRosterUsersForDepId(int depId) {
        // Removes every roster user of the DEP instance, whether or not it is linked to a user.
        return DataSource.runQuery(DELETE_FOR_DEP_SQL, jamfLog, depId);
    }
}
