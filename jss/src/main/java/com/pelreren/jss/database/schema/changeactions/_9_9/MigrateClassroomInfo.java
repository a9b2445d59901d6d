/*
 * Migrates classroom membership from the classroom_students, classroom_teachers,
 * classroom_apple_tvs and classrooms tables into Classroom objects. It first reads each table into
 * a map keyed by classroom id, along with the set of existing mobile device ids. Each read runs
 * only if every earlier read succeeded. It then resolves usernames to users, creating any that are
 * missing, and adds them to the classroom's sites. It also attaches each mobile device group that
 * still loads, and keeps only the Apple TV ids that still exist as mobile devices. Every step
 * edits the same cached Classroom instances, and each write step runs only while all earlier steps
 * returned true, ending with one save pass over every cached classroom.
 */
package com.pelreren.jss.database.schema.changeactions._9_9;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

@VersionChange(version = "9.9", order = VersionActionOrder.AFTER_HELPERS)
public class MigrateClassroomInfo extends DatabaseVersionAction {
    private static final Logger log = Logger.getLogger(MigrateClassroomInfo.class);
    private static final String SELECT_CLASSROOM_STUDENTS = "SELECT classroom_id, username FROM classroom_students";
    private static final String SELECT_CLASSROOM_TEACHERS = "SELECT classroom_id, username FROM classroom_teachers";
    private static final String SELECT_CLASSROOM_MOBILE_DEVICE_GROUP = "SELECT classroom_id, mobile_device_group_id FROM classrooms";
    private static final String SELECT_CLASSROOM_APPLE_TVS = "SELECT classroom_id, apple_tv_id FROM classroom_apple_tvs";
    private static final String SELECT_MOBILE_DEVICE_IDS = "SELECT mobile_device_id FROM mobile_devices";

    /**
     * Cache of loaded classrooms keyed by id, shared by all the step methods. getClassroom fills
     * it, the steps mutate the cached instances in place, and saveClassrooms persists every entry.
     * It is static and is not cleared anywhere in this class, so entries live as long as the class
     * does.
     */
    private static HashMap<Integer, Classroom> classroomsToSave = new HashMap<Integer, Classroom>();

