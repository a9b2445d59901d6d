/*
 * Stores mobile device groups, their smart-group criteria, membership rows and wallpaper settings
 * in SQL tables, and keeps a static in-memory cache of all groups. The CRUD overrides work on one
 * group at a time. create inserts a blank row to get an ID and then calls update. update saves the
 * wallpaper settings first so their ID can go into the group row, then rewrites the criteria and
 * triggers membership recalculation. refresh reloads every group with its criteria and wallpaper
 * settings, replaces the cached lists and maps, and then prunes membership rows whose group no
 * longer exists. The static lookups read only those caches, so they need refresh to have run,
 * while the membership methods write straight to the membership table.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperAutomatedManagementSettings;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperAutomatedManagementSettingsHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CollectionUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Helper for both group kinds. The type parameter T only narrows what the constructor accepts;
 * every CRUD method takes and returns the base MobileDeviceGroup type.
 */
public abstract class MobileDeviceGroupHelper<T extends MobileDeviceGroup> extends CRUDHelper<MobileDeviceGroup> {

    public MobileDeviceGroupHelper(T group) {
        super(group);
    }

    /**
     * Picks the smart helper when the object is a SmartMobileDeviceGroup or reports isSmart(),
     * unless it is a StaticMobileDeviceGroup instance. Every other group is cast to
     * StaticMobileDeviceGroup and gets the static helper.
     */
    public static MobileDeviceGroupHelper<?> get(MobileDeviceGroup group) {
        if ((group instanceof SmartMobileDeviceGroup) || group.isSmart()) {
            if (!(group instanceof StaticMobileDeviceGroup)) {
                return new SmartMobileDeviceGroupHelper((SmartMobileDeviceGroup) group);
            }
        }
        return new StaticMobileDeviceGroupHelper((StaticMobileDeviceGroup) group);
    }

    /**
     * Removes membership rows whose group ID no longer appears in mobile_device_groups. It runs
     * once at the end of each successful refresh.
     */
    protected static final String repairSql = "DELETE FROM mobile_device_group_memberships " +
            "WHERE mobile_device_group_id NOT IN (SELECT mobile_device_group_id FROM mobile_device_groups)";
    private static Logger jamfLog = Logger.getLogger(MobileDeviceGroupHelper.class);

    /**
     * Instance-held collaborators. update and delete use the wallpaper helper field, while read
     * and refresh build a fresh WallpaperAutomatedManagementSettingsHelper for each lookup.
     */
    protected ClassroomHelper classroomHelper = ClassroomHelper.getInstance();
    protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();
    protected WallpaperAutomatedManagementSettingsHelper wallpaperAutomatedManagementSettingsHelper = new WallpaperAutomatedManagementSettingsHelper();

