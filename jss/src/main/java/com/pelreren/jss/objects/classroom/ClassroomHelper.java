/*
 * Stores classrooms and their links to students, instructors, user groups, mobile device groups,
 * meeting times and Apple TVs in the database, and serves them from a static in-memory cache.
 * Writes go through create, update and delete: each rewrites every child table for the classroom
 * and then notifies the education profile monitor. refresh reloads the whole table into three
 * static collections that the cached lookups read, so it must run before any of them. Other
 * methods query the database directly to find which classrooms a user, group or device belongs to,
 * and which devices belong to a classroom. A further group records app lock, URL lock and eyes-up
 * assignments per device, clearing earlier assignments and queued commands before writing new
 * ones.
 */
package com.pelreren.jss.objects.classroom;

import com.google.common.base.Function;
import com.pelreren.jss.client.communication.focus.CasperFocusCommandFactoryImpl;
import com.pelreren.jss.client.communication.focus.CasperFocusCommandSet;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.mdm.ipcu.payloads.webcontent.WhitelistedBookmark;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Supplies the create, read, update and delete overrides that CRUDHelper calls. Its own refresh
 * fills the local static caches and then calls super.refresh. Nearly every method opens its own
 * statement and closes it in a finally block, so no JDBC object outlives a call.
 */
