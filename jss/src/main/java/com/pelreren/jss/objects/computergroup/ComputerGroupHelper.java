/*
 * Persists computer groups to the database and keeps a static in-memory cache of them. create
 * inserts an empty row to get an auto ID, then leaves all column, criteria and membership writes
 * to update. read and refresh build groups from computer_groups rows and attach criteria from
 * smart_computer_group_criteria in priority order. refresh builds new lists and maps in local
 * variables, then assigns them to the static cache fields; the cache getters answer from those
 * fields and rely on refresh having run, since the fields start as null. get picks the smart or
 * static subclass helper for a given group.
 */
package com.pelreren.jss.objects.computergroup;

import com.google.common.collect.Lists;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The type parameter T only constrains the constructor argument; the CRUD methods are typed on
 * ComputerGroup, as declared by CRUDHelper<ComputerGroup>.
 */
@SuppressWarnings("unchecked")
public abstract class ComputerGroupHelper<T extends ComputerGroup> extends CRUDHelper<ComputerGroup> {

    /**
     * Removes membership rows whose group id has no row left in computer_groups;
     * repairComputerGroupMemberships runs it at the end of every refresh.
     */
    protected static final String repairSql = "DELETE FROM computer_group_memberships WHERE computer_group_id NOT IN (SELECT computer_group_id FROM computer_groups)";

    /**
     * The group passed here becomes the parent object that getFrequencyDistributionMetric later
     * reads through getParentObject.
     */
    public ComputerGroupHelper(T parentObject) {
        super(parentObject);
    }

    private static Logger jamfLog = Logger.getLogger(ComputerGroupHelper.class);

    // CACHE
    private static List<ComputerGroup> computerGroups = null;
    /**
     * These cache fields stay null until the first refresh; the getters that iterate or look up in
     * them would throw NullPointerException before that.
     */
    private static List<ComputerGroup> smartComputerGroups = null;
    private static List<ComputerGroup> staticComputerGroups = null;
    /**
     * Keyed by group ID; filled in refresh from the same rows as the lists.
     */
    private static Map<Integer, ComputerGroup> computerGroupsByID = null;
    /**
     * Keys are lowercased names, so two groups whose names differ only in case share one key, and
     * the later row in name order replaces the earlier one.
     */
    private static Map<String, ComputerGroup> computerGroupsByName = null;

    // ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR SYSTEM
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Use this to get the right ComputerGroupHelper object for your ComputerGroup
     */
    public static ComputerGroupHelper<?> get(ComputerGroup computerGroup) {
        // A group goes to the smart helper if it is a SmartComputerGroup instance or has its smart
        // flag set, unless it is a StaticComputerGroup instance; for each cast to succeed, the
        // argument must be an instance of the subclass chosen.
        if ((computerGroup instanceof SmartComputerGroup || computerGroup.isSmart()) && (!(computerGroup instanceof StaticComputerGroup))) { return new SmartComputerGroupHelper(
                (SmartComputerGroup) computerGroup); }
        return new StaticComputerGroupHelper((StaticComputerGroup) computerGroup);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // CREATE
    // ///////////////////////////////////////////////////////////////////////////

    // subclass INSERT
    @Override
    protected boolean create(ComputerGroup computerGroup) {
        PreparedStatement ps = null;

        try {
            // An INSERT with no columns creates a row holding only defaults, so the database
            // assigns the id.
            String STATEMENT_INSERT = "INSERT INTO computer_groups () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The new id is set on the object before update runs, so update's WHERE
            // computer_group_id=? matches the row just inserted.
            computerGroup.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // If update() fails, create() reports false.
            if (!update(computerGroup)) { return false; } // all the stuff is done in update
        }
        catch (Exception e) {
            jamfLog.error(e, e);
            // Failures are logged and reported as false.
            return false;
        }
        finally {
            // Runs on every path, including the early return when update fails.
            DataSource.closeStatement(ps);
        }
        return true;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // READ
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    protected ComputerGroup read(int computerGroupID) {
        // Stays null if no row has this id, and null is what the caller then receives.
        ComputerGroup computerGroup = null;

        // use ID if available
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM computer_groups WHERE computer_group_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, computerGroupID);
            rs = DataSource.executeQuery(ps);

            // Only the first row is used; the lookup is by computer_group_id.
            if (rs.next()) {
                computerGroup = ComputerGroup.create(rs);
            }
            // Closed early so the criteria query runs without this result set still open; the
            // finally block closes it again on the exception path.
            DataSource.closeResultSet(ps, rs);
            if (computerGroup != null) {
                // Criteria are loaded whatever the smart flag says; a static group simply has no
                // criteria rows.
                getCriteria(computerGroup);
            }
        }
        catch (Exception e) {
            jamfLog.error(e, e);
            // On failure the caller gets whatever was built so far: null, or a group whose
            // criteria may be partly loaded.
            return computerGroup;
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }
        return computerGroup;
    }