    @Override
    public boolean process() {
        //get students and group by classroom id
        boolean success = true;
        // Maps a classroom id to its usernames, using a set so repeated rows for the same pair
        // count once.
        Map<Integer, Set<String>> studentMap = new HashMap<Integer, Set<String>>();
        Map<Integer, Set<String>> teacherMap = new HashMap<Integer, Set<String>>();
        // Holds one group id per classroom, so a later row for the same classroom overwrites an
        // earlier one. getInt returns 0 for SQL NULL, so a classroom without a group maps to 0,
        // and that id is then looked up like any other.
        Map<Integer, Integer> mobileDeviceGroupMap = new HashMap<Integer, Integer>();
        Map<Integer, Set<Integer>> appleTVMap = new HashMap<Integer, Set<Integer>>();
        // Ids of the mobile devices that still exist, used by deleteRemnantAppleTVs to drop stale
        // Apple TV references.
        Set<Integer> mobileDeviceIds = new HashSet<Integer>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        // The statement is prepared outside the try, and the finally closes both the statement and
        // the result set whether or not the read succeeded.
        ps = DataSource.prepareStatementForExecuteQuery(SELECT_CLASSROOM_STUDENTS);
        try {
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int classroomId = rs.getInt("classroom_id");
                String username = rs.getString("username");
                if (!studentMap.containsKey(classroomId)) {
                    studentMap.put(classroomId, new HashSet<String>());
                }
                studentMap.get(classroomId).add(username);
            }
        } catch (SQLException e) {
            // A failure here skips every remaining read and every write step, so process returns
            // false without changing any classroom.
            success = false;
            log.error("Error selecting students for classroom.", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // get teachers and group by classroom id
        if (success) {
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_CLASSROOM_TEACHERS);
            try {
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    int classroomId = rs.getInt("classroom_id");
                    String username = rs.getString("username");
                    if (!teacherMap.containsKey(classroomId)) {
                        teacherMap.put(classroomId, new HashSet<String>());
                    }
                    teacherMap.get(classroomId).add(username);
                }
            } catch (SQLException e) {
                log.error("Error selecting teachers for classroom.", e);
                success = false;
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        if (success) {
            //get mdg ids and group by classroom id
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_CLASSROOM_MOBILE_DEVICE_GROUP);
            try {
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    int classroomId = rs.getInt("classroom_id");
                    int mobileDeviceGroupId = rs.getInt("mobile_device_group_id");
                    mobileDeviceGroupMap.put(classroomId, mobileDeviceGroupId);
                }
            } catch (SQLException e) {
                log.error("Error selecting mobile device group for classroom.", e);
                success = false;
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        if (success) {
            // get apple tv ids and group by classroom id
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_CLASSROOM_APPLE_TVS);
            try {
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    int classroomId = rs.getInt("classroom_id");
                    int appleTVId = rs.getInt("apple_tv_id");
                    if (!appleTVMap.containsKey(classroomId)) {
                        appleTVMap.put(classroomId, new HashSet<Integer>());
                    }
                    appleTVMap.get(classroomId).add(appleTVId);
                }
            } catch (SQLException e) {
                log.error("Error selecting apple tv for classroom.", e);
                success = false;
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        if (success) {
            // get valid mobile device ids
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_MOBILE_DEVICE_IDS);
            try {
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    mobileDeviceIds.add(rs.getInt("mobile_device_id"));
                }
            } catch (SQLException e) {
                log.error("Error selecting mobile device ids.", e);
                success = false;
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        if (success) {
            // Students are handled before teachers. Both use the same method, and the flag selects
            // which id list receives the user.
            success = success && processUsers(studentMap, false);
        }

        if (success) {
            success = success && processUsers(teacherMap, true);
        }

        // Both refreshes run even when a user step failed, because users already stored through
        // saveNoRefresh stay saved.
        UserHelper.triggerRefresh();
        SiteHelper.triggerRefresh();

        if (success) {
            // This step always returns true, so it never blocks the steps after it.
            success = success && ignoreOrAddMobileDeviceGroup(mobileDeviceGroupMap);
        }
        if (success) {
            success = success && deleteRemnantAppleTVs(appleTVMap, mobileDeviceIds);
        }
        if (success) {
            // Saving comes last so that the changes from the users, group and Apple TV steps all
            // reach the database in one pass.
            success = success && saveClassrooms();
        }
        return success;
    }

    /**
     * Replaces each classroom's Apple TV id list with the ids from classroom_apple_tvs that still
     * exist in mobile_devices. For example, rows {5: {10, 11}} with existing devices {10} leave
     * classroom 5 with [10]. A classroom that cannot be loaded makes the result false, but the
     * loop still handles the remaining classrooms.
     */
    private boolean deleteRemnantAppleTVs(Map<Integer, Set<Integer>> appleTVsMap, Set<Integer> mobileDeviceIds) {
        boolean success = true;
        for (Map.Entry<Integer, Set<Integer>> entry : appleTVsMap.entrySet()) {
            Classroom classroom = getClassroom(entry.getKey());
            Set<Integer> appleTVIds = new HashSet<Integer>();
            if (classroom != null) {
                for (int appleTVID : entry.getValue()) {
                    if (mobileDeviceIds.contains(appleTVID)) {
                        appleTVIds.add(appleTVID);
                    }
                }
                // Clearing before addAll replaces the list instead of appending to it, so Apple TV
                // ids that are absent from the join table are dropped too.
                classroom.getAppleTVIDs().clear();
                classroom.getAppleTVIDs().addAll(appleTVIds);
                classroomsToSave.put(entry.getKey(), classroom);
            } else {
                log.error("Unable to find the classroom to remove Apple TV with no entry");
                success = false;
            }
        }
        return success;
    }

    /**
     * For each classroom that loads, saves every listed user and adds the user's id to the
     * instructor list when isTeacher is set, or to the student list otherwise. A classroom that
     * cannot be loaded is skipped without affecting the result. A user that fails to save makes
     * the result false, but the remaining users and classrooms are still processed.
     */
    private boolean processUsers(Map<Integer, Set<String>> userMap, boolean isTeacher) {
        boolean success = true;

        for (Map.Entry<Integer, Set<String>> entry : userMap.entrySet()) {
            Classroom classroom = getClassroom(entry.getKey());
            if (classroom != null) {
                for (String username : entry.getValue()) {
                    User user = getOrCreateUser(username);
                    // addToSites and the id lookup run only after the save succeeds, so a newly
                    // created user is stored before its id goes into the classroom.
                    if (UserHelper.getInstance().saveNoRefresh(user)) {
                        addToSites(user, classroom);
                        if (isTeacher) {
                            classroom.getInstructorJssUserIds().add(user.getID());
                        } else {
                            classroom.getStudentJssUserIds().add(user.getID());
                        }
                    } else {
                        log.error("Unable to save user with username: " + username + " for classroom " + classroom.getID() + ".");
                        success = false;
                    }
                }
                classroomsToSave.put(entry.getKey(), classroom);
            }
        }
        return success;
    }

    /**
     * Adds the classroom's primary site and each of its additional sites to the object, skipping
     * Site.NO_SITE in both places.
     */
    private void addToSites(CRUDObject object, Classroom classroom) {
        if (!classroom.getSite().equals(Site.NO_SITE)) {
            SiteHelper.addSiteToObject(object, classroom.getSite().getID());
        }

        for (Site site : classroom.getSites()) {
            if (!site.equals(Site.NO_SITE)) {
                SiteHelper.addSiteToObject(object, site.getID());
            }
        }
    }

    /**
     * Returns the stored user with this username, or a new unsaved User with only its name set,
     * which the caller then saves.
     */
    private User getOrCreateUser(String username) {
        User user = UserHelper.getUserByUsername(username);
        if (user == null) {
            user = new User();
            user.setName(username);
        }
        return user;
    }

    /**
     * Adds the group id to a classroom only when both the classroom and the group load; otherwise
     * the entry is dropped without error. For example, a classroom whose group column was NULL
     * maps to 0, and that id is added only if a group with id 0 loads.
     */
    private boolean ignoreOrAddMobileDeviceGroup(Map<Integer, Integer> groupMap) {
        boolean success = true;
        for (Map.Entry<Integer, Integer> entry : groupMap.entrySet()) {
            // If the classroom id cannot be loaded, classroom is null here, and the entry is
            // skipped.
            Classroom classroom = getClassroom(entry.getKey());
            MobileDeviceGroup mobileDeviceGroup = MobileDeviceGroupHelper.getMobileDeviceGroupByID(entry.getValue());
            if (mobileDeviceGroup != null && classroom != null) {
                classroom.getMobileDeviceGroupIds().add(mobileDeviceGroup.getID());
                classroomsToSave.put(entry.getKey(), classroom);
            }
        }
        return success;
    }

    /**
     * Loads each classroom at most once and returns the cached instance after that, so every step
     * edits the same object. A failed load is not cached, so a later call for the same id tries
     * the load again.
     */
    private Classroom getClassroom(int id) {
        if (!classroomsToSave.containsKey(id)) {
            Classroom classroom = ClassroomHelper.getInstance().getClassroomByID(id);
            if (classroom == null) {
                log.error("Error finding classroom.");
                return null;
            }
            classroomsToSave.put(id, classroom);
        }
        return classroomsToSave.get(id);
    }

    /**
     * Updates every cached classroom without a per-item refresh and triggers a single refresh at
     * the end. A failed update sets the result to false but does not stop the others, and the info
     * line is logged for each classroom either way.
     */
    private boolean saveClassrooms() {
        Boolean success = true;
        for (Classroom classroom : classroomsToSave.values()) {
            if (!ClassroomHelper.getInstance().updateNoRefresh(classroom)) {
                success = false;
            }
            log.info("Updating classroom: " + classroom.getName());
        }
        ClassroomHelper.getInstance().triggerRefresh();
        return success;
    }
}