public class ClassroomHelper extends CRUDHelper<Classroom> {
    /**
     * Used as the app identifier of the app lock that queueUrlLockAndWriteAssignmentRecords
     * writes. A URL lock is therefore stored as an app lock on this bundle plus one
     * url_lock_assignments row per device.
     */
    public static final String SAFARI_FOR_IOS_BUNDLE_ID = "com.apple.mobilesafari";
    private static final Logger jamfLog = Logger.getLogger(ClassroomHelper.class);
    /**
     * Ends in a space so callers can append a WHERE or ORDER BY clause directly;
     * selectClassroomForRosterClass appends "WHERE" with no leading space and relies on it. Every
     * Classroom(ResultSet) built in this class reads a row of this query.
     */
    private static final String SELECT_CLASSROOM = "SELECT classroom_id, display_name, mobile_device_group_id, roster_class_id, beacon_id FROM classrooms ";
    /**
     * Per-classroom link queries, each bound with one classroom id; lookupDetails(Classroom) runs
     * them one after another.
     */
    private static final String SELECT_STUDENT_IDS = "SELECT user_object_id FROM classroom_student_jss_user WHERE classroom_id = ?";
    private static final String SELECT_INSTRUCTOR_IDS = "SELECT user_object_id FROM classroom_instructor_jss_user WHERE classroom_id = ?";
    private static final String SELECT_MOBILE_DEVICE_GROUP_IDS = "SELECT mobile_device_group_id FROM classroom_mobile_device_group WHERE classroom_id = ?";
    private static final String SELECT_INSTRUCTOR_GROUP_IDS = "SELECT group_id FROM classroom_instructor_user_group WHERE classroom_id = ?";
    private static final String SELECT_STUDENT_GROUP_IDS = "SELECT group_id FROM classroom_student_user_group WHERE classroom_id = ?";
    /**
     * Whole-table versions that also return classroom_id, so lookupDetails(Map) can attach every
     * row to its cached classroom with one query per table instead of one query per classroom.
     */
    private static final String SELECT_ALL_STUDENT_IDS = "SELECT user_object_id,classroom_id FROM classroom_student_jss_user";
    private static final String SELECT_ALL_INSTRUCTOR_IDS = "SELECT user_object_id,classroom_id FROM classroom_instructor_jss_user";
    private static final String SELECT_ALL_MOBILE_DEVICE_GROUP_IDS = "SELECT mobile_device_group_id,classroom_id FROM classroom_mobile_device_group";
    private static final String SELECT_ALL_INSTRUCTOR_GROUP_IDS = "SELECT group_id,classroom_id FROM classroom_instructor_user_group";
    private static final String SELECT_ALL_STUDENT_GROUP_IDS = "SELECT group_id,classroom_id FROM classroom_student_user_group";
    private static final String SELECT_ALL_APPLE_TV_IDS = "SELECT apple_tv_id,classroom_id FROM classroom_apple_tvs";
    private static final String SELECT_ALL_CLASSROOM_MEETING_TIMES = "SELECT * FROM classroom_meeting_times";
    /**
     * update clears a classroom's rows in these five link tables with the REMOVE_ALL_* deletes,
     * then re-inserts them with these ADD_* inserts.
     */
    private static final String ADD_INSTRUCTOR_SQL = "INSERT INTO classroom_instructor_jss_user (classroom_id, user_object_id) VALUES (?,?)";
    private static final String ADD_STUDENT_SQL = "INSERT INTO classroom_student_jss_user (classroom_id, user_object_id) VALUES (?,?)";
    private static final String ADD_MOBILE_DEVICE_GROUP_SQL = "INSERT INTO classroom_mobile_device_group (classroom_id, mobile_device_group_id) VALUES (?,?)";
    private static final String ADD_TEACHER_USER_GROUP_SQL = "INSERT INTO classroom_instructor_user_group (classroom_id, group_id) VALUES (?,?)";
    private static final String ADD_STUDENT_USER_GROUP_SQL = "INSERT INTO classroom_student_user_group (classroom_id, group_id) VALUES (?,?)";
    private static final String REMOVE_ALL_INSTRUCTOR_SQL = "DELETE FROM classroom_instructor_jss_user WHERE classroom_id = ?";
    private static final String REMOVE_ALL_STUDENT_SQL = "DELETE FROM classroom_student_jss_user WHERE classroom_id = ?";
    private static final String REMOVE_ALL_MOBILE_DEVICE_GROUP_SQL = "DELETE FROM classroom_mobile_device_group WHERE classroom_id = ?";
    private static final String REMOVE_ALL_INSTRUCTOR_GROUP_SQL = "DELETE FROM classroom_instructor_user_group WHERE classroom_id = ?";
    private static final String REMOVE_ALL_STUDENT_GROUP_SQL = "DELETE FROM classroom_student_user_group WHERE classroom_id = ?";
    /**
     * These deletes are keyed by the linked object rather than the classroom, and remove a user or
     * mobile device group from every classroom at once.
     */
    private static final String REMOVE_INSTRUCTOR_FROM_ALL_SQL = "DELETE FROM classroom_instructor_jss_user WHERE user_object_id = ?";
    private static final String REMOVE_STUDENT_FROM_ALL_SQL = "DELETE FROM classroom_student_jss_user WHERE user_object_id = ?";
    private static final String REMOVE_MOBILE_DEVICE_GROUP_SQL = "DELETE FROM classroom_mobile_device_group WHERE mobile_device_group_id = ?";
    /**
     * Both halves of the UNION take the same user id: once for direct instructor rows and once for
     * memberships in instructor user groups. UNION drops classroom ids found both ways, and
     * selectClassroomsForTeacher binds the id twice for this reason.
     */
    private static final String SELECT_CLASSIDS_FOR_TEACHER = "(SELECT classroom_id FROM classroom_instructor_jss_user WHERE user_object_id = ?)" +
            " UNION (SELECT classroom_id FROM classroom_instructor_user_group ciug" +
            " LEFT JOIN user_object_group_memberships ugm ON ciug.group_id = ugm.user_group_id" +
            " WHERE ugm.user_id = ?)";
    private static final String SELECT_CLASSIDS_FOR_STUDENT = "(SELECT classroom_id FROM classroom_student_jss_user WHERE user_object_id = ?)" +
            " UNION (SELECT classroom_id FROM classroom_student_user_group csug" +
            " LEFT JOIN user_object_group_memberships ugm ON csug.group_id = ugm.user_group_id" +
            " WHERE ugm.user_id = ?)";
    private static final String SELECT_CLASSIDS_FOR_GROUP = "SELECT classroom_id FROM classroom_mobile_device_group WHERE mobile_device_group_id = ?";
    /**
     * Takes the user group id twice, once for the instructor side and once for the student side.
     */
    private static final String SELECT_CLASSIDS_FOR_USER_GROUP = "(SELECT classroom_id FROM classroom_instructor_user_group WHERE group_id = ?)" +
            "UNION (SELECT classroom_id FROM classroom_student_user_group WHERE group_id = ?)";
    /**
     * The per-class device queries return distinct device object ids for one classroom, reached
     * through direct users, user group memberships or mobile device group memberships. The mobile
     * device group paths keep only devices with is_device_multiuser = 0; devices with value 1 come
     * from the shared-device queries instead.
     */
    private static final String SELECT_ALL_STUDENT_DEVICE_FOR_CLASS_SQL_BY_USER = "SELECT DISTINCT(uo.object_id) AS mobile_device_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_student_jss_user cs ON c.classroom_id = cs.classroom_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = cs.user_object_id " +
            "  AND uo.object_type = 21 " +
            " WHERE c.classroom_id = ?";
    private static final String SELECT_ALL_STUDENT_DEVICE_FOR_CLASS_SQL_BY_USER_GROUP = "SELECT DISTINCT(uo.object_id) AS mobile_device_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_student_user_group csug ON c.classroom_id = csug.classroom_id " +
            " INNER JOIN user_object_group_memberships ugm ON csug.group_id = ugm.user_group_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = ugm.user_id " +
            " AND uo.object_type = 21 " +
            " WHERE c.classroom_id = ?";
    private static final String SELECT_ALL_STUDENT_DEVICE_FOR_CLASS_SQL_BY_MOBILE_DEVICE_GROUP = "SELECT DISTINCT(uo.object_id) AS mobile_device_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_mobile_device_group cdg ON c.classroom_id = cdg.classroom_id " +
            " INNER JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cdg.mobile_device_group_id " +
            " INNER JOIN mobile_devices m ON gm.mobile_device_id = m.mobile_device_id AND m.is_device_multiuser = 0 " +
            " INNER JOIN user_objects uo ON uo.object_id = m.mobile_device_id " +
            " AND uo.object_type = 21 " +
            " WHERE c.classroom_id = ?";
    private static final String SELECT_ALL_TEACHER_DEVICE_FOR_CLASS_SQL_BY_USER = "SELECT DISTINCT(uo.object_id) AS mobile_device_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_instructor_jss_user ci ON c.classroom_id = ci.classroom_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = ci.user_object_id " +
            " AND uo.object_type = 21 " +
            " WHERE c.classroom_id = ?";
    private static final String SELECT_ALL_TEACHER_DEVICE_FOR_CLASS_SQL_BY_USER_GROUP = "SELECT DISTINCT(uo.object_id) AS mobile_device_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_instructor_user_group ciug ON c.classroom_id = ciug.classroom_id " +
            " INNER JOIN user_object_group_memberships ugm ON ciug.group_id = ugm.user_group_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = ugm.user_id " +
            " AND uo.object_type = 21 " +
            " WHERE c.classroom_id = ?";
    private static final String SELECT_ALL_SHARED_DEVICE_FOR_CLASS_SQL = "SELECT DISTINCT(m.mobile_device_id) AS mobile_device_id" +
            " FROM classroom_mobile_device_group cdg " +
            " LEFT JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cdg.mobile_device_group_id " +
            " INNER JOIN mobile_devices m ON gm.mobile_device_id = m.mobile_device_id" +
            " WHERE cdg.classroom_id = ? " +
            " AND m.is_device_multiuser = 1";
    /**
     * Same joins as the per-class queries but over all classrooms. Each row also carries its
     * classroom_id, so the caller can group the devices by class.
     */
    private static final String SELECT_ALL_STUDENT_DEVICE_SQL_BY_USER = "SELECT DISTINCT(uo.object_id) AS mobile_device_id, c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_student_jss_user cs ON c.classroom_id = cs.classroom_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = cs.user_object_id " +
            " AND uo.object_type = 21";
    private static final String SELECT_ALL_STUDENT_DEVICE_SQL_BY_USER_GROUP = "SELECT DISTINCT(uo.object_id) AS mobile_device_id, c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_student_user_group csug ON c.classroom_id = csug.classroom_id " +
            " INNER JOIN user_object_group_memberships ugm ON csug.group_id = ugm.user_group_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = ugm.user_id " +
            " AND uo.object_type = 21";
    private static final String SELECT_ALL_STUDENT_DEVICE_SQL_BY_MOBILE_DEVICE_GROUP = "SELECT DISTINCT(uo.object_id) AS mobile_device_id, c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_mobile_device_group cdg ON c.classroom_id = cdg.classroom_id " +
            " INNER JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cdg.mobile_device_group_id " +
            " INNER JOIN mobile_devices m ON gm.mobile_device_id = m.mobile_device_id AND m.is_device_multiuser = 0 " +
            " INNER JOIN user_objects uo ON uo.object_id = m.mobile_device_id " +
            " AND uo.object_type = 21";
    private static final String SELECT_ALL_TEACHER_DEVICE_SQL_BY_USER = "SELECT DISTINCT(uo.object_id) AS mobile_device_id, c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_instructor_jss_user ci ON c.classroom_id = ci.classroom_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = ci.user_object_id " +
            " AND uo.object_type = 21";
    private static final String SELECT_ALL_TEACHER_DEVICE_SQL_BY_USER_GROUP = "SELECT DISTINCT(uo.object_id) AS mobile_device_id, c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_instructor_user_group ciug ON c.classroom_id = ciug.classroom_id " +
            " INNER JOIN user_object_group_memberships ugm ON ciug.group_id = ugm.user_group_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = ugm.user_id " +
            " AND uo.object_type = 21";
    private static final String SELECT_ALL_SHARED_DEVICE_SQL = "SELECT DISTINCT(m.mobile_device_id) AS mobile_device_id, cdg.classroom_id AS classroom_id" +
            " FROM classroom_mobile_device_group cdg " +
            " INNER JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cdg.mobile_device_group_id" +
            " INNER JOIN mobile_devices m ON gm.mobile_device_id = m.mobile_device_id" +
            " WHERE m.is_device_multiuser = 1";
    /**
     * Reverse lookups: given a device object id, each query returns the classrooms the device
     * reaches through one path. A classroom can come back from more than one path, so callers
     * collect the results into a set.
     */
    private static final String SELECT_CLASSIDS_FOR_STUDENT_DEVICE_SQL_BY_USER = "SELECT c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_student_jss_user cs ON c.classroom_id = cs.classroom_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = cs.user_object_id " +
            " AND uo.object_type = 21" +
            " AND uo.object_id = ?";
    private static final String SELECT_CLASSIDS_FOR_STUDENT_DEVICE_SQL_BY_USER_GROUP = "SELECT c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_student_user_group csug ON c.classroom_id = csug.classroom_id " +
            " INNER JOIN user_object_group_memberships ugm ON csug.group_id = ugm.user_group_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = ugm.user_id " +
            " AND uo.object_type = 21" +
            " AND uo.object_id = ?";
    private static final String SELECT_CLASSIDS_FOR_STUDENT_DEVICE_SQL_BY_MOBILE_DEVICE_GROUP = "SELECT c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_mobile_device_group cdg ON c.classroom_id = cdg.classroom_id " +
            " INNER JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cdg.mobile_device_group_id " +
            " INNER JOIN mobile_devices m ON gm.mobile_device_id = m.mobile_device_id AND m.is_device_multiuser = 0 " +
            " INNER JOIN user_objects uo ON uo.object_id = m.mobile_device_id " +
            " AND uo.object_type = 21" +
            " AND uo.object_id = ?";
    private static final String SELECT_CLASSIDS_FOR_TEACHER_DEVICE_SQL_BY_USER = "SELECT c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_instructor_jss_user ci ON c.classroom_id = ci.classroom_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = ci.user_object_id " +
            " AND uo.object_type = 21" +
            " AND uo.object_id = ?";
    private static final String SELECT_CLASSIDS_FOR_TEACHER_DEVICE_SQL_BY_USER_GROUP = "SELECT c.classroom_id " +
            " FROM classrooms c " +
            " INNER JOIN classroom_instructor_user_group ciug ON c.classroom_id = ciug.classroom_id " +
            " INNER JOIN user_object_group_memberships ugm ON ciug.group_id = ugm.user_group_id " +
            " INNER JOIN user_objects uo ON uo.user_object_id = ugm.user_id " +
            " AND uo.object_type = 21" +
            " AND uo.object_id = ?";
    private static final String SELECT_CLASSIDS_FOR_SHARED_DEVICE_SQL = "SELECT cdg.classroom_id AS classroom_id " +
            " FROM classroom_mobile_device_group cdg " +
            " LEFT JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cdg.mobile_device_group_id" +
            " INNER JOIN mobile_devices m ON gm.mobile_device_id = m.mobile_device_id" +
            " WHERE m.is_device_multiuser = 1" +
            " AND m.mobile_device_id = ?";
    /**
     * Unlinks classrooms from every roster class with the given dep_id by setting roster_class_id
     * to -1, the same value removeDeletedRosterClasses writes for dangling links.
     */
    private static final String UPDATE_ROSTER_CLASS_FOR_UNLINK_SQL = "UPDATE classrooms c" +
            " INNER JOIN roster_class rc ON rc.roster_class_id = c.roster_class_id" +
            " SET c.roster_class_id=-1 WHERE rc.dep_id = ?";
    private static final String SELECT_BEACON_ID = "SELECT beacon_id FROM classrooms WHERE classroom_id = ?";

    /**
     * Picks the lowest positive beacon id not in use. Trace with beacon ids {1,2,3,5}: MIN is 1,
     * so the inner query keeps each t whose t+1 is missing (3 and 5) and returns the smaller plus
     * one, 4. With {2,3}, MIN is above 1, so the result is 1. A column that is empty or all null
     * also gives 1.
     */
    private static final String UPDATE_BEACON_ID_FANCY = "" +
            "UPDATE classrooms c, (" +
            "SELECT CASE WHEN MIN(beacon_id) IS NULL OR MIN(beacon_id)>1 THEN " +
            "    1 " +
            "ELSE " +
            "    (SELECT MIN(t.beacon_id)+1 " +
            "    FROM classrooms t " +
            "    WHERE NOT EXISTS (SELECT NULL FROM classrooms n WHERE n.beacon_id=t.beacon_id+1)) " +
            "END AS beacon_id FROM classrooms c2) beacon " +
            "SET c.beacon_id = beacon.beacon_id " +
            "WHERE c.classroom_id = ?";

