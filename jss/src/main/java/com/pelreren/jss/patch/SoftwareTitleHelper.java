/*
 * Loads and stores patch software titles across a family of tables: the title row, its patches,
 * each patch's capabilities, components with criteria, dependency groups with criteria and kill
 * apps, plus title requirements and extension attribute scripts. Reads run one query per child
 * table, gather rows into multimaps keyed by patch id, and attach them to the patches in a final
 * pass. Writes insert an empty row to obtain an auto id and then fill its columns with a batched
 * update. A recalculating update deletes the patch tables child-first and recreates them
 * parent-first, so new parent ids are already on the objects when child rows are written. A side
 * table keyed by the title summary name id records when each title was last updated.
 */
package com.pelreren.jss.patch;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computergroup.SmartComputerGroupHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.patch.calculations.PatchCalculationQueueHelper;
import com.pelreren.jss.patch.jamfnation.Component;
import com.pelreren.jss.patch.jamfnation.Criteria;
import com.pelreren.jss.patch.jamfnation.Dependency;
import com.pelreren.jss.patch.jamfnation.KillApp;
import com.pelreren.jss.patch.jamfnation.Patch;
import com.pelreren.jss.patch.security.PatchSecurityException;
import com.pelreren.jss.utils.EncodingUtils;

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
import org.joda.time.Instant;

/**
 * Singleton CRUD helper for SoftwareTitle; all SQL runs through DataSource, and every read or
 * write method catches SQLException, logs it and returns a partial result, an empty result or
 * false instead of throwing.
 */
public class SoftwareTitleHelper extends CRUDHelper<SoftwareTitle> {

    /**
     * Shared by every method, including the static ones, to log SQL failures.
     */
    private static final Logger jamfLog = Logger.getLogger(SoftwareTitleHelper.class);
    /**
     * Eagerly built single instance; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static final SoftwareTitleHelper instance = new SoftwareTitleHelper();


    /**
     * Hands the base helper a blank SoftwareTitle; no other construction work is done.
     */
    private SoftwareTitleHelper() {
        super(new SoftwareTitle());
    }

    public static SoftwareTitleHelper getInstance() {
        return instance;
    }