    @Override
    protected boolean create(MobileDeviceGroup object) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = "INSERT INTO mobile_device_groups () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID must be set before update runs, because every statement in update selects the
            // row by mobileDeviceGroup.getID().
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!update(object)) {
                return false;
            }
        } catch (Exception e) {
            jamfLog.error("Error inserting into mobile device groups", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected MobileDeviceGroup read(int id) {
        MobileDeviceGroup mobileDeviceGroup = null;
        int wallpaperId = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_groups WHERE mobile_device_group_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                mobileDeviceGroup = MobileDeviceGroup.get(rs);
                wallpaperId = rs.getInt("wallpaper_settings_id");
            }
        } catch (Exception e) {
            jamfLog.error("Error selecting from mobile device groups", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Criteria and wallpaper settings are loaded only after the first result set is closed, so
        // each follow-up query opens its own statement.
        if (mobileDeviceGroup != null) {
            getCriteria(mobileDeviceGroup);
            WallpaperAutomatedManagementSettings settings = new WallpaperAutomatedManagementSettingsHelper().read(wallpaperId);
            mobileDeviceGroup.setWallpaperAutomatedManagementSettings(settings);
        }
        return mobileDeviceGroup;
    }

    /**
     * Appends the group's smart criteria in ascending priority order, so the resulting list order
     * matches the stored evaluation order. A row whose search_field has no matching ReconField is
     * logged and skipped, and the rows after it are still added. Errors are logged, and any
     * criteria added before the failure stay on the group.
     */
    private void getCriteria(MobileDeviceGroup mobileDeviceGroup) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id=? ORDER BY priority";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, mobileDeviceGroup.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                String fieldName = rs.getString("search_field");
                ReconField reconField = ReconField.getMobileDeviceInstance(fieldName);

                if (reconField == null) {
                    jamfLog.warn("Could not find ReconField for MobileDeviceGroup: " + fieldName);
                    continue;
                }

                reconField.setSearchType(rs.getString("search_type"));
                reconField.setCriteria(rs.getString("criteria"));
                reconField.setCriteriaDisplay(rs.getString("criteria_display"));
                reconField.setAndOr(rs.getString("and_or"));
                // The paren columns hold 1 for true; any other value, including 0, reads as false.
                reconField.setOpeningParen(rs.getInt("opening_paren") == 1);
                reconField.setClosingParen(rs.getInt("closing_paren") == 1);
                // The stored priority becomes the field's index, and update writes that index back
                // into the priority column.
                reconField.setIndex(rs.getInt("priority"));

                mobileDeviceGroup.addCriteria(reconField);
            }
        } catch (Exception e) {
            jamfLog.error("Error selecting criteria from mobile device group " + mobileDeviceGroup.getName(), e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    @Override
    protected boolean update(MobileDeviceGroup mobileDeviceGroup) {
        int wallpaperSettingsId = -1;
        boolean wallpaperSettingsChanged = false;
        // First, check to see if there are settings that exist
        if (mobileDeviceGroup.getWallpaperAutomatedManagementSettings() == null) {
            // No settings on the group, so remove any stored ones
            wallpaperAutomatedManagementSettingsHelper.deleteForMobileDeviceGroup(mobileDeviceGroup);
        } else if (wallpaperSettingsChanged(mobileDeviceGroup)) {
            // In this case, we have settings and have made changes to them
            wallpaperSettingsChanged = true;
            // createOrUpdate returns the ID that the group row must reference, which covers
            // settings that have not been stored yet.
            wallpaperSettingsId = wallpaperAutomatedManagementSettingsHelper.createOrUpdate(mobileDeviceGroup.getWallpaperAutomatedManagementSettings());
        } else {
            // In this case, we have settings that have not changed. We can just set them.
            wallpaperSettingsId = mobileDeviceGroup.getWallpaperAutomatedManagementSettings().getId();
        }

        // Go ahead and update the group as there may be non wallpaper-specific settings that need updating (name, etc).
        PreparedStatement ps = null;
        try {
            String STATEMENT_UPDATE = "UPDATE mobile_device_groups SET mobile_device_group_name=?, is_smart_group=?, notify_on_change=?, wallpaper_settings_id=? WHERE mobile_device_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, mobileDeviceGroup.getName());
            // Booleans are stored as 1 or 0 integers, matching the == 1 checks used when criteria
            // are read back.
            ps.setInt(2, mobileDeviceGroup.isSmart() ? 1 : 0);
            ps.setInt(3, mobileDeviceGroup.isNotifyOnChange() ? 1 : 0);
            ps.setInt(4, wallpaperSettingsId);
            ps.setInt(5, mobileDeviceGroup.getID());
            DataSource.execute(ps);

            // Criteria are replaced as a whole: all stored rows for the group are deleted, and
            // then the current list is inserted in one batch. A smart group with an empty criteria
            // list therefore ends with no criteria rows.
            if (mobileDeviceGroup.isSmart()) {
                String STATEMENT_SQL = "DELETE FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
                ps.setInt(1, mobileDeviceGroup.getID());
                DataSource.execute(ps);

                STATEMENT_SQL = "INSERT INTO smart_mobile_device_group_criteria (mobile_device_group_id, priority, search_field, search_type, criteria, criteria_display, and_or, opening_paren, closing_paren) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
                for (ReconField rf : mobileDeviceGroup.getCriteria()) {
                    ps.setInt(1, mobileDeviceGroup.getID());
                    ps.setInt(2, rf.getIndex());
                    ps.setString(3, rf.getName());
                    ps.setString(4, rf.getSearchType());
                    ps.setString(5, rf.getCriteria());
                    ps.setString(6, rf.getCriteriaDisplay());
                    ps.setString(7, rf.getAndOr());
                    ps.setInt(8, rf.isOpeningParen() ? 1 : 0);
                    ps.setInt(9, rf.isClosingParen() ? 1 : 0);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            }
        } catch (Exception e) {
            jamfLog.error("Error updating mobile device groups", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Membership work happens only when the group's delta reports a change.
        if (mobileDeviceGroup.getDelta().isChanged()) {
            //If the group is smart and only has additions, apply just the delta
            if (mobileDeviceGroup.isSmart() && mobileDeviceGroup.getDelta().getAdded().size() > 0 && mobileDeviceGroup.getDelta().getRemoved().size() == 0) {
                // Incremental path, used only for a smart group whose delta has additions and no
                // removals. For example, 3 added and 0 removed goes here, while 3 added and 1
                // removed, or any static group, goes to the full updateDeviceMemberships() call.
                mobileDeviceGroup.updateDeviceMemberships(mobileDeviceGroup.getDelta().getAdded(), mobileDeviceGroup.getDelta().getRemoved(), true);
            } else {
                mobileDeviceGroup.updateDeviceMemberships();
            }
            //recalculate any groups that are dependant on this one.
            for (MobileDeviceGroup mdg : mobileDeviceGroup.getChildGroups()) {
                // Child groups are recalculated before the group's own recalculation, because
                // their membership depends on this group.
                mdg.recalculateMembership();
            }
            if (mobileDeviceGroup.isSmart()) {
                //recalculate own group
                mobileDeviceGroup.recalculateMembership();
            }
            // The education profile monitor is told about the group by ID once the memberships
            // have been updated.
            educationProfileMonitor.updateMobileDeviceGroup(mobileDeviceGroup.getID());
        }
        // The command runs on the thread pool, so update returns without waiting. Member IDs are
        // read when the task runs, so they reflect any recalculation finished before then.
        if (wallpaperSettingsChanged) {
            // Note - we only want to do this if the wallpaper settings have been changed.
            ThreadPool.submit(new PriorityRunnable() {
                @Override
                public void run() {
                    Collection<MobileDevice> devices = MobileDeviceHelper.getDefaultInstance().getDevices(mobileDeviceGroup.getObjectIDs());
                    mobileDeviceGroup.sendWallpaperCommand(devices);
                }
            });

        }


        return true;
    }

    /**
     * Reports a change when the in-memory settings are not equal, by equals, to what the helper
     * reads back for the same settings ID. Null settings count as unchanged.
     */
    private boolean wallpaperSettingsChanged(MobileDeviceGroup mobileDeviceGroup) {
        if (mobileDeviceGroup.getWallpaperAutomatedManagementSettings() == null) {
            return false;
        }
        WallpaperAutomatedManagementSettings newSettings = mobileDeviceGroup.getWallpaperAutomatedManagementSettings();
        WallpaperAutomatedManagementSettings oldSettings = wallpaperAutomatedManagementSettingsHelper.read(newSettings.getId());
        return (!newSettings.equals(oldSettings));
    }

    @Override
    protected boolean delete(MobileDeviceGroup mobileDeviceGroup) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_DELETE = "DELETE FROM mobile_device_groups WHERE mobile_device_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, mobileDeviceGroup.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM mobile_device_group_memberships WHERE mobile_device_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, mobileDeviceGroup.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, mobileDeviceGroup.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error deleting mobile device groups", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // This line deletes the group from any scopes that it is in
        DeployableObject.deleteObjectFromScope(mobileDeviceGroup);
        // The classroom IDs must be collected before deleteMobileDeviceGroupFromAllClassrooms
        // removes the links this query reads, so the monitor still learns which classrooms were
        // affected.
        Set<Integer> classrooms = classroomHelper.selectClassroomsForMobileDeviceGroup(mobileDeviceGroup.getID());
        educationProfileMonitor.deleteMobileDeviceGroup(classrooms);
        classroomHelper.deleteMobileDeviceGroupFromAllClassrooms(mobileDeviceGroup.getID());
        // Wallpaper settings are deleted through the helper only when the in-memory group holds
        // them.
        if (mobileDeviceGroup.getWallpaperAutomatedManagementSettings() != null) {
            wallpaperAutomatedManagementSettingsHelper.delete(mobileDeviceGroup.getWallpaperAutomatedManagementSettings());
        }
        return true;
    }

    /**
     * The WHERE condition on a membership column drops unmatched rows, so only groups with a
     * membership row for this device are returned. The set collapses repeated group IDs, and on a
     * query error whatever was collected so far is returned.
     */
    public static Set<Integer> getMobileDeviceGroupIDsByMobileDeviceID(int mobileDeviceID) {
        Set<Integer> deviceGroups = new HashSet<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT mdg.mobile_device_group_id FROM mobile_device_groups mdg " +
                    "LEFT JOIN mobile_device_group_memberships mdgm ON mdg.mobile_device_group_id = mdgm.mobile_device_group_id " +
                    "WHERE mdgm.mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDeviceID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                deviceGroups.add(rs.getInt("mobile_device_group_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error retrieving groups for mobile device (ID:" + mobileDeviceID + ")", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return deviceGroups;
    }

    /**
     * Resolves each membership group ID through the static cache. An ID missing from the cache
     * adds a null entry, and list order follows HashSet iteration.
     */
    public static List<MobileDeviceGroup> getMobileDeviceGroupsByMobileDeviceID(int mobileDeviceID) {
        List<MobileDeviceGroup> deviceGroups = new ArrayList<MobileDeviceGroup>();
        Set<Integer> groupIDs = getMobileDeviceGroupIDsByMobileDeviceID(mobileDeviceID);
        for (Integer groupID : groupIDs) {
            deviceGroups.add(getMobileDeviceGroupByID(groupID.intValue()));
        }
        return deviceGroups;
    }

    /**
     * Wraps the single device ID in a list and reuses the batch insert.
     */
    public static void insertMobileDevice(MobileDeviceGroup mobileDeviceGroup, MobileDeviceShell mobileDevice) {
        insertDistinctMobileDevices(mobileDeviceGroup, CollectionUtils.linkedListWithObjects(mobileDevice.getID()));
    }

    /**
     * Does nothing for a null group, a group ID of 0 or less, or a null or empty ID collection.
     * Duplicates are removed first, so the IDs [4, 4, 7] insert two rows, not three. Only
     * SQLException is caught and logged.
     */
    public static void insertDistinctMobileDevices(MobileDeviceGroup mobileDeviceGroup, Collection<Integer> mobileDeviceIDs) {
        //If we don't have a group don't do anything.
        if (mobileDeviceGroup == null || mobileDeviceGroup.getID() <= 0 || mobileDeviceIDs == null || mobileDeviceIDs.isEmpty()) {
            return;
        }
        Set<Integer> set = new HashSet<Integer>(mobileDeviceIDs);
        PreparedStatement ps = null;
        String sql = "INSERT INTO mobile_device_group_memberships (mobile_device_group_id, mobile_device_id) VALUES (?,?)";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            for (Integer id : set) {
                ps.setInt(1, mobileDeviceGroup.getID());
                ps.setInt(2, id);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public static void deleteMobileDevice(MobileDeviceGroup mobileDeviceGroup, MobileDeviceShell mobileDevice) {
        deleteMobileDevices(mobileDeviceGroup, CollectionUtils.linkedListWithObjects(mobileDevice.getID()));
    }

    /**
     * Uses the same guard as the insert, but IDs are not de-duplicated. A repeated ID just adds
     * another delete for a row that is already gone.
     */
    public static void deleteMobileDevices(MobileDeviceGroup mobileDeviceGroup, Collection<Integer> mobileDeviceIDs) {
        if (mobileDeviceGroup == null || mobileDeviceGroup.getID() <= 0 || mobileDeviceIDs == null || mobileDeviceIDs.isEmpty()) {
            return;
        }
        PreparedStatement ps = null;
        String sql = "DELETE FROM mobile_device_group_memberships WHERE mobile_device_group_id=? AND mobile_device_id=?";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            for (Integer id : mobileDeviceIDs) {
                ps.setInt(1, mobileDeviceGroup.getID());
                ps.setInt(2, id);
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
     * Wraps the device in a list to reuse the batch delete.
     */
    public static void deleteMobileDeviceFromAll(MobileDeviceShell mobileDevice) {
        deleteMobileDevicesFromAll(CollectionUtils.linkedListWithObjects(mobileDevice));
    }

    /**
     * Removes every membership row for each device across all groups, with one batched delete per
     * device. Unlike the per-group methods, it has no null or empty guard.
     */
    public static void deleteMobileDevicesFromAll(Collection<? extends MobileDeviceShell> mobileDevices) {
        PreparedStatement ps = null;
        String sql = "DELETE FROM mobile_device_group_memberships WHERE mobile_device_id=?";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            for (MobileDeviceShell mobileDevice : mobileDevices) {
                ps.setInt(1, mobileDevice.getID());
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
     * Removes all membership rows of one group in a single statement, without the ID guard used by
     * the batch methods.
     */
    public static void clearMobileDevices(MobileDeviceGroup mobileDeviceGroup) {
        PreparedStatement ps = null;
        String sql = "DELETE FROM mobile_device_group_memberships WHERE mobile_device_group_id=?";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, mobileDeviceGroup.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            List<MobileDeviceGroup> mobileDeviceGroupsTmp = new ArrayList<MobileDeviceGroup>();
            List<MobileDeviceGroup> smartMobileDeviceGroupsTmp = new ArrayList<MobileDeviceGroup>();
            List<MobileDeviceGroup> staticMobileDeviceGroupsTmp = new ArrayList<MobileDeviceGroup>();
            Map<Integer, MobileDeviceGroup> mobileDeviceGroupsByIDTmp = new HashMap<Integer, MobileDeviceGroup>();
            Map<String, MobileDeviceGroup> mobileDeviceGroupsByNameTmp = new HashMap<String, MobileDeviceGroup>();
            Map<MobileDeviceGroup, Integer> mobileDeviceGroupWallpaperIds = new HashMap<MobileDeviceGroup, Integer>();

            String STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_groups ORDER BY mobile_device_group_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Each row is routed to the smart or static list by its flag. The smart and static
                // lists keep the SQL name order.
                MobileDeviceGroup cg = MobileDeviceGroup.get(rs);
                mobileDeviceGroupsTmp.add(cg);
                if (cg.isSmart()) {
                    smartMobileDeviceGroupsTmp.add(cg);
                } else {
                    staticMobileDeviceGroupsTmp.add(cg);
                }
                mobileDeviceGroupsByIDTmp.put(cg.getID(), cg);
                // Names are keyed in lower case, so two groups whose names differ only in case
                // share one key, and the later row wins.
                mobileDeviceGroupsByNameTmp.put(cg.getName().toLowerCase(), cg);
                mobileDeviceGroupWallpaperIds.put(cg, rs.getInt("wallpaper_settings_id"));
            }
            // The group result set is closed here, before the per-group criteria and wallpaper
            // queries open their own statements. The finally block closes the same objects again.
            DataSource.closeResultSet(ps, rs);
            // Only the combined list is re-sorted by sortByName; the smart and static lists are
            // left as read.
            sortByName(mobileDeviceGroupsTmp);

            // Criteria are loaded only after all groups have been read.
            for (MobileDeviceGroup mobileDeviceGroup : mobileDeviceGroupsTmp) {
                getCriteria(mobileDeviceGroup);
            }
            for (Map.Entry<MobileDeviceGroup, Integer> entry : mobileDeviceGroupWallpaperIds.entrySet()) {
                WallpaperAutomatedManagementSettings settings = new WallpaperAutomatedManagementSettingsHelper().read(entry.getValue());
                entry.getKey().setWallpaperAutomatedManagementSettings(settings);
            }

            mobileDeviceGroups = mobileDeviceGroupsTmp;
            smartMobileDeviceGroups = smartMobileDeviceGroupsTmp;
            staticMobileDeviceGroups = staticMobileDeviceGroupsTmp;
            mobileDeviceGroupsByID = mobileDeviceGroupsByIDTmp;
            mobileDeviceGroupsByName = mobileDeviceGroupsByNameTmp;
            // Orphaned memberships are pruned after the new caches are assigned, and then the
            // parent refresh runs.
            repairMobileDeviceGroupMemberships();
            super.refresh();
        } catch (Exception e) {
            jamfLog.error("Error refreshing mobile device groups", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

    }

    // <editor-fold desc="*** Cached gets ***">
    private static List<MobileDeviceGroup> mobileDeviceGroups = null;
    /**
     * These static caches are null until the first successful refresh. The getters below return
     * them or read through them without a null check.
     */
    private static List<MobileDeviceGroup> smartMobileDeviceGroups = null;
    private static List<MobileDeviceGroup> staticMobileDeviceGroups = null;
    private static Map<Integer, MobileDeviceGroup> mobileDeviceGroupsByID = null;
    private static Map<String, MobileDeviceGroup> mobileDeviceGroupsByName = null;

    public static synchronized List<MobileDeviceGroup> getMobileDeviceGroups() {
        return mobileDeviceGroups;
    }

    /**
     * Returns a new list with smart groups first and static groups after. Passing false for both
     * gives an empty list.
     */
    public static synchronized List<MobileDeviceGroup> getMobileDeviceGroups(boolean includeSmart, boolean includeStatic) {
        List<MobileDeviceGroup> mobileDeviceGroups = new ArrayList<MobileDeviceGroup>();
        if (includeSmart) {
            mobileDeviceGroups.addAll(smartMobileDeviceGroups);
        }
        if (includeStatic) {
            mobileDeviceGroups.addAll(staticMobileDeviceGroups);
        }
        return mobileDeviceGroups;
    }

    /**
     * Filters the combined, name-sorted list on each call instead of returning the cached static
     * list, so the result follows sortByName order.
     */
    public static List<MobileDeviceGroup> getStaticMobileDeviceGroups() {
        List<MobileDeviceGroup> matchingMobileDeviceGroups = new ArrayList<MobileDeviceGroup>();
        for (MobileDeviceGroup g : getMobileDeviceGroups()) {
            if (!g.isSmart()) {
                matchingMobileDeviceGroups.add(g);
            }
        }
        return matchingMobileDeviceGroups;
    }

    public static List<MobileDeviceGroup> getSmartMobileDeviceGroups() {
        return getSmartMobileDeviceGroups(-1);
    }

    /**
     * A deviceSite of -1 disables site filtering, and a group whose site ID is -1 matches any
     * device site. For example, with deviceSite 3, groups in site 3 or site -1 are kept and a
     * group in site 5 is skipped.
     */
    public static List<MobileDeviceGroup> getSmartMobileDeviceGroups(int deviceSite) {
        List<MobileDeviceGroup> matchingMobileDeviceGroups = new ArrayList<MobileDeviceGroup>();
        for (MobileDeviceGroup g : getMobileDeviceGroups()) {
            if ((deviceSite != -1) && (g.getSite().getID() != -1) && (deviceSite != g.getSite().getID())) {
                continue;
            }
            if (g.isSmart()) {
                matchingMobileDeviceGroups.add(g);
            }
        }
        return matchingMobileDeviceGroups;
    }

    /**
     * Input IDs are de-duplicated, unknown IDs are skipped, and the output order follows HashSet
     * iteration rather than the order of the input list.
     */
    public static List<MobileDeviceGroup> getMobileDeviceGroups(List<Integer> mobileDeviceGroupIDs) {
        List<MobileDeviceGroup> mobileDeviceGroups = new ArrayList<MobileDeviceGroup>();
        Set<Integer> s = new HashSet<Integer>(mobileDeviceGroupIDs);
        for (Integer id : s) {
            MobileDeviceGroup g = getMobileDeviceGroupByID(id);
            if (g != null) {
                mobileDeviceGroups.add(g);
            }
        }
        return mobileDeviceGroups;
    }

    /**
     * Group IDs are de-duplicated, but member devices are not. A device that belongs to two
     * requested groups appears twice, and each group ID is assumed to be in the cache.
     */
    public static List<MobileDeviceShell> getMobileDeviceShells(List<Integer> mobileDeviceGroupIDs) {
        List<MobileDeviceShell> mobileDeviceShells = new ArrayList<MobileDeviceShell>();
        Set<Integer> s = new HashSet<Integer>(mobileDeviceGroupIDs);
        for (Integer cgid : s) {
            MobileDeviceGroup mdg = getMobileDeviceGroupByID(cgid);
            for (Integer id : mdg.getObjectIDs()) {
                mobileDeviceShells.add(MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id));
            }
        }
        return mobileDeviceShells;
    }

    private static Map<Integer, MobileDeviceGroup> getMobileDeviceGroupsByID() {
        return mobileDeviceGroupsByID;
    }

    private static Map<String, MobileDeviceGroup> getMobileDeviceGroupsByName() {
        return mobileDeviceGroupsByName;
    }

    public static MobileDeviceGroup getMobileDeviceGroupByID(int id) {
        return getMobileDeviceGroupsByID().get(id);
    }

    /**
     * A string that does not parse looks up ID -1.
     */
    public static MobileDeviceGroup getMobileDeviceGroupByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {}

        return getMobileDeviceGroupsByID().get(id);
    }

    /**
     * The lookup is lower-cased to match the keys built in refresh, so "Lab" and "lab" find the
     * same group.
     */
    public static MobileDeviceGroup getMobileDeviceGroupByName(String name) {
        return getMobileDeviceGroupsByName().get(name.toLowerCase());
    }

    /**
     * Both the criterion field name and its value must match exactly, including case. The set
     * keeps a group only once even if it has the matching criterion several times.
     */
    public static Set<MobileDeviceGroup> getMobileDeviceGroupsWithCriteria(String criteriaName, String criteriaValue) {
        Set<MobileDeviceGroup> groups = new HashSet<MobileDeviceGroup>();
        for (MobileDeviceGroup mdg : getMobileDeviceGroups()) {
            for (ReconField rf : mdg.getCriteria()) {
                if (rf.getName().equals(criteriaName) && rf.getCriteria().equals(criteriaValue)) {
                    groups.add(mdg);
                }
            }
        }
        return groups;
    }

    /**
     * True only when another group, with a different ID, already has the name ignoring case. A
     * group keeping its own name is not a clash.
     */
    public static boolean nameExists(MobileDeviceGroup mobileDeviceGroup) {
        MobileDeviceGroup existing = getMobileDeviceGroupByName(mobileDeviceGroup.getName());
        return (existing != null && existing.getID() != mobileDeviceGroup.getID());
    }

    /**
     * A "None" option with value -1 comes first when requested, followed by every cached group in
     * cached order.
     */
    public static InputField.SelectOptions getMobileDeviceGroupsAsSelectOptions(boolean includeNoMobileDeviceGroup) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if (includeNoMobileDeviceGroup) {
            options.addOption(-1, "None");
        }
        for (MobileDeviceGroup o : getMobileDeviceGroups()) {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }

    public static InputField.SelectOptions getMobileDeviceGroupsAsSelectOptions(boolean includeNoMobileDeviceGroup, Site site) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if (includeNoMobileDeviceGroup) {
            options.addOption(-1, "None");
        }
        // The cache is copied so that filterArrayList narrows only this copy. Site filtering
        // applies only to a non-null site with a positive ID.
        List<MobileDeviceGroup> groups = new ArrayList<MobileDeviceGroup>(getMobileDeviceGroups());
        jamfLog.debug("Groups: " + groups.size());
        if ((site != null) && site.getID() > 0) {
            site.filterArrayList(groups);
        }
        for (MobileDeviceGroup o : groups) {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }
    //</editor-fold>

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Counts the groups of the same kind as this helper's parent object, smart or static, by
        // putting 1 or 0 into the query.
        return buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'' AS metricType FROM mobile_device_groups WHERE is_smart_group = " + (getParentObject().isSmart() ? "1" : "0"));
    }

    // <editor-fold desc="*** Other stuffs ***">
    protected static void repairMobileDeviceGroupMemberships() {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(repairSql);
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public List<MobileDeviceGroup> getDependsOn(CRUDObject dependency) {
        List<MobileDeviceGroup> groups = new ArrayList<MobileDeviceGroup>();
        if (dependency instanceof Site) {
            Site site = (Site) dependency;
            // 25 is the site object type for mobile device groups
            for (Integer mobileDeviceGroupID : site.getIDsForType(ObjectConstants.TYPE_MOBILE_DEVICE_GROUP)) {
                groups.add(MobileDeviceGroupHelper.getMobileDeviceGroupByID(mobileDeviceGroupID));
            }
        }
        return groups;
    }
    // </editor-fold>
}