    /**
     * Applies to classroom ids up to 65535, whose beacon id simply equals the classroom id.
     */
    private static final String UPDATE_BEACON_ID_TO_CLASS_ID = "UPDATE classrooms SET beacon_id = classroom_id WHERE classroom_id = ?";

    /**
     * These fields are static, so every instance shares them. refresh replaces all three with
     * freshly built collections instead of changing them in place. They stay null until refresh
     * first runs, and the cached lookups dereference them without checking.
     */
    private static List<Classroom> classrooms = null;
    private static Map<Integer, Classroom> classroomsByID = null;
    /**
     * Keys are lower-cased display names. When two classrooms share a name ignoring case, the one
     * read later in display_name order takes the entry.
     */
    private static Map<String, Classroom> classroomsByName = null;

    /**
     * Created eagerly and returned by getInstance. The public constructor still allows other
     * instances, and those see the same static caches.
     */
    private static ClassroomHelper instance = new ClassroomHelper();

    public static ClassroomHelper getInstance() {
        return instance;
    }

    public ClassroomHelper() {
        super(new Classroom());
    }

    /**
     * Told about a classroom only after an update or delete has fully succeeded; it is not called
     * when any write step fails.
     */
    protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();

    @Override
    protected boolean create(Classroom classroom) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = "INSERT INTO classrooms () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            classroom.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!update(classroom)) { // store the details
                return false;
            }
            updateBeaconId(classroom);
        } catch (Exception e) {
            jamfLog.error(e, e);
            // Returns false when the insert or update threw, so callers can detect a failed create.
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Assigns the beacon id in the database, then reads it back into the object. Example: id 70000
     * takes the lowest free id from UPDATE_BEACON_ID_FANCY, while id 42 gets beacon id 42. If the
     * read finds no row, the object's beacon id is set to null.
     */
    public void updateBeaconId(Classroom classroom) {
        // Classroom ids that don't fit in 16 bits get the lowest free beacon id; smaller ids are used as the beacon id directly
        if (classroom.getID() > 65535) {
            DataSource.runQuery(UPDATE_BEACON_ID_FANCY, jamfLog, classroom.getID());
        } else {
            DataSource.runQuery(UPDATE_BEACON_ID_TO_CLASS_ID, jamfLog, classroom.getID());
        }

        Integer beaconId = DataSource.runSelect(
                SELECT_BEACON_ID,
                jamfLog,
                new RsFunction<Integer>() {
                    @Override
                    public Integer apply(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getInt("beacon_id");
                        }
                        return null;
                    }
                },
                classroom.getID());
        classroom.setBeaconId(beaconId);
    }

    @Override
    protected Classroom read(int id) {
        Classroom classroom = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID = SELECT_CLASSROOM
                    + " WHERE classroom_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                classroom = new Classroom(rs);
            }

            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        lookupDetails(classroom);
        return classroom;
    }

    /**
     * Fills one classroom's meeting times, Apple TV ids, users, user groups and mobile device
     * groups using seven sequential queries. ps and rs are reused, so each pair is closed before
     * the next prepare, and the finally block closes only the last pair. An exception skips the
     * remaining queries, leaving the classroom partly filled, and is only logged.
     */
    private void lookupDetails(Classroom cr) {
        if (cr != null) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                String sqlString = "SELECT * FROM classroom_meeting_times WHERE classroom_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                ps.setInt(1, cr.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    cr.getMeetingTimes().add(new Classroom.MeetingTime(rs));
                }
                DataSource.closeResultSet(ps, rs);

                sqlString = "SELECT * FROM classroom_apple_tvs WHERE classroom_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                ps.setInt(1, cr.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    cr.addAppleTVIDs(rs.getInt("apple_tv_id"));
                }
                DataSource.closeResultSet(ps, rs);

                sqlString = SELECT_STUDENT_IDS;
                ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                ps.setInt(1, cr.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    cr.addUserIdToStudents(rs.getInt("user_object_id"));
                }
                DataSource.closeResultSet(ps, rs);

                sqlString = SELECT_INSTRUCTOR_IDS;
                ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                ps.setInt(1, cr.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    cr.addUserIdToInstructors(rs.getInt("user_object_id"));
                }
                DataSource.closeResultSet(ps, rs);

                sqlString = SELECT_INSTRUCTOR_GROUP_IDS;
                ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                ps.setInt(1, cr.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    cr.getInstructorJssUserGroupIds().add(rs.getInt("group_id"));
                }
                DataSource.closeResultSet(ps, rs);

                sqlString = SELECT_STUDENT_GROUP_IDS;
                ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                ps.setInt(1, cr.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    cr.getStudentJssUserGroupIds().add(rs.getInt("group_id"));
                }
                DataSource.closeResultSet(ps, rs);

                sqlString = SELECT_MOBILE_DEVICE_GROUP_IDS;
                ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                ps.setInt(1, cr.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    cr.getMobileDeviceGroupIds().add(rs.getInt("mobile_device_group_id"));
                }
                DataSource.closeResultSet(ps, rs);

            } catch (Exception e) {
                jamfLog.error(e, e);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }
    }

    /**
     * Bulk counterpart of lookupDetails(Classroom), used by refresh. It runs seven whole-table
     * selects and attaches each row to the classroom with the row's classroom_id. A row whose
     * classroom is not in the map, such as one inserted after the classroom query ran, is skipped.
     */
    private void lookupDetails(final Map<Integer, Classroom> classrooms) {
        DataSource.runSelect(
                SELECT_ALL_CLASSROOM_MEETING_TIMES,
                jamfLog,
                new RsFunction<Void>() {
                    @Override
                    public Void apply(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            Classroom cr = classrooms.get(rs.getInt("classroom_id"));
                            if (cr != null) {
                                cr.getMeetingTimes().add(new Classroom.MeetingTime(rs));
                            }
                        }
                        return null;
                    }
                });

        DataSource.runSelect(
                SELECT_ALL_APPLE_TV_IDS,
                jamfLog,
                new RsFunction<Void>() {
                    @Override
                    public Void apply(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            Classroom cr = classrooms.get(rs.getInt("classroom_id"));
                            if (cr != null) {
                                cr.addAppleTVIDs(rs.getInt("apple_tv_id"));
                            }
                        }
                        return null;
                    }
                });

        DataSource.runSelect(
                SELECT_ALL_STUDENT_IDS,
                jamfLog,
                new RsFunction<Void>() {
                    @Override
                    public Void apply(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            Classroom cr = classrooms.get(rs.getInt("classroom_id"));
                            if (cr != null) {
                                cr.addUserIdToStudents(rs.getInt("user_object_id"));
                            }
                        }
                        return null;
                    }
                });

        DataSource.runSelect(
                SELECT_ALL_INSTRUCTOR_IDS,
                jamfLog,
                new RsFunction<Void>() {
                    @Override
                    public Void apply(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            Classroom cr = classrooms.get(rs.getInt("classroom_id"));
                            if (cr != null) {
                                cr.addUserIdToInstructors(rs.getInt("user_object_id"));
                            }
                        }
                        return null;
                    }
                });

        DataSource.runSelect(
                SELECT_ALL_INSTRUCTOR_GROUP_IDS,
                jamfLog,
                new RsFunction<Void>() {
                    @Override
                    public Void apply(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            Classroom cr = classrooms.get(rs.getInt("classroom_id"));
                            if (cr != null) {
                                cr.getInstructorJssUserGroupIds().add(rs.getInt("group_id"));
                            }
                        }
                        return null;
                    }
                });

        DataSource.runSelect(
                SELECT_ALL_STUDENT_GROUP_IDS,
                jamfLog,
                new RsFunction<Void>() {
                    @Override
                    public Void apply(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            Classroom cr = classrooms.get(rs.getInt("classroom_id"));
                            if (cr != null) {
                                cr.getStudentJssUserGroupIds().add(rs.getInt("group_id"));
                            }
                        }
                        return null;
                    }
                });

        DataSource.runSelect(
                SELECT_ALL_MOBILE_DEVICE_GROUP_IDS,
                jamfLog,
                new RsFunction<Void>() {
                    @Override
                    public Void apply(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            Classroom cr = classrooms.get(rs.getInt("classroom_id"));
                            if (cr != null) {
                                cr.getMobileDeviceGroupIds().add(rs.getInt("mobile_device_group_id"));
                            }
                        }
                        return null;
                    }
                });

    }

    @Override
    protected boolean update(Classroom classroom) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_UPDATE = "UPDATE classrooms SET display_name=?, setting=?, roster_class_id=?, beacon_id = ? WHERE classroom_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // A null name is replaced on the object itself before binding, so display_name is
            // never written as null.
            if (classroom.getName() == null) classroom.setName("");
            ps.setString(1, classroom.getName());
            // The setting column holds the classroom's payload bytes; getProfileContents reads
            // them back.
            byte[] xml = classroom.getPayloadContent();
            ps.setBytes(2, xml);
            ps.setInt(3, classroom.getRosterClassId());
            // Bound with setObject because the beacon id is an object that updateBeaconId can set
            // to null.
            ps.setObject(4, classroom.getBeaconId());
            ps.setInt(5, classroom.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // Must come before the inserts below; without it the re-inserted link rows would sit
        // beside the old ones.
        deleteAssets(classroom);
        // Runs before the inserts so that only the filtered id lists are written.
        correctSiteAssociations(classroom);

        if (!classroom.getMeetingTimes().isEmpty()) {
            try {
                String sqlString = "INSERT INTO classroom_meeting_times (classroom_id, days, start_time, end_time) VALUES(?,?,?,?)";
                ps = DataSource.prepareStatementForExecute(sqlString);
                // One prepared statement is reused, and each addBatch records the four values just
                // set, so all meeting times go to the database in a single batch.
                for (Classroom.MeetingTime mt : classroom.getMeetingTimes()) {
                    ps.setInt(1, classroom.getID());
                    ps.setInt(2, mt.getDaysBitMap());
                    ps.setInt(3, mt.getStartTimeInMinutes());
                    ps.setInt(4, mt.getEndTimeInMinutes());
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception e) {
                jamfLog.error("Adding meeting times: ", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }

        if (!classroom.getAppleTVIDs().isEmpty()) {
            try {
                String sqlString = "INSERT INTO classroom_apple_tvs (classroom_id, apple_tv_id) VALUES(?,?)";
                ps = DataSource.prepareStatementForExecute(sqlString);
                for (int id : classroom.getAppleTVIDs()) {
                    ps.setInt(1, classroom.getID());
                    ps.setInt(2, id);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception e) {
                jamfLog.error("Adding apple tvs: ", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }

        if (!classroom.getStudentJssUserIds().isEmpty()) {
            try {
                String sqlString = ADD_STUDENT_SQL;
                ps = DataSource.prepareStatementForExecute(sqlString);
                for (int id : classroom.getStudentJssUserIds()) {
                    ps.setInt(1, classroom.getID());
                    ps.setInt(2, id);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception e) {
                jamfLog.error("Adding students: ", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        if (!classroom.getInstructorJssUserIds().isEmpty()) {
            try {
                String sqlString = ADD_INSTRUCTOR_SQL;
                ps = DataSource.prepareStatementForExecute(sqlString);
                for (int id : classroom.getInstructorJssUserIds()) {
                    ps.setInt(1, classroom.getID());
                    ps.setInt(2, id);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception e) {
                jamfLog.error("Adding instructors: ", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        if (!classroom.getMobileDeviceGroupIds().isEmpty()) {
            try {
                String sqlString = ADD_MOBILE_DEVICE_GROUP_SQL;
                ps = DataSource.prepareStatementForExecute(sqlString);
                for (int id : classroom.getMobileDeviceGroupIds()) {
                    ps.setInt(1, classroom.getID());
                    ps.setInt(2, id);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception e) {
                jamfLog.error("Adding mobile device groups: ", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        if (!classroom.getInstructorJssUserGroupIds().isEmpty()) {
            try {
                String sqlString = ADD_TEACHER_USER_GROUP_SQL;
                ps = DataSource.prepareStatementForExecute(sqlString);
                for (int id : classroom.getInstructorJssUserGroupIds()) {
                    ps.setInt(1, classroom.getID());
                    ps.setInt(2, id);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception e) {
                jamfLog.error("Adding teacher user groups: ", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        if (!classroom.getStudentJssUserGroupIds().isEmpty()) {
            try {
                String sqlString = ADD_STUDENT_USER_GROUP_SQL;
                ps = DataSource.prepareStatementForExecute(sqlString);
                for (int id : classroom.getStudentJssUserGroupIds()) {
                    ps.setInt(1, classroom.getID());
                    ps.setInt(2, id);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception e) {
                jamfLog.error("Adding student user groups: ", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        educationProfileMonitor.updateClassroom(classroom);
        return true;
    }

    /**
     * Clears all seven child tables for the classroom but leaves the row in classrooms. Each
     * delete runs separately through executeDelete, which logs a failure and carries on, so one
     * failed delete does not stop the others.
     */
    private void deleteAssets(Classroom classroom) {
        executeDelete("DELETE FROM classroom_meeting_times WHERE classroom_id=?", classroom.getID());
        executeDelete("DELETE FROM classroom_apple_tvs WHERE classroom_id=?", classroom.getID());
        executeDelete(REMOVE_ALL_STUDENT_SQL, classroom.getID());
        executeDelete(REMOVE_ALL_INSTRUCTOR_SQL, classroom.getID());
        executeDelete(REMOVE_ALL_MOBILE_DEVICE_GROUP_SQL, classroom.getID());
        executeDelete(REMOVE_ALL_INSTRUCTOR_GROUP_SQL, classroom.getID());
        executeDelete(REMOVE_ALL_STUDENT_GROUP_SQL, classroom.getID());
    }

    /**
     * Drops only the direct student links; student user group links remain, and the cache is not
     * refreshed.
     */
    public void deleteAllStudentsForClass(Classroom classroom){
        executeDelete(REMOVE_ALL_STUDENT_SQL, classroom.getID());
    }

    public void deleteAllTeachersForClass(Classroom classroom){
        executeDelete(REMOVE_ALL_INSTRUCTOR_SQL, classroom.getID());
    }

    /**
     * Returns the ids of classrooms where the user is a student, directly or through a student
     * user group membership. The answer comes from the database, not the cache.
     */
    public Set<Integer> selectClassroomsForStudent(int userId) {
        return selectIds(SELECT_CLASSIDS_FOR_STUDENT, "classroom_id", userId, userId);
    }
    public Set<Integer> selectClassroomsForTeacher(int userId) {
        return selectIds(SELECT_CLASSIDS_FOR_TEACHER, "classroom_id", userId, userId);
    }
    public Set<Integer> selectClassroomsForMobileDeviceGroup(int groupId) {
        return selectIds(SELECT_CLASSIDS_FOR_GROUP, "classroom_id", groupId);
    }
    public Set<Integer> selectClassroomsForUserGroup(int userGroupId) {
        return selectIds(SELECT_CLASSIDS_FOR_USER_GROUP, "classroom_id", userGroupId, userGroupId);
    }

    /**
     * Binds the given ids to placeholders 1 to n in order and collects the named column into a
     * set, skipping nulls. For SELECT_CLASSIDS_FOR_TEACHER with user 7, both placeholders get 7.
     * On an SQL failure it logs and returns whatever it has gathered so far, possibly an empty
     * set.
     */
    private Set<Integer> selectIds(String sql, String columnName, int... ids) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<Integer> classroomIds = new HashSet<>();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            int i = 1;
            for (int id : ids) {
                ps.setInt(i++, id);
            }
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                if (rs.getObject(columnName) != null) {
                    classroomIds.add(rs.getInt(columnName));
                }
            }
        } catch (SQLException e) {
            jamfLog.error(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return classroomIds;
    }

    /**
     * Groups a two-column result into a map from each key to its set of values, creating each set
     * the first time its key appears. Rows (classroom 5, device 10), (5, 11) and (6, 10) give
     * {5=[10, 11], 6=[10]}. Rows with a null in either column are skipped, and a failure returns
     * the partial map.
     */
    private Map<Integer,Set<Integer>> selectIdMap (String sql, String keyColumnName, String valueColumnName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<Integer,Set<Integer>> retMap = new HashMap<>();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                if (rs.getObject(keyColumnName) != null && rs.getObject(valueColumnName) != null) {

                    int key = rs.getInt(keyColumnName);
                    int value = rs.getInt(valueColumnName);
                    if (!retMap.containsKey(key)) {
                        retMap.put(key, new HashSet<Integer>());
                    }
                    retMap.get(key).add(value);
                }
            }
        } catch (SQLException e) {
            jamfLog.error(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return retMap;
    }

    /**
     * Finds the classroom linked to a roster class in the database and loads its details. Only the
     * first matching row is used, and null is returned when nothing matches.
     */
    public Classroom selectClassroomForRosterClass(RosterClass rosterClass) {
        Classroom classroom = DataSource.runSelect(SELECT_CLASSROOM + "WHERE roster_class_id = ?",
                jamfLog,
                new RsFunction<Classroom>() {
                    @Override
                    public Classroom apply(ResultSet rs) throws SQLException {
                        Classroom classroom = null;
                        if (rs.next()) {
                            classroom = new Classroom(rs);
                        }
                        return classroom;
                    }
                },
                rosterClass.getId());

        if (classroom != null) { lookupDetails(classroom); }

        return classroom;
    }

    @Override
    protected boolean delete(Classroom classroom) {
        deleteAssets(classroom);
        DeployableObject.deleteObjectFromScope(classroom);
        PreparedStatement ps = null;
        try {
            String sqlString = "DELETE FROM classrooms WHERE classroom_id=?";
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, classroom.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        educationProfileMonitor.deleteClassroom(classroom);
        return true;
    }

    /**
     * Removes the user from the direct instructor and student lists of every classroom; user group
     * links are untouched.
     */
    public void deleteUserFromAllClassrooms(int userId) {
        executeDelete(REMOVE_INSTRUCTOR_FROM_ALL_SQL, userId);
        executeDelete(REMOVE_STUDENT_FROM_ALL_SQL, userId);
    }

    public void deleteMobileDeviceGroupFromAllClassrooms(int mobileDeviceGroupId) {
        executeDelete(REMOVE_MOBILE_DEVICE_GROUP_SQL, mobileDeviceGroupId);
    }

    /**
     * Removes the user group from both the instructor side and the student side of every
     * classroom.
     */
    public void deleteUserGroupFromAllClassrooms(int userGroupId) {
        executeDelete("DELETE FROM classroom_instructor_user_group WHERE group_id = ?", userGroupId);
        executeDelete("DELETE FROM classroom_student_user_group WHERE group_id = ?", userGroupId);
    }

    /**
     * Runs a delete that takes one parameter. SQL errors are logged and swallowed, so callers
     * cannot tell whether it succeeded.
     */
    private void executeDelete(String sql, int id) {
        PreparedStatement ps = null;
        try {
            String sqlString = sql;
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            List<Classroom> classroomsTmp = new ArrayList<Classroom>();
            Map<Integer, Classroom> classroomsByIDTmp = new HashMap<Integer, Classroom>();
            Map<String, Classroom> classroomsByNameTmp = new HashMap<String, Classroom>();
            // Sorted by display_name, so the cached list is in name order. Of two names equal
            // ignoring case, the one later in this order owns the classroomsByName entry.
            String STATEMENT_SELECT_ALL = SELECT_CLASSROOM + " ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            Classroom classroom;
            while (rs.next()) {
                classroom = new Classroom(rs);
                classroomsTmp.add(classroom);
                classroomsByIDTmp.put(classroom.getID(), classroom);
                classroomsByNameTmp.put(classroom.getName().toLowerCase(), classroom);
            }
            DataSource.closeResultSet(ps, rs);
            // Fills in details on the new objects before the swap.
            lookupDetails(classroomsByIDTmp);
            classrooms = classroomsTmp;
            classroomsByID = classroomsByIDTmp;
            classroomsByName = classroomsByNameTmp;
            super.refresh();
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Calls updateClustersLastUpdateEpoch before reloading, which a bare refresh does not do.
     */
    public void triggerRefresh() {
        updateClustersLastUpdateEpoch();
        refresh();
    }

    @Override
    public List<Classroom> getDependsOn(CRUDObject dependency) {
        if (ObjectConstants.TYPE_USER == dependency.getObjectID() && dependency instanceof User) {
            return getClassroomsForUser((User) dependency);

        } else if (ObjectConstants.TYPE_MOBILE_DEVICE_GROUP == dependency.getObjectID() && dependency instanceof MobileDeviceGroup) {
            return getClassroomsForMobileDeviceGroup((MobileDeviceGroup) dependency);

        } else if (ObjectConstants.TYPE_USER_GROUP == dependency.getObjectID() && dependency instanceof UserGroup) {
            return getClassroomsForUserGroup((UserGroup) dependency);

        } else {
            return super.getDependsOn(dependency);
        }
    }

    /**
     * A classroom matches when the group appears on either its instructor or its student user
     * group list.
     */
    private List<Classroom> getClassroomsForUserGroup(UserGroup userGroup) {
        List<Classroom> list = new ArrayList<Classroom>();
        for (Classroom c : getClassrooms()) {
            if (c.getInstructorJssUserGroupIds().contains(userGroup.getID()) || c.getStudentJssUserGroupIds().contains(userGroup.getID())) {
                list.add(c);
            }
        }
        return list;
    }

    public List<Classroom> getClassroomsForMobileDeviceGroup(MobileDeviceGroup mobileDeviceGroup) {
        List<Classroom> list = new ArrayList<Classroom>();
        for (Classroom c : getClassrooms()) {
            if (c.getMobileDeviceGroupIds().contains(mobileDeviceGroup.getID())) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * Matches direct student or instructor membership only; membership through a user group is not
     * considered here.
     */
    private List<Classroom> getClassroomsForUser(User user) {
        List<Classroom> list = new ArrayList<Classroom>();
        for (Classroom c : getClassrooms()) {
            if (c.getStudentJssUserIds().contains(user.getID()) || c.getInstructorJssUserIds().contains(user.getID())) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * Returns the cached list itself, not a copy, and null before the first refresh.
     */
    public static List<Classroom> getClassrooms() {
        return classrooms;
    }

    /**
     * Keeps the order of the given ids and drops any id not in the cache. The local list shadows
     * the static field of the same name.
     */
    public synchronized List<Classroom> getClassrooms(List<Integer> classroomIDs) {
        List<Classroom> classrooms = new ArrayList<Classroom>();
        for (Integer id : classroomIDs) {
            Classroom classroom = getClassroomByID(id);
            if (classroom != null) {
                classrooms.add(classroom);
            }
        }
        return classrooms;
    }

    /**
     * Returns copies of the classrooms the user teaches, either directly or through any user group
     * they belong to; student membership is ignored. Group ids are fetched once, then each cached
     * classroom is tested with Collections.disjoint, which returns false when the two sets share
     * at least one id.
     */
    public synchronized List<Classroom> getClassrooms(User user) {
        List<Classroom> classes = new ArrayList<Classroom>();
        Set<Integer> userGroups = UserGroupHelper.lookupGroupMembershipIds(user);
        for (Classroom classroom : classrooms) {
            if (classroom.getInstructorJssUserIds().contains(user.getID())) {
                classes.add(classroom.getCopy());
            } else if (!Collections.disjoint(userGroups, classroom.getInstructorJssUserGroupIds())) {
                classes.add(classroom.getCopy());
            }
        }
        return classes;
    }

    /**
     * Returns cached classrooms that meet today and whose start minute falls in [start, start +
     * delay). delay is in seconds and is added to a clone, so the caller's calendar is unchanged.
     * Example: a start of Monday 8:55 with delay 600 gives day bit 1 and the minute range 535 to
     * 545.
     */
    public synchronized List<Classroom> getStartingClassrooms(Calendar start, int delay) {
        List<Integer> classIds = new ArrayList<Integer>();

        String sql = "SELECT classroom_id " +
                "FROM classroom_meeting_times " +
                "WHERE days & ? " +
                "AND start_time >= ? " +
                "AND start_time < ?";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            Calendar c = (Calendar)start.clone();

            // map Calendar's Sunday-first day numbering onto the stored Monday-first day bitmap
            int sunday = Integer.rotateLeft((int)Math.pow(2, (c.get(Calendar.DAY_OF_WEEK)-1)), 6) & 64;
            // Trace: Sunday is DAY_OF_WEEK 1, so 2^0 = 1. Rotating left by 6 gives 64, which & 64
            // keeps; rotating right by 1 moves the bit to bit 31, which & 63 clears; the result is
            // 64. Monday is 2, so 2^1 = 2: the left rotation gives 128, which is cleared, and the
            // right gives 1, so the result is 1. Saturday, 7, gives 32. Monday through Saturday
            // are therefore 1 to 32, and Sunday is 64.
            int others = Integer.rotateRight((int)Math.pow(2, (c.get(Calendar.DAY_OF_WEEK)-1)), 1) & 63;
            // days & ? is non-zero only when the stored bitmap includes this weekday.
            ps.setInt(1, sunday|others);
            ps.setInt(2, (c.get(Calendar.HOUR_OF_DAY)*60)+c.get(Calendar.MINUTE));
            c.add(Calendar.SECOND, delay);
            ps.setInt(3, (c.get(Calendar.HOUR_OF_DAY)*60)+c.get(Calendar.MINUTE));

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                classIds.add(rs.getInt("classroom_id"));
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("getStartingClassrooms: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // The ids are resolved against the cache, so classrooms created since the last refresh are
        // dropped.
        return getClassrooms(classIds);
    }

    /**
     * Case-insensitive because the keys are stored lower-cased; a null name throws a
     * NullPointerException.
     */
    public synchronized Classroom getClassroomByName(String name) {
        return classroomsByName.get(name.toLowerCase());
    }

    public synchronized Classroom getClassroomByID(int id) {
        return classroomsByID.get(id);
    }

    /**
     * A non-numeric string becomes -1, which is then looked up like any other id.
     */
    public Classroom getClassroomByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
            // leave the id as -1
        }
        return getClassroomByID(id);
    }

    /**
     * True only when a different classroom, compared by id, already holds this name ignoring case;
     * a classroom that finds its own cached entry does not count. Uses the cache, so it misses
     * classrooms created since the last refresh.
     */
    public boolean nameExists(Classroom classroom) {
        Classroom existing = getClassroomByName(classroom.getName());
        if (existing != null && existing.getID() != classroom.getID()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the first assignment row for the device and never returns null; with no row the object
     * stays as constructed. An expiration_epoch of Long.MAX_VALUE marks an assignment with no
     * expiry and leaves expires unset. The write methods store that value when no expiration date
     * is given.
     */
    public AppLockInfo lookupAppLockIdentifierInfo(int mobileDeviceID) {
        AppLockInfo info = new AppLockInfo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sqlString = "SELECT identifier, expiration_epoch, installation_status FROM app_lock_assignments WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            ps.setInt(1, mobileDeviceID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                info.setIdentifier(rs.getString("identifier"));
                info.setInstallationStatus(AppInstallationStatus.fromValue(rs.getInt("installation_status")));
                if (rs.getLong("expiration_epoch") != Long.MAX_VALUE) {
                    info.setExpires(rs.getLong("expiration_epoch"));
                }
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("lookupAppLockIdentifiers: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return info;
    }

    /**
     * Builds a map from device id to app lock info for many devices. batchSelect fills in the ids
     * for %batch% and calls process once per row, which is why process reads the columns without
     * calling next. A device with several rows keeps the last one processed.
     */
    public Map<Integer, AppLockInfo> lookupAppLockInfo(Set<Integer> deviceIds) {
        final Map<Integer, AppLockInfo> lockAssignments = new HashMap<Integer, AppLockInfo>();
        DataSource.batchSelect("SELECT * FROM app_lock_assignments WHERE mobile_device_id IN %batch%", deviceIds, new DataSource.BatchSelector<Void>() {
            @Override
            public Void process(ResultSet rs) throws SQLException {
                AppLockInfo info = new AppLockInfo();
                info.setIdentifier(rs.getString("identifier"));
                info.setInstallationStatus(AppInstallationStatus.fromValue(rs.getInt("installation_status")));
                if (rs.getLong("expiration_epoch") != Long.MAX_VALUE) {
                    info.setExpires(rs.getLong("expiration_epoch"));
                }
                lockAssignments.put(rs.getInt("mobile_device_id"), info);
                return null;
            }
        });
        return lockAssignments;
    }

    /**
     * Returns the eyes-up expiration as a calendar, or null when there is no row, the value is
     * zero or negative, or it is the Long.MAX_VALUE no-expiry marker. The value is read as epoch
     * milliseconds, the unit the write methods store from DateTime.getMillis.
     */
    public GregorianCalendar lookupEyesUpInfo(int mobileDeviceID) {
        GregorianCalendar greg = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sqlString = "SELECT expiration_epoch FROM eyes_up_assignments WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery("SELECT expiration_epoch FROM eyes_up_assignments WHERE mobile_device_id=?");
            ps.setInt(1, mobileDeviceID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                long t = rs.getLong("expiration_epoch");
                if (t > 0 && t < Long.MAX_VALUE) {
                    Date d = new Date(t);
                    greg = new GregorianCalendar();
                    greg.setTime(d);
                }
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("lookupAppLockIdentifiers: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return greg;
    }

    /**
     * Maps each device to one bookmark built from its url and name. When a device has several
     * url_lock_assignments rows, only the last one processed is kept; lookupUrlLockBookmarks
     * returns all of them.
     */
    public Map<Integer, WhitelistedBookmark> lookupWhitelistedBookmarks(Set<Integer> mobileDeviceIDs) {
        final Map<Integer, WhitelistedBookmark> bookmarkAssignments = new HashMap<Integer, WhitelistedBookmark>();
        DataSource.batchSelect("SELECT mobile_device_id, url, name FROM url_lock_assignments WHERE mobile_device_id IN %batch%", mobileDeviceIDs, new DataSource.BatchSelector<Void>() {
            @Override
            public Void process(ResultSet rs) throws SQLException {
                String url = rs.getString("url");
                String name = rs.getString("name");

                WhitelistedBookmark bookmark = new WhitelistedBookmark(url, "", name);
                bookmarkAssignments.put(rs.getInt("mobile_device_id"), bookmark);
                return null;
            }
        });
        return bookmarkAssignments;
    }

    /**
     * Returns the subset of the given devices that have at least one eyes-up row.
     */
    public Set<Integer> lookupEyesUpAssignments(Set<Integer> mobileDeviceIDs) {
        final Set<Integer> assignments = new HashSet<Integer>();
        DataSource.batchSelect("SELECT mobile_device_id FROM eyes_up_assignments WHERE mobile_device_id IN %batch%", mobileDeviceIDs, new DataSource.BatchSelector<Void>() {
            @Override
            public Void process(ResultSet rs) throws SQLException {
                assignments.add(rs.getInt("mobile_device_id"));
                return null;
            }
        });
        return assignments;
    }

    /**
     * Deletes every app lock, URL lock and eyes-up row for the devices, then asks MDMHelper to
     * clear their queued focus app lock commands.
     */
    public void clearFocusAssignemntsAndMdmCommandsFromQueue(List<Integer> deviceIds) {
        DataSource.batchExecute("DELETE FROM app_lock_assignments WHERE mobile_device_id IN %batch%", deviceIds);
        DataSource.batchExecute("DELETE FROM url_lock_assignments WHERE mobile_device_id IN %batch%", deviceIds);
        DataSource.batchExecute("DELETE FROM eyes_up_assignments WHERE mobile_device_id IN %batch%", deviceIds);
        MDMHelper.clearQueueForFocusAppLockCommandsForDeviceIds(deviceIds);
    }

    /**
     * Removes only this device's URL lock row; queued commands and other assignments stay.
     */
    public void clearUrlLockForDevice(AppleMDMCapable device) {
        PreparedStatement ps = null;
        String sqlString = "DELETE FROM url_lock_assignments WHERE mobile_device_id=?";
        try {
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, device.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Removes only this device's app lock row; its URL lock and eyes-up rows stay.
     */
    public void clearAppLockForDevice(AppleMDMCapable device) {
        PreparedStatement ps = null;
        String sqlString = "DELETE FROM app_lock_assignments WHERE mobile_device_id=?";
        try {
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, device.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Removes only this device's eyes-up row.
     */
    public void clearEyesUpForDevice(AppleMDMCapable device) {
        PreparedStatement ps = null;
        String sqlString = "DELETE FROM eyes_up_assignments WHERE mobile_device_id=?";
        try {
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, device.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Writes one app lock row per device; every row shares the identifier, the expiration and the
     * status UNKNOWN. Parameters 1, 3 and 4 are set once before the loop; JDBC keeps parameter
     * values across addBatch, so only the device id changes per entry. A null expiration is stored
     * as Long.MAX_VALUE, which reads back as no expiry. An empty list returns before anything is
     * cleared.
     */
    public void writeAppLockAssignmentRecordsAndClearFocusRelatedMdmCommands(List<Integer> mobileDeviceIDs, String appIdentifier, DateTime expirationDate) {
        if (mobileDeviceIDs.isEmpty()) return;
        clearFocusAssignemntsAndMdmCommandsFromQueue(mobileDeviceIDs); // clear all restrictions before we lock
        PreparedStatement ps = null;
        try {
            String sqlString = "INSERT INTO app_lock_assignments (identifier, mobile_device_id, expiration_epoch, installation_status) VALUES (?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setString(1, appIdentifier);
            if (expirationDate == null) {
                ps.setLong(3, Long.MAX_VALUE);
            } else {
                jamfLog.debug("Setting expiration time to: " + expirationDate.toString());
                ps.setLong(3, expirationDate.getMillis());
            }
            ps.setInt(4, AppInstallationStatus.UNKNOWN.getValue());
            for (int id : mobileDeviceIDs) {
                ps.setInt(2, id);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e) {
            jamfLog.error("Delete App Lock Queue: " + e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Stores a URL lock as an app lock on SAFARI_FOR_IOS_BUNDLE_ID, a write that first clears
     * every earlier assignment for the devices. It then adds one url_lock_assignments row per
     * device with the bookmark's URL and title. The expiration is kept only on the app lock row.
     */
    public void queueUrlLockAndWriteAssignmentRecords(List<Integer> mobileDeviceIDs, WhitelistedBookmark bookmark, DateTime expirationDate) {
        writeAppLockAssignmentRecordsAndClearFocusRelatedMdmCommands(mobileDeviceIDs, SAFARI_FOR_IOS_BUNDLE_ID, expirationDate);
        PreparedStatement ps = null;
        try {
            String sqlString = "INSERT INTO url_lock_assignments (url, name, mobile_device_id) VALUES (?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setString(1, bookmark.getURL());
            ps.setString(2, bookmark.getTitle());
            for (int id : mobileDeviceIDs) {
                ps.setInt(3, id);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * The app lock write clears all three assignment tables, eyes_up_assignments included, before
     * this method adds the eyes-up rows, so the two writes must stay in this order. Both rows
     * share the expiration, and Long.MAX_VALUE again means none.
     */
    public void writeAppLockEyesUpAssignmentRecordsAndClearFocusRelatedMdmCommands(List<Integer> mobileDeviceIDs, String appIdentifier, DateTime expirationDate) {
        if (mobileDeviceIDs.isEmpty()) return;
        writeAppLockAssignmentRecordsAndClearFocusRelatedMdmCommands(mobileDeviceIDs, appIdentifier, expirationDate);
        PreparedStatement ps = null;
        try {
            String sqlString = "INSERT INTO eyes_up_assignments (mobile_device_id, expiration_epoch) VALUES (?, ?)";
            ps = DataSource.prepareStatementForExecute(sqlString);
            if (expirationDate == null) {
                ps.setLong(2, Long.MAX_VALUE);
            } else {
                jamfLog.debug("Setting expiration time to: " + expirationDate.toString());
                ps.setLong(2, expirationDate.getMillis());
            }
            for (int id : mobileDeviceIDs) {
                ps.setInt(1, id);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e) {
            jamfLog.error("Insert into eyes up assignements: " + e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Queues a RemoveProfile command for the URL lock profile on one device, with no delay.
     */
    public void queueUrlLockRemovalCommand(MobileDevice md) {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.RemoveProfile);
        mdmc.setProfileUDID("com.pelreren.urllock");
        mdmc.setProfileID(MDMConstants.INSTALL_URL_LOCK_PROFILE);
        MDMHelper.addToQueue(mdmc, Collections.singletonList(md), 0);
    }

    /**
     * Builds the removal command set and queues only its primary command, using that command's own
     * delay.
     */
    public void queueAppLockRemovalCommand(MobileDevice md, boolean disableEyesUp) {
        CasperFocusCommandSet appLock = CasperFocusCommandFactoryImpl.getInstance().buildRemoveAppLockCommandSet(false, disableEyesUp);
        MDMHelper.addToQueue(appLock.getPrimaryCommand().getCommand(), Collections.singletonList(md), appLock.getPrimaryCommand().getDelay());
    }

    /**
     * Returns every bookmark assigned to the device in result order, as a new list; the list is
     * empty when there are none or the read fails.
     */
    public List<WhitelistedBookmark> lookupUrlLockBookmarks(int mobileDeviceID) {
        List<WhitelistedBookmark> bookmarks = new LinkedList<WhitelistedBookmark>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sqlString = "SELECT url, name FROM url_lock_assignments WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            ps.setInt(1, mobileDeviceID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                String url = rs.getString("url");
                String name = rs.getString("name");
                WhitelistedBookmark bookmark = new WhitelistedBookmark(url, "", name);
                bookmarks.add(bookmark);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return bookmarks;
    }

    /**
     * Each result row holds a count, and any positive count means at least one of the devices has
     * a URL lock row. The list only records that such a row was seen.
     */
    public boolean someDevicesAreCurrentlyUrlLocked(List<Integer> mobileDeviceIds) {
        final List<Object> listOfOurTriumphs = new LinkedList<Object>();
        DataSource.batchSelect("SELECT COUNT(*) FROM url_lock_assignments WHERE mobile_device_id IN %batch%", mobileDeviceIds, new DataSource.BatchSelector<Void>() {
            @Override
            public Void process(ResultSet rs) throws SQLException {
                int count = rs.getInt("COUNT(*)");
                if (count > 0) {
                    listOfOurTriumphs.add(rs);
                }
                return null;
            }
        });
        return !listOfOurTriumphs.isEmpty();
    }

    /**
     * Same test, run against eyes_up_assignments.
     */
    public boolean someDevicesAreCurrentlyEyesUp(List<Integer> mobileDeviceIds) {
        final List<Object> listOfOurTriumphs = new LinkedList<Object>();
        DataSource.batchSelect("SELECT COUNT(*) FROM eyes_up_assignments WHERE mobile_device_id IN %batch%", mobileDeviceIds, new DataSource.BatchSelector<Void>() {
            @Override
            public Void process(ResultSet rs) throws SQLException {
                int count = rs.getInt("COUNT(*)");
                if (count > 0) {
                    listOfOurTriumphs.add(rs);
                }
                return null;
            }
        });
        return !listOfOurTriumphs.isEmpty();
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM classrooms");
    }

    /**
     * Creates the classroom without refreshing the cache, so the caller must refresh before cached
     * lookups can see it. getPayloads is called before create and its result is discarded. After a
     * successful create, a classroom whose site is not NO_SITE has that site recorded through
     * SiteHelper.
     */
    public boolean createNoRefresh(Classroom classroom) {
        classroom.getPayloads();
        final boolean worked = create(classroom);
        if (worked && !classroom.getSite().equals(Site.NO_SITE)) {
            Collection<Site> sites = new ArrayList<Site>();
            sites.add(classroom.getSite());
            SiteHelper.updateSiteForObject(classroom, sites);
        }
        return worked;
    }

    /**
     * Same sequence as createNoRefresh, applied to update; the cache is not refreshed.
     */
    public boolean updateNoRefresh(Classroom classroom) {
        classroom.getPayloads();
        final boolean worked = update(classroom);
        if (worked && !classroom.getSite().equals(Site.NO_SITE)) {
            Collection<Site> sites = new ArrayList<Site>();
            sites.add(classroom.getSite());
            SiteHelper.updateSiteForObject(classroom, sites);
        }
        return worked;
    }

    /**
     * Deletes without refreshing; the site record is updated only after a successful delete of a
     * classroom that has a site.
     */
    public boolean deleteNoRefresh(Classroom classroom) {
        final boolean worked = delete(classroom);
        if (worked && !classroom.getSite().equals(Site.NO_SITE)) {
            Collection<Site> sites = new ArrayList<Site>();
            sites.add(classroom.getSite());
            SiteHelper.updateSiteForObject(classroom, sites);
        }
        return worked;
    }

    /**
     * Looks up by display_name with the comparison done by the database rather than lower-cased as
     * in the cache. The last matching row wins, and details are loaded only when asked for.
     */
    public Classroom getClassroomByNameInDatabase(String name, boolean lookupDetails) {
        Classroom classroom = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_NAME = SELECT_CLASSROOM
                    + " WHERE display_name=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_NAME);
            ps.setString(1, name);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                classroom = new Classroom(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (classroom != null && lookupDetails) {
            lookupDetails(classroom);
        }
        return classroom;
    }

    /**
     * Bypasses the cache and reads through read.
     */
    public Classroom getClassroomByIDInDatabase(int id) {
        return read(id);
    }

    /**
     * Non-numeric input becomes -1, as in getClassroomByID(String).
     */
    public Classroom getClassroomByIDInDatabase(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
            // leave the id as -1
        }
        return getClassroomByIDInDatabase(id);
    }

    /**
     * Updates only the installation status of the device's app lock row. Returns false on any
     * exception, and true even when no row matched.
     */
    public boolean updateAppLockInfo(AppLockInfo appLockInfo, int deviceId) {
        boolean success = true;
        PreparedStatement ps = null;
        // i is advanced before each bind, so the status goes to placeholder 1 and the device id to
        // placeholder 2.
        int i = 0;
        try {
            String STATEMENT_UPDATE = "UPDATE app_lock_assignments " +
                    "SET installation_status=? " +
                    "WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            i++;
            ps.setInt(i, appLockInfo.getInstallationStatus().getValue());
            i++;
            ps.setInt(i, deviceId);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * The device must be a MobileIOSDevice, or the cast throws. With no assignment, the identifier
     * comes from a default AppLockInfo.
     */
    public boolean isAppLockForBuiltInAppleApp(AppleMDMCapable mobileDevice) {
        AppLockInfo appLockInfo = lookupAppLockIdentifierInfo(mobileDevice.getID());
        return CasperFocusAppleBuiltInAppChecker.check(appLockInfo.getIdentifier(), (MobileIOSDevice)mobileDevice);
    }

    /**
     * Unites the student devices found by SQL with every member of the classroom's mobile device
     * groups, taken from MobileDeviceGroupHelper. The site filter in getMobileDevicesForStudents
     * applies only to the student devices; group members are added as the group reports them.
     */
    public Set<Integer> getMobileDeviceIDsForClassroom(Classroom classroom) {
        Set<Integer> mobileDeviceIDs = new HashSet<Integer>();
        mobileDeviceIDs.addAll(getMobileDevicesForStudents(classroom));
        for (int mobileDeviceGroupId : classroom.getMobileDeviceGroupIds()) {
            MobileDeviceGroup mobileDeviceGroup = MobileDeviceGroupHelper.getMobileDeviceGroupByID(mobileDeviceGroupId);
            mobileDeviceIDs.addAll(mobileDeviceGroup.getObjectIDs());
        }
        return mobileDeviceIDs;
    }

    public List<Integer> getMobileDevicesForStudents(Classroom classroom) {
        List<Integer> devices = new ArrayList<Integer>();
        // LEFT JOINs to both direct students and student user groups let a device match through
        // either path in one query, and DISTINCT removes the repeats the row combinations produce.
        // The site joins keep a device only when its site equals the classroom's, or when the
        // classroom has no site row.
        String sql = "SELECT DISTINCT(uo.object_id) AS mobile_device_id" +
                " FROM classrooms c" +
                " LEFT JOIN classroom_student_jss_user cs ON c.classroom_id = cs.classroom_id" +
                " LEFT JOIN classroom_student_user_group csug ON c.classroom_id = csug.classroom_id" +
                " LEFT JOIN user_object_group_memberships ugm ON csug.group_id = ugm.user_group_id" +
                " INNER JOIN user_objects uo ON " +
                "\t\t(uo.user_object_id = cs.user_object_id OR uo.user_object_id = ugm.user_id) " +
                "\t\tAND uo.object_type = 21" +
                " LEFT JOIN site_objects soc ON soc.object_id = c.classroom_id AND soc.object_type = 28" +
                " LEFT JOIN site_objects somd ON somd.object_id = uo.object_id AND somd.object_type = 21" +
                " WHERE c.classroom_id = ? AND (soc.site_id = somd.site_id OR soc.site_id IS null) ";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, classroom.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                devices.add(rs.getInt("mobile_device_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up devices by class", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return devices;
    }

    /**
     * Collects the devices of direct instructors and of instructor user group members; the set
     * removes any overlap.
     */
    public Set<Integer> selectTeacherMobileDevicesForClass(int classroomId) {
        final Set<Integer> result = new HashSet<Integer>();
        DataSource.runSelect(SELECT_ALL_TEACHER_DEVICE_FOR_CLASS_SQL_BY_USER, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("mobile_device_id"));
                }
                return null;
            }
        }, classroomId);
        DataSource.runSelect(SELECT_ALL_TEACHER_DEVICE_FOR_CLASS_SQL_BY_USER_GROUP, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("mobile_device_id"));
                }
                return null;
            }
        }, classroomId);
        return result;
    }

    /**
     * Merges three sources into one set: direct students, student user group members, and
     * single-user devices of the classroom's mobile device groups. Unlike
     * getMobileDevicesForStudents, no site filter is applied.
     */
    public Set<Integer> selectStudentMobileDevicesForClass(int classroomId) {
        final Set<Integer> result = new HashSet<>();
        DataSource.runSelect(SELECT_ALL_STUDENT_DEVICE_FOR_CLASS_SQL_BY_USER, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("mobile_device_id"));
                }
                return null;
            }
        }, classroomId);
        DataSource.runSelect(SELECT_ALL_STUDENT_DEVICE_FOR_CLASS_SQL_BY_USER_GROUP, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("mobile_device_id"));
                }
                return null;
            }
        }, classroomId);
        DataSource.runSelect(SELECT_ALL_STUDENT_DEVICE_FOR_CLASS_SQL_BY_MOBILE_DEVICE_GROUP, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("mobile_device_id"));
                }
                return null;
            }
        }, classroomId);
        return result;
    }

    /**
     * Returns the multi-user devices of the classroom's mobile device groups.
     */
    public Set<Integer> selectSharedMobileDevicesForClass(int classroomId) {
        return selectIds(SELECT_ALL_SHARED_DEVICE_FOR_CLASS_SQL, "mobile_device_id", classroomId);
    }

    /**
     * Builds a map from classroom id to teacher device ids for all classrooms, with the direct and
     * user group queries feeding the same map.
     */
    public Map<Integer,Set<Integer>> selectAllTeacherMobileDevices() {
        final Map<Integer,Set<Integer>> result = new HashMap<>();
        DataSource.runSelect(SELECT_ALL_TEACHER_DEVICE_SQL_BY_USER, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    mapResult(rs, "classroom_id", "mobile_device_id", result);
                }
                return null;
            }
        });
        DataSource.runSelect(SELECT_ALL_TEACHER_DEVICE_SQL_BY_USER_GROUP, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    mapResult(rs, "classroom_id", "mobile_device_id", result);
                }
                return null;
            }
        });
        return result;
    }

    /**
     * Builds a map from classroom id to the multi-user devices of its mobile device groups.
     */
    public Map<Integer, Set<Integer>> selectAllSharedMobileDevices() {
        return selectIdMap(SELECT_ALL_SHARED_DEVICE_SQL, "classroom_id", "mobile_device_id");
    }

    /**
     * Builds a map from classroom id to student device ids for all classrooms, with all three
     * student paths feeding the same map.
     */
    public Map<Integer,Set<Integer>> selectAllStudentMobileDevices() {
        final Map<Integer,Set<Integer>> result = new HashMap<>();
        DataSource.runSelect(SELECT_ALL_STUDENT_DEVICE_SQL_BY_USER, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    mapResult(rs, "classroom_id", "mobile_device_id", result);
                }
                return null;
            }
        });
        DataSource.runSelect(SELECT_ALL_STUDENT_DEVICE_SQL_BY_USER_GROUP, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    mapResult(rs, "classroom_id", "mobile_device_id", result);
                }
                return null;
            }
        });
        DataSource.runSelect(SELECT_ALL_STUDENT_DEVICE_SQL_BY_MOBILE_DEVICE_GROUP, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    mapResult(rs, "classroom_id", "mobile_device_id", result);
                }
                return null;
            }
        });
        return result;
    }

    /**
     * Adds one row's value to its key's set, creating the set the first time the key appears; rows
     * whose classroom_id or value is null are skipped. Example: after rows (3, 40) and (3, 41),
     * the map holds 3 -> {40, 41}.
     */
    private void mapResult(ResultSet rs, String keyColumnName, String valueColumnName, Map<Integer,Set<Integer>> retMap) throws SQLException {
        if (rs.getObject("classroom_id") != null && rs.getObject(valueColumnName) != null) {

            int key = rs.getInt(keyColumnName);
            int value = rs.getInt(valueColumnName);
            if (!retMap.containsKey(key)) {
                retMap.put(key, new HashSet<Integer>());
            }
            retMap.get(key).add(value);
        }
    }

    /**
     * Returns the stored setting bytes, or an empty array when the classroom is missing or the
     * read fails.
     */
    public byte[] getProfileContents(int classroomId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT setting FROM classrooms WHERE classroom_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, classroomId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                return rs.getBytes("setting");
            }
        } catch (Exception t) {
            jamfLog.error("Profile contents could not be retrieved", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return new byte[0];
    }

    /**
     * Returns the classrooms taught from this device, directly or through instructor user groups.
     */
    public Set<Integer> selectClassroomsForTeacherMobileDevice(int deviceId) {
        final Set<Integer> result = new HashSet<>();
        DataSource.runSelect(SELECT_CLASSIDS_FOR_TEACHER_DEVICE_SQL_BY_USER, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("classroom_id"));
                }
                return null;
            }
        }, deviceId);
        DataSource.runSelect(SELECT_CLASSIDS_FOR_TEACHER_DEVICE_SQL_BY_USER_GROUP, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("classroom_id"));
                }
                return null;
            }
        }, deviceId);
        return result;
    }

    /**
     * Returns the classrooms whose mobile device groups contain this device as a multi-user
     * device.
     */
    public Set<Integer> selectClassroomsForSharedMobileDevice(int deviceId) {
        return selectIds(SELECT_CLASSIDS_FOR_SHARED_DEVICE_SQL, "classroom_id", deviceId);
    }

    /**
     * Returns the classrooms this device belongs to as a student device, through any of the three
     * student paths.
     */
    public Set<Integer> selectClassroomsForStudentMobileDevice(int deviceId) {
        final Set<Integer> result = new HashSet<>();
        DataSource.runSelect(SELECT_CLASSIDS_FOR_STUDENT_DEVICE_SQL_BY_USER, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("classroom_id"));
                }
                return null;
            }
        }, deviceId);
        DataSource.runSelect(SELECT_CLASSIDS_FOR_STUDENT_DEVICE_SQL_BY_USER_GROUP, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("classroom_id"));
                }
                return null;
            }
        }, deviceId);
        DataSource.runSelect(SELECT_CLASSIDS_FOR_STUDENT_DEVICE_SQL_BY_MOBILE_DEVICE_GROUP, jamfLog, new RsFunction<Void>() {
            @Override
            public Void apply(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getInt("classroom_id"));
                }
                return null;
            }
        }, deviceId);
        return result;
    }

    /**
     * Does nothing for NO_SITE. Otherwise each id list is passed to the classroom's site along
     * with the object type of its ids. update calls this after deleting the links and before
     * inserting them, and inserts whatever the lists hold afterwards.
     */
    public void correctSiteAssociations(Classroom classroom) {
        if (!classroom.getSite().equals(Site.NO_SITE)) {
            classroom.getSite().filterArrayListOfIDs(classroom.getMobileDeviceGroupIds(), ObjectConstants.TYPE_MOBILE_DEVICE_GROUP);
            classroom.getSite().filterArrayListOfIDs(classroom.getStudentJssUserIds(), ObjectConstants.TYPE_USER);
            classroom.getSite().filterArrayListOfIDs(classroom.getInstructorJssUserIds(), ObjectConstants.TYPE_USER);
            classroom.getSite().filterArrayListOfIDs(classroom.getStudentJssUserGroupIds(), ObjectConstants.TYPE_USER_GROUP);
            classroom.getSite().filterArrayListOfIDs(classroom.getInstructorJssUserGroupIds(), ObjectConstants.TYPE_USER_GROUP);
        }
    }

    /**
     * The callback receives the number of affected rows. A positive count triggers a cache refresh
     * and makes the method return true; zero or null returns false without refreshing.
     */
    public boolean clearRosterClassroomsForDepId(int depId) {
        return DataSource.runQueryWithCountCallback(UPDATE_ROSTER_CLASS_FOR_UNLINK_SQL, jamfLog, new Function<Integer, Boolean>() {
            @Nullable
            @Override
            public Boolean apply(@Nullable Integer i) {
                if (i != null && i > 0) {
                    triggerRefresh();
                }
                return i != null && i > 0;
            }
        }, depId);
    }

    /**
     * Resets links to roster classes that no longer exist, then refreshes the cache whether or not
     * any rows changed.
     */
    public void removeDeletedRosterClasses() {
        DataSource.runQuery("UPDATE classrooms SET roster_class_id = -1 WHERE roster_class_id NOT IN (SELECT roster_class_id FROM roster_class)", jamfLog);
        triggerRefresh();
    }
}
