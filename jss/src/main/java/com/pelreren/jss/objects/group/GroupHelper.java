package com.pelreren.jss.objects.group;

import com.google.common.collect.Sets;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroup;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroupHelper;
import com.pelreren.jss.objects.group.usergroup.StaticUserGroup;
import com.pelreren.jss.objects.group.usergroup.StaticUserGroupHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Helper class for either smart or static user groups. This class manages
 * the creation, update, deletion, and querying of group data into the database.
 *
 * @param <G> Either an instance of SmartUserGroup or StaticUserGroup.
 */
public abstract class GroupHelper<G extends Group<T>, T extends CRUDObject> extends CRUDHelper<G> {

    private static Logger jamfLog = Logger.getLogger(GroupHelper.class);

    public GroupHelper(G parentObject) {
        super(parentObject);
    }

    public abstract String getGroupTable();

    public abstract String getMembershipTable();

    public abstract String getCriteriaTable();

    public abstract String getIdColumnDescriptor();

    /**
     * Builds a group from the current row of the result set; the caller has already advanced it
     * with next.
     */
    public abstract G construct(ResultSet rs) throws SQLException;

    /**
     * Create a new group entry and update its contents.
     *
     * @see com.pelreren.jss.objects.CRUDHelper#create(com.pelreren.jss.objects.CRUDObject)
     */
    @Override
    protected boolean create(G group) {

        PreparedStatement ps = null;

        try {
            final String STATEMENT_INSERT = "INSERT INTO " + getGroupTable() +
                    " () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            group.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // after creating the group entry successfully, update the group's contents
            if (!update(group))
                return false;

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;

    }

    /**
     * Get a smart or static user group and its configuration, if it exists.
     *
     * @see com.pelreren.jss.objects.CRUDHelper#read(int)
     */
    @Override
    protected G read(int id) {

        G group = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            // get baseline details on the group
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM " + getGroupTable() +
                    " WHERE " + getIdColumnDescriptor() + "_group_id =?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);

            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
                group = construct(rs);

            // Closes the result set before loading criteria and ids, which open their own
            // statements. The finally block closes it again.
            DataSource.closeResultSet(ps, rs);

            // A missing row leaves group null, so criteria and members are loaded only for a group
            // that exists, and read returns null otherwise.
            if (group != null) {
                loadCriteria(group);
                loadIds(group);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return group;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return group;
    }

    /**
     * Update all information in a smart or static user group.
     *
     * @see com.pelreren.jss.objects.CRUDHelper#update(com.pelreren.jss.objects.CRUDObject)
     */
    @Override
    protected boolean update(G group) {

        PreparedStatement ps = null;

        try {

            // Update the name and smart status of the group
            String STATEMENT_UPDATE = "UPDATE " + getGroupTable() +
                    " SET " + getIdColumnDescriptor() + "_group_name=?, is_smart_group=?, notify_on_change=?" +
                    " WHERE " + getIdColumnDescriptor() + "_group_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, group.getName());
            ps.setInt(2, group.isSmart() ? 1 : 0);
            ps.setInt(3, group.isNotifyOnChange() ? 1 : 0);
            ps.setInt(4, group.getID());
            DataSource.execute(ps);


            // smart groups get their criteria replaced entirely
            if (group.isSmart()) {
                String STATEMENT_SQL = "DELETE FROM " + getCriteriaTable() +
                        " WHERE " + getIdColumnDescriptor() + "_group_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
                ps.setInt(1, group.getID());
                DataSource.execute(ps);
                // now add the new criteria into the database,
                STATEMENT_SQL = "INSERT INTO " + getCriteriaTable() +
                        " (" + getIdColumnDescriptor() + "_group_id, priority, search_field, search_type, criteria, and_or,opening_paren,closing_paren)" +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

                // do this as a batch
                ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
                for (ReconField rf : group.getCriteria()) {
                    // save the group id
                    ps.setInt(1, group.getID());

                    // The criterion's index is stored as its priority, which loadCriteria uses for
                    // ordering.
                    ps.setInt(2, rf.getIndex());
                    ps.setString(3, rf.getName());
                    ps.setString(4, rf.getSearchType());
                    ps.setString(5, rf.getCriteria());
                    // set andor
                    ps.setString(6, rf.getAndOr());
                    // Boolean flags are stored as 1 or 0, and loadCriteria reads them back as true
                    // only when the value equals 1.
                    ps.setInt(7, rf.isOpeningParen() ? 1 : 0);
                    ps.setInt(8, rf.isClosingParen() ? 1 : 0);
                    ps.addBatch();
                }

                DataSource.executeBatch(ps);
            }

            // Clears the cached criteria SQL so that getSqlText below is rebuilt from the criteria
            // just written, not from the previous set.
            group.invalidateSql();
            Set<Integer> updatedIds = new HashSet<Integer>();

            if (group.isSmart()) {
                // A smart group's target membership is recomputed by running the criteria SQL as a
                // user search.
                updatedIds.addAll(GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER).lookupMemberships(group.getSqlText()));
            } else {    // static group, keep its current IDs.
                // A static group's membership is whatever ids the caller put on the object, so
                // those ids become the target set.
                updatedIds = group.getObjectIDs();
            }


            // get the old contents of the group.

            Set<Integer> currentIds = new HashSet<Integer>();
            // Reads the stored group back through UserGroupHelper to get the membership as it is
            // in the database before this update. If no group is found, every new id counts as an
            // addition.
            UserGroup existing = UserGroupHelper.getUserGroupById(group.getID());

            if (existing != null)
                currentIds = existing.getObjectIDs();

            Set<Integer> updatedIdsSet = new HashSet<Integer>(updatedIds);
            Set<Integer> currentIdsSet = new HashSet<Integer>(currentIds);

            // Members to insert are those the group should now have but the database does not. For
            // example, updated {1,2,3} and current {2,3,4} give add [1] and remove [4]; ids 2 and
            // 3 are left untouched.
            List<Integer> add = new ArrayList<Integer>(Sets.difference(updatedIdsSet, currentIdsSet));
            List<Integer> remove = new ArrayList<Integer>(Sets.difference(currentIdsSet, updatedIdsSet));

            // update the contents of the group;

            jamfLog.debug("Updating: " + currentIds + " -> " + updatedIds);

            // delete the entries that are no longer members
            final String STATEMENT_DELETE = "DELETE FROM " + getMembershipTable() +
                    " WHERE " + getIdColumnDescriptor() + "_group_id=? AND " + getIdColumnDescriptor() + "_id IN " + SQLUtils.generateInClause(remove);
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, group.getID());
            DataSource.execute(ps);


            // insert new entries.
            if (add.size() > 0) {
                final String STATEMENT_INSERT = "INSERT INTO " + getMembershipTable() +
                        "(" + getIdColumnDescriptor() + "_group_id, " + getIdColumnDescriptor() + "_id) VALUES (?,?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
                for (int id : add) {
                    ps.setInt(1, group.getID());
                    ps.setInt(2, id);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            }


            // update the UG itself.
            group.setObjectIDs(updatedIds);


            jamfLog.debug("Added: " + add);
            jamfLog.debug("Removed: " + remove);

            // Reports the change to the group as lists of added and removed ids, after the
            // database and the cached ids both reflect the new membership.
            group.smartGroupRecalculatedIds(add, remove);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Clears the cached SQL again so later reads rebuild it from the saved criteria.
        group.invalidateSql();
        return true;
    }

    /**
     * Load the detailed configuration of a smart group's criteria.
     *
     * @param group the smart group to fill the configuration.
     */
    protected void loadCriteria(G group) {

        // pull the criteria out of the db
        PreparedStatement ps = null;
        ResultSet rs = null;
        ReconField reconField;

        try {
            // Ordered by priority so criteria come back in their saved sequence. The and/or joins
            // and the parentheses depend on that order.
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM " + getCriteriaTable() +
                    " WHERE " + getIdColumnDescriptor() + "_group_id =? ORDER BY priority";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);

            ps.setInt(1, group.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                String fieldName = rs.getString("search_field");
                reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.USER);
                // A stored field with no matching user recon field is skipped with a warning, so
                // the group loads with fewer criteria than are stored.
                if (reconField == null) {
                    jamfLog.warn("Could not find ReconField for Group: " + fieldName);
                    continue;
                }
                // load the remainder of the properties of the recon field from sql
                reconField.setSearchType(rs.getString("search_type"));
                reconField.setCriteria(rs.getString("criteria"));
                reconField.setCriteriaDisplay(rs.getString("criteria_display"));
                reconField.setAndOr(rs.getString("and_or"));
                reconField.setOpeningParen((rs.getInt("opening_paren") == 1));
                reconField.setClosingParen((rs.getInt("closing_paren") == 1));
                reconField.setIndex(rs.getInt("priority"));
                group.addCriteria(reconField);
            }
        } catch (Exception e) {
            // Errors are logged but not rethrown, so the group keeps whatever criteria were added
            // before the failure.
            jamfLog.error("Error in getCriteria for group " + group.getName() + " - " + e.toString());
            jamfLog.debug("Error in getCriteria for group " + group.getName(), e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Load all IDs in a smart or static user group into the group's internal structure.
     *
     * @param group the group to fill with member IDs.
     */
    protected void loadIds(G group) {
        group.setObjectIDs(getIds(group));
    }

    /**
     * Gets the IDs of all the objects in the provided group.
     *
     * @param group the group to retrieve IDs for.
     * @return list of member object IDs.
     */
    protected List<Integer> getIds(Group<?> group) {
        // A set is used so duplicate membership rows yield each id only once. The list returned
        // has no defined order.
        Set<Integer> ids = new HashSet<Integer>();

        // A group with an id of zero or less has no stored members, and an empty list is returned
        // without a query.
        if (group.getID() > 0) {
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                // pull the member ids of the requested group.
                final String STATEMENT_SELECT_BY_ID = "SELECT " + getIdColumnDescriptor() + "_id FROM " + getMembershipTable() +
                        " WHERE " + getIdColumnDescriptor() + "_group_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);

                ps.setInt(1, group.getID());

                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    int id = rs.getInt(getIdColumnDescriptor() + "_id");

                    // A zero id is not added to the members. getInt also returns 0 for a SQL NULL.
                    if (id != 0) {
                        ids.add(id);
                    }
                }

                DataSource.closeResultSet(ps, rs);
            } catch (Exception e) {
                jamfLog.error(e, e);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        return new ArrayList<Integer>(ids);
    }

    /**
     * Returns true only when a membership row exists. Non-positive group or object ids return
     * false without a query, and so do errors, which are only logged.
     */
    protected boolean isMember(Group<?> group, Integer objectID) {
        boolean isMember = false;
        PreparedStatement ps = null;
        ResultSet rs = null;

        if (group.getID() > 0 && objectID > 0) {

            try {
                // look up the membership entry of the object in the group.
                final String STATEMENT_SELECT_BY_ID = "SELECT " + getIdColumnDescriptor() + "_id FROM " + getMembershipTable() +
                        " WHERE " + getIdColumnDescriptor() + "_group_id=? AND " + getIdColumnDescriptor() + "_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);

                ps.setInt(1, group.getID());
                ps.setInt(2, objectID);
                rs = DataSource.executeQuery(ps);

                if (rs.next()) {
                    isMember = true;
                }

                DataSource.closeResultSet(ps, rs);
            } catch (Exception e) {
                jamfLog.error(e, e);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        return isMember;
    }

    /**
     * Delete the group and all of its contents and scope entries.
     *
     * @see com.pelreren.jss.objects.CRUDHelper#delete(com.pelreren.jss.objects.CRUDObject)
     */
    @Override
    protected boolean delete(G group) {
        PreparedStatement ps = null;
        boolean output = false;

        try {
            // The group row, its membership rows and its criteria rows are deleted in that order.
            // Any exception stops the remaining deletes and leaves output false.
            final String STATEMENT_DELETE = "DELETE FROM " + getGroupTable() +
                    " WHERE " + getIdColumnDescriptor() + "_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, group.getID());
            DataSource.execute(ps);

            // delete any membership entries for this user group
            String STATEMENT_DELETE2 = "DELETE FROM " + getMembershipTable() +
                    " WHERE " + getIdColumnDescriptor() + "_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE2);
            ps.setInt(1, group.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE2 = "DELETE FROM " + getCriteriaTable() +
                    " WHERE " + getIdColumnDescriptor() + "_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE2);
            ps.setInt(1, group.getID());
            DataSource.execute(ps);

            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // finally, remove the object's scope entries
        DeployableObject.deleteObjectFromScope(group);

        return output;
    }

    /**
     * Verify that a group name is not already taken.
     *
     * @param group the group to check.
     * @return indicator for whether the group exists.
     */
    public abstract boolean nameExists(G group);

    /**
     * Retrieve a list of all static user groups.
     *
     * @return static user groups.
     */
    public abstract List<G> getStaticGroups();

    /**
     * Retrieve a list of all smart user groups.
     *
     * @return smart user groups.
     */
    public abstract List<G> getSmartGroups();

    /**
     * Get the matching helper for a smart or static user group.
     *
     * @param group the group to create a helper for.
     * @return a smart or static user group helper.
     */
    public static GroupHelper<?, ?> get(Group<?> group) {
        // Anything that is not a SmartUserGroup is cast to StaticUserGroup, so any other Group
        // subtype throws ClassCastException here.
        if (group instanceof SmartUserGroup)
            return new SmartUserGroupHelper((SmartUserGroup) group);
        else
            return new StaticUserGroupHelper((StaticUserGroup) group);
    }

    /**
     * Update the group memberships of the provided object based upon the groups' criteria.
     */
    public void updateGroupMembership(T object) {
        // For smart groups, the object is added or removed only when its cached membership
        // disagrees with the group's criteria. Groups that already agree are left alone.
        for (G group : getSmartGroups()) {
            boolean groupContainsObject = group.getObjectIDs().contains(object.getID());
            boolean objectIsMember = group.isMember(object);

            if (groupContainsObject && !objectIsMember)
                removeMembership(group, object);
            else if (!groupContainsObject && objectIsMember)
                addObjectById(group, object);
        }

        // remove object from any static groups that don't apply.
        for (G group : getStaticGroups()) {
            if (group.getObjectIDs().contains(object.getID()))
                if (!group.isStaticSiteMatch(object))
                    removeMembership(group, object);
        }
    }

    /**
     * Update the membership of all smart groups based upon the provided objects; see if they
     * match the criteria for each group or not, update the list of objects in that group
     * based upon the result, and return whether or not anything was changed.
     *
     * @param objs objects to recalculate membership for.
     * @return Whether or not anything was changed with this update
     */
    public boolean updateGroupMemberships(Collection<T> objs) {
        return updateGroupMemberships(objs, getSmartGroups());
    }

    public boolean updateGroupMemberships(Collection<T> objs, ReconField... criteria) {
        return updateGroupMemberships(objs, getGroupsWithCriteria(criteria));
    }

    /**
     * Iterate through smart groups and find all that use the provided criteria as one
     * or more of their own.
     *
     * @param criteria ReconFields to check for within user groups.
     * @return smart user groups that use the provided criteria.
     */
    public Collection<G> getGroupsWithCriteria(ReconField... criteria) {
        Collection<G> groups = new ArrayList<G>();

        // A group is added once for each given criterion it contains, so one group can appear more
        // than once in the result.
        for (G ug : getSmartGroups()) {
            for (ReconField rf : criteria)
                if (ug.getCriteria().contains(rf))
                    groups.add(ug);
        }

        return groups;
    }

    /**
     * Update the membership of the Groups provided based upon the provided objects; see if they
     * match the criteria for that group or not, update the list of objects in that group
     * based upon the result, and return whether or not anything was changed.
     *
     * @param objs   objects to update.
     * @param groups groups to update objects in.
     * @return boolean indicator of whether or not anything was changed.
     */
    public boolean updateGroupMemberships(Collection<T> objs, Collection<G> groups) {
        boolean somethingChanged = false;

        for (G group : groups) {
            Collection<Integer> groupIDs = group.getObjectIDs();
            // getObjectIDs is the cached stored membership, while getMemberships is the set that
            // should match the criteria. Comparing the two decides whether to add or remove each
            // object.
            Collection<Integer> membershipIDs = group.getMemberships();

            for (T object : objs) {
                boolean groupContainsObject = groupIDs.contains(object.getID());
                boolean objectIsMember = membershipIDs.contains(object.getID());

                if (groupContainsObject && !objectIsMember) {
                    removeMembership(group, object);
                    somethingChanged = true;
                } else if (!groupContainsObject && objectIsMember) {
                    addObjectById(group, object);
                    somethingChanged = true;
                }
            }
        }

        // remove objects from any static groups that don't apply.
        for (G group : getStaticGroups()) {
            for (T object : objs)
                if (group.getObjectIDs().contains(object.getID()))
                    if (!group.isStaticSiteMatch(object)) {
                        removeMembership(group, object);
                        somethingChanged = true;
                    }
        }

        // The cluster refresh time and the refresh happen only when at least one membership
        // changed, so a run that changes nothing costs no extra work.
        if (somethingChanged) {
            // The parent object is cast to Group to get its object id for the clustering
            // timestamp.
            ClusteringHelper.updateLastRefreshTime(((Group) getParentObject()).getObjectID(), DateUtils.now());
            refresh();
        }

        return somethingChanged;
    }

    /**
     * Remove an object from a group.
     *
     * @param group  group to remove membership of the object in.
     * @param object to remove membership of.
     */
    public void removeMembership(G group, T object) {
        PreparedStatement ps = null;
        final String sql = "DELETE FROM " + getMembershipTable() +
                " WHERE " + getIdColumnDescriptor() + "_group_id=? AND " + getIdColumnDescriptor() + "_id=?";

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, group.getID());
            ps.setInt(2, object.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // The removal is reported to the group before the cached id is dropped. addObjectById does
        // the opposite: it updates the cache first and then reports.
        group.smartGroupRecalculated(new LinkedList<T>(), CollectionUtils.linkedListWithObjects(object));
        // The Integer returned by getID is passed to remove, so the id value is removed, not an
        // element at that index.
        group.getObjectIDs().remove(object.getID());
    }

    /**
     * Remove an object from all groups completely.
     *
     * @param object to remove from all groups.
     */
    public void removeObject(T object) {
        PreparedStatement ps = null;
        // Deletes the object's membership in every group of this table, whatever the group id.
        final String sql = "DELETE FROM " + getMembershipTable() +
                " WHERE " + getIdColumnDescriptor() + "_id=?";

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // The cached member ids of every smart and static group are cleared too, even if the
        // database delete failed.
        for (G g : getSmartGroups())
            g.getObjectIDs().remove(object.getID());

        for (G g : getStaticGroups())
            g.getObjectIDs().remove(object.getID());
    }

    /**
     * Add an object to a group.
     *
     * @param group  group to add the object as a member of.
     * @param object to create membership for.
     */
    private void addObjectById(G group, T object) {
        PreparedStatement ps = null;
        final String sql = "INSERT INTO " + getMembershipTable() + " (" + getIdColumnDescriptor() + "_group_id, " + getIdColumnDescriptor() + "_id) " +
                "VALUES (?,?)";

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, group.getID());
            ps.setInt(2, object.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // The cache and the change notification are updated even when the insert failed, because
        // errors here are only logged.
        group.getObjectIDs().add(object.getID());
        group.smartGroupRecalculated(CollectionUtils.linkedListWithObjects(object), new LinkedList<T>());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        System.out.println(getParentObject());
        // Counts the groups whose smart flag matches the parent group's type, with an empty metric
        // type label.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM user_object_groups WHERE is_smart_group = " + (((Group) getParentObject()).isSmart() ? 1 : 0));
    }
}