    /**
     * Creates a new title in three steps: an empty row is inserted only to obtain its auto id, the
     * full column set and all patch data are then written by the recalculating update, and finally
     * the last-updated side table is upserted. If the insert throws, the id is never set and the
     * later steps are skipped; success then reflects only the insert and its statement cleanup.
     */
    @Override
    protected boolean create(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            // An empty column list and value list insert a row with all defaults; the generated id
            // is what matters here.
            String sql = "INSERT INTO patch_software_titles () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(sql);
            softwareTitle.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // RECALCULATE is passed so that the patch tables are written too, not only the title
            // columns and extension attributes.
            update(softwareTitle, UpdateCriteria.RECALCULATE);
            // The last-updated row is keyed by the summary's name id, not by the numeric title id,
            // so it can be looked up before any title row exists.
            saveLastUpdated(softwareTitle.getSoftwareTitleSummary().getNameId(), softwareTitle.getSoftwareTitleSummary().getLastUpdated());
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Assembles a full SoftwareTitle: the base row supplies the flags, category and summary, then
     * patches are read in id order and their child lists are attached. Extension attributes and
     * requirements follow, and dependent titles are read last. It returns null only when no title
     * row has the given id; a failed child query just leaves that list empty.
     */
    @Override
    public SoftwareTitle read(int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The base row is read first so that a missing title is detected before any child query
        // runs.
        BaseSoftwareTitle baseSoftwareTitle = readBaseSoftwareTitle(id);
        if (baseSoftwareTitle == null) {
            jamfLog.warn("No patch softwareTitle found with id: " + id);
            return null;
        }

        SoftwareTitle softwareTitle = new SoftwareTitle();
        softwareTitle.setID(baseSoftwareTitle.getID());
        softwareTitle.setNotifyForNewPatch(baseSoftwareTitle.isNotifyForNewPatch());
        softwareTitle.setUpdateForNewPatch(baseSoftwareTitle.isUpdateForNewPatch());
        softwareTitle.setWebNotificationForUpdatedSoftware(baseSoftwareTitle.isWebNotificationForUpdatedSoftware());
        softwareTitle.setEmailNotificationForUpdatedSoftware(baseSoftwareTitle.isEmailNotificationForUpdatedSoftware());
        softwareTitle.setCategoryID(baseSoftwareTitle.getCategoryID());
        softwareTitle.setSoftwareTitleSummary(baseSoftwareTitle.getSoftwareTitleSummary());

        // Patches are ordered by id so that the patch list keeps the order in which createPatches
        // inserted them.
        List<Patch> patches = Lists.newArrayList();
        try {
            String sql = "";
            sql += "SELECT * FROM patches p ";
            sql += "WHERE p.software_titles_id = ? ";
            sql += "ORDER BY id";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                patches.add(mapPatchRow(rs));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Each of these reads returns a multimap keyed by patch id. Guava's ListMultimap.get
        // yields an empty list for a patch with no rows, so each patch gets a non-null list.
        ListMultimap<Integer, Criteria> capabilitiesByPatchId = readPatchCapabilities(id);
        ListMultimap<Integer, Component> componentsByPatchId = readPatchComponents(id);
        // Dependencies are read per patch rather than by title id, so this costs one query for
        // each patch.
        ListMultimap<Integer, Dependency> dependenciesByPatchId = readPatchDependencies(patches);
        ListMultimap<Integer, KillApp> killAppsByPatchId = readPatchKillApps(id);

        // Attaches the child lists by patch id; a patch with no rows of a kind gets an empty list.
        for (Patch patch : patches) {
            patch.setCapabilities(capabilitiesByPatchId.get(patch.getId()));
            patch.setComponents(componentsByPatchId.get(patch.getId()));
            patch.setDependencies(dependenciesByPatchId.get(patch.getId()));
            patch.setKillApps(killAppsByPatchId.get(patch.getId()));
        }
        softwareTitle.setPatches(patches);

        softwareTitle.setExtensionAttributes(readExtensionAttributes(id));
        softwareTitle.setRequirements(readSoftwareTitleRequirements(id));

        // A copy is passed because the callee removes each name id it resolves, and the title's
        // own dependency set must stay intact.
        Set<String> dependenciesCopy = new HashSet<>(softwareTitle.getAllDependencySoftwareTitles());
        determineDependentSoftwareTitlesFromDatabase(dependenciesCopy, softwareTitle);

        return softwareTitle;
    }

    /**
     * Resolves dependency name ids to stored titles: it scans every base title row and, for each
     * one whose name id is in the set, fully reads that title and adds it as a dependent. Each
     * name id is removed once matched, so a title is added at most once per call. Names with no
     * stored title are left in the set and ignored. Because read calls this method again, the
     * dependents of a dependent are loaded recursively.
     */
    public void determineDependentSoftwareTitlesFromDatabase(Set<String> dependencies, SoftwareTitle subscription) {
        if (!dependencies.isEmpty()) {
            // Skipped entirely when there are no dependencies, which avoids reading every title
            // row.
            List<BaseSoftwareTitle> allSubs = getBaseSoftwareTitles();
            for (BaseSoftwareTitle bps : allSubs) {
                String softwareTitleNameId = bps.getNameId();
                if (dependencies.contains(softwareTitleNameId)) {
                    subscription.addDependentSoftwareTitle(read(bps.getID()));
                    // Removing the matched name id means a second stored title with the same name
                    // id would not be added.
                    dependencies.remove(softwareTitleNameId);
                }
            }
        }
    }


    /**
     * Runs the base refresh and then rebuilds the patch recon fields. After that it refreshes
     * newly created smart computer group and advanced computer search helpers.
     */
    @Override
    public void refresh() {
        super.refresh();

        ReconFieldHelper.updatePatchReconFields();

        new SmartComputerGroupHelper().refresh();

        new AdvancedComputerSearchHelper().refresh();
    }

    /**
     * Returns the capability criteria of every patch of a title, keyed by patch id.
     * LinkedListMultimap keeps insertion order, so each patch's list follows the capability row
     * ids.
     */
    public ListMultimap<Integer, Criteria> readPatchCapabilities(int id) {
        ListMultimap<Integer, Criteria> capabilitiesByPatchId = LinkedListMultimap.create();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "";
            // The table is aliased pc because mapCriteria reads pc-qualified columns; each query
            // that calls mapCriteria uses the same alias.
            sql += "SELECT * FROM patch_capabilities pc ";
            sql += "WHERE patch_id in ( ";
            sql += "	SELECT id FROM patches ";
            sql += "	WHERE software_titles_id = ? ";
            sql += ") ";
            sql += "ORDER BY id";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // The patch id comes from the raw column, so capabilities can be grouped before
                // the patches are matched up in read.
                capabilitiesByPatchId.put(rs.getInt("patch_id"), mapCriteria(rs));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return capabilitiesByPatchId;
    }

    /**
     * Returns the kill apps of every patch of a title, keyed by patch id, in kill app row id
     * order.
     */
    public ListMultimap<Integer, KillApp> readPatchKillApps(int id) {
        ListMultimap<Integer, KillApp> killAppsByPatchId = LinkedListMultimap.create();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "";
            sql += "SELECT * FROM patch_kill_apps pka ";
            sql += "WHERE patch_id in ( ";
            sql += "	SELECT id FROM patches ";
            sql += "	WHERE software_titles_id = ? ";
            sql += ") ";
            sql += "ORDER BY id";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                killAppsByPatchId.put(rs.getInt("patch_id"), mapKillApp(rs));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return killAppsByPatchId;
    }

    /**
     * Builds a KillApp from only the app name and bundle id; its row id is not read.
     */
    private KillApp mapKillApp(ResultSet rs) throws SQLException {
        KillApp killApp = new KillApp();
        killApp.setAppName(rs.getString("app_name"));
        killApp.setBundleId(rs.getString("bundle_id"));
        return killApp;
    }

    /**
     * Reads components and their criteria in one LEFT JOIN query. A component with n criteria
     * comes back as n rows, and a component with none comes back as one row whose criterion
     * columns are null. For example, component 5 with criteria 8 and 9 plus component 6 with none
     * give three rows: 5/8, 5/9 and 6/null. The result is component 5 holding two criteria and
     * component 6 holding an empty list.
     */
    public ListMultimap<Integer, Component> readPatchComponents(int id) {
        ListMultimap<Integer, Component> componentsByPatchId = LinkedListMultimap.create();
        ListMultimap<Integer, Criteria> criteriaByComponentId = LinkedListMultimap.create();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "";
            sql += "SELECT * FROM patch_components pcom ";
            // The criteria table is aliased pc so mapCriteria can read it directly off the joined
            // row.
            sql += "	LEFT JOIN patch_component_criteria pc on pc.patch_component_id = pcom.id ";
            sql += "WHERE patch_id in ( ";
            sql += "	SELECT id FROM patches ";
            sql += "	WHERE software_titles_id = ? ";
            sql += ")";
            sql += "ORDER BY pcom.id, pc.id";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // Tracks the component ids already built so that repeated join rows for one component
            // do not create duplicates.
            Set<Integer> componentIds = Sets.newHashSet();
            while (rs.next()) {
                int componentId = rs.getInt("pcom.id");
                int patchId = rs.getInt("pcom.patch_id");
                // A component is built only from its first row. Each row that has a criterion adds it.
                if (!componentIds.contains(componentId)) {
                    Component component = new Component();
                    component.setName(rs.getString("pcom.name"));
                    component.setVersion(rs.getString("pcom.version"));
                    component.setId(componentId);
                    componentIds.add(componentId);
                    componentsByPatchId.put(patchId, component);
                }
                // A null pc.id marks a component with no criteria, so no criterion is added for
                // that row.
                if (rs.getObject("pc.id") != null) {
                    criteriaByComponentId.put(componentId, mapCriteria(rs));
                }
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Criteria are attached only after the loop because a component's criteria arrive across
        // several rows; get returns an empty list for a component with none.
        for (int patchId : componentsByPatchId.keySet()) {
            for (Component component : componentsByPatchId.get(patchId)) {
                component.setCriteria(criteriaByComponentId.get(component.getId()));
            }
        }
        return componentsByPatchId;
    }

    /**
     * Gathers the dependency groups of each patch into one multimap keyed by patch id, running one
     * readPatchDependencyGroups query for each patch in list order.
     */
    public ListMultimap<Integer, Dependency> readPatchDependencies(List<Patch> patches) {
        ListMultimap<Integer, Dependency> dependenciesByPatchId = LinkedListMultimap.create();

        for (Patch patch : patches) {
            for (Dependency dependency : readPatchDependencyGroups(patch.getId())) {
                dependenciesByPatchId.put(patch.getId(), dependency);
            }
        }

        return dependenciesByPatchId;
    }

    /**
     * Reads one patch's dependencies joined with their criteria and merges rows by criteria_group,
     * not by dependency id. All dependency rows sharing a group become a single Dependency whose
     * id is taken from the first row of that group. Each row's pd columns become one Criteria
     * appended to the group's list.
     */
    private List<Dependency> readPatchDependencyGroups(int id) {
        // Keyed by criteria group, so two dependency rows with group 2 fold into one Dependency.
        Map<Integer, Dependency> dependenciesByGroupId = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "";
            sql += "SELECT * FROM patch_dependencies pdep ";
            sql += "	LEFT JOIN patch_dependency_criteria pd on pd.patch_dependency_id = pdep.id ";
            sql += "WHERE patch_id = ? ";

            sql += "ORDER BY pdep.id, pd.id";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int dependencyId = rs.getInt("pdep.id");
                int criteriaGroup = rs.getInt("pdep.criteria_group");
                // A group's Dependency is created with an empty list on its first row; later rows
                // of the same group reuse it.
                Dependency dependency = dependenciesByGroupId.get(criteriaGroup);
                if (dependency == null) {
                    dependency = new Dependency();
                    dependency.setId(dependencyId);
                    dependency.setCriteriaGroupId(criteriaGroup);
                    dependency.setCriteria(new ArrayList<Criteria>());
                    dependenciesByGroupId.put(criteriaGroup, dependency);
                }
                Criteria criteria = new Criteria();
                criteria.setName(rs.getString("pd.name"));
                criteria.setOperator(rs.getString("pd.operator"));
                criteria.setValue(rs.getString("pd.value"));
                criteria.setId(rs.getInt("pd.id"));
                criteria.setType(CriteriaType.forValue(rs.getString("pd.type")));
                criteria.setAnd(rs.getBoolean("pd.isAnd"));
                dependency.getCriteria().add(criteria);
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // The values come from a HashMap, so the returned groups are in no particular order,
        // unlike the other child lists.
        return new ArrayList<>(dependenciesByGroupId.values());
    }


    /**
     * Returns a title's requirement criteria in row id order; the table is aliased pc so that
     * mapCriteria can read it.
     */
    public List<Criteria> readSoftwareTitleRequirements(int id) {
        List<Criteria> requirements = Lists.newArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "";
            // The alias pc matches the column prefix mapCriteria expects.
            sql += "SELECT * FROM patch_software_title_requirements pc ";
            sql += "WHERE software_title_id=? ";
            sql += "ORDER BY pc.id";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                requirements.add(mapCriteria(rs));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return requirements;
    }

    /**
     * Returns the extension attribute scripts stored for a title; no ORDER BY is given, so the
     * list order is whatever the database returns.
     */
    public List<SoftwareTitleExtensionAttribute> readExtensionAttributes(int id) {
        List<SoftwareTitleExtensionAttribute> extensionAttributes = Lists.newArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "";
            sql += "SELECT * FROM patch_software_title_extension_attribute_scripts ps ";
            sql += "WHERE software_title_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                extensionAttributes.add(mapExtensionAttributeRow(rs));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return extensionAttributes;
    }

    /**
     * Builds one extension attribute from its key, display name, script text and acknowledged
     * flag, read from unqualified column names.
     */
    private static SoftwareTitleExtensionAttribute mapExtensionAttributeRow(ResultSet rs) throws SQLException {
        String key = rs.getString("keyId");
        String displayName = rs.getString("display_name");
        String scriptContents = rs.getString("script_contents");
        boolean acknowledged = rs.getBoolean("acknowledged");
        return new SoftwareTitleExtensionAttribute(key, displayName, scriptContents, acknowledged);
    }

    /**
     * Returns the single title row with the given id as a BaseSoftwareTitle, or null if there is
     * none or the query fails.
     */
    public BaseSoftwareTitle readBaseSoftwareTitle(int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        BaseSoftwareTitle softwareTitle = null;
        try {
            String sql = "";
            sql += "SELECT * FROM patch_software_titles ps ";
            sql += "WHERE ps.id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Only the first row is mapped; ids are looked up by equality, so at most one row is
            // expected.
            if (rs.next()) {
                softwareTitle = mapSoftwareTitleRow(rs);
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return softwareTitle;
    }

    /**
     * Maps a patch_software_titles row that was queried with the alias ps. Every column is read
     * ps-qualified, so callers must alias the table that way.
     */
    private BaseSoftwareTitle mapSoftwareTitleRow(ResultSet rs) throws SQLException {
        BaseSoftwareTitle softwareTitle = new BaseSoftwareTitle();
        softwareTitle.setID(rs.getInt("ps.id"));
        softwareTitle.setNotifyForNewPatch(rs.getBoolean("ps.notify_for_new_patch"));
        softwareTitle.setUpdateForNewPatch(rs.getBoolean("ps.update_for_new_patch"));
        softwareTitle.setWebNotificationForUpdatedSoftware(rs.getBoolean("ps.web_notification_updated_software"));
        softwareTitle.setEmailNotificationForUpdatedSoftware(rs.getBoolean("ps.email_notification_updated_software"));
        softwareTitle.setCategoryID(rs.getInt("ps.category_id"));
        softwareTitle.setNameId(rs.getString("ps.software_title_summary_name_id"));
        softwareTitle.setName(rs.getString("ps.name"));
        softwareTitle.setPublisher(rs.getString("ps.publisher"));
        // last_updated is stored as epoch milliseconds and wrapped back into an Instant; update
        // writes it with getMillis, so the round trip is exact.
        softwareTitle.setLastUpdated(new Instant(rs.getLong("ps.last_updated")));
        softwareTitle.setLatestVersion(rs.getString("ps.latest_version"));
        softwareTitle.setAppName(rs.getString("ps.app_name"));
        softwareTitle.setBundleId(rs.getString("ps.bundle_id"));
        return softwareTitle;
    }

    /**
     * Maps a patches row queried with the alias p; release_date is stored as epoch milliseconds,
     * like last_updated.
     */
    private Patch mapPatchRow(ResultSet rs) throws SQLException {
        Patch patch = new Patch();
        patch.setVersion(rs.getString("p.version"));
        patch.setReleaseDate(new Instant(rs.getLong("p.release_date")));
        patch.setSoftwareTitleId(rs.getInt("p.software_titles_id"));
        patch.setMinimumOperatingSystem(rs.getString("p.minimum_operating_system"));
        patch.setPackageId(rs.getInt("package_id"));
        patch.setId(rs.getInt("p.id"));
        patch.setRebootRequired(rs.getBoolean("reboot"));
        patch.setStandalone(rs.getBoolean("standalone"));
        return patch;
    }

    /**
     * Maps the pc-prefixed columns shared by capabilities, component criteria and requirements
     * into a Criteria. The type string is turned into a CriteriaType through forValue.
     */
    private Criteria mapCriteria(ResultSet rs) throws SQLException {
        Criteria criteria = new Criteria();
        criteria.setName(rs.getString("pc.name"));
        criteria.setOperator(rs.getString("pc.operator"));
        criteria.setValue(rs.getString("pc.value"));
        criteria.setType(CriteriaType.forValue(rs.getString("pc.type")));
        criteria.setId(rs.getInt("pc.id"));
        criteria.setAnd(rs.getBoolean("pc.isAnd"));
        return criteria;
    }

    /**
     * Saving through the account-aware entry point writes only the title row and any unsaved
     * dependents; extension attributes and patch tables are left untouched.
     */
    @Override
    public boolean update(SoftwareTitle softwareTitle, Account user) {
        return update(softwareTitle);
    }

    /**
     * Always writes the title row and replaces all extension attributes. With RECALCULATE it also
     * rebuilds every patch table. Each step is combined with &=, which always evaluates its right
     * side, so a failed step makes the result false but does not stop the later steps.
     */
    @Override
    protected boolean update(SoftwareTitle softwareTitle, UpdateCriteria... criteria) {
        boolean success = true;
        // The title row is written first; this also creates any dependent titles still at id -1
        // and renames recon search fields.
        success &= update(softwareTitle);
        success &= deleteExtensionAttributes(softwareTitle);
        success &= createExtensionAttributes(softwareTitle);
        HashSet<UpdateCriteria> allCriteria = Sets.newHashSet(criteria);
        // Duplicate criteria in the varargs collapse in the set; only the presence of RECALCULATE
        // matters.
        if (allCriteria.contains(UpdateCriteria.RECALCULATE)) {
            // The deletes run child-first because they find child rows through
            // patches.software_titles_id. If patches were deleted first, the subqueries would
            // match nothing and the child rows would remain.
            success &= deleteSoftwareTitleRequirements(softwareTitle);
            success &= deletePatchCapabilities(softwareTitle);
            success &= deletePatchComponentsCriteria(softwareTitle);
            success &= deletePatchComponents(softwareTitle);
            success &= deletePatchDependenciesCriteria(softwareTitle);
            success &= deletePatchDependencies(softwareTitle);
            success &= deletePatchKillApps(softwareTitle);
            success &= deletePatches(softwareTitle);
            // The creates run parent-first: createPatches assigns the patch ids used by kill apps,
            // capabilities, components and dependencies. Components and dependencies must get
            // their ids before their criteria are written.
            success &= createPatches(softwareTitle);
            success &= createPatchKillApps(softwareTitle);
            success &= createPatchCapabilities(softwareTitle);
            success &= createPatchComponents(softwareTitle);
            success &= createPatchComponentCriteria(softwareTitle);
            success &= createPatchDependencies(softwareTitle);
            success &= createPatchDependencyCriteria(softwareTitle);
            success &= createSoftwareTitleRequirements(softwareTitle);
        }
        return success;
    }

    /**
     * Only recalculating saves queue work. Every title whose dependents include this one is queued
     * for a patch calculation. This title itself is queued only when its extension attributes are
     * acknowledged for reporting.
     */
    @Override
    protected void updateAfterRefresh(SoftwareTitle softwareTitle, UpdateCriteria... criteria) {
        HashSet<UpdateCriteria> allCriteria = Sets.newHashSet(criteria);
        if (allCriteria.contains(UpdateCriteria.RECALCULATE)) {
            // getDependsOn reads every title in full, so this step grows with the total number of
            // titles and patches.
            List<SoftwareTitle> dependantTitles = getDependsOn(softwareTitle);
            for (SoftwareTitle title : dependantTitles) {
                PatchCalculationQueueHelper.getInstance().addCalculationToQueue(ObjectConstants.TYPE_SOFTWARE_TITLE, title.getID(), false);
            }
            // A title whose extension attributes are not yet acknowledged is not queued itself,
            // although titles depending on it still are.
            if (softwareTitle.isExtensionAttributesAckedForRunningReporting()) {
                PatchCalculationQueueHelper.getInstance().addCalculationToQueue(ObjectConstants.TYPE_SOFTWARE_TITLE, softwareTitle.getID(), false);
            }
        }
    }

    /**
     * New titles take the recalculating path, so their dependants and, if acknowledged, the title
     * itself get queued.
     */
    @Override
    protected void createAfterRefresh(SoftwareTitle object) {
        updateAfterRefresh(object, UpdateCriteria.RECALCULATE);
    }

    /**
     * Writes all title columns, then creates unsaved dependent titles, then renames recon search
     * fields when the name changed. Success turns false if the row update fails or any dependent
     * create fails; the rename step does not affect it.
     */
    @Override
    protected boolean update(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "UPDATE patch_software_titles ";
            sql += "SET notify_for_new_patch=?, update_for_new_patch=?, ";
            sql += "    web_notification_updated_software=?, email_notification_updated_software=?, ";
            sql += "    software_title_summary_name_id=?, name=?, publisher=?, ";
            sql += "    last_updated=?, latest_version=?, category_id=?, ";
            sql += "    app_name=?, bundle_id=? ";
            sql += "WHERE id=?";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            int i = 1;
            // Flags are written as 1 or 0 integers rather than with setBoolean.
            ps.setInt(i++, softwareTitle.isNotifyForNewPatch() ? 1 : 0);
            ps.setInt(i++, softwareTitle.isUpdateForNewPatch() ? 1 : 0);
            ps.setInt(i++, softwareTitle.isWebNotificationForUpdatedSoftware() ? 1 : 0);
            ps.setInt(i++, softwareTitle.isEmailNotificationForUpdatedSoftware() ? 1 : 0);
            ps.setString(i++, softwareTitle.getNameId());
            ps.setString(i++, softwareTitle.getName());
            ps.setString(i++, softwareTitle.getPublisher());
            ps.setLong(i++, softwareTitle.getLastUpdated().getMillis());
            ps.setString(i++, softwareTitle.getLatestVersion());
            ps.setInt(i++, softwareTitle.getCategoryID());
            // A null app name or bundle id is stored as an empty string, so a read returns ""
            // rather than null for these columns.
            ps.setString(i++, softwareTitle.getAppName() != null ? softwareTitle.getAppName() : "");
            ps.setString(i++, softwareTitle.getBundleId() != null ? softwareTitle.getBundleId() : "");
            ps.setInt(i++, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // Dependent titles with id -1 have not been stored yet. A title built by
        // getPatchSubscriptionFromAPI starts at -1. Each one is created, which also creates its
        // own dependents. The result of each create is AND-ed with success.
        for (SoftwareTitle additionalSubscription : softwareTitle.getDependentSoftwareTitles()) {
            if (additionalSubscription.getID() == -1) {
                success &= create(additionalSubscription);
            }
        }
        // A rename is detected by comparing the stored original name with the current name. Smart
        // group and advanced search criteria that use the old recon field name are pointed to the
        // new one; for example, a rename from "Editor" to "Editor Pro" maps "Patch Reporting:
        // Editor" to "Patch Reporting: Editor Pro".
        if (softwareTitle.getOriginalName() != null && !softwareTitle.getOriginalName().equals(softwareTitle.getName())) {
            ComputerGroupHelper.updateSearchFieldData(SoftwareTitleHelper.getPatchReconFieldName(softwareTitle.getOriginalName()),
                    SoftwareTitleHelper.getPatchReconFieldName(softwareTitle.getName()));
            // Resetting the original name means a second save without a further rename does not
            // rewrite the search fields again.
            softwareTitle.setOriginalName(softwareTitle.getName());
        }
        return success;
    }

    /**
     * Inserts one empty kill app row per kill app to obtain ids, then fills patch_id, app name and
     * bundle id for all of them in one batch. It must run after createPatches, since patch.getId()
     * has to hold the new patch id.
     */
    private boolean createPatchKillApps(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        for (Patch patch : softwareTitle.getPatches()) {
            for (KillApp killApp : patch.getKillApps()) {
                try {
                    // Each insert prepares and closes its own statement; the generated id is
                    // stored on the KillApp for the batch update below.
                    String sql = "INSERT INTO patch_kill_apps () VALUES ()";
                    ps = DataSource.prepareStatementForAutoID(sql);
                    killApp.setId(DataSource.executeInsertAndReturnAutoID(ps));
                } catch (SQLException e) {
                    jamfLog.error(e, e);
                    success = false;
                } finally {
                    DataSource.closeStatement(ps);
                }
            }
        }
        // A single prepared statement is reused with one batch entry per kill app, across all
        // patches.
        try {
            String sql = "";
            sql += "UPDATE patch_kill_apps ";
            sql += "SET patch_id=?, app_name=?, bundle_id=? ";
            sql += "WHERE id=? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            for (Patch patch : softwareTitle.getPatches()) {
                for (KillApp killApp : patch.getKillApps()) {
                    ps.setInt(1, patch.getId());
                    ps.setString(2, killApp.getAppName());
                    ps.setString(3, killApp.getBundleId());
                    ps.setInt(4, killApp.getId());
                    ps.addBatch();
                }
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Deletes kill apps through the title's patches, so it has to run before deletePatches.
     */
    private boolean deletePatchKillApps(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patch_kill_apps ";
            sql += "WHERE patch_id IN ( ";
            sql += "	SELECT id from patches ";
            sql += "	WHERE software_titles_id = ? ";
            sql += "); ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete patch kill apps", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Inserts one script row per extension attribute of the title, storing acknowledged as 1 or 0.
     * Each acknowledged attribute is also mirrored into a computer extension attribute. update
     * deletes the title's rows beforehand, so together the two calls replace the set.
     */
    private boolean createExtensionAttributes(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        for (SoftwareTitleExtensionAttribute patchEa : softwareTitle.getExtensionAttributes()) {
            try {
                String sql = "";
                sql += "INSERT INTO patch_software_title_extension_attribute_scripts ";
                sql += "(keyId, software_title_id, display_name, script_contents, acknowledged) ";
                sql += "VALUES(?,?,?,?,?) ";
                ps = DataSource.prepareStatementForExecute(sql.toString());
                ps.setString(1, patchEa.getKey());
                ps.setInt(2, softwareTitle.getID());
                ps.setString(3, patchEa.getDisplayName());
                ps.setString(4, patchEa.getScriptContents());
                // Stored as an integer flag, matching how mapExtensionAttributeRow reads it back
                // with getBoolean.
                ps.setInt(5, (patchEa.isAcknowledged() ? 1 : 0));
                DataSource.execute(ps);
                success = true;
            } catch (SQLException e) {
                jamfLog.error(e, e);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }
            // Only acknowledged attributes reach the computer extension attribute tables;
            // unacknowledged ones are stored only as patch scripts.
            if (patchEa.isAcknowledged()) {
                createStandardExtensionAttribute(patchEa);
            }
        }

        return success;
    }

    /**
     * Mirrors a patch extension attribute into a computer extension attribute, matched by the
     * patch key. If none exists yet, a script-type attribute named after the key is created in the
     * General section, the helper is refreshed and the computer recon fields are rebuilt. If one
     * exists, only its Mac script contents are replaced.
     */
    private void createStandardExtensionAttribute(SoftwareTitleExtensionAttribute patchEa) {
        if (patchEa == null) {
            throw new IllegalArgumentException("Extension attribute cannot be null");
        }

        // A registered helper is used when available; otherwise a fresh one is constructed for
        // this call.
        ComputerExtensionAttributeHelper extensionAttributeHelper = CRUDHelper.getCRUDHelper(ComputerExtensionAttributeHelper.class);
        if (extensionAttributeHelper == null) {
            extensionAttributeHelper = new ComputerExtensionAttributeHelper();
        }

        // The lookup is by patch extension attribute name, which is set to the key on creation, so
        // repeated saves find the same attribute.
        ComputerExtensionAttribute existingEa = ComputerExtensionAttributeHelper.getComputerExtensionAttributesByPatchName(patchEa.getKey());

        if (existingEa == null) {
            ComputerExtensionAttribute extensionAttribute = new ComputerExtensionAttribute();
            extensionAttribute.setName(patchEa.getKey());
            extensionAttribute.setType(ComputerExtensionAttribute.TYPE_SCRIPT);
            extensionAttribute.setDescription("Extension Attribute provided by JAMF Nation patch service");
            extensionAttribute.setScriptContentsMac(patchEa.getScriptContents());
            extensionAttribute.setPatchExtensionAttributeName(patchEa.getKey());
            extensionAttribute.setDisplayInSection("General");

            extensionAttributeHelper.create(extensionAttribute, null);
            extensionAttributeHelper.refresh();
            ReconFieldHelper.updateExtensionAttributesInReconFields(ReconFieldHelper.ReconFieldType.COMPUTER);
        } else {
            // On an existing attribute only the script changes; its name, section and description
            // are kept.
            existingEa.setScriptContentsMac(patchEa.getScriptContents());
            extensionAttributeHelper.update(existingEa, (Account) null);
            jamfLog.info("Extension attribute " + patchEa.getKey() + " already exists. Updating existing extension attribute");
        }
    }

    /**
     * Inserts one empty requirement row per criterion to obtain ids, then batch-fills title id,
     * name, operator, value, JSON type value and the and-flag.
     */
    private boolean createSoftwareTitleRequirements(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        for (Criteria criteria : softwareTitle.getRequirements()) {
            try {
                String sql = "INSERT INTO patch_software_title_requirements () VALUES ()";
                ps = DataSource.prepareStatementForAutoID(sql);
                criteria.setId(DataSource.executeInsertAndReturnAutoID(ps));
            } catch (SQLException e) {
                jamfLog.error(e, e);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        try {
            String sql = "";
            sql += "UPDATE patch_software_title_requirements ";
            sql += "SET software_title_id=?, name=?, operator=?, value=?, type=?, isAnd=? ";
            sql += "WHERE id=? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            for (Criteria criteria : softwareTitle.getRequirements()) {
                ps.setInt(1, softwareTitle.getID());
                ps.setString(2, criteria.getName());
                ps.setString(3, criteria.getOperator());
                ps.setString(4, criteria.getValue());
                ps.setString(5, criteria.getType().getJsonValue());
                ps.setBoolean(6, criteria.getAnd());
                ps.setInt(7, criteria.getId());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Inserts one empty patches row per patch and stores each new id on the Patch. It then
     * batch-fills the columns, with the release date as epoch milliseconds. Every child create
     * depends on these ids, so this runs first among the creates.
     */
    private boolean createPatches(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        for (Patch patch : softwareTitle.getPatches()) {
            try {
                // The id is written back onto the Patch object, replacing whatever id it held
                // before the deletes.
                String sql = "INSERT INTO patches () VALUES ()";
                ps = DataSource.prepareStatementForAutoID(sql);
                patch.setId(DataSource.executeInsertAndReturnAutoID(ps));
            } catch (SQLException e) {
                jamfLog.error(e, e);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        // Each batch entry ties the patch to this title via software_titles_id, which is what the
        // read and delete subqueries select on.
        try {
            String sql = "";
            sql += "UPDATE patches ";
            sql += "SET software_titles_id=?, version=?, release_date=?, minimum_operating_system=?, package_id=?, reboot=?, standalone=? ";
            sql += "WHERE id=? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            for (Patch patch : softwareTitle.getPatches()) {
                ps.setInt(1, softwareTitle.getID());
                ps.setString(2, patch.getVersion());
                ps.setLong(3, patch.getReleaseDate().getMillis());
                ps.setString(4, patch.getMinimumOperatingSystem());
                ps.setInt(5, patch.getPackageId());
                ps.setBoolean(6, patch.isRebootRequired());
                ps.setBoolean(7, patch.isStandalone());
                ps.setInt(8, patch.getId());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Same two-phase pattern for capabilities: an empty insert per capability for its id, then one
     * batch that sets the owning patch id and the criterion fields.
     */
    private boolean createPatchCapabilities(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        for (Patch patch : softwareTitle.getPatches()) {
            for (Criteria capability : patch.getCapabilities()) {
                try {
                    String sql = "INSERT INTO patch_capabilities () VALUES ()";
                    ps = DataSource.prepareStatementForAutoID(sql);
                    capability.setId(DataSource.executeInsertAndReturnAutoID(ps));
                } catch (SQLException e) {
                    jamfLog.error(e, e);
                    success = false;
                } finally {
                    DataSource.closeStatement(ps);
                }
            }
        }
        try {
            String sql = "";
            sql += "UPDATE patch_capabilities ";
            sql += "SET patch_id=?, name=?, operator=?, value=?, type=?, isAnd=? ";
            sql += "WHERE id=? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            for (Patch patch : softwareTitle.getPatches()) {
                for (Criteria criteria : patch.getCapabilities()) {
                    ps.setInt(1, patch.getId());
                    ps.setString(2, criteria.getName());
                    ps.setString(3, criteria.getOperator());
                    ps.setString(4, criteria.getValue());
                    ps.setString(5, criteria.getType().getJsonValue());
                    ps.setBoolean(6, criteria.getAnd());
                    ps.setInt(7, criteria.getId());
                    ps.addBatch();
                }
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Two-phase write of components: ids are obtained first, then patch_id, name and version are
     * batch-set. The ids must be on the components before createPatchComponentCriteria runs.
     */
    private boolean createPatchComponents(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        for (Patch patch : softwareTitle.getPatches()) {
            for (Component component : patch.getComponents()) {
                try {
                    String sql = "INSERT INTO patch_components () VALUES ()";
                    ps = DataSource.prepareStatementForAutoID(sql);
                    component.setId(DataSource.executeInsertAndReturnAutoID(ps));
                } catch (SQLException e) {
                    jamfLog.error(e, e);
                    success = false;
                } finally {
                    DataSource.closeStatement(ps);
                }
            }
        }
        try {
            String sql = "";
            sql += "UPDATE patch_components ";
            sql += "SET patch_id=?, name=?, version=? ";
            sql += "WHERE id=? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            for (Patch patch : softwareTitle.getPatches()) {
                for (Component component : patch.getComponents()) {
                    ps.setInt(1, patch.getId());
                    ps.setString(2, component.getName());
                    ps.setString(3, component.getVersion());
                    ps.setInt(4, component.getId());
                    ps.addBatch();
                }
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Two-phase write of component criteria, linked through component.getId(), so
     * createPatchComponents must have run first. The batch sets name, operator, value and the
     * and-flag.
     */
    private boolean createPatchComponentCriteria(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        for (Patch patch : softwareTitle.getPatches()) {
            for (Component component : patch.getComponents()) {
                for (Criteria criteria : component.getCriteria()) {
                    try {
                        String sql = "INSERT INTO patch_component_criteria () VALUES ()";
                        ps = DataSource.prepareStatementForAutoID(sql);
                        criteria.setId(DataSource.executeInsertAndReturnAutoID(ps));
                    } catch (SQLException e) {
                        jamfLog.error(e, e);
                        success = false;
                    } finally {
                        DataSource.closeStatement(ps);
                    }
                }
            }
        }
        try {
            String sql = "";
            sql += "UPDATE patch_component_criteria ";
            sql += "SET patch_component_id=?, name=?, operator=?, value=?, isAnd=? ";
            sql += "WHERE id=? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            for (Patch patch : softwareTitle.getPatches()) {
                for (Component component : patch.getComponents()) {
                    for (Criteria criteria : component.getCriteria()) {
                        ps.setInt(1, component.getId());
                        ps.setString(2, criteria.getName());
                        ps.setString(3, criteria.getOperator());
                        ps.setString(4, criteria.getValue());
                        ps.setBoolean(5, criteria.getAnd());
                        ps.setInt(6, criteria.getId());
                        ps.addBatch();
                    }
                }
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Two-phase write of dependencies: one row per Dependency, then a batch setting the patch id
     * and criteria group. readPatchDependencyGroups later merges rows back by that group.
     */
    private boolean createPatchDependencies(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        for (Patch patch : softwareTitle.getPatches()) {
            for (Dependency dependency : patch.getDependencies()) {
                try {
                    String sql = "INSERT INTO patch_dependencies () VALUES ()";
                    ps = DataSource.prepareStatementForAutoID(sql);
                    dependency.setId(DataSource.executeInsertAndReturnAutoID(ps));
                } catch (SQLException e) {
                    jamfLog.error(e, e);
                    success = false;
                } finally {
                    DataSource.closeStatement(ps);
                }
            }
        }
        try {
            String sql = "";
            sql += "UPDATE patch_dependencies ";
            sql += "SET patch_id=?, criteria_group=? ";
            sql += "WHERE id=? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            for (Patch patch : softwareTitle.getPatches()) {
                for (Dependency dependency : patch.getDependencies()) {
                    ps.setInt(1, patch.getId());
                    ps.setInt(2, dependency.getCriteriaGroupId());
                    ps.setInt(3, dependency.getId());
                    ps.addBatch();
                }
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Two-phase write of dependency criteria, linked through dependency.getId(), so
     * createPatchDependencies must have run first.
     */
    private boolean createPatchDependencyCriteria(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        for (Patch patch : softwareTitle.getPatches()) {
            for (Dependency dependency : patch.getDependencies()) {
                for (Criteria criteria : dependency.getCriteria()) {
                    try {
                        String sql = "INSERT INTO patch_dependency_criteria () VALUES ()";
                        ps = DataSource.prepareStatementForAutoID(sql);
                        criteria.setId(DataSource.executeInsertAndReturnAutoID(ps));
                    } catch (SQLException e) {
                        jamfLog.error(e, e);
                        success = false;
                    } finally {
                        DataSource.closeStatement(ps);
                    }
                }
            }
        }
        try {
            String sql = "";
            sql += "UPDATE patch_dependency_criteria ";
            sql += "SET patch_dependency_id=?, name=?, operator=?, value=?, type=?, isAnd=? ";
            sql += "WHERE id=? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            for (Patch patch : softwareTitle.getPatches()) {
                for (Dependency dependency : patch.getDependencies()) {
                    for (Criteria criteria : dependency.getCriteria()) {
                        ps.setInt(1, dependency.getId());
                        ps.setString(2, criteria.getName());
                        ps.setString(3, criteria.getOperator());
                        ps.setString(4, criteria.getValue());
                        ps.setString(5, criteria.getType().getJsonValue());
                        ps.setBoolean(6, criteria.getAnd());
                        ps.setInt(7, criteria.getId());
                        ps.addBatch();
                    }
                }
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Removes every extension attribute script row of the title; update calls this before
     * createExtensionAttributes so the set is replaced rather than appended to.
     */
    private boolean deleteExtensionAttributes(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patch_software_title_extension_attribute_scripts ";
            sql += "WHERE software_title_id= ? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete extension attributes", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Removes the title's requirement rows by title id; it does not depend on the patches, so its
     * position in the delete order is free.
     */
    private boolean deleteSoftwareTitleRequirements(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patch_software_title_requirements ";
            sql += "WHERE software_title_id= ? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete extension attributes", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Removes capabilities through the title's patches; it must precede deletePatches.
     */
    private boolean deletePatchCapabilities(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patch_capabilities ";
            sql += "WHERE patch_id IN ( ";
            sql += "	SELECT id from patches ";
            sql += "	WHERE software_titles_id = ? ";
            sql += "); ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete patch capabilities", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Removes components through the title's patches. It must follow
     * deletePatchComponentsCriteria, whose subquery finds criteria through the components.
     */
    private boolean deletePatchComponents(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patch_components ";
            sql += "	WHERE patch_id IN ( ";
            sql += "        SELECT id FROM patches ";
            sql += "        WHERE software_titles_id = ? ";
            sql += "); ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete patch criteria associations", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Removes component criteria through two levels of subquery, components then patches, so both
     * parent tables must still hold their rows.
     */
    private boolean deletePatchComponentsCriteria(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patch_component_criteria ";
            sql += "WHERE patch_component_id IN ( ";
            sql += "	SELECT id from patch_components ";
            sql += "	WHERE patch_id IN ( ";
            sql += "		SELECT id from patches ";
            sql += "		WHERE software_titles_id = ? ";
            sql += ")); ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete patch criteria associations", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Removes dependencies through the title's patches; it must follow
     * deletePatchDependenciesCriteria and precede deletePatches.
     */
    private boolean deletePatchDependencies(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patch_dependencies ";
            sql += "	WHERE patch_id IN ( ";
            sql += "        SELECT id FROM patches ";
            sql += "        WHERE software_titles_id = ? ";
            sql += "); ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete patch dependency associations", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Removes dependency criteria through dependencies and patches, so it runs before both of
     * those deletes.
     */
    private boolean deletePatchDependenciesCriteria(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patch_dependency_criteria ";
            sql += "WHERE patch_dependency_id IN ( ";
            sql += "	SELECT id from patch_dependencies ";
            sql += "	WHERE patch_id IN ( ";
            sql += "		SELECT id from patches ";
            sql += "		WHERE software_titles_id = ? ";
            sql += ")); ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete patch criteria associations", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Removes the title's patches; it runs last among the patch deletes because the others locate
     * their rows through this table.
     */
    private boolean deletePatches(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patches ";
            sql += "WHERE software_titles_id = ? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete patches", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Removes the last-updated entry by the title's name id; because that table is keyed by name
     * id, any other title with the same name id loses its entry too.
     */
    public boolean deleteSoftwareTitleLastUpdated(SoftwareTitle softwareTitle) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM software_title_last_updated ";
            sql += "WHERE software_title_summary_name_id = ? ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setString(1, softwareTitle.getNameId());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete software title last updated", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }


    /**
     * Deletes all child rows in the same child-first order as a recalculating update, then the
     * last-updated entry, then the title row. Only the final title-row delete decides the returned
     * result; the earlier results are discarded.
     */
    @Override
    protected boolean delete(SoftwareTitle softwareTitle) {
        // Extension attribute scripts and requirements are keyed by title id, so they can go in
        // any order relative to the patch tables.
        deleteExtensionAttributes(softwareTitle);
        deleteSoftwareTitleRequirements(softwareTitle);
        deletePatchCapabilities(softwareTitle);
        deletePatchComponentsCriteria(softwareTitle);
        deletePatchComponents(softwareTitle);
        deletePatchDependenciesCriteria(softwareTitle);
        deletePatchDependencies(softwareTitle);
        deletePatchKillApps(softwareTitle);
        deletePatches(softwareTitle);
        deleteSoftwareTitleLastUpdated(softwareTitle);

        // Success reflects only this statement, so a title row can be reported deleted even if a
        // child delete failed.
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "";
            sql += "DELETE FROM patch_software_titles ";
            sql += "WHERE id=?";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            ps.setInt(1, softwareTitle.getID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("Unable to delete software title", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Returns every last-updated entry as name id mapped to an Instant built from epoch
     * milliseconds; on failure, whatever was read before the error is returned.
     */
    public static Map<String, Instant> getAllLastUpdatedBySoftwareId() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, Instant> lastUpdatedById = new HashMap<>();
        try {
            String sql = "";
            sql += "SELECT * FROM software_title_last_updated ";
            ps = DataSource.prepareStatementForExecute(sql.toString());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                lastUpdatedById.put(rs.getString("software_title_summary_name_id"), new Instant(rs.getLong("last_updated")));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return lastUpdatedById;
    }

    /**
     * Upserts a last-updated entry: it first tries an UPDATE and, when that changes no rows,
     * inserts a new row. For example, a name id seen for the first time updates 0 rows and gets
     * inserted, while a later call updates 1 row and inserts nothing. Failures are logged only;
     * nothing is returned.
     */
    public static void saveLastUpdated(String softwareId, Instant lastUpdated) {
        PreparedStatement ps = null;
        try {
            String updateSql = "UPDATE software_title_last_updated SET last_updated=? WHERE software_title_summary_name_id=?";
            ps = DataSource.prepareStatementForExecute(updateSql);
            ps.setLong(1, lastUpdated.getMillis());
            ps.setString(2, softwareId);
            int execute = DataSource.execute(ps);
            // Zero affected rows means no entry exists yet for this name id.
            if (execute == 0) {
                // The update statement is closed before ps is reassigned, since the finally block
                // can close only the last statement held.
                DataSource.closeStatement(ps);
                String insertSql = "INSERT INTO software_title_last_updated (software_title_summary_name_id, last_updated) VALUES(?,?)";
                ps = DataSource.prepareStatementForExecute(insertSql);
                ps.setString(1, softwareId);
                ps.setLong(2, lastUpdated.getMillis());
                DataSource.execute(ps);
            }
        } catch (SQLException e) {
            jamfLog.error("Unable to save last updated for softwareId: " + softwareId, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns every title row as a BaseSoftwareTitle without child data; no ORDER BY is given.
     */
    public List<BaseSoftwareTitle> getBaseSoftwareTitles() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<BaseSoftwareTitle> softwareTitles = Lists.newArrayList();
        try {
            String sql = "";
            sql += "SELECT * FROM patch_software_titles ps ";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                softwareTitles.add(mapSoftwareTitleRow(rs));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return softwareTitles;
    }

    /**
     * Patch reporting uses the full list of stored titles, with no filtering.
     */
    public List<BaseSoftwareTitle> getPatchReportingSoftwareTitles() {
        return getBaseSoftwareTitles();
    }

    /**
     * Looks a title up by display name and returns the first match, or null when none matches or
     * the query fails.
     */
    public BaseSoftwareTitle getBaseSoftwareTitleForSoftwareTitleName(String softwareTitleName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        BaseSoftwareTitle baseSubscription = null;
        try {
            String sql = "";
            sql += "SELECT * FROM patch_software_titles ps ";
            sql += "WHERE ps.name=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setString(1, softwareTitleName);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                baseSubscription = mapSoftwareTitleRow(rs);
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return baseSubscription;
    }

    /**
     * Reads every title in full, one read per base row. Each read also loads dependent titles, so
     * the number of queries grows with titles, patches and dependencies.
     */
    public List<SoftwareTitle> getSoftwareTitles() {
        List<SoftwareTitle> softwareTitles = new ArrayList<>();
        for (BaseSoftwareTitle tempSoftwareTitle : getBaseSoftwareTitles()) {
            SoftwareTitle softwareTitle = read(tempSoftwareTitle.getID());
            softwareTitles.add(softwareTitle);
        }
        return softwareTitles;
    }

    /**
     * Reports whether another title already uses this name. The row with the given id is excluded,
     * so a title keeping its own name is not reported as a clash. It returns false when the query
     * fails.
     */
    public boolean nameExists(final String softwareTitleName, final int softwareTitleId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "";
            sql += "SELECT COUNT(*) FROM patch_software_titles ";
            // id != ? excludes the title being edited; for a new title at -1 no stored row is
            // excluded.
            sql += "WHERE name =? AND id != ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, softwareTitleName);
            ps.setInt(2, softwareTitleId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            jamfLog.error("Unable to determine if software title name " + softwareTitleName + " already exists", e);
        } finally {
            DataSource.closeStatement(ps);
        }
        // Reached on SQL failure, so an error reads as "name free".
        return false;
    }

    /**
     * Builds, for every title, a map from each patch version (SQL-encoded) to that patch's id,
     * with title ids and patch ids as strings. Rows are ordered by patch id, so when two patches
     * of one title share a version the later id wins. For example, title 3 with patches 10 and 12
     * both at one version yields a single entry pointing to "12".
     */
    public Map<String, Map<String, String>> getPatchVersionsForReconFields() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        final Map<String, Map<String, String>> subIdToPatchVersionToPatchId = new HashMap<>();
        try {
            String sql = "";
            sql += "SELECT ps.id, pa.version, pa.id ";
            sql += "FROM patch_software_titles ps ";
            sql += "JOIN patches pa ON ps.id = pa.software_titles_id ";
            sql += "ORDER BY pa.id;";
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                String subId = rs.getString("ps.id");
                String version = rs.getString("pa.version");
                String patchId = rs.getString("pa.id");
                if (!subIdToPatchVersionToPatchId.containsKey(subId)) {
                    subIdToPatchVersionToPatchId.put(subId, new HashMap<String, String>());
                }
                // The inner map is created on a title's first row; the version key is passed
                // through EncodingUtils.encodeSql before it is stored.
                subIdToPatchVersionToPatchId.get(subId).put(EncodingUtils.encodeSql(version), patchId);
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return subIdToPatchVersionToPatchId;
    }


    /**
     * Lists the smart computer groups and advanced searches whose criteria use this title's recon
     * field name. Entries are returned as "Smart group:<name>" or "Advanced search:<name>", and a
     * failed query yields an empty list.
     */
    public List<String> getSearchesForPatchReconFields(final String softwareTitle) {
        String searchField = SoftwareTitleHelper.getPatchReconFieldName(softwareTitle);
        String sql = "";
        // The prefix is added in SQL, so both branches of the UNION produce one comparable string
        // column.
        sql += "SELECT CONCAT(\"Smart group:\", cg.computer_group_name) AS result ";
        sql += "FROM   smart_computer_group_criteria sc ";
        sql += "       RIGHT JOIN computer_groups cg ";
        sql += "               ON sc.computer_group_id = cg.computer_group_id ";
        sql += "WHERE  search_field = ? ";
        // UNION, unlike UNION ALL, drops duplicate strings, so a group whose field appears in
        // several criteria is listed once.
        sql += "UNION ";
        sql += "SELECT CONCAT(\"Advanced search:\", ss.display_name) ";
        sql += "FROM   saved_searches ss ";
        sql += "       LEFT JOIN saved_search_criteria ssc ";
        sql += "              ON ssc.saved_search_id = ss.saved_search_id ";
        sql += "WHERE  search_field = ?;";

        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> searches = new ArrayList<>();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, searchField);
            ps.setString(2, searchField);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                searches.add(rs.getString("result"));
            }
        } catch (SQLException ex) {
            jamfLog.error("Exception while determining recon fields for subscription: " + softwareTitle, ex);
        } finally {
            DataSource.closeStatement(ps);
        }

        return searches;

    }

    /**
     * Builds the recon search field name for a title by prefixing "Patch Reporting: ", so "Editor"
     * becomes "Patch Reporting: Editor"; renames and search lookups both go through this.
     */
    public static String getPatchReconFieldName(String softwareTitle) {
        return String.format("%s%s", "Patch Reporting: ", softwareTitle);
    }


    /**
     * Builds an unsaved SoftwareTitle from the patch service's full details for the given title
     * id: summary and patches come from the software, while requirements and extension attributes
     * come from the response. Nothing is written to the database here.
     */
    public SoftwareTitle getPatchSubscriptionFromAPI(String softwareTitleId) throws PatchSecurityException {
        SoftwareTitle subscription = new SoftwareTitle();
        // The id -1 marks the title as unsaved; update relies on this value to create dependent
        // titles that are not yet stored.
        subscription.setID(-1);
        SoftwareDetailsResponse softwareDetailsResponse = PatchNationService.getDefaultInstance().getFullSoftwareDetails(softwareTitleId);
        Software software = softwareDetailsResponse.getSoftware();
        subscription.setSoftwareTitleSummary(software.getSoftwareTitleSummary());
        subscription.setPatches(software.getPatches());
        subscription.setRequirements(softwareDetailsResponse.getRequirements());
        subscription.setExtensionAttributes(softwareDetailsResponse.getExtensionAttributes());
        return subscription;
    }

    /**
     * Finds every stored title whose dependent list includes the given title, matched by id. It
     * reads all titles in full to do so, and returns an empty list for anything that is not a
     * SoftwareTitle.
     */
    @Override
    public List<SoftwareTitle> getDependsOn(CRUDObject dependency) {
        List<SoftwareTitle> softwareTitles = Lists.newArrayList();
        if (dependency instanceof SoftwareTitle) {
            List<SoftwareTitle> allSubs = getInstance().getSoftwareTitles();
            for (SoftwareTitle bps : allSubs) {
                for (SoftwareTitle dependentSoftwareTitle : bps.getDependentSoftwareTitles()) {
                    if (dependency.getID() == dependentSoftwareTitle.getID()) {
                        softwareTitles.add(bps);
                        // Stops scanning this title's dependents after the first match, so each
                        // depending title is added once.
                        break;
                    }
                }
            }
        }
        return softwareTitles;
    }

    /**
     * The metric is a single count of stored titles, with an empty metric type.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM patch_software_titles");
    }
}
