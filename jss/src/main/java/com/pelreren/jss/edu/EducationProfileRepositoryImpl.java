/*
 * Builds, for one mobile device, the classrooms it belongs to, together with each classroom's
 * teachers, students and shared device groups, as a map from classroom id to ClassroomMembership.
 * Each public method first collects classroom ids with a parameterised query. It then runs batch
 * queries over those ids and folds every returned row into the same map through the addTo helpers.
 * All of those helpers go through addClassroomMembership, which creates a classroom's entry the
 * first time any row names it, so query order does not decide which classrooms appear. The
 * one-to-one path keeps the device's student and instructor roles apart, while the shared path
 * treats every classroom reached through the device's groups alike.
 */
package com.pelreren.jss.edu;

import com.google.common.base.Objects;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EducationProfileRepositoryImpl implements EducationProfileRepository {
  /**
   * Passed to every runSelect call in this class.
   */
  private static Logger logger = Logger.getLogger(EducationProfileRepositoryImpl.class);

  /**
   * User columns, selected under the alias usr by every query that builds a User from its row, so
   * all of those queries return the same user column set.
   */
  private static final String[] USER_FIELDS =
      new String[]{"user_object_id", "username", "realname", "phone", "email", "position", "ldap_server_id",
          "last_report_id", "enable_custom_photo_url", "custom_photo_url"};
  /**
   * Roster columns are fetched through a LEFT JOIN in every query that uses them, so users without
   * a roster_user row still come back, with these columns null.
   */
  private static final String[] ROSTER_USER_FIELDS =
      new String[]{"roster_user_id", "roster_managed_apple_id", "roster_name", "roster_unique_identifier", "roster_source",
          "roster_source_system_identifier", "roster_passcode_type", "roster_grade", "dep_id"};
  /**
   * Classroom columns included in every membership query; addClassroomMembership reads beacon_id
   * and display_name from them when it first meets a classroom.
   */
  private static final String[] CLASSROOM_FIELDS =
      new String[]{"classroom_id","beacon_id","display_name"};

  /**
   * Finds classroom ids where the device's user is an instructor, either directly or through an
   * instructor user group. Both halves match user_objects rows of object type 21 whose object_id
   * equals the device id, so the query takes the device id twice. UNION returns an id found by
   * both halves only once.
   */
  private static final String CLASS_ID_FOR_INSTRUCTOR_DEVICE =
      "SELECT sel_c.classroom_id " +
          " FROM classrooms sel_c" +
          " INNER JOIN classroom_instructor_jss_user sel_ci ON sel_c.classroom_id = sel_ci.classroom_id" +
          " INNER JOIN user_objects uo_i ON uo_i.user_object_id = sel_ci.user_object_id AND uo_i.object_type = 21 AND uo_i.object_id = ?" +
          " UNION " +
          " SELECT sel_c.classroom_id " +
          " FROM classrooms sel_c" +
          " INNER JOIN classroom_instructor_user_group sel_ciug ON sel_c.classroom_id = sel_ciug.classroom_id" +
          " INNER JOIN user_object_group_memberships sel_ugm ON sel_ciug.group_id = sel_ugm.user_group_id" +
          " INNER JOIN user_objects uo_i ON sel_ugm.user_id = uo_i.user_object_id AND uo_i.object_type = 21 AND uo_i.object_id = ?";

  /**
   * Finds classroom ids where the device's user is a student, directly or through a student user
   * group. It also adds classrooms whose device groups contain the device itself. All three ?
   * markers receive the same device id.
   */
  private static final String CLASS_ID_FOR_STUDENT_DEVICE =
      "SELECT sel_c.classroom_id " +
          " FROM classrooms sel_c" +
          " INNER JOIN classroom_student_jss_user sel_cs ON sel_c.classroom_id = sel_cs.classroom_id" +
          " INNER JOIN user_objects uo_s ON uo_s.user_object_id = sel_cs.user_object_id AND uo_s.object_type = 21 AND uo_s.object_id = ?" +
          " UNION " +
          " SELECT sel_c.classroom_id " +
          " FROM classrooms sel_c" +
          " INNER JOIN classroom_student_user_group sel_csug ON sel_c.classroom_id = sel_csug.classroom_id" +
          " INNER JOIN user_object_group_memberships sel_ugm ON sel_csug.group_id = sel_ugm.user_group_id" +
          " INNER JOIN user_objects uo_s ON sel_ugm.user_id = uo_s.user_object_id AND uo_s.object_type = 21 AND uo_s.object_id = ? "+
          " UNION " +
          " SELECT cg.classroom_id " +
          "            FROM classroom_mobile_device_group cg " +
          "            INNER JOIN mobile_device_group_memberships gm_d ON gm_d.mobile_device_group_id = cg.mobile_device_group_id " +
          "            AND gm_d.mobile_device_id = ? " +
          "            INNER JOIN user_objects uo_d ON uo_d.object_id = gm_d.mobile_device_id " +
          "                AND uo_d.object_type = 21";

  /**
   * Finds classroom ids reached through device groups that contain the given device. Rows are kept
   * only when that device has is_device_multiuser = 1, so a device without that flag yields no
   * classroom ids here.
   */
  private static final String CLASS_ID_FOR_SHARED_DEVICE =
      "SELECT cg.classroom_id " +
          "         FROM classroom_mobile_device_group cg" +
          "         INNER JOIN mobile_device_group_memberships gm_d ON gm_d.mobile_device_group_id = cg.mobile_device_group_id" +
          "\t\t\tINNER JOIN mobile_devices md_sel ON md_sel.mobile_device_id = gm_d.mobile_device_id" +
          "         WHERE md_sel.mobile_device_id = ? " +
          "\t\t\t\tAND md_sel.is_device_multiuser = 1 ";

  /**
   * Loads students linked directly to the batched classrooms. The %batch% marker is left for
   * DataSource.batchSelect to fill from the id set passed with the query. Each row carries
   * classroom, user and roster columns, so one row is enough to create the classroom entry and a
   * User.
   */
  private static final String SELECT_ALL_STUDENTS_BY_CLASS_BATCH_USER = "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+","
      + SQLUtils.aliasTableStr("usr", USER_FIELDS)
      + ", "
      + SQLUtils.aliasTableStr("ru", ROSTER_USER_FIELDS)
      + " FROM classrooms c "
      + "     INNER JOIN classroom_student_jss_user s ON c.classroom_id = s.classroom_id"
      + "\t\tINNER JOIN user_object usr ON usr.user_object_id = s.user_object_id"
      + "     LEFT JOIN roster_user ru ON usr.user_object_id = ru.user_object_id "
      + " WHERE c.classroom_id IN %batch%";

  /**
   * Same columns as the direct query, for students reached through a classroom's student user
   * group memberships.
   */
  private static final String SELECT_ALL_STUDENTS_BY_CLASS_BATCH_USER_GROUP = "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+","
      + SQLUtils.aliasTableStr("usr", USER_FIELDS)
      + ", "
      + SQLUtils.aliasTableStr("ru", ROSTER_USER_FIELDS)
      + " FROM classrooms c "
      + "     INNER JOIN classroom_student_user_group csug ON c.classroom_id = csug.classroom_id"
      + "     INNER JOIN user_object_group_memberships ugm ON csug.group_id = ugm.user_group_id"
      + "\t\tINNER JOIN user_object usr ON usr.user_object_id = ugm.user_id"
      + "     LEFT JOIN roster_user ru ON usr.user_object_id = ru.user_object_id "
      + " WHERE c.classroom_id IN %batch%";

  /**
   * Loads students reached through a classroom's device groups. Each member device is mapped to a
   * user through a user_objects row of object type 21, so a device without such a row adds no
   * student.
   */
  private static final String SELECT_ALL_STUDENTS_BY_CLASS_BATCH_DEVICE_GROUP = "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+","
      + SQLUtils.aliasTableStr("usr", USER_FIELDS)
      + ", "
      + SQLUtils.aliasTableStr("ru", ROSTER_USER_FIELDS)
      + " FROM classrooms c "
      + "     INNER JOIN classroom_mobile_device_group cg ON c.classroom_id = cg.classroom_id"
      + "     INNER JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cg.mobile_device_group_id"
      + "     INNER JOIN user_objects uo_s ON uo_s.object_id = gm.mobile_device_id"
      + "             AND uo_s.object_type = "+ 21
      + "\t\tINNER JOIN user_object usr ON usr.user_object_id = uo_s.user_object_id "
      + "     LEFT JOIN roster_user ru ON usr.user_object_id = ru.user_object_id "
      + " WHERE c.classroom_id IN %batch%";

  /**
   * Loads the device's own user as a directly linked student. It has no classroom filter and binds
   * only the device id, so it covers every classroom where that user is a direct student.
   */
  private static final String SELECT_SELF_USER_WHERE_STUDENT = "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+","
      + SQLUtils.aliasTableStr("usr", USER_FIELDS)
      + ", "
      + SQLUtils.aliasTableStr("ru", ROSTER_USER_FIELDS)
      + " FROM classrooms c "
      + "     INNER JOIN classroom_student_jss_user i ON c.classroom_id = i.classroom_id"
      + "\t\tINNER JOIN user_object usr ON usr.user_object_id = i.user_object_id"
      + "     LEFT JOIN roster_user ru ON usr.user_object_id = ru.user_object_id    "
      + "     INNER JOIN user_objects uo_s ON uo_s.user_object_id = usr.user_object_id    "
      + "             AND uo_s.object_type = "+21
      + "             AND uo_s.object_id = ?";

  /**
   * The device's own user as a student through a student user group, again bound only to the
   * device id.
   */
  private static final String SELECT_SELF_USER_GROUP_WHERE_STUDENT = "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+","
      + SQLUtils.aliasTableStr("usr", USER_FIELDS)
      + ", "
      + SQLUtils.aliasTableStr("ru", ROSTER_USER_FIELDS)
      + " FROM classrooms c "
      + "     INNER JOIN classroom_student_user_group csug ON c.classroom_id = csug.classroom_id"
      + "     INNER JOIN user_object_group_memberships ugm ON csug.group_id = ugm.user_group_id"
      + "\t\tINNER JOIN user_object usr ON usr.user_object_id = ugm.user_id"
      + "     LEFT JOIN roster_user ru ON usr.user_object_id = ru.user_object_id    "
      + "     INNER JOIN user_objects uo_s ON uo_s.user_object_id = usr.user_object_id    "
      + "             AND uo_s.object_type = "+21
      + "             AND uo_s.object_id = ?";

  /**
   * The ? sits in the join on device group membership, not in a WHERE clause, so only groups that
   * contain this device contribute rows; the user is then found through object type 21.
   */
  private static final String SELECT_SELF_DEVICE_GROUP_WHERE_STUDENT = "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+","
      + SQLUtils.aliasTableStr("usr", USER_FIELDS)
      + ", "
      + SQLUtils.aliasTableStr("ru", ROSTER_USER_FIELDS)
      + " FROM classrooms c "
      + "     INNER JOIN classroom_mobile_device_group cg ON c.classroom_id = cg.classroom_id"
      + "     INNER JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cg.mobile_device_group_id"
      + "\t\t\tAND gm.mobile_device_id = ?"
      + "     INNER JOIN user_objects uo_s ON uo_s.object_id = gm.mobile_device_id"
      + "             AND uo_s.object_type = "+21
      + "\t\tINNER JOIN user_object usr ON usr.user_object_id = uo_s.user_object_id "
      + "     LEFT JOIN roster_user ru ON usr.user_object_id = ru.user_object_id ";

  /**
   * Loads teachers linked directly to the batched classrooms. It uses the same column layout as
   * the student queries, so the same row handling builds the User.
   */
  private static final String SELECT_ALL_TEACHERS_BY_CLASS_BATCH_USER =
      "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+","
          + SQLUtils.aliasTableStr("usr", USER_FIELDS)
          + ", "
          + SQLUtils.aliasTableStr("ru", ROSTER_USER_FIELDS)
          + " FROM classrooms c "
          + "     INNER JOIN classroom_instructor_jss_user i ON c.classroom_id = i.classroom_id    "
          + "\t\tINNER JOIN user_object usr ON usr.user_object_id = i.user_object_id"
          + "     LEFT JOIN roster_user ru ON usr.user_object_id = ru.user_object_id    "
          + " WHERE c.classroom_id IN %batch%";

  /**
   * Loads teachers reached through a classroom's instructor user group memberships.
   */
  private static final String SELECT_ALL_TEACHERS_BY_CLASS_BATCH_USER_GROUP =
      "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+","
          + SQLUtils.aliasTableStr("usr", USER_FIELDS)
          + ", "
          + SQLUtils.aliasTableStr("ru", ROSTER_USER_FIELDS)
          + " FROM classrooms c "
          + "     INNER JOIN classroom_instructor_user_group ciug ON c.classroom_id = ciug.classroom_id"
          + "     INNER JOIN user_object_group_memberships ugm ON ciug.group_id = ugm.user_group_id"
          + "\t\tINNER JOIN user_object usr ON usr.user_object_id = ugm.user_id"
          + "     LEFT JOIN roster_user ru ON usr.user_object_id = ru.user_object_id    "
          + " WHERE c.classroom_id IN %batch%";

  /**
   * Returns one row per multi-user device in each device group linked to the batched classrooms,
   * with the group id, group name and the device's serial number. addToGroupMembership folds these
   * rows into one entry per group.
   */
  private static final String SELECT_SHARED_GROUPS_FOR_TEACHER =
      "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+", g.mobile_device_group_id, g.mobile_device_group_name,  md.serial_number"
          + " FROM classrooms c"
          + "     INNER JOIN classroom_mobile_device_group cg ON c.classroom_id = cg.classroom_id"
          + "     INNER JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cg.mobile_device_group_id"
          + "     INNER JOIN mobile_device_groups g ON g.mobile_device_group_id = cg.mobile_device_group_id"
          + "     INNER JOIN mobile_devices md ON md.mobile_device_id = gm.mobile_device_id"
          + " WHERE "
          + "     md.is_device_multiuser = 1"
          + "     AND c.classroom_id IN %batch%";

  /**
   * Returns multi-user devices in every group that is linked to a classroom and also contains the
   * given device. The outer query has no classroom id filter, so the classrooms come from
   * whichever classrooms link those groups.
   */
  private static final String SELECT_SHARED_GROUPS_FOR_SHARED =
      "SELECT "+SQLUtils.aliasTableStr("c", CLASSROOM_FIELDS)+", g.mobile_device_group_id, g.mobile_device_group_name,  md.serial_number"
          + " FROM classrooms c"
          + "     INNER JOIN classroom_mobile_device_group cg ON c.classroom_id = cg.classroom_id"
          + "     INNER JOIN mobile_device_group_memberships gm ON gm.mobile_device_group_id = cg.mobile_device_group_id"
          + "     INNER JOIN mobile_device_groups g ON g.mobile_device_group_id = cg.mobile_device_group_id"
          + "     INNER JOIN mobile_devices md ON md.mobile_device_id = gm.mobile_device_id"
          + " WHERE "
          + "     md.is_device_multiuser = 1"
          + "     AND gm.mobile_device_group_id IN ("
          + "         SELECT cg.mobile_device_group_id"
          + "         FROM classroom_mobile_device_group cg"
          + "         INNER JOIN mobile_device_group_memberships gm_d ON gm_d.mobile_device_group_id = cg.mobile_device_group_id"
          + "         AND gm_d.mobile_device_id = ?)";

  /**
   * Loads teachers for every classroom where the device is a student or an instructor, but the
   * full student list only for instructor classrooms. In student-only classrooms, the only
   * students come from the self queries. For example, if a device is a student in classroom 3 and
   * an instructor in classroom 5, classroom 3 gets its teachers plus the device's own user, and
   * classroom 5 gets its teachers, all its students and its shared groups.
   */
  @Override
  public Collection<ClassroomMembership> getClassroomMembershipForOneToOneMobileDevice(final int mobileDeviceId) {
    // map classroom ID to classroom membership
    final Map<Integer, ClassroomMembership> membership = new HashMap<>();

    // load categories of class ID
    final Set<Integer> studentClassIds = new HashSet<>();
    // teacherClassIds drives the student and shared-group steps, while unionClassIds drives the
    // teacher step.
    final Set<Integer> teacherClassIds = new HashSet<>();
    final Set<Integer> unionClassIds = new HashSet<>();
    // Must run before the fill steps, because they only read the sets filled here.
    fillClassIdsForOneToOneMobileDevice(mobileDeviceId, studentClassIds, teacherClassIds, unionClassIds);

////////////// teacher
    fillTeachersForClassIds(membership, unionClassIds);
////////////// student
    fillStudentsByClassIds(membership, teacherClassIds);
////////////// self
    fillSelfForOneToOneMobileDevice(mobileDeviceId, membership);
///////////// shared groups are associated with teachers
    fillSharedGroupsForOneToOneMobileDevice(membership, teacherClassIds);

    // Returns the map's values; when no query returns a row, this collection is empty.
    return membership.values();
  }

  /**
   * Adds shared groups only for classrooms where the device is an instructor.
   */
  private void fillSharedGroupsForOneToOneMobileDevice(final Map<Integer, ClassroomMembership> membership, final Set<Integer> teacherClassIds) {
    // The callback handles one row per call and never calls rs.next(), unlike the runSelect
    // callbacks, which loop over the whole result themselves.
    DataSource.batchSelect(SELECT_SHARED_GROUPS_FOR_TEACHER, teacherClassIds, new DataSource.BatchSelector<Void>() {
      @Override
      public Void process(ResultSet rs) throws SQLException {
        addToGroupMembership(membership, rs);
        return null;
      }
    });
  }

  /**
   * Runs three queries in turn, one for each way the device's own user can be a student. A user
   * linked in more than one way is passed to addToStudentMembership once per matching row.
   */
  private void fillSelfForOneToOneMobileDevice(final int mobileDeviceId, final Map<Integer, ClassroomMembership> membership) {
    //self user
    DataSource.runSelect(SELECT_SELF_USER_WHERE_STUDENT, logger, new RsFunction<Void>() {
      @Override
      public Void apply(ResultSet rs) throws SQLException {
        // runSelect hands over the whole result set, so the callback must advance it itself.
        while (rs.next()) {
          addToStudentMembership(membership, rs);
        }
        return null;
      }
    }, mobileDeviceId);
    //self user group
    DataSource.runSelect(SELECT_SELF_USER_GROUP_WHERE_STUDENT, logger, new RsFunction<Void>() {
      @Override
      public Void apply(ResultSet rs) throws SQLException {
        while (rs.next()) {
          addToStudentMembership(membership, rs);
        }
        return null;
      }
    }, mobileDeviceId);
    //self device group
    DataSource.runSelect(SELECT_SELF_DEVICE_GROUP_WHERE_STUDENT, logger, new RsFunction<Void>() {
      @Override
      public Void apply(ResultSet rs) throws SQLException {
        while (rs.next()) {
          addToStudentMembership(membership, rs);
        }
        return null;
      }
    }, mobileDeviceId);
  }

  /**
   * The parameter is named teacherClassIds, but the shared path passes all of its classroom ids.
   * The three student queries run one after another into the same map.
   */
  private void fillStudentsByClassIds(final Map<Integer, ClassroomMembership> membership, final Set<Integer> teacherClassIds) {
    DataSource.batchSelect(SELECT_ALL_STUDENTS_BY_CLASS_BATCH_USER, teacherClassIds, new DataSource.BatchSelector<Void>() {
      @Override
      public Void process(ResultSet rs) throws SQLException {
        addToStudentMembership(membership, rs);
        return null;
      }
    });
    DataSource.batchSelect(SELECT_ALL_STUDENTS_BY_CLASS_BATCH_USER_GROUP, teacherClassIds, new DataSource.BatchSelector<Void>() {
      @Override
      public Void process(ResultSet rs) throws SQLException {
        addToStudentMembership(membership, rs);
        return null;
      }
    });
    DataSource.batchSelect(SELECT_ALL_STUDENTS_BY_CLASS_BATCH_DEVICE_GROUP, teacherClassIds, new DataSource.BatchSelector<Void>() {
      @Override
      public Void process(ResultSet rs) throws SQLException {
        addToStudentMembership(membership, rs);
        return null;
      }
    });
  }

  /**
   * Direct and user-group instructors are both added to each classroom's teacher list.
   */
  private void fillTeachersForClassIds(final Map<Integer, ClassroomMembership> membership, final Set<Integer> classIds) {
    DataSource.batchSelect(SELECT_ALL_TEACHERS_BY_CLASS_BATCH_USER, classIds, new DataSource.BatchSelector<Void>() {
      @Override
      public Void process(ResultSet rs) throws SQLException {
        addToTeacherMembership(membership, rs);
        return null;
      }
    });
    DataSource.batchSelect(SELECT_ALL_TEACHERS_BY_CLASS_BATCH_USER_GROUP, classIds, new DataSource.BatchSelector<Void>() {
      @Override
      public Void process(ResultSet rs) throws SQLException {
        addToTeacherMembership(membership, rs);
        return null;
      }
    });
  }

  /**
   * Fills three sets owned by the caller. unionClassIds is the union of the other two, so a
   * classroom where the device is both student and instructor appears there once.
   */
  private void fillClassIdsForOneToOneMobileDevice(final int mobileDeviceId, final Set<Integer> studentClassIds, final Set<Integer> teacherClassIds, final Set<Integer> unionClassIds) {
    // The three device-id arguments match the three ? markers in the student query.
    DataSource.runSelect(CLASS_ID_FOR_STUDENT_DEVICE, logger, new RsFunction<Void>() {
      @Override
      public Void apply(ResultSet rs) throws SQLException {
        while (rs.next()) {
          studentClassIds.add(rs.getInt("classroom_id"));
        }
        return null;
      }
    }, mobileDeviceId, mobileDeviceId, mobileDeviceId);

    // The two arguments match the two ? markers, one in each half of the UNION.
    DataSource.runSelect(CLASS_ID_FOR_INSTRUCTOR_DEVICE, logger, new RsFunction<Void>() {
      @Override
      public Void apply(ResultSet rs) throws SQLException {
        while (rs.next()) {
          teacherClassIds.add(rs.getInt("classroom_id"));
        }
        return null;
      }
    }, mobileDeviceId, mobileDeviceId);
    // Runs only after both queries have filled their sets.
    unionClassIds.addAll(studentClassIds);
    unionClassIds.addAll(teacherClassIds);
  }

  /**
   * Takes classroom ids only from device groups holding this device with the multi-user flag set.
   * It then loads all teachers and students of those classrooms, and finally the multi-user
   * devices sharing a group with this device.
   */
  @Override
  public Collection<ClassroomMembership> getClassroomMembershipForSharedMobileDevice(final int mobileDeviceId) {
    // map classroom ID to classroom membership
    final Map<Integer, ClassroomMembership> membership = new HashMap<>();
    // load categories of class ID
    final Set<Integer> classIds = new HashSet<>();
    DataSource.runSelect(CLASS_ID_FOR_SHARED_DEVICE, logger, new RsFunction<Void>() {
      @Override
      public Void apply(ResultSet rs) throws SQLException {
        while (rs.next()) {
          classIds.add(rs.getInt("classroom_id"));
        }
        return null;
      }
    }, mobileDeviceId);

////////////// teacher
    fillTeachersForClassIds(membership, classIds);
////////////// student
    fillStudentsByClassIds(membership, classIds);
////////////// shared groups
    DataSource.runSelect(SELECT_SHARED_GROUPS_FOR_SHARED, logger, new RsFunction<Void>() {
      // Unlike the teacher path, the group rows here come from runSelect, so the loop below
      // advances the result set.
      @Override
      public Void apply(ResultSet rs) throws SQLException {
        while (rs.next()) {
          addToGroupMembership(membership, rs);
        }
        return null;
      }
    }, mobileDeviceId);
    return membership.values();
  }

  /**
   * Example: two rows for classroom 4 and group 9 with different serial numbers produce one group
   * 9 entry, named from the first row, with both serials added.
   */
  private void addToGroupMembership(Map<Integer, ClassroomMembership> membership, ResultSet rs) throws SQLException {
    int classroomId = rs.getInt("classroom_id");
    addClassroomMembership(membership, rs, classroomId);
    ClassroomMembership m = membership.get(classroomId);
    int groupId = rs.getInt("mobile_device_group_id");
    // A group is created and named only when its id is absent, so later rows for the same group
    // only add serial numbers.
    if (!m.getDeviceGroups().containsKey(groupId)) {
      m.getDeviceGroups().put(groupId, new ClassroomGroupMembership());
      m.getDeviceGroups().get(groupId).setGroupId(groupId);
      m.getDeviceGroups().get(groupId).setGroupName(rs.getString("mobile_device_group_name"));
    }
    // Runs for every row, including the row that created the group.
    m.getDeviceGroups().get(groupId).getSerialNos().add(rs.getString("serial_number"));
  }

  /**
   * Creates the classroom entry when needed, then adds a User built from the current row to its
   * teachers.
   */
  private void addToTeacherMembership(Map<Integer, ClassroomMembership> membership, ResultSet rs) throws SQLException {
    int classroomId = rs.getInt("classroom_id");
    addClassroomMembership(membership, rs, classroomId);
    membership.get(classroomId).getTeachers().add(new User(rs));
  }

  /**
   * Only the first row seen for a classroom sets its id, beacon and name; later rows leave them
   * unchanged.
   */
  private void addClassroomMembership(Map<Integer, ClassroomMembership> membership, ResultSet rs, int classroomId) throws SQLException {
    if (!membership.containsKey(classroomId)) {
      // getObject is used instead of getInt so that a NULL beacon_id stays null rather than
      // becoming 0.
      Integer beaconId = (Integer) rs.getObject("beacon_id");
      membership.put(classroomId, new ClassroomMembership());
      membership.get(classroomId).setClassroomId(classroomId);
      // Falls back to the classroom id when there is no beacon: classroom 12 with a null beacon_id
      // gets beacon 12, while a beacon_id of 40 is kept as 40.
      membership.get(classroomId).setBeaconId(Objects.firstNonNull(beaconId, classroomId));
      membership.get(classroomId).setClassroomName(rs.getString("display_name"));
    }
  }

  /**
   * Works like addToTeacherMembership, but adds the User to the classroom's student list.
   */
  private void addToStudentMembership(Map<Integer, ClassroomMembership> membership, ResultSet rs) throws SQLException {
    int classroomId = rs.getInt("classroom_id");
    addClassroomMembership(membership, rs, classroomId);
    membership.get(classroomId).getStudents().add(new User(rs));
  }
}