    /**
     * Appends criteria to the group in ascending priority order, so it must be called on a group
     * whose criteria list has not been filled yet or rows would be added twice. A search_field
     * with no matching ReconField is skipped with a warning. Any exception stops the loop and
     * leaves the criteria loaded up to that point.
     */
    private void getCriteria(ComputerGroup computerGroup) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM smart_computer_group_criteria WHERE computer_group_id=? ORDER BY priority";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, computerGroup.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                String fieldName = rs.getString("search_field");
                ReconField reconField = ReconField.getComputerInstance(fieldName);
                if (reconField == null) {
                    jamfLog.warn("Could not find ReconField for ComputerGroup: " + fieldName);
                    continue;
                }
                reconField.setSearchType(rs.getString("search_type"));
                reconField.setCriteria(rs.getString("criteria"));
                reconField.setCriteriaDisplay(rs.getString("criteria_display"));
                reconField.setAndOr(rs.getString("and_or"));
                // The column holds 1 or 0; any other value reads as false.
                reconField.setOpeningParen(rs.getInt("opening_paren") == 1 ? true : false);
                reconField.setClosingParen(rs.getInt("closing_paren") == 1 ? true : false);
                // priority becomes the field index, which update writes back as the priority
                // column, so order survives a save.
                reconField.setIndex(rs.getInt("priority"));
                computerGroup.addCriteria(reconField);
            }
        }
        catch (Exception e) {
            // The error log gets only the message; the full stack trace goes to debug level.
            jamfLog.error("Error in getCriteria for group " + computerGroup.getName() + " - " + e.toString());
            jamfLog.debug("Error in getCriteria for group " + computerGroup.getName(), e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }

    }

    // ///////////////////////////////////////////////////////////////////////////
    // UPDATE
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean update(ComputerGroup computerGroup) {
        // Writes name and the two flags as 1/0, replaces criteria only for smart groups, and
        // replaces memberships only when a temporary computer id list is present. Any exception
        // returns false and skips invalidate.
        PreparedStatement ps = null;

        try {
            String STATEMENT_UPDATE = "UPDATE computer_groups SET computer_group_name=?, is_smart_group=?, notify_on_change=? WHERE computer_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, computerGroup.getName());
            ps.setInt(2, computerGroup.isSmart() ? 1 : 0);
            ps.setInt(3, computerGroup.isNotifyOnChange() ? 1 : 0);
            ps.setInt(4, computerGroup.getID());
            DataSource.execute(ps);

            // For a static group, existing criteria rows are left untouched.
            if (computerGroup.isSmart()) {
                // First delete the existing rows
                String STATEMENT_SQL = "DELETE FROM smart_computer_group_criteria WHERE computer_group_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
                ps.setInt(1, computerGroup.getID());
                DataSource.execute(ps);

                // Now insert the new ones
                STATEMENT_SQL = "INSERT INTO smart_computer_group_criteria (computer_group_id, priority, search_field, search_type, criteria, criteria_display, and_or,opening_paren,closing_paren) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);

                // Each field's own index is stored as priority, so criteria come back from
                // getCriteria in this order.
                for (ReconField rf : computerGroup.getCriteria()) {
                    ps.setInt(1, computerGroup.getID());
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

            jamfLog.debug("Updating: " + computerGroup.getTemporaryComputerIdList());

            // A null list means membership is not being changed. A non-null empty list still
            // deletes every membership row, and the insert below is skipped. Example: a list of
            // [4, 9] for group 12 leaves exactly rows (12, 4) and (12, 9).
            if (computerGroup.getTemporaryComputerIdList() != null) {
                // delete computer_group_memberships for my id
                String STATEMENT_DELETE = "DELETE FROM computer_group_memberships WHERE computer_group_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, computerGroup.getID());
                DataSource.execute(ps);

                if (computerGroup.getTemporaryComputerIdList().size() > 0) {

                    // use batch to insert
                    String STATEMENT_INSERT = "INSERT INTO computer_group_memberships (computer_group_id, computer_id) VALUES (?,?)";
                    ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
                    for (int id : computerGroup.getTemporaryComputerIdList()) {
                        ps.setInt(1, computerGroup.getID());
                        ps.setInt(2, id);

                        ps.addBatch();
                    }
                    DataSource.executeBatch(ps);
                }
                // Cleared after being written, then the reverse relationship is recalculated from
                // the new membership.
                computerGroup.clearTemporaryComputerIdList();

                // recalculate reverse relationship (which groups this group is a member of)
                computerGroup.recalculateChildrenGroups();
            }

        }
        catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        }
        finally {
            DataSource.closeStatement(ps);
        }
        // Reached only when every statement succeeded.
        computerGroup.invalidate();
        return true;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // DELETE
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean delete(ComputerGroup computerGroup) {
        // Deletes the group row, its memberships and its criteria in that order. A failure stops
        // the remaining deletes and makes the result false.
        PreparedStatement ps = null;
        boolean output = false;
        try {
            String STATEMENT_DELETE = "DELETE FROM computer_groups WHERE computer_group_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, computerGroup.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM computer_group_memberships WHERE computer_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, computerGroup.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM smart_computer_group_criteria WHERE computer_group_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, computerGroup.getID());
            DataSource.execute(ps);
            output = true;
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeStatement(ps);
        }

        // Runs whether or not the deletes succeeded, so the group is removed from scopes even when
        // false is returned.
        DeployableObject.deleteObjectFromScope(computerGroup);

        return output;
    }


    // ///////////////////////////////////////////////////////////////////////////
    // STATIC METHODS
    // ///////////////////////////////////////////////////////////////////////////

    // STATIC
    public static Set<Integer> getComputerGroupsByComputerID(int computerID) {
        // Reads the database directly rather than the cache. The WHERE on a cgm column means only
        // groups with a membership row for this computer come back, despite the LEFT JOIN. On
        // error the ids collected so far are returned.
        Set<Integer> deviceGroups = new HashSet<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            String SQL_STRING = "SELECT cg.computer_group_id FROM computer_groups cg LEFT JOIN computer_group_memberships cgm ON cg.computer_group_id = cgm.computer_group_id WHERE cgm.computer_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computerID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                deviceGroups.add(rs.getInt("computer_group_id"));
            }
        }
        catch (Exception t) {
            jamfLog.error((new StringBuilder("Error retrieving groups for computer (ID:")).append(computerID).append(")").toString(), t);
            return deviceGroups;
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }
        return deviceGroups;
    }


    // ///////////////////////////////////////////////////////////////////////////
    // POPULATE CACHE
    // ///////////////////////////////////////////////////////////////////////////

    /*
     * Loads all computer groups and their criteria into the cache
     */
    @Override
    public void refresh() {
        // Everything is built in these temporaries, so the cache fields are replaced together
        // after loading instead of being cleared first.
        List<ComputerGroup> computerGroupsTmp = new ArrayList<ComputerGroup>();
        List<ComputerGroup> smartComputerGroupsTmp = new ArrayList<ComputerGroup>();
        List<ComputerGroup> staticComputerGroupsTmp = new ArrayList<ComputerGroup>();
        Map<Integer, ComputerGroup> computerGroupsByIDTmp = new HashMap<Integer, ComputerGroup>();
        Map<String, ComputerGroup> computerGroupsByNameTmp = new HashMap<String, ComputerGroup>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        // computer_groups
        try {

            String STATEMENT_SELECT_ALL = "SELECT * FROM computer_groups ORDER BY computer_group_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // A query failure partway is logged and not rethrown, so the groups read so far
                // still become the cache; for example, an error after three rows leaves a cache of
                // three groups.
                ComputerGroup cg = ComputerGroup.create(rs);

                computerGroupsTmp.add(cg);
                // Each group lands in exactly one of the smart or static lists, by its flag at
                // load time.
                if (cg.isSmart()) {
                    smartComputerGroupsTmp.add(cg);
                }
                else {
                    staticComputerGroupsTmp.add(cg);
                }

                computerGroupsByIDTmp.put(cg.getID(), cg);
                // Lowercasing here pairs with the lowercasing in getComputerGroupByName, which
                // makes name lookups case-insensitive.
                computerGroupsByNameTmp.put(cg.getName().toLowerCase(), cg);
            }
            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }

        // smart_computer_group_criteria
        for (ComputerGroup computerGroup : computerGroupsTmp) {
            // One criteria query per group, run after the group result set is closed.
            getCriteria(computerGroup);
        }

        computerGroups = computerGroupsTmp;
        smartComputerGroups = smartComputerGroupsTmp;
        staticComputerGroups = staticComputerGroupsTmp;
        computerGroupsByID = computerGroupsByIDTmp;
        computerGroupsByName = computerGroupsByNameTmp;
        // The repair runs after the cache swap, and its failures are only logged, so they never
        // block the refresh.
        repairComputerGroupMemberships();
        super.refresh();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // CACHE GETTERS
    // ///////////////////////////////////////////////////////////////////////////

    public synchronized static List<ComputerGroup> getComputerGroups() {
        // Returning by reference
        return computerGroups;
    }

    /**
     * Smart groups come first, then static, each list in the name order refresh loaded; the two
     * lists are appended, not merged. The list is new, but it holds the cached group objects.
     */
    public synchronized static List<ComputerGroup> getComputerGroups(boolean includeSmartGroups, boolean includeStaticGroups) {
        List<ComputerGroup> computerGroups = new ArrayList<ComputerGroup>();
        if (includeSmartGroups) {
            computerGroups.addAll(smartComputerGroups);
        }
        if (includeStaticGroups) {
            computerGroups.addAll(staticComputerGroups);
        }
        return computerGroups;
    }

    /**
     * Returns all static computer groups
     */
    public synchronized static List<ComputerGroup> getStaticComputerGroups() {
        // Filters the full cache by the current smart flag rather than using the static list built
        // at refresh, so flag changes since then are reflected.
        List<ComputerGroup> matchingComputerGroups = new ArrayList<ComputerGroup>();
        for (ComputerGroup g : computerGroups) {
            if (!g.isSmart()) {
                matchingComputerGroups.add(g);
            }
        }
        return ComputerGroupHelper.sortByName(matchingComputerGroups);
    }

    /**
     * Returns all smart computer groups
     */
    public synchronized static List<ComputerGroup> getSmartComputerGroups() {
        // return a copy of the smart computer groups
        List<ComputerGroup> matchingComputerGroups = new ArrayList<ComputerGroup>();
        // Same filtering as the static case with the flag test reversed; the caller gets a new
        // list it can change.
        for (ComputerGroup g : computerGroups) {
            if (g.isSmart()) {
                matchingComputerGroups.add(g);
            }
        }
        return ComputerGroupHelper.sortByName(matchingComputerGroups);
    }

    /**
     * Selection rests only on isPatchComputerGroup, so any group holding a patch criterion
     * qualifies, whatever its smart flag. The result keeps cache order and is not sorted.
     */
    public synchronized static List<ComputerGroup> getSmartComputerGroupsWithPatchRecons() {
        List<ComputerGroup> matchingComputerGroups = Lists.newArrayList();
        for (ComputerGroup computerGroup : computerGroups) {
            if (isPatchComputerGroup(computerGroup)) {
                matchingComputerGroups.add(computerGroup);
            }
        }
        return matchingComputerGroups;
    }


    /**
     * IDs missing from the cache are skipped silently; a repeated ID adds the same group twice.
     */
    public synchronized static List<ComputerGroup> getComputerGroups(Collection<Integer> computerGroupIDs) {
        List<ComputerGroup> computerGroups = new ArrayList<ComputerGroup>();
        for (int id : computerGroupIDs) {
            ComputerGroup cg = getComputerGroupByID(id);
            if (cg != null) {
                computerGroups.add(cg);
            }
        }
        return ComputerGroupHelper.sortByName(computerGroups);
    }


    /**
     * Every ID must be in the cache, since an unknown ID yields null and getObjectIDs is then
     * called on it. A computer that belongs to two listed groups appears twice.
     */
    public static List<ComputerShell> getComputerShells(List<Integer> computerGroupIDs) {
        List<ComputerShell> computerShells = new ArrayList<ComputerShell>();

        for (int cgid : computerGroupIDs) {
            ComputerGroup cg = getComputerGroupByID(cgid);
            for (int id : cg.getObjectIDs()) {
                computerShells.add(ComputerHelper.getComputerByID(id));
            }

        }
        return computerShells;
    }

    private static Map<Integer, ComputerGroup> getComputerGroupsByID() {
        return computerGroupsByID;
    }

    private static Map<String, ComputerGroup> getComputerGroupsByName() {
        return computerGroupsByName;
    }

    /**
     * Returns null for an ID not in the cache.
     */
    public static ComputerGroup getComputerGroupByID(int computerGroupID) {
        return getComputerGroupsByID().get(computerGroupID);
    }

    /**
     * A string that is not a number falls back to a lookup under -1.
     */
    public static ComputerGroup getComputerGroupByID(String computerGroupID) {
        int id = -1;
        try {
            id = Integer.parseInt(computerGroupID);
        }
        catch (NumberFormatException nfe) {
            id = -1;
        }
        return getComputerGroupsByID().get(id);
    }

    public static ComputerGroup getComputerGroupByName(String name) {
        // Case-insensitive; a null name throws NullPointerException at toLowerCase.
        return getComputerGroupsByName().get(name.toLowerCase());
    }

    /**
     * A group is never a duplicate of itself: true only when another ID holds the same name
     * ignoring case. Example: group 5 named "Lab" with cached group 7 named "lab" gives true.
     */
    public static boolean nameExists(ComputerGroup computerGroup) {
        ComputerGroup existing = getComputerGroupByName(computerGroup.getName());
        return existing != null && existing.getID() != computerGroup.getID();
    }

    /**
     * -1 is the value of the "None" option; the groups follow the cached list's name order.
     */
    public static InputField.SelectOptions getComputerGroupsAsSelectOptions(boolean includeNoComputerGroup) {
        InputField.SelectOptions so = new InputField.SelectOptions();
        if (includeNoComputerGroup) {
            so.addOption(-1, "None");
        }
        for (ComputerGroup o : getComputerGroups()) {
            so.addOption(o.getID(), o.getName());
        }
        return so;
    }

    /**
     * Answers from each cached group's object IDs, not from the membership table as
     * getComputerGroupsByComputerID does.
     */
    public static List<ComputerGroup> getComputerGroupsForComputer(int computerID) {
        List<ComputerGroup> computerGroups = new ArrayList<ComputerGroup>();
        for (ComputerGroup cg : getComputerGroups()) {
            if (cg.getObjectIDs().contains(computerID)) {
                computerGroups.add(cg);
            }
        }
        return ComputerGroupHelper.sortByName(computerGroups);
    }

    /**
     * Keeps the order of the cached list.
     */
    public static List<ComputerGroup> getGroupsWithLicensedSoftwareCriteria(LicensedSoftware ls) {
        List<ComputerGroup> output = new LinkedList<ComputerGroup>();

        for (ComputerGroup cg : getComputerGroups()) {
            if (cg.hasLicensedSoftwareCriteria(ls)) {
                output.add(cg);
            }
        }

        return output;

    }

    /**
     * Both name and value must match exactly and case-sensitively; the set holds a group once even
     * if several of its criteria match.
     */
    public static Set<ComputerGroup> getComputerGroupsWithCriteria(String criteriaName, String criteriaValue) {
        Set<ComputerGroup> groups = new HashSet<ComputerGroup>();
        for (ComputerGroup cg : getComputerGroups()) {
            for (ReconField rf : cg.getCriteria()) {
                if (rf.getName().equals(criteriaName) && rf.getCriteria().equals(criteriaValue)) {
                    groups.add(cg);
                }
            }
        }
        return groups;
    }

    /**
     * Matches on criterion name alone; the break stops scanning a group after its first hit.
     */
    public static Set<ComputerGroup> getComputerGroupsWithCriteria(String criteriaName) {
        Set<ComputerGroup> groups = new HashSet<ComputerGroup>();
        for (ComputerGroup cg : getComputerGroups()) {
            for (ReconField rf : cg.getCriteria()) {
                if (rf.getName().equals(criteriaName)) {
                    groups.add(cg);
                    break;
                }
            }
        }
        return groups;
    }

    /**
     * Updates existing search field to point to a new
     * search field. Updates both the smart_computer_group_criteria
     * AND saved_search_criteria tables. After this
     * method is called, you should call the refresh()
     * methods to update the cache if appropriate.
     *
     * @param oldSearchFieldData
     * @param newSearchFieldData
     */
    public synchronized static void updateSearchFieldData(String oldSearchFieldData,
            String newSearchFieldData) {
        // Renames a search field in both criteria tables without touching the cache, so a refresh
        // is needed afterwards for the change to show.
        PreparedStatement preparedStmtOne = null;
        PreparedStatement preparedStmtTwo = null;

        String tableOne = "smart_computer_group_criteria";
        String tableTwo = "saved_search_criteria";
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE %s ");
            sql.append("SET search_field=? ");
            sql.append("WHERE search_field=?;");

            // Only the table name is put in through String.format; the field values are bound as
            // parameters.
            preparedStmtOne = DataSource.prepareStatementForExecute(String.format(sql.toString(), tableOne));
            preparedStmtOne.setString(1, newSearchFieldData);
            preparedStmtOne.setString(2, oldSearchFieldData);

            preparedStmtTwo = DataSource.prepareStatementForExecute(String.format(sql.toString(), tableTwo));
            preparedStmtTwo.setString(1, newSearchFieldData);
            preparedStmtTwo.setString(2, oldSearchFieldData);

            // If the first update throws, the second is never run.
            preparedStmtOne.executeUpdate();
            preparedStmtTwo.executeUpdate();
        }
        catch (SQLException ex) {
            jamfLog.error("Error updating smart group criteria", ex);
        }
        finally {
            DataSource.closeStatement(preparedStmtOne);
            DataSource.closeStatement(preparedStmtTwo);
        }
    }

    /**
     * @see com.pelreren.jss.objects.CRUDHelper#getFrequencyDistributionMetric ()
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Counts only the groups whose smart flag equals the parent group's, with an empty
        // metricType label.
        return buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'' AS metricType "
                + "FROM computer_groups WHERE is_smart_group = "
                + (getParentObject().isSmart() ? 1 : 0));
    }

    /**
     * Repairs cases where references to Computer Groups exist in the join tables that don't map to existing groups
     */
    protected static void repairComputerGroupMemberships() {
        PreparedStatement ps = null;
        try {
            // Failures are logged and swallowed, so refresh carries on.
            ps = DataSource.prepareStatementForExecute(repairSql);
            DataSource.execute(ps);
        }
        catch (SQLException ex) {
            jamfLog.error(ex, ex);
        }
        finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * @see com.pelreren.jss.objects.CRUDHelper#getDependsOn(com.pelreren.jss.objects.CRUDObject)
     */
    @Override
    public List<ComputerGroup> getDependsOn(CRUDObject dependency) {
        // Returns an empty list for any dependency that is neither a Site nor a SoftwareTitle.
        List<ComputerGroup> groups = new ArrayList<>();

        if (dependency instanceof Site) {
            Site site = (Site) dependency;

            for (int groupID : site.getIDsForType(ObjectConstants.TYPE_COMPUTER_GROUP)) {
                // An ID the site lists but the cache lacks adds a null entry, since Map.get
                // returns null.
                groups.add(ComputerGroupHelper.getComputerGroupsByID().get(groupID));
            }
        } else if (dependency instanceof SoftwareTitle) {
            // A software title depends on every group that has a criterion named after its patch
            // recon field, whatever the criterion's value.
            String criteria = SoftwareTitleHelper.getPatchReconFieldName(dependency.getName());
            groups.addAll(getComputerGroupsWithCriteria(criteria));
        }

        return groups;
    }

    /**
     * True on the first criterion marked as a patch field; a group with no criteria gives false.
     */
    public static boolean isPatchComputerGroup(ComputerGroup computerGroup) {
        for (ReconField reconField : computerGroup.getCriteria()) {
            if (reconField.isPatchField()) {
                return true;
            }
        }

        return false;
    }
}
