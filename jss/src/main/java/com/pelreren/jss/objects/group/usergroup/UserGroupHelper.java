/*
 * Abstract helper for user groups that gives the generic group helper its table and column names.
 * It keeps a static cache of all user groups for the process as a list, a map by ID and a map by
 * name. refresh reloads the cache from the group table, loads criteria and member IDs for each
 * group, and assigns the three collections only after loading succeeds. The static lookups read
 * these collections and throw NullPointerException until refresh has run once. Membership queries
 * go straight to the membership table, and delete and update also inform the classroom and
 * education profile code.
 */
package com.pelreren.jss.objects.group.usergroup;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.group.GroupHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.users.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class UserGroupHelper<T extends UserGroup> extends GroupHelper<UserGroup, User> {
    protected ClassroomHelper classroomHelper = ClassroomHelper.getInstance();

    protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();

    private static Logger jamfLog = Logger.getLogger(UserGroupHelper.class);
    /**
     * These stay null until the first successful refresh and are replaced as a whole on each later
     * one.
     */
    private static List<UserGroup> userGroups = null;
    private static Map<Integer, UserGroup> userGroupsById = null;
    private static Map<String, UserGroup> userGroupsByName = null;

    public UserGroupHelper(UserGroup group) {
        super(group);
    }

    /**
     * Chooses the helper by runtime type: a SmartUserGroup gets SmartUserGroupHelper, and anything
     * else is cast to StaticUserGroup. Each call makes a new helper.
     */
    @Deprecated
    public static UserGroupHelper<?> get(UserGroup group) {
        if (group instanceof SmartUserGroup) {
            return new SmartUserGroupHelper((SmartUserGroup) group);
        }
        return new StaticUserGroupHelper((StaticUserGroup) group);
    }

    @Override
    public String getGroupTable() {
        return "user_object_groups";
    }

    @Override
    public String getMembershipTable() {
        return "user_object_group_memberships";
    }

    @Override
    public String getCriteriaTable() {
        return "smart_user_object_group_criteria";
    }

    /**
     * Column prefix: refresh sorts by the user_group_name column built from this value.
     */
    @Override
    public String getIdColumnDescriptor() {
        return "user";
    }

    /**
     * An is_smart_group value of 1 gives a SmartUserGroup, and any other value gives a
     * StaticUserGroup.
     */
    @Override
    public UserGroup construct(ResultSet rs) throws SQLException {
        UserGroup group = null;
        if (rs.getInt("is_smart_group") == 1) {
            group = new SmartUserGroup(rs);
        } else {
            group = new StaticUserGroup(rs);
        }
        return group;
    }

    /**
     * Loads into temporary collections, so readers keep the old cache until loading finishes. On a
     * query error it logs and returns, keeps the old cache and skips super.refresh. When two
     * groups share a name, both stay in the list but only one is kept in the name map.
     */
    @Override
    public void refresh() {
        List<UserGroup> tmpUserGroups = new ArrayList<UserGroup>();
        Map<Integer, UserGroup> tmpUserGroupsById = new HashMap<Integer, UserGroup>();
        Map<String, UserGroup> tmpUserGroupsByName = new HashMap<String, UserGroup>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_ALL = "SELECT * FROM " + getGroupTable() + " ORDER BY " + getIdColumnDescriptor() + "_group_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                UserGroup group = construct(rs);
                tmpUserGroups.add(group);
                tmpUserGroupsById.put(group.getID(), group);
                tmpUserGroupsByName.put(group.getName(), group);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Criteria and member IDs are loaded after the query, each through a helper chosen by the
        // group's type.
        for (UserGroup group : tmpUserGroups) {
            get(group).loadCriteria(group);
            get(group).loadIds(group);
        }

        userGroups = tmpUserGroups;
        userGroupsById = tmpUserGroupsById;
        userGroupsByName = tmpUserGroupsByName;
        super.refresh();
    }

    /**
     * True only when a different group, by ID, already holds the name, so saving a group under its
     * own name is allowed.
     */
    @Override
    public boolean nameExists(UserGroup group) {
        UserGroup existing = getUserGroupByName(group.getName());
        return existing != null && existing.getID() != group.getID();
    }

    public static UserGroup getUserGroupByName(String name) {
        return userGroupsByName.get(name);
    }

    public static UserGroup getUserGroupById(int id) {

        return userGroupsById.get(id);
    }

    /**
     * A non-numeric string becomes -1, which finds a group only if one is cached under -1.
     */
    public static UserGroup getUserGroupById(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException nfe) {
            //is OK
        }
        return getUserGroupById(id);
    }


    @Override
    public List<UserGroup> getStaticGroups() {
        List<UserGroup> groups = new ArrayList<UserGroup>();
        for (UserGroup group : userGroups) {
            if (!group.isSmart()) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Returns the cached list itself, so a change made by the caller changes the cache.
     */
    public static List<UserGroup> getAllGroups() {
        return userGroups;
    }

    @Override
    public List<UserGroup> getSmartGroups() {
        List<UserGroup> groups = new ArrayList<>();
        for (UserGroup group : userGroups) {
            if (group.isSmart()) {
                groups.add(group);
            }

        }
        return groups;
    }

    /**
     * Maps each membership row through the cache and drops IDs that are not cached. An error is
     * logged and leaves whatever was collected up to that point.
     */
    public static List<UserGroup> lookupGroupMembership(User user) {
        List<UserGroup> groups = new ArrayList<UserGroup>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_SELECT = "SELECT user_group_id FROM user_object_group_memberships WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_SELECT);
            ps.setInt(1, user.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                UserGroup group = getUserGroupById(rs.getInt("user_group_id"));
                if (group != null) {
                    groups.add(group);
                }
            }
        } catch (Exception e) {
            jamfLog.error("lookupUserGroupMemberships", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }


        return groups;
    }

    /**
     * Looks up the IDs of the groups the given user is a member of.
     */
    public static Set<Integer> lookupGroupMembershipIds(User user) {
        // Unlike lookupGroupMembership, returns the raw IDs without checking the cache, and the
        // set removes duplicates.
        Set<Integer> groups = new HashSet<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_SELECT = "SELECT user_group_id FROM user_object_group_memberships WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_SELECT);
            ps.setInt(1, user.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                groups.add(rs.getInt("user_group_id"));
            }
        } catch (Exception e) {
            jamfLog.error("lookupGroupMembershipIds", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return groups;
    }

    /**
     * Only a Site dependency gives results: the site's user group IDs mapped through the cache. An
     * ID that is not cached adds null to the list.
     */
    @Override
    public List<UserGroup> getDependsOn(CRUDObject dependency) {
        List<UserGroup> groups = new ArrayList<UserGroup>();
        if (dependency instanceof Site) {
            Site site = (Site) dependency;
            for (Integer userGroupID : site.getIDsForType(ObjectConstants.TYPE_USER_GROUP)) {
                groups.add(getUserGroupById(userGroupID.intValue()));
            }
        }
        return groups;
    }

    /**
     * Classroom IDs are gathered before the base delete so they can be passed to the education
     * monitor. Both follow-up steps run only if the delete succeeded.
     */
    @Override
    protected boolean delete(UserGroup userGroup) {
        Set<Integer> classrooms = classroomHelper.selectClassroomsForUserGroup(userGroup.getID());

        if (super.delete(userGroup)) {
            educationProfileMonitor.deleteUserGroup(classrooms);
            classroomHelper.deleteUserGroupFromAllClassrooms(userGroup.getID());
            return true;
        }

        return false;
    }

    /**
     * The education monitor is told about the update only when the base update succeeded.
     */
    @Override
    protected boolean update(UserGroup userGroup) {
        if (super.update(userGroup)) {
            educationProfileMonitor.updateUserGroup(userGroup.getID());
            return true;
        }

        return false;
    }

    /**
     * Deletes every membership row for the group. SQL errors are logged and not rethrown, and the
     * cached member IDs are not changed here.
     */
    public static void clearMembership(UserGroup ug) {
        PreparedStatement ps = null;
        try {
            String SQL = "DELETE FROM user_object_group_memberships WHERE user_group_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL);
            ps.setInt(1, ug.getID());
            DataSource.execute(ps);
        } catch (SQLException se) {
            jamfLog.error(se, se);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
}
