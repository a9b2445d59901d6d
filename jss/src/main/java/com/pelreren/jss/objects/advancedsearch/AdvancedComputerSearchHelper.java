/*
 * Implements the computer side of advanced searches. It caches saved computer searches by ID and
 * by lower-cased name, builds the criteria lists that the search and smart-group editors show, and
 * turns an ordered list of ReconField criteria into an SQL statement that returns computer_id
 * rows. refresh fills the three static caches that every lookup reads, so it has to run before any
 * getter is used. generateSQL walks the criteria in order and appends JOINs to a base query over
 * computers_denormalized. An OR criterion ends the current branch and starts a UNION with a fresh
 * base query, while a shared Holder carries the pending WHERE text between the per-kind helpers.
 * lookupMemberships runs that SQL and collects the IDs, and the cycle checks follow smart group
 * references recursively.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.google.common.base.Joiner;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.JSSDataAccessException;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.ibeacon.Proximity;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.Holder;
import com.pelreren.jss.utils.VersionFormatUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Data Access Object for AdvancedComputerSearch
 */
public class AdvancedComputerSearchHelper extends AdvancedSearchHelper {

    /**
     * Upper bound on how many criteria the two default-criteria methods collect. The All Criteria
     * entry is appended afterwards and is not counted, so those lists can hold up to 31 entries.
     */
    private static final int MAX_CRITERIA_FOR_DISPLAY = 30;
    /**
     * Fallback names, tried in this order, that pad the default lists when usage counts give fewer
     * than MAX_CRITERIA_FOR_DISPLAY fields. A name that does not resolve to a computer ReconField
     * is skipped.
     */
    private static final String[] COMMON_COMPUTER_CRITERIA = {"Computer Name", "Last Check-in", "Last Inventory Update", "Computer Group", "Model", "Username", "Department", "Building", "Packages Installed by Casper", "Packages Installed By Installer.app/SWU", "Licensed Software"};
    /**
     * Static caches shared by every instance, all null until refresh runs. The accessors below do
     * no null check, so a lookup before the first refresh throws NullPointerException.
     */
    private static List<AdvancedComputerSearch> searches = null;
    private static Map<Integer, AdvancedComputerSearch> searchesByID = null;
    /**
     * Keys are lower-cased search names, so lookups ignore case, and of two searches whose names
     * differ only in case, only the one put later is kept.
     */
    private static Map<String, AdvancedComputerSearch> searchesByName = null;
    /**
     * Name given to the synthetic ReconField appended to the all-criteria lists; that entry is a
     * bare ReconField with only its name set.
     */
    public static final String PATCH_FAKE_RF_FIELD_NAME = "Patch Reporting Software Title";

    /**
     * Hands the parent helper a new AdvancedComputerSearch instance.
     */
    public AdvancedComputerSearchHelper() {
        super(new AdvancedComputerSearch());
    }

    @Override
    public void refresh() {
        List<AdvancedComputerSearch> searchesTmp;
        Map<Integer, AdvancedComputerSearch> searchesByIDTmp;
        Map<String, AdvancedComputerSearch> searchesByNameTmp;
        super.refresh();
        searchesTmp = getComputerSearches();
        searchesByIDTmp = new HashMap<Integer, AdvancedComputerSearch>();
        searchesByNameTmp = new HashMap<String, AdvancedComputerSearch>();
        for (AdvancedComputerSearch s : searchesTmp) {
            searchesByIDTmp.put(s.getID(), s);
            // The name key is lower-cased to match the lower-casing done by
            // getAdvancedComputerSearchByName and nameExists.
            searchesByNameTmp.put(s.getName().toLowerCase(), s);
        }
        searches = searchesTmp;
        searchesByID = searchesByIDTmp;
        searchesByName = searchesByNameTmp;
    }

    /**
     * Filters the parent helper's full search list down to COMPUTER-type searches and casts each
     * one. It builds a new list on every call and does not read the local caches.
     */
    public static List<AdvancedComputerSearch> getComputerSearches() {
        List<AdvancedComputerSearch> computerSearches = new ArrayList<AdvancedComputerSearch>();
        for (AdvancedSearch s : AdvancedSearchHelper.getSearches()) {
            if (AdvancedSearch.AdvancedSearchType.COMPUTER == s.getSearchType()) {
                computerSearches.add((AdvancedComputerSearch) s);
            }
        }
        return computerSearches;
    }

    /**
     * Plain accessors for the static caches. They return null before refresh has run.
     */
    private static List<AdvancedComputerSearch> getAdvancedComputerSearches() {
        return searches;
    }

    private static Map<Integer, AdvancedComputerSearch> getSearchesByID() {
        return searchesByID;
    }

    private static Map<String, AdvancedComputerSearch> getSearchesByName() {
        return searchesByName;
    }

    /**
     * Get AdvancedComputerSearch object based on ID
     *
     * @param id
     * @throws AdvancedSearchException
     * @return AdvancedComputerSearch
     */
    public static AdvancedComputerSearch getAdvancedComputerSearchByID(int id) throws AdvancedSearchException {
        // A miss returns null. On a hit, setObjectIDs is called on the cached instance itself, so
        // the shared object is updated before it is returned.
        AdvancedComputerSearch search = getSearchesByID().get(id);
        if (search != null) {
            // Uses the no-argument setObjectIDs, unlike the String and name lookups, which pass
            // the search's own SQL text.
            search.setObjectIDs();
        }
        return search;
    }

    public static AdvancedComputerSearch getAdvancedComputerSearchByID(String StringID) throws AdvancedSearchException {
        AdvancedComputerSearch search;
        // A non-numeric string leaves id at -1 and the parse failure is swallowed. The lookup then
        // succeeds only if a search is cached under -1.
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
        }
        search = getSearchesByID().get(id);
        if (search != null) {
            search.setObjectIDs(search.getSqlText());
        }
        return search;
    }

    /**
     * Get AdvancedComputerSearch object based on name
     *
     * @param name
     * @throws AdvancedSearchException
     * @return AdvancedComputerSearch
     */
    public static AdvancedComputerSearch getAdvancedComputerSearchByName(String name) throws AdvancedSearchException {
        // Lower-cases the argument to match the cache keys. A null name throws
        // NullPointerException.
        AdvancedComputerSearch search = getSearchesByName().get(name.toLowerCase());
        if (search != null) {
            search.setObjectIDs(search.getSqlText());
        }
        return search;
    }

    /**
     * Check if AdvancedComputerSearch exists with input name.
     *
     * @param search
     * @return true if it exists, false otherwise
     */
    public static boolean nameExists(AdvancedComputerSearch search) {
        // True only when a search with a different ID already uses the name, ignoring case.
        // Example: saving search 7 as "Laptops" while search 7 is cached as "laptops" returns
        // false, but if search 9 is named "LAPTOPS" it returns true.
        AdvancedComputerSearch existing = getSearchesByName().get(search.getName().toLowerCase());
        return existing != null && existing.getID() != search.getID();
    }

    /**
     * Get SelectOptions object for elements dynamically generated from the
     * advanced search table.
     *
     * @return SelectOptions
     */
    public static InputField.SelectOptions getComputerOptions() {
        // Returns a new, empty SelectOptions; nothing is added to it here.
        InputField.SelectOptions options = new InputField.SelectOptions();
        return options;
    }

    /**
     * This method grabs a List of up to MAX_CRITERIA_FOR_DISPLAY ReconField objects, ordered by frequency.
     * If we don't get enough results, we'll pad with the default COMMON_COMPUTER_CRITERIA above; any duplicates
     * from the DB query will be excluded.
     *
     * @return List<ReconField>
     *
     */
    public static List<ReconField> getDefaultCriteriaForSearchDisplay(int siteid, Account.AccessLevelType access) {

        //
        // init data structures for holding field names
        //
        List<ReconField> displayCriteria = new ArrayList<ReconField>();
        // i counts accepted fields, not result rows, so rows that are rejected do not use up the
        // limit.
        int i = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        //
        // 1st - grab list of most frequently used search fields from database.
        // We aren't guaranteed to get MAX_CRITERIA_FOR_DISPLAY fields from this query,
        // so the common fields are used to pad the list in the event we don't get back enough fields.
        //
        try {
            // Counts how often each field name appears in saved searches of type Computers, most
            // used first. Criteria of other search types are dropped by the type condition in the
            // join.
            String STATEMENT_SELECT = "SELECT search_field, COUNT(*) AS instances "
                    + "FROM saved_search_criteria "
                    + "INNER JOIN saved_searches ON saved_searches.saved_search_id=saved_search_criteria.saved_search_id "
                    + " AND saved_searches.type='Computers' "
                    + " GROUP BY search_field "
                    + "ORDER BY COUNT(search_field) DESC";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            // Stops once MAX_CRITERIA_FOR_DISPLAY fields have been accepted or the rows run out,
            // whichever comes first.
            while (rs.next() && (i < MAX_CRITERIA_FOR_DISPLAY)) {
                String nextCriteria = rs.getString("search_field");
                //
                //  double check that these recon fields exist on the local JSS in case
                //  an extension attribute was deleted off a remote JSS and subsequently
                //  copied here.
                //
                ReconField rf = ReconFieldHelper.getComputerInstance(nextCriteria);
                // Skips names with no matching computer ReconField and fields whose Refines value
                // is not blank.
                if (rf != null && StringUtils.isBlank(rf.getRefines())) {
                    //if we have an ext attr of same name, we are good...
                    if (!rf.isExtensionAttribute() || ComputerExtensionAttributeHelper.getComputerExtensionAttributeByName(rf.getName()) != null) {
                        displayCriteria.add(rf);
                        i++;
                    }
                }
            }
            // Closes the query before padding. The finally block calls closeResultSet again, which
            // also covers an exception thrown inside the loop.
            DataSource.closeResultSet(ps, rs);
            //
            //  if we get less than MAX_CRITERIA_FOR_DISPLAY from query
            //  pad with common, out-of-the-box recon fields
            //
            int k = 0;
            // Example: if 26 fields came from the query, padding walks COMMON_COMPUTER_CRITERIA
            // until four new fields are added or the array ends. k always advances; i advances
            // only when a field is added.
            while (i < MAX_CRITERIA_FOR_DISPLAY && k < COMMON_COMPUTER_CRITERIA.length) {
                ReconField rf = ReconFieldHelper.getComputerInstance(COMMON_COMPUTER_CRITERIA[k]);
                // contains relies on ReconField equality, so a common name already returned by the
                // query is not added twice.
                if (rf != null && !displayCriteria.contains(rf)) {
                    displayCriteria.add(rf);
                    i++;
                }
                k++;
            }
        } catch (Exception e) {
            // Any failure is only logged. The method carries on with the fields collected before
            // the error and still applies the patch split, the sort and the All Criteria entry.
            jamfLog.error("Error", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // 'pull out the Patch reporting fields, which we add to the bottom
        List<ReconField> minusPatchFields = new ArrayList<ReconField>();
        List<ReconField> patchFields = new ArrayList<ReconField>();

        // Splits fields by patchid metadata so that only the patch fields pass through the site
        // filter; the others are kept as they are.
        for (ReconField rf : displayCriteria) {
            if (rf.getMetadata("patchid") == null) {
                minusPatchFields.add(rf);
            } else {
                patchFields.add(rf);
            }
        }
        // Patch fields survive only for full-access accounts or, when sites are enabled, for
        // fields whose site matches siteid.
        patchFields = filterReconFieldsBySite(patchFields, siteid, access);

        // Re-joins both groups. sortByName below then orders the combined list by name.
        minusPatchFields.addAll(patchFields);
        displayCriteria = minusPatchFields;

        // we want the recon fields sorted alphabetically
        ReconFieldHelper.sortByName(displayCriteria);

        // we always want the "All Criteria" option last in the default criteria list
        ReconField rf = new ReconField();
        // A bare ReconField that carries only the name. It is added after the patch filter and the
        // count limit, so neither applies to it.
        rf.setName("All Criteria");
        displayCriteria.add(rf);
        return displayCriteria;
    }

    /**
     * This method grabs a list of recon fields that aren't paired with a "Refines" field
     * and aren't patch reporting fields.
     *
     * @return List<ReconField>
     */
    public static List<ReconField> getAllCriteriaForSearchDisplay() {
        List<ReconField> otherDisplayCriteria = new ArrayList<ReconField>();
        // Starts from every ReconField the helper offers for computer searches. The result is a
        // new list without refinement fields and patch fields, plus the synthetic patch entry.
        List<ReconField> allCriteria = ReconFieldHelper.getReconFieldsForComputerSearches();
        for (ReconField rf : allCriteria) {
            //
            // for the 'all criteria' dialog we only want to show
            // the recon fields that aren't purely a 'refinement' field
            // and aren't patch reporting fields.
            //
            if (StringUtils.isBlank(rf.getRefines()) && !otherDisplayCriteria.contains(rf) && rf.getMetadata("patchid") == null) {
                // The contains check drops repeats, so each field appears once even if the source
                // list holds it more than once.
                otherDisplayCriteria.add(rf);
            }
        }

        //
        //  Add in fake Patch Reporting Recon Fields that will trigger a special search UI
        //
        ReconField rf = new ReconField();
        rf.setName(PATCH_FAKE_RF_FIELD_NAME);
        // The synthetic entry is sorted together with the rest, so it lands in alphabetical
        // position rather than at the end.
        otherDisplayCriteria.add(rf);


        ReconFieldHelper.sortByName(otherDisplayCriteria);
        return otherDisplayCriteria;
    }

    /**
     * Same procedure as getDefaultCriteriaForSearchDisplay, with three differences: usage is
     * counted over smart computer group criteria with no type filter, Managed is excluded both
     * from the query results and from the padding, and extension attributes are not checked for
     * existence.
     */
    public static List<ReconField> getDefaultCriteriaForSmartGroupDisplay(int siteid, Account.AccessLevelType access) {
        List<ReconField> displayCriteria = new ArrayList<ReconField>();
        int i = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT = "SELECT search_field, COUNT(*) AS instances "
                    + "FROM smart_computer_group_criteria "
                    + " GROUP BY search_field "
                    + "ORDER BY COUNT(search_field) DESC";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            while (rs.next() && (i < MAX_CRITERIA_FOR_DISPLAY)) {
                String nextCriteria = rs.getString("search_field");
                ReconField rf = ReconFieldHelper.getComputerInstance(nextCriteria);
                // Managed is excluded here and again during padding, so it never appears in a
                // smart-group default list.
                if (rf != null && StringUtils.isBlank(rf.getRefines()) && !"Managed".equals(rf.getName())) {
                    displayCriteria.add(rf);
                    i++;
                }
            }
            DataSource.closeResultSet(ps, rs);
            int k = 0;
            // Same padding walk as the search version: k always advances, and i only when a field
            // is added.
            while (i < MAX_CRITERIA_FOR_DISPLAY && k < COMMON_COMPUTER_CRITERIA.length) {
                ReconField rf = ReconFieldHelper.getComputerInstance(COMMON_COMPUTER_CRITERIA[k]);
                if (rf != null && !displayCriteria.contains(rf) && !"Managed".equals(rf.getName())) {
                    displayCriteria.add(rf);
                    i++;
                }
                k++;
            }
        } catch (Exception e) {
            // Failures are only logged, and the fields gathered so far are still filtered, sorted
            // and returned.
            jamfLog.error("Error", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }


        // 'pull out the Patch reporting fields, which we add to the bottom
        List<ReconField> minusPatchFields = new ArrayList<ReconField>();
        List<ReconField> patchFields = new ArrayList<ReconField>();

        for (ReconField rf : displayCriteria) {
            if (rf.getMetadata("patchid") == null) {
                minusPatchFields.add(rf);
            } else {
                patchFields.add(rf);
            }
        }
        // Non-patch fields are kept as they are. Patch fields are cut down to those visible to
        // this access level and site.
        patchFields = filterReconFieldsBySite(patchFields, siteid, access);

        minusPatchFields.addAll(patchFields);
        displayCriteria = minusPatchFields;

        ReconFieldHelper.sortByName(displayCriteria);

        ReconField rf = new ReconField();
        rf.setName("All Criteria");
        // Added after the sort so it stays in last position.
        displayCriteria.add(rf);
        return displayCriteria;
    }

    /**
     * Mirrors getAllCriteriaForSearchDisplay over the smart-group field set, and also drops
     * Managed. The synthetic patch entry is added and then sorted with the rest.
     */
    public static List<ReconField> getAllCriteriaForSmartGroupDisplay() {
        List<ReconField> otherDisplayCriteria = new ArrayList<ReconField>();
        List<ReconField> allCriteria = ReconFieldHelper.getReconFieldsForComputerSmartGroups();
        for (ReconField rf : allCriteria) {
            if (StringUtils.isBlank(rf.getRefines()) && !"Managed".equals(rf.getName()) && !otherDisplayCriteria.contains(rf) && rf.getMetadata("patchid") == null) {
                otherDisplayCriteria.add(rf);
            }
        }
        ReconField rf = new ReconField();
        rf.setName(PATCH_FAKE_RF_FIELD_NAME);
        otherDisplayCriteria.add(rf);

        ReconFieldHelper.sortByName(otherDisplayCriteria);
        return otherDisplayCriteria;
    }

    /**
     * Returns patch title recon fields for smart groups that are site aware,
     * or all patch title recon fields if the user is a full access admin
     *
     * @param siteid
     * @param access
     * @return
     */
    public static List<ReconField> getPatchCriteriaForComputerSmartGroups(int siteid, Account.AccessLevelType access) {
        // filterReconFieldsBySite keeps only fields that carry patchid metadata, so the result
        // holds only patch title fields, whatever else the smart-group set contains.
        List<ReconField> allCriteria = ReconFieldHelper.getReconFieldsForComputerSmartGroups();
        return filterReconFieldsBySite(allCriteria, siteid, access);
    }

    /**
     * Returns patch title recon fields for searches that are site aware, or all patch
     * title recon fields if the user is a full access admin
     *
     * @param siteid
     * @param access
     * @return
     */
    public static List<ReconField> getPatchCriteriaForComputerSearches(int siteid, Account.AccessLevelType access) {
        // Same as the smart-group version, but starts from the fields offered for computer
        // searches.
        List<ReconField> allCriteria = ReconFieldHelper.getReconFieldsForComputerSearches();
        return filterReconFieldsBySite(allCriteria, siteid, access);
    }

    /**
     * Filters patch title recon fields by site
     *
     * @param allCriteria
     * @param siteid
     * @param access
     * @return
     */
    public static List<ReconField> filterReconFieldsBySite(List<ReconField> allCriteria, int siteid, Account.AccessLevelType access) {
        // Builds a new list and leaves the input unchanged. Fields without patchid metadata are
        // always dropped, so this also works as a patch-field extractor.
        List<ReconField> otherDisplayCriteria = new ArrayList<ReconField>();

        for (ReconField rf : allCriteria) {
            if (rf.getMetadata("patchid") != null) {
                // Full access keeps every patch field. Any other level keeps a field only if sites
                // are enabled and its siteid metadata equals siteid as text (siteid 3 matches "3",
                // ignoring case). With sites disabled, a non-full-access account gets an empty
                // list.
                if (access != Account.AccessLevelType.FullAccess) {
                    if (SiteHelper.isSiteAware()) {
                        if (rf.getMetadata("siteid").equalsIgnoreCase(String.valueOf(siteid))) {
                            otherDisplayCriteria.add(rf);
                        }
                    }
                } else {
                    otherDisplayCriteria.add(rf);
                }
            }
        }
        return otherDisplayCriteria;
    }

    /**
     * Check if a Computer is a member of an Advanced Search.
     *
     * @param criteria
     * @param isManaged
     * @param site
     * @param computerId
     * @return boolean
     * @throws com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException
     */
    public static boolean isMember(List<ReconField> criteria, boolean isManaged, Site site, int computerId) throws AdvancedSearchException {
        // The SQL is restricted to this single computer ID, so any returned row means membership
        // and an empty result means the computer is not a member.
        String sqlStatement = buildSQL(criteria, isManaged, site, computerId);
        List<Integer> computerIds = lookupMemberships(sqlStatement);
        return computerIds.isEmpty() == false;
    }
    //
    //  Here be SQL generation/handling code
    //

    public static List<Integer> lookupMemberships(String sqlStatement) throws MembershipCalculationException {
        // Runs the SQL as given and collects the computer_id column of every row, in result order.
        List<Integer> computerIDs = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Holds the failure so it can be rethrown after the finally block has closed the statement
        // and result set.
        Throwable t = null;
        Date startTime = new Date();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sqlStatement);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computerIDs.add(rs.getInt("computer_id"));
            }
        } catch (Exception e) {
            t = e;
            jamfLog.error("Error", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (t != null) {
            // Wraps the cause in an anonymous JSSDataAccessException that overrides the localized
            // title, then wraps that in the MembershipCalculationException the caller sees.
            throw new MembershipCalculationException(new JSSDataAccessException(t) {
                @Override
                public String getLocalizedTitle() {
                    return "Error querying group memberships from the database";
                }
            });
        }
        // Timing and the ID list are logged at debug level, and only after a successful query.
        String secs = DateUtils.getElapsedTime(startTime);
        jamfLog.debug("Advanced Search time: " + computerIDs.size() + " computers in " + secs);
        jamfLog.debug("Computers: " + computerIDs);
        return computerIDs;
    }

    /**
     * Batched variant. With batchSize above zero it runs the statement once per window of
     * batchSize rows. Zero or a negative size falls back to a single unlimited query.
     */
    public static List<Integer> lookupMemberships(String sqlStatement, int batchSize) throws MembershipCalculationException {
        List<Integer> computerIDs = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Throwable t = null;
        Date startTime = new Date();
        try {
            if (batchSize > 0) {
                int count = 0;
                // The loop is bounded by the total row count of computers_denormalized, not by how
                // many rows the search itself matches.
                ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(computer_id) as count FROM computers_denormalized");
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    count = rs.getInt("count");
                }
                DataSource.closeResultSet(ps, rs);

                // Example: count 2500 and batchSize 1000 give offsets 0, 1000 and 2000, so three
                // limited queries whose IDs are appended in turn. With count 0 no search query
                // runs and the list stays empty.
                for (int offset = 0; offset < count; offset += batchSize) {
                    // getLimited inserts a LIMIT after each "WHERE 1" in the statement. A
                    // statement without that text is run unchanged on every pass.
                    ps = DataSource.prepareStatementForExecuteQuery(getLimited(sqlStatement, offset, batchSize));
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        computerIDs.add(rs.getInt("computer_id"));
                    }
                    // Each window's handles are closed before the next window is prepared. The
                    // finally block then closes the last handles again.
                    DataSource.closeResultSet(ps, rs);
                }
            } else {
                ps = DataSource.prepareStatementForExecuteQuery(sqlStatement);
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    computerIDs.add(rs.getInt("computer_id"));
                }
                DataSource.closeResultSet(ps, rs);
            }

        } catch (Exception e) {
            t = e;
            jamfLog.error("Error", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (t != null) {
            throw new MembershipCalculationException(new JSSDataAccessException(t) {
                @Override
                public String getLocalizedTitle() {
                    return "Error querying group memberships from the database";
                }
            });
        }
        String secs = DateUtils.getElapsedTime(startTime);
        jamfLog.debug("Advanced Search time: " + computerIDs.size() + " computers in " + secs);
        jamfLog.debug("Computers: " + computerIDs);
        return computerIDs;
    }

    /**
     * Inserts "LIMIT offset,batchSize" eight characters after the start of every "WHERE 1", which
     * is just after the character that follows it. Example: "...WHERE 1   ) cd" with offset 0 and
     * size 1000 becomes "...WHERE 1 LIMIT 0,1000  ) cd". The search resumes at the insertion
     * point, so each original occurrence gets exactly one clause. Text without "WHERE 1" comes
     * back unchanged.
     */
    public static String getLimited(String sqlStatement, int offset, int batchSize) {
        boolean done = false;
        int pos = 0;
        while (!done) {
            pos = sqlStatement.indexOf("WHERE 1", pos);
            if (pos == -1) {
                break;
            } else {
                pos += 8;
                sqlStatement = sqlStatement.substring(0, pos) + String.format("LIMIT %d,%d", offset, batchSize) + sqlStatement.substring(pos);
            }
        }
        return sqlStatement;
    }

    public static String buildSQL(List<ReconField> criteriaInput, boolean isManaged, Site site, int computerId) {
        // Wraps the single ID in a one-element list for the list overload.
        return buildSQL(criteriaInput, isManaged, site, Arrays.asList(computerId));
    }

    public static String buildSQL(List<ReconField> criteriaInput, boolean isManaged, Site site, List<Integer> computerIds) {
        // Groups the criteria with groupReconFields and passes them to getGroupedSQL with the flag
        // set to true. generateSQL below is a separate builder that works through the criteria one
        // at a time.
        return getGroupedSQL(isManaged, site, computerIds, groupReconFields(criteriaInput), true);
    }

    public static String generateSQL(List<ReconField> criteriaInput, boolean isManaged, Site site, int computerId) {
        // Wraps the single ID in a one-element list for the list overload.
        return generateSQL(criteriaInput, isManaged, site, Arrays.asList(computerId));
    }

    /**
     * Each criterion appends a JOIN whose alias ends in its index i (cgm0, lsu3, eav5 and so on),
     * so aliases never clash. AND criteria extend the current SELECT, while an OR criterion
     * flushes the pending WHERE, appends UNION and restarts from the base phrase. Any exception,
     * including the one thrown for unresolved patch criteria, is logged and makes the result null.
     */
    public static String generateSQL(List<ReconField> criteriaInput, boolean isManaged, Site site, List<Integer> computerIds) {
        // Every handler below reads its values from the list returned by encodeReconFields, not
        // from criteriaInput.
        List<ReconField> criteria = ReconFieldHelper.encodeReconFields(criteriaInput);
        String sqlStatement = "";
        // Pending WHERE text for the current UNION branch. It is passed by reference to the
        // application and partition helpers so they can extend or flush it. It is emptied whenever
        // an OR starts a new branch and appended once at the end.
        Holder<String> wherePhrase = new Holder<String>("");

        String orSQL;

        try {
            /*
             * Always do cd first
             */
            if (criteria.isEmpty()) {
                // With no criteria the result is just the base query. getNextDenormalizedCriteria
                // of an empty list is empty, so only the managed, ID and site filters apply.
                orSQL = getDenormalizedSiteAwarePhrase(getNextDenormalizedCriteria(criteria), isManaged, site, computerIds);
                return orSQL;
            } else {
                // The base phrase carries no criteria of its own. It is reused unchanged at the
                // head of every UNION branch, so each branch applies the same managed, ID and site
                // restrictions.
                String baseManagedSiteAwarePhrase = getDenormalizedSiteAwarePhrase(new ArrayList<ReconField>(), isManaged, site, computerIds);
                sqlStatement += baseManagedSiteAwarePhrase;
                for (int i = 0; i < criteria.size(); i++) {
                    ReconField rf = criteria.get(i);
                    /*
                     * The first And/Or Criteria of this search needs to be the
                     * first JOIN. But since it's an OR, we need to make it
                     * "AND" for this particular search.
                     */
                    if (i == 0) {
                        rf.setAndOr("AND");
                    }
                    /*
                     * Computer Group
                     */
                    if ("Computer Group".equalsIgnoreCase(rf.getName())) {
                        // Example for i=2, "Member of" and group Sales: INNER JOIN
                        // computer_group_memberships cgm2 ON cgm2.computer_id=cd.computer_id AND (
                        // cgm2.computer_group_id IN (SELECT computer_group_id FROM computer_groups
                        // WHERE computer_group_name = 'Sales')).
                        orSQL = String.format(" JOIN computer_group_memberships cgm%d "
                                + " ON cgm%d.computer_id=cd.computer_id AND ",
                                i,
                                i);

                        String groupsPhrase = String.format(" cgm%d.computer_group_id IN "
                                + "(SELECT computer_group_id FROM computer_groups WHERE computer_group_name = %s)",
                                i,
                                "'" + rf.getCriteria() + "'");
                        // "not member of" uses a LEFT join, so computers without a matching
                        // membership keep one row with cgm columns null. The IS NULL test added
                        // below then keeps only those rows.
                        if ("not member of".equalsIgnoreCase(rf.getSearchType())) {
                            groupsPhrase = " LEFT " + orSQL + "(" + groupsPhrase + ")";
                        } else {
                            groupsPhrase = " INNER " + orSQL + "(" + groupsPhrase + ")";
                        }

                        // OR handling, repeated in each branch: close the current branch with its
                        // WHERE, append UNION and a fresh base query, then reset the pending
                        // WHERE.
                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + groupsPhrase;
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += groupsPhrase;
                        }
                        // Any search type other than exactly "Member of" (ignoring case) adds the
                        // IS NULL test, which is what turns the LEFT join into an exclusion.
                        if (!"Member of".equalsIgnoreCase(rf.getSearchType())) {
                            if (StringUtils.isBlank(wherePhrase.value)) {
                                // The first condition in a branch opens with WHERE and later ones
                                // are chained with AND. The other handlers follow the same
                                // pattern.
                                wherePhrase.value = String.format(" WHERE cgm%d.computer_id IS NULL ", i);
                            } else {
                                wherePhrase.value += String.format(" AND cgm%d.computer_id IS NULL ", i);
                            }
                        }
                    } /*
                     * Enrollment - specific PreStage
                     */ else if ("Enrollment Method\\: PreStage enrollment".equals(rf.getName())) {
                        // Two inner joins reach the PreStage profile through the enrollment
                        // association row of each computer. The name test goes only into the
                        // pending WHERE.
                        orSQL = " JOIN enrollment_associations assc%1$d ON assc%1$d.object_id=cd.computer_id";
                        sqlStatement += String.format(orSQL, i);
                        orSQL = " JOIN computer_dep_prestages cdp%1$d ON cdp%1$d.computer_dep_prestage_id=assc%1$d.enrollment_object_id";
                        sqlStatement += String.format(orSQL, i);

                        // A search type containing "like" wraps the value in % wildcards. With
                        // "like" and Lab the test is profile_name, then the getOperator result,
                        // then '%Lab%'; other types quote Lab without wildcards.
                        boolean hasLike = rf.getSearchType().contains("like");
                        String nameClause = AdvancedSearchUtils.getOperator(rf) + " " + (hasLike ? "'%" : "'") + rf.getCriteria() + (hasLike ? "%'" : "'");
                        String prestageWhere = "assc%1$d.object_type=%2$d AND assc%1$d.enrollment_object_type=%3$d AND cdp%1$d.profile_name %4$s";
                        // The association must pair the computer object type with the computer
                        // PreStage object type, using the ObjectConstants type codes.
                        prestageWhere = String.format(prestageWhere, i, ObjectConstants.TYPE_COMPUTER, ObjectConstants.TYPE_COMPUTER_DEP_PRESTAGE, nameClause);
                        
                        if (StringUtils.isBlank(wherePhrase.value)) {
                            wherePhrase.value = " WHERE " + prestageWhere;
                        } else {
                            wherePhrase.value += " AND " + prestageWhere;
                        }
                        
                        /*
                         * iBeacon Device Range
                         */
                    } else if (rf.getName().startsWith("iBeacon Region")) {
                        // "is in" selects in-range proximities. Any other type selects the
                        // out-of-range ones, plus computers with no proximity row at all for that
                        // beacon.
                        boolean shouldBeInRange = "is in".equalsIgnoreCase(rf.getSearchType());
                        int iBeaconId = -1;
                        try {
                            // The criteria value is decoded before parsing. A non-numeric value
                            // logs an error and skips the criterion without adding any join or
                            // condition.
                            iBeaconId = Integer.parseInt(EncodingUtils.decodeSql(rf.getCriteria()));
                        } catch (NumberFormatException nfe) {
                            jamfLog.error("iBeacon criteria value is non-numeric");
                            continue;
                        }
                        // The beacon ID sits in the LEFT join's ON clause, so a computer with no
                        // row for that beacon still appears, with idp columns null.
                        orSQL = String.format(" LEFT JOIN ibeacon_device_proximities idp%d "
                                + " ON (idp%d.object_id=cd.computer_id AND idp%d.object_type=%d "
                                + " AND idp%d.ibeacon_id=%d)",
                                i, i, i, ObjectConstants.TYPE_COMPUTER, i, iBeaconId);
                        String iBeaconWhere;
                        if (shouldBeInRange) {
                            iBeaconWhere = String.format("idp%d.ibeacon_id IS NOT NULL AND", i);
                        } else {
                            iBeaconWhere = String.format("idp%d.ibeacon_id IS NULL OR", i);
                        }
                        iBeaconWhere += String.format(" idp%d.proximity IN (", i);
                        boolean firstProx = true;
                        // Lists every Proximity whose isInRange matches the wanted state, quoted
                        // and comma-separated, as in IN ('A','B'). The firstProx flag keeps a
                        // comma from preceding the first entry.
                        for (Proximity prox : Proximity.values()) {
                            if (prox.isInRange() == shouldBeInRange) {
                                if (!firstProx) {
                                    iBeaconWhere += ",";
                                } else {
                                    firstProx = false;
                                }
                                iBeaconWhere += "'" + prox.toString() + "'";
                            }
                        }
                        iBeaconWhere += ")";
                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + orSQL;
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += orSQL;
                        }
                        // The whole condition is wrapped in parentheses because the out-of-range
                        // form contains OR, which would otherwise bind across the neighbouring AND
                        // terms.
                        if (StringUtils.isBlank(wherePhrase.value)) {
                            wherePhrase.value = " WHERE (" + iBeaconWhere + ")";
                        } else {
                            wherePhrase.value += " AND (" + iBeaconWhere + ")";
                        }

                        /*
                         * Licensed Software
                         */
                    } else if (rf.getName().startsWith("Licensed")) {
                        // Alias lsu<i>. Usage rows are matched by licensed software ID, chosen in
                        // the subquery below by display name.
                        orSQL = String.format(" JOIN licensed_software_usage lsu%d "
                                + " ON lsu%d.computer_id=cd.computer_id AND ",
                                i,
                                i);
                        String lswCriteria = EncodingUtils.decodeSql(rf.getCriteria());
                        //
                        // if this search references a licensed software object within a site, then make sure that we are
                        // pulling in those usage counts, rather than the usage counts from the ls object that is missing
                        // the site ID
                        //
                        LicensedSoftware lsw = LicensedSoftwareHelper.getLicensedSoftwareByName(lswCriteria);
                        String licensedSoftwarePhrase;
                        // Example: a name with no licensed software object, or one whose site ID
                        // is 0 or below, takes the first form, which counts only objects with no
                        // site_objects row. An object in site 4 takes the second form, which is
                        // limited to site 4.
                        if (lsw == null || lsw.getSite() == null || lsw.getSite().getID() <= 0) {
                            licensedSoftwarePhrase = String.format(" lsu%d.licensed_software_id IN "
                                + "(SELECT licensed_software_id FROM licensed_software ls "
                                + "LEFT JOIN site_objects so ON ls.licensed_software_id = so.object_id AND so.object_type = %d "
                                + "WHERE display_name LIKE %s AND so.site_id IS NULL)",
                                i,
                                ObjectConstants.TYPE_LICENSED_SOFTWARE,
                                "'%" + EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) + "%'");
                        }
                        else {
                            licensedSoftwarePhrase = String.format(" lsu%d.licensed_software_id IN "
                                    + "(SELECT licensed_software_id FROM licensed_software ls "
                                    + "JOIN site_objects so ON ls.licensed_software_id = so.object_id AND so.object_type = %d "
                                    + "AND so.site_id = %d WHERE display_name LIKE %s)",  i,
                                    ObjectConstants.TYPE_LICENSED_SOFTWARE, lsw.getSite().getID(), "'%" + EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) + "%'");
                        }
                        // Only "does not have" gets a LEFT join, while any type other than "has"
                        // adds the IS NULL exclusion below.
                        if ("does not have".equalsIgnoreCase(rf.getSearchType())) {
                            licensedSoftwarePhrase = " LEFT " + orSQL + "(" + licensedSoftwarePhrase + ")";
                        } else {
                            licensedSoftwarePhrase = " INNER " + orSQL + "(" + licensedSoftwarePhrase + ")";
                        }
                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + licensedSoftwarePhrase;
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += licensedSoftwarePhrase;
                        }
                        if (!"has".equalsIgnoreCase(rf.getSearchType())) {
                            if (StringUtils.isBlank(wherePhrase.value)) {
                                wherePhrase.value = String.format(" WHERE lsu%d.computer_id IS NULL ", i);

                            } else {
                                wherePhrase.value += String.format(" AND lsu%d.computer_id IS NULL ", i);
                            }
                        }
                        /*
                         * FileVault 2 user
                         */
                    } else if (rf.getName().equals("FileVault 2 User")) {
                        // The username is matched exactly. "does not have" (case-sensitive here)
                        // gives the LEFT join, and any type other than "has" adds the IS NULL
                        // test.
                        orSQL = String.format(" JOIN file_vault_2_users fvu%d "
                                + "ON fvu%d.computer_id=cd.computer_id AND ", i, i);
                        String userCriteria = String.format(" fvu%d.username = '%s' ", i, rf.getCriteria());
                        String searchPhrase;
                        if ("does not have".equals(rf.getSearchType())) {
                            searchPhrase = " LEFT " + orSQL + "(" + userCriteria + ")";
                        } else {
                            searchPhrase = " INNER " + orSQL + "(" + userCriteria + ")";
                        }
                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + searchPhrase;
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += searchPhrase;
                        }
                        if (!"has".equalsIgnoreCase(rf.getSearchType())) {
                            if (StringUtils.isBlank(wherePhrase.value)) {
                                wherePhrase.value = String.format(" WHERE fvu%d.computer_id IS NULL ", i);
                            } else {
                                wherePhrase.value += String.format(" AND fvu%d.computer_id IS NULL ", i);
                            }
                        }
                    } /*
                     * Certificate name
                     */ else if ("Certificate Name".equals(rf.getName())) {
                        // The alias is the first four characters of the table name plus i, so the
                        // table name needs at least four characters or substring throws.
                        orSQL = " JOIN %s %s%d ON %s%d.computer_id=cd.computer_id AND  ";
                        String table = rf.getDatabaseTable();
                        orSQL = String.format(orSQL, table, table.substring(0, 4), i, table.substring(0, 4), i);
                        String op = "=";
                        //
                        //  'is not' and 'not like' need an outer join, everything else an inner join
                        //
                        if (!"is not".equalsIgnoreCase(rf.getSearchType()) && !"not like".equalsIgnoreCase(rf.getSearchType())) {
                            orSQL = " INNER " + orSQL;
                        } else {
                            orSQL = " LEFT " + orSQL;
                        }
                        String certificatesPhrase = "";

                        // getFirstField is a format template that takes the index, an operator and
                        // a quoted value. LIKE operators get escaped text wrapped in %; every
                        // other type compares with '=' against getDeviceCriteriaValue. Negation
                        // comes from the LEFT join plus IS NULL, not from the operator.
                        if (AdvancedSearchUtils.getOperator(rf).contains("LIKE")) {
                            certificatesPhrase += String.format(rf.getFirstField(), i, "LIKE", "'%" + EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) + "%' ", i);
                        } else {
                            certificatesPhrase += String.format(rf.getFirstField(), i, op, "'" + rf.getDeviceCriteriaValue() + "' ");
                        }
                        certificatesPhrase = orSQL + "(" + certificatesPhrase + ")";
                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + certificatesPhrase;
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += certificatesPhrase;
                        }
                        // The IS NULL exclusion follows the join type chosen above, so "is not"
                        // and "not like" keep only computers that have no matching certificate
                        // row.
                        if (orSQL.contains("LEFT")) {
                            if (StringUtils.isBlank(wherePhrase.value)) {
                                wherePhrase.value = String.format(" WHERE %s%d.computer_id IS NULL ", table.substring(0, 4), i);
                            } else {
                                wherePhrase.value += String.format(" AND %s%d.computer_id IS NULL ", table.substring(0, 4), i);
                            }
                        }
                    } /*
                     * Various Receipts
                     */ else if (rf.getName().startsWith("Packages Installed By")) {
                        // Alias pr<i>. The getFirstField template receives the index, the
                        // getOperator result and the quoted criteria as given.
                        orSQL = String.format(" JOIN package_receipts pr%d "
                                + "ON pr%d.computer_id=cd.computer_id AND ",
                                i,
                                i);
                        String receiptsPhrase = String.format(rf.getFirstField(),
                                i,
                                AdvancedSearchUtils.getOperator(rf),
                                "'" + rf.getCriteria() + "'", i);
                        if ("does not have".equalsIgnoreCase(rf.getSearchType())) {
                            // "does not have" switches to a LEFT join, and the IS NULL test added
                            // below keeps only computers without a matching receipt.
                            receiptsPhrase = " LEFT " + orSQL + "(" + receiptsPhrase + ")";
                        } else {
                            receiptsPhrase = " INNER " + orSQL + "(" + receiptsPhrase + ")";
                        }
                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + receiptsPhrase;
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += receiptsPhrase;
                        }
                        if (!"has".equalsIgnoreCase(rf.getSearchType())) {
                            if (StringUtils.isBlank(wherePhrase.value)) {
                                wherePhrase.value = String.format(" WHERE pr%d.computer_id IS NULL ", i);
                            } else {
                                wherePhrase.value += String.format(" AND pr%d.computer_id IS NULL ", i);
                            }
                        } /*
                         * Various string properties with receipt table
                         * convention
                         */
                    } else if (rf.getName().startsWith("Local User")
                            || rf.getName().startsWith("Mapped Printers")
                            || rf.getName().startsWith("Available SWUs")
                            || rf.getName().startsWith("Running Services")
                            || rf.getName().startsWith("Cached Packages")
                            || rf.getName().startsWith("Scheduled Tasks")) {
                        // Table and alias come from the field itself, so these six name prefixes
                        // share one template. The alias is the first four characters of the table
                        // name plus i.
                        orSQL = " JOIN %s %s%d "
                                + "ON %s%d.computer_id=cd.computer_id AND ";
                        String table = rf.getDatabaseTable();
                        orSQL = String.format(orSQL, table, table.substring(0, 4), i, table.substring(0, 4), i);
                        String usersPhrase = String.format(rf.getFirstField(), i, AdvancedSearchUtils.getOperator(rf), "'" + rf.getCriteria() + "'", i);
                        if ("does not have".equalsIgnoreCase(rf.getSearchType())) {
                            usersPhrase = " LEFT " + orSQL + "(" + usersPhrase + ")";
                        } else {
                            usersPhrase = " INNER " + orSQL + "(" + usersPhrase + ")";
                        }
                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + usersPhrase;
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += usersPhrase;
                        }
                        if (!"has".equalsIgnoreCase(rf.getSearchType())) {
                            if (StringUtils.isBlank(wherePhrase.value)) {
                                wherePhrase.value = String.format(" WHERE %s%d.computer_id IS NULL ", table.substring(0, 4), i);
                            } else {
                                wherePhrase.value += String.format(" AND %s%d.computer_id IS NULL ", table.substring(0, 4), i);
                            }
                        } /*
                         * MDM Enrolled
                         */
                    } else if (rf.getName().startsWith("MDM Enrolled")) {
                        // Always an INNER join. "is not" adds an IS NULL test on the same alias
                        // instead of switching the join type.
                        orSQL = " INNER JOIN %s %s%d ON %s%d.computer_id=cd.computer_id AND ";
                        String table = rf.getDatabaseTable();
                        orSQL = String.format(orSQL, table, table.substring(0, 4), i, table.substring(0, 4), i);

                        String somePhrase = String.format(rf.getFirstField(), i, AdvancedSearchUtils.getOperator(rf), "'" + rf.getCriteria() + "'", i);

                        somePhrase = orSQL + "(" + somePhrase + ")";

                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + somePhrase;
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += somePhrase;
                        }
                        if ("is not".equalsIgnoreCase(rf.getSearchType())) {
                            if (StringUtils.isBlank(wherePhrase.value)) {
                                wherePhrase.value = String.format(" WHERE %s%d.computer_id IS NULL ", table.substring(0, 4), i);
                            } else {
                                wherePhrase.value += String.format(" AND %s%d.computer_id IS NULL ", table.substring(0, 4), i);
                            }

                        }
                        /*
                         * Extension Attributes
                         */
                    } else if ("Extension Attributes".equalsIgnoreCase(rf.getCategory())) {
                        // Values are joined on the computer's last report ID, so only that
                        // report's extension attribute values are searched. The alias is eav<i>.
                        orSQL = " INNER JOIN extension_attribute_values eav%d "
                                + " ON eav%d.report_id=cd.last_report_id AND ";

                        // Alternative join used for string negation. It keeps computers whose ID
                        // is NOT IN the subquery built below, which also covers computers that
                        // lack the attribute.
                        String blankJoin = " INNER JOIN computers_denormalized cdx%d"
                                + " ON cd.computer_id=cdx%d.computer_id AND cd.computer_id NOT IN ";
                        orSQL = String.format(orSQL, i, i);
                        blankJoin = String.format(blankJoin, i, i);
                        String attributesPhrase = "";
                        String op = AdvancedSearchUtils.getOperator(rf);
                        if ("Date".equalsIgnoreCase(rf.getSearchTypeOptionsType())) {
                            String dateOp = AdvancedSearchUtils.getDateOperator(rf);
                            // A date operator starting with "<" also requires date_value_epoch>0,
                            // so rows with an epoch of 0 or below are not counted as before the
                            // date.
                            if (dateOp.startsWith("<")) {
                                attributesPhrase += String.format(" eav%d.date_value_epoch"
                                        + " %s AND eav%d.date_value_epoch>0 "
                                        + "AND eav%d.extension_attribute_id "
                                        + "IN (SELECT extension_attribute_id FROM extension_attributes WHERE display_name = %s)",
                                        i,
                                        dateOp,
                                        i,
                                        i,
                                        "'" + rf.getName() + "'");
                            } else {
                                attributesPhrase += String.format(" eav%d.date_value_epoch"
                                        + " %s AND eav%d.extension_attribute_id "
                                        + "IN (SELECT extension_attribute_id FROM extension_attributes WHERE display_name = %s)",
                                        i,
                                        dateOp,
                                        i,
                                        "'" + rf.getName() + "'");
                            }

                        } else if ("String".equalsIgnoreCase(rf.getSearchTypeOptionsType())) {
                            //
                            //  extension attribute string criteria requires outer semantics on match and not match
                            //  in order to find computers that lack the extension attribute. We accomplish this by
                            //  excluding (NOT IN) the computers that have the opposite match.
                            //
                            if ((StringUtils.isEmpty(rf.getCriteria()) && (op.equals("=") || op.equals("LIKE")))
                                    || (StringUtils.isNotEmpty(rf.getCriteria()) && (op.equals("<>") || op.equals("NOT LIKE")))) {
                                // Inverted cases: blank with = or LIKE becomes NOT IN (computers
                                // whose value <> ''); "is not X" becomes NOT IN (value = X); "not
                                // like X" becomes NOT IN (value LIKE '%X%'). Example: not like abc
                                // excludes every computer whose last report has that attribute
                                // containing abc.
                                orSQL = blankJoin;
                                String criterion = rf.getCriteria();
                                if (StringUtils.isEmpty(rf.getCriteria())) {
                                    op = "<>";
                                } else if (op.equals("<>")) {
                                    op = "=";
                                } else {
                                    op = "LIKE";
                                    criterion = "%" + EncodingUtils.encodeSqlLikeWildcards(criterion) + "%";
                                }

                                // The inner subquery is narrowed to one computer only when exactly
                                // one positive ID was given. Otherwise it scans all computers.
                                String whereClause = "1";
                                if (computerIds.size() == 1 && computerIds.get(0) > 0) {
                                    whereClause = "computer_id=" + computerIds.get(0);
                                }

                                attributesPhrase += String.format("SELECT DISTINCT cd.computer_id FROM"
                                        + " (SELECT DISTINCT computer_id, last_report_id FROM computers_denormalized WHERE " + whereClause + ") cd "
                                        + " INNER JOIN extension_attribute_values eav "
                                        + " ON eav.report_id=cd.last_report_id AND ( eav.value_on_client %s '%s' AND "
                                        + "eav.extension_attribute_id IN (SELECT extension_attribute_id FROM extension_attributes"
                                        + " WHERE display_name = '%s') )",
                                        op,
                                        StringUtils.isEmpty(rf.getCriteria()) ? "" : criterion,
                                        rf.getName());

                            } else {
                                // Direct cases: LIKE with non-empty text wraps it in %...%, and
                                // everything else is quoted as it is. NOT LIKE only reaches here
                                // with empty criteria and is rewritten to <>, so "not like ''"
                                // becomes value_on_client <> ''.
                                String match = StringUtils.isNotEmpty(rf.getCriteria()) && op.contains("LIKE") ? "'%" + EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) + "%'" : "'" + rf.getCriteria() + "'";
                                op = op.equals("NOT LIKE") ? "<>" : op;
                                attributesPhrase += String.format(" eav%d.value_on_client %s %s AND eav%d.extension_attribute_id "
                                        + "IN (SELECT extension_attribute_id FROM extension_attributes WHERE "
                                        + "display_name = %s)", i, op, match, i, "'" + rf.getName() + "'");
                            }
                        } else {
                            // Other option types pass the criteria through toNumericLiteral, so
                            // "42" is compared as 42 and text that does not parse stays a quoted
                            // string.
                            attributesPhrase += String.format(" eav%d.value_on_client %s %s "
                                    + "AND eav%d.extension_attribute_id "
                                    + "IN (SELECT extension_attribute_id FROM extension_attributes WHERE display_name = %s)",
                                    i,
                                    op,
                                    toNumericLiteral(rf.getCriteria()),
                                    i,
                                    "'" + rf.getName() + "'");

                        }
                        // In the NOT IN form orSQL is blankJoin, so the parenthesised subquery
                        // completes "cd.computer_id NOT IN (...)". Otherwise the parentheses hold
                        // the ON conditions of the eav join.
                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + orSQL + "(" + attributesPhrase + ")";
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += orSQL + ("(" + attributesPhrase + ")");
                        }
                    } else if ("Patch".equalsIgnoreCase(rf.getCategory())) {              // for patch software
                        // softwareTitleId comes from the field's patchid metadata. The criteria
                        // text, a version string, is itself the metadata key that gives the patch
                        // ID.
                        String softwareTitleId = rf.getMetadata("patchid");
                        String patchID = rf.getMetadata(rf.getCriteria());
                        jamfLog.debug(String.format("PATCH CRITERIA RECOGNIZED: softwareTitleId ID: %s Patch ID: %s for Version input: %s", softwareTitleId, patchID, rf.getCriteria()));
                        String searchType = rf.getSearchType();
                        String operator = "";

                        // By default rows whose have_patch_id is -1 are excluded. "is" with
                        // Unknown Version and "is not" clear this, so those rows can match.
                        String additionalAnd = String.format(" AND que%d.have_patch_id != -1", i);
                        if (softwareTitleId != null && patchID != null) {
                            if ("is".equals(searchType)) {                // is
                                operator = "=";
                                if ("Unknown Version".equals(rf.getCriteria())) {
                                    additionalAnd = "";
                                }
                            } else if ("is not".equals(searchType)) {     // is not
                                operator = "!=";
                                additionalAnd = "";  //include computers even without a version.
                            } else if ("greater than".equals(searchType)) {
                                // The ordering operators are the reverse of the wording: "greater
                                // than" emits have_patch_id < patchID, "less than or equal" emits
                                // >=, and so on for the other two.
                                operator = "<";
                            } else if ("greater than or equal".equals(searchType)) {
                                operator = "<=";
                            } else if ("less than".equals(searchType)) {
                                operator = ">";
                            } else if ("less than or equal".equals(searchType)) {
                                operator = ">=";
                            }
                            // Example with i=1, title 12, "is" and patch ID 40: INNER JOIN
                            // patch_queue que1 ON que1.device_id=cd.computer_id AND
                            // (que1.software_title_id=12 AND que1.have_patch_id=40  AND
                            // que1.have_patch_id != -1).
                            orSQL = String.format(" INNER JOIN patch_queue que%d ON que%d.device_id=cd.computer_id AND (que%d.software_title_id=%s AND que%d.have_patch_id%s%s %s) ",
                                    i,
                                    i,
                                    i,
                                    softwareTitleId,
                                    i,
                                    operator,
                                    patchID,
                                    additionalAnd);

                            if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                                sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + orSQL;
                                wherePhrase.value = "";
                            } else {
                                sqlStatement += orSQL;
                            }
                        } else {
                            // The exception thrown next is caught by this method's own catch
                            // block, so the caller receives a null statement after the error is
                            // logged.
                            jamfLog.error("Could not retrieve recon field information for a software title");
                            //throw caller exception to signal bad saved search
                            throw new MembershipCalculationException(new Throwable("Could not find the given version for this software title"));
                        }
                    } /*
                     * Applications
                     */ else if (rf.getName().startsWith("Application")) {
                        // Applications, fonts and plug-ins each take this criterion plus the run
                        // of Version criteria right after it as one group. Example: a group of 3
                        // starting at i=4 sets i to 6, and the loop moves on to 7.
                        List<ReconField> subCriteria = getAFPCriteria(criteria.subList(i, criteria.size()));
                        sqlStatement += getAFPCriteriaPhrase(subCriteria, baseManagedSiteAwarePhrase, i, wherePhrase);
                        i += subCriteria.size() - 1; // update the increment, the loop adds the last one
                    } /*
                     * Fonts
                     */ else if (rf.getName().startsWith("Font")) {
                        List<ReconField> subCriteria = getAFPCriteria(criteria.subList(i, criteria.size()));
                        sqlStatement += getAFPCriteriaPhrase(subCriteria, baseManagedSiteAwarePhrase, i, wherePhrase);
                        i += subCriteria.size() - 1; // update the increment, the loop adds the last one
                    } /*
                     * Plug-ins
                     */ else if (rf.getName().startsWith("Plug")) {
                        List<ReconField> subCriteria = getAFPCriteria(criteria.subList(i, criteria.size()));
                        sqlStatement += getAFPCriteriaPhrase(subCriteria, baseManagedSiteAwarePhrase, i, wherePhrase);
                        i += subCriteria.size() - 1; // update the increment, the loop adds the last one
                    } /*
                     * Partition State
                     */ else if (rf.getName().equals("FileVault 2 Partition Encryption State")
                              || rf.getName().equals("Partition Name")) {
                        // A Partition Name or encryption-state criterion takes the
                        // encryption-state criteria that follow it into one join, and i skips past
                        // them the same way.
                        List<ReconField> subCriteria = getDiskEncryptionStateCriteria(criteria.subList(i, criteria.size()));
                        sqlStatement += getDiskEncryptionStateCriteriaPhrase(subCriteria, baseManagedSiteAwarePhrase, i, wherePhrase);
                        i += subCriteria.size() - 1; // update the increment, the loop adds the last one
                    } else {
                        /*
                         * Everything else
                         */
                        orSQL = " INNER JOIN computers_denormalized cd%d "
                                + "ON cd%d.computer_id=cd.computer_id ";
                        // Everything else is matched on a second computers_denormalized alias
                        // cd<i>. The leading run of denormalized-category criteria from i onwards
                        // becomes one parenthesised clause joined by their own connectors, for
                        // example " AND (cd2.<field> LIKE '%Pro%' OR cd2.<other>='A')".
                        orSQL = String.format(orSQL, i, i);
                        String denormalizedClause = getDenormalizedAliasedClause(getNextDenormalizedCriteria(criteria.subList(i,
                          criteria.size())), "cd" + i);
                        if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                            sqlStatement += wherePhrase.value + " UNION " + baseManagedSiteAwarePhrase + orSQL + denormalizedClause;
                            wherePhrase.value = "";
                        } else {
                            sqlStatement += orSQL + denormalizedClause;
                        }
                        // Moves i over the criteria already folded into denormalizedClause, so
                        // they are not emitted a second time.
                        while ((i < criteria.size() - 1) && isDenormalizedCriteria(rf)) {
                            i++;
                            rf = criteria.get(i);
                        }
                        // step back so the loop increment lands on the first criterion not handled here
                        if (!isDenormalizedCriteria(rf)) {
                            i--;
                        }
                    }

                }
                // Closes the final branch with whatever WHERE conditions it has gathered.
                sqlStatement += wherePhrase.value;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            // No partial statement: the caller's lookup of this SQL fails and reports the error
            return null;
        }
        return sqlStatement;
    }

    /**
     * Builds one join, aliased from the first four characters of the table plus tableNbr, for a
     * Partition Name or encryption-state criterion and the state criteria grouped after it.
     * baseOrPhrase and wherePhrase work as in generateSQL.
     */
    private static String getDiskEncryptionStateCriteriaPhrase(List<ReconField> subCriteria, String baseOrPhrase, int tableNbr, Holder<String> wherePhrase) {
        String orSQL;
        String sqlStatement = "";
        if (!subCriteria.isEmpty()) {
            // Joined on the last report ID, so only partitions from the latest inventory report
            // are matched.
            orSQL = " JOIN %s %s%d "
                    + "ON %s%d.report_id=cd.last_report_id AND ";
            ReconField rf = subCriteria.get(0);
            String table = rf.getDatabaseTable();
            orSQL = String.format(orSQL, table,
                    table.substring(0, 4),
                    tableNbr,
                    table.substring(0, 4),
                    tableNbr);
            // "does not have" takes a LEFT join, and the report_id IS NULL test at the end then
            // keeps computers with no matching partition row.
            if ("does not have".equalsIgnoreCase(rf.getSearchType())) {
                orSQL = " LEFT " + orSQL;
            } else {
                orSQL = " INNER " + orSQL;
            }
            String sqlFragment = "";
            boolean hasDiskCriteria = rf.getName().equals("Partition Name");
            String column;
            String value;
            if (hasDiskCriteria) {
                // "Boot Partition" is matched on partition_type rather than by name. Any other
                // name is a LIKE with no added wildcards, so it has to match the whole name.
                if (rf.getCriteria().equals("Boot Partition")) {
                    column = "partition_type";
                    value = "LIKE 'boot'";
                } else {
                    column = "partition_name";
                    value = "LIKE '" + rf.getCriteria() + "'";
                }
            } else {
                // For an encryption-state first criterion, the template's column slot receives the
                // operator and the value is the state's numeric code from FileVault2State.
                column = AdvancedSearchUtils.getOperator(rf);
                value = Computer.FileVault2State.fromString(rf.getCriteria()).getValue() + "";
            }
            sqlFragment += String.format(rf.getFirstField(), tableNbr, column, value);
            String states = "";
            // Collects the following encryption-state criteria with their connectors, stopping at
            // the first criterion of any other name.
            for (int i = 1; i < subCriteria.size(); i++) {
                ReconField stateRf = subCriteria.get(i);
                if (!stateRf.getName().equals("FileVault 2 Partition Encryption State")) {
                    break;
                }
                String stateOp = AdvancedSearchUtils.getOperator(stateRf);
                states += String.format(AdvancedSearchUtils.getAndOr(stateRf) + stateRf.getFirstField(), tableNbr, stateOp, Computer.FileVault2State.fromString(stateRf.getCriteria()).getValue() + " ");
            }
            if (!"".equalsIgnoreCase(states)) {
                if (hasDiskCriteria) {
                    // After a partition criterion, the state conditions are grouped in AND (...)
                    // after the first five characters, which hold the first state's connector, are
                    // cut off. After a state criterion they are appended with their connectors as
                    // they are.
                    sqlFragment += " AND (" + states.substring(5) + ")";
                } else {
                    sqlFragment += states;
                }
            }
            sqlFragment = orSQL + "(" + sqlFragment + ")";
            if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                sqlStatement += wherePhrase.value + " UNION " + baseOrPhrase + sqlFragment;
                wherePhrase.value = "";
            } else {
                sqlStatement += sqlFragment;
            }
            // Only the LEFT form adds the exclusion, keyed on report_id of the joined alias.
            if (orSQL.contains("LEFT")) {
                if (StringUtils.isBlank(wherePhrase.value)) {
                    wherePhrase.value = String.format(" WHERE %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                } else {
                    wherePhrase.value += String.format(" AND %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                }
            }
        }
        return sqlStatement;
    }

    /**
     * Returns the first criterion plus the consecutive encryption-state criteria after it, and an
     * empty list for empty input. generateSQL uses its size to skip i ahead.
     */
    private static List<ReconField> getDiskEncryptionStateCriteria(List<ReconField> criteria) {
        List<ReconField> newCriteria = new ArrayList<ReconField>();
        if (!criteria.isEmpty()) {
            newCriteria.add(criteria.get(0));
            for (int i = 1; i < criteria.size(); i++) {
                ReconField rf = criteria.get(i);
                if (!rf.getName().equals("FileVault 2 Partition Encryption State")) {
                    break;
                }
                newCriteria.add(rf);
            }
        }
        return newCriteria;
    }

    /**
     * Builds one join for an application, font or plug-in criterion and the version criteria
     * grouped after it. The table and template come from the first criterion.
     */
    public static String getAFPCriteriaPhrase(List<ReconField> afpCriteria, String baseOrPhrase, int tableNbr, Holder<String> wherePhrase) {
        String orSQL;
        String sqlStatement = "";
        if (!afpCriteria.isEmpty()) {
            orSQL = " JOIN %s %s%d "
                    + "ON %s%d.report_id=cd.last_report_id AND ";
            ReconField rf = afpCriteria.get(0);
            String table = rf.getDatabaseTable();
            orSQL = String.format(orSQL, table, table.substring(0, 4), tableNbr, table.substring(0, 4), tableNbr);
            // "does not have" and "is not" use a LEFT join, and the IS NULL test added at the end
            // then keeps computers without a match.
            if ("does not have".equalsIgnoreCase(rf.getSearchType()) || "is not".equalsIgnoreCase(rf.getSearchType())) {
                orSQL = " LEFT " + orSQL;
            } else {
                orSQL = " INNER " + orSQL;
            }
            String afpPhrase;
            // "is" and "is not" match the escaped name with a LIKE that has no wildcards, so the
            // whole name must match. Other types wrap it in %...%.
            if ("is".equalsIgnoreCase(rf.getSearchType()) || "is not".equalsIgnoreCase(rf.getSearchType())) {
                afpPhrase = String.format(rf.getFirstField(), tableNbr, "LIKE", "'" + EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) + "' ", tableNbr);
            } else {
                afpPhrase = String.format(rf.getFirstField(), tableNbr, "LIKE", "'%" + EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) + "%' ", tableNbr);
            }
            String versions = "";
            for (int i = 1; i < afpCriteria.size(); i++) {
                ReconField versionrRf = afpCriteria.get(i);
                // Same stop rule as getAFPCriteria, so exactly the grouped version criteria are
                // used here.
                if (!versionrRf.getName().contains("Version") || versionrRf.getCategory().equals("Extension Attributes")) {
                    break;
                }
                String versionOp = AdvancedSearchUtils.getOperator(versionrRf);
                // LIKE version operators get escaped text wrapped in %. Other operators quote the
                // criteria as given.
                if (versionOp.contains("LIKE")) {
                    versions += String.format(AdvancedSearchUtils.getAndOr(versionrRf) + versionrRf.getFirstField(), tableNbr, versionOp, "'%" + EncodingUtils.encodeSqlLikeWildcards(versionrRf.getCriteria()) + "%' ", tableNbr);
                } else {
                    versions += String.format(AdvancedSearchUtils.getAndOr(versionrRf) + versionrRf.getFirstField(), tableNbr, versionOp, "'" + versionrRf.getCriteria() + "' ");
                }
            }
            if (!"".equalsIgnoreCase(versions)) {
                // The collected text starts with the first version's connector; dropping its first
                // five characters leaves the list of conditions to wrap in AND (...).
                afpPhrase += " AND (" + versions.substring(5) + ")";
            }
            afpPhrase = orSQL + "(" + afpPhrase + ")";
            if ("OR".equalsIgnoreCase(rf.getAndOr())) {
                sqlStatement += wherePhrase.value + " UNION " + baseOrPhrase + afpPhrase;
                wherePhrase.value = "";
            } else {
                sqlStatement += afpPhrase;
            }
            // The IS NULL test on report_id is what makes the LEFT form exclude computers that
            // have a match.
            if (orSQL.contains("LEFT")) {
                if (StringUtils.isBlank(wherePhrase.value)) {
                    wherePhrase.value = String.format(" WHERE %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                } else {
                    wherePhrase.value += String.format(" AND %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                }
            }
        }
        return sqlStatement;
    }

    /*
     * Simplified fields on the denormalized table are dealt with differently
     */
    public static String getDenormalizedSiteAwarePhrase(List<ReconField> criteria, boolean isManaged, Site site, int computerId) {
        // Wraps the single ID in a one-element list for the list overload.
        return getDenormalizedSiteAwarePhrase(criteria, isManaged, site, Arrays.asList(computerId));
    }

    /**
     * Produces the base query, a SELECT DISTINCT cd.computer_id over a derived table of
     * computers_denormalized. computerIds must hold at least one element, since get(0) is read
     * when the list is not larger than one.
     */
    public static String getDenormalizedSiteAwarePhrase(List<ReconField> criteria, boolean isManaged, Site site, List<Integer> computerIds) {
        // Managed searches require is_managed=1 and a report ID above -1. Otherwise the filter
        // starts from the constant 1, which getLimited later looks for.
        String whereClause = isManaged ? "is_managed=1 AND last_report_id>-1" : "1";
        // Example: [5,7] adds computer_id IN (5,7), [12] adds computer_id=12, and [0] or a single
        // negative ID adds no ID filter.
        if ( computerIds.size() > 1 ) {
            whereClause += " AND computer_id IN (" + Joiner.on(',').join(computerIds) + ")";
        } else if ( computerIds.get(0) > 0 ) {
            whereClause += " AND computer_id=" + computerIds.get(0);
        }

        // Full example for unmanaged, [0], no criteria and no site: SELECT DISTINCT cd.computer_id
        // FROM (SELECT DISTINCT computer_id, last_report_id FROM computers_denormalized WHERE 1
        // ) cd .
        String denormalizedString = "SELECT DISTINCT computer_id, last_report_id FROM computers_denormalized WHERE " + whereClause;
        denormalizedString += getDenormalizedAliasedClause(criteria, "cd");
        denormalizedString = "SELECT DISTINCT cd.computer_id FROM (" + denormalizedString + ") cd ";
        // The site restriction is appended only when sites are enabled and a site with a positive
        // ID is given.
        if (SiteHelper.isSiteAware() && site != null && site.getID() > 0) {
            denormalizedString = denormalizedString + AdvancedSearchUtils.getSiteAwarePhrase("cd.computer_id", ObjectConstants.TYPE_COMPUTER, site.getID());
        }
        return denormalizedString;
    }

    /*
     * It is important to note that only data in the simplified tables should be used here due to cd.last_report_id is used as a report_id
     * in other tables instead of having those be joined to cd. This way the whole query is like having an AND between the ORs
     */
    public static String getDenormalizedAliasedClause(List<ReconField> criteria, String alias) {
        String s = "";
        boolean isFirst = true;
        // Each criterion is prefixed with its own connector in upper case; the first gets " AND ("
        // instead, and the whole is closed with ")". So A followed by B with OR gives " AND (A OR
        // B)". A null or empty list yields three spaces, which adds no condition.
        if (criteria != null && criteria.size() > 0) {
            for (ReconField rf : criteria) {
                if (isFirst) {
                    isFirst = false;
                    s += " AND (";
                } else {
                    s += " " + rf.getAndOr().toUpperCase() + " ";
                }
                String returnString;
                // Fields with special encodings go to their own handlers; any field not listed
                // falls through to handleDefaultField.
                if ("Managed".equals(rf.getName())) {
                    returnString = handleManagementStatus(rf, alias);
                    s += returnString;
                } else if ("MDM Capability".equals(rf.getName())) {
                    returnString = handleMDMCapability(rf, alias);
                    s += returnString;
                } else if ("MDM Enrolled".equals(rf.getName())) {
                    returnString = handleMDMEnrolledStatus(rf, alias);
                    s += returnString;
                } else if ("FileVault Status".equals(rf.getName())) {
                    returnString = handleFileVaultStatus(rf, alias);
                    s += returnString;
                } else if ("FileVault 2 Status".equals(rf.getName())) {
                    s += handleFileVault2Status(rf, alias);
                } else if ("Core Storage Partition Scheme on Boot Partition".equals(rf.getName())) {
                    s += handleLogicalBootPartition(rf, alias);
                } else if ("FileVault 2 Individual Key Validation".equals(rf.getName())) {
                    s += handleFileVault2Verified(rf, alias);
                } else if ("FileVault 2 Institutional Key".equals(rf.getName())) {
                    s += handleFileVault2Institutional(rf, alias);
                } else if ("Purchased or Leased".equals(rf.getName())) {
                    returnString = handlePurchasedLeased(rf, alias);
                    s += returnString;
                } else if ("Warranty Expiration".equals(rf.getName())) {
                    returnString = handleWarrantyExpiration(rf, alias);
                    s += returnString;
                } else if ("Lease Expiration".equals(rf.getName())) {
                    returnString = handleLeaseExpiration(rf, alias);
                    s += returnString;
                } else if ("Drive Capacity MB".equals(rf.getName()) || "Bus Speed MHz".equals(rf.getName()) || "Processor Speed MHz".equals(rf.getName()) || "Total RAM MB".equals(rf.getName()) || "Boot Drive Percentage Full".equals(rf.getName())) {
                    returnString = handleBigIntNotAvailables(rf, alias);
                    s += returnString;
                } else if ("JAMF Binary Version".equals(rf.getName()) && ("current".equals(rf.getSearchType()) || "not current".equals(rf.getSearchType()))) {
                    returnString = handleJamfBinaryVersion(rf, alias);
                    s += returnString;
                } else if ("Operating System Version".equals(rf.getName()) && ("greater than or equal".equals(rf.getSearchType()) || "less than or equal".equals(rf.getSearchType()) || "greater than".equals(rf.getSearchType()) || "less than".equals(rf.getSearchType()))) {
                    // Compares the numeric operating_system_comparable column with the value from
                    // VersionFormatUtils.toNumber. Rows holding 0 and non-Mac platforms are
                    // excluded in every case.
                    long versionNumber = VersionFormatUtils.toNumber(rf.getComputerCriteriaValue());

                    if ("greater than or equal".equals(rf.getSearchType())) {
                        s += alias + ".operating_system_comparable >= " + versionNumber + " AND " + alias + ".operating_system_comparable != 0 " + " AND " + alias + ".platform = 'Mac'";
                    } else if ("less than or equal".equals(rf.getSearchType())) {
                        s += alias + ".operating_system_comparable <= " + versionNumber + " AND " + alias + ".operating_system_comparable != 0 " + " AND " + alias + ".platform = 'Mac'";
                    } else if ("greater than".equals(rf.getSearchType())) {
                        s += alias + ".operating_system_comparable > " + versionNumber + " AND " + alias + ".operating_system_comparable != 0 " + " AND " + alias + ".platform = 'Mac'";
                    } else if ("less than".equals(rf.getSearchType())) {
                        s += alias + ".operating_system_comparable < " + versionNumber + " AND " + alias + ".operating_system_comparable != 0 " + " AND " + alias + ".platform = 'Mac'";
                    }
                } else {
                    s += handleDefaultField(rf, alias);
                }
            }
            s += ")";
        } else {
            s = "   ";
        }
        return s;
    }

    /**
     * Builds one condition per database field and joins them with OR, or with AND when an
     * operating_system field is negated. Fields a and b with "is" X give (cd.a='X' OR  cd.b='X').
     * Both joiners, " OR  " and " AND ", are five characters, which the final substring cuts off.
     */
    protected static String handleDefaultField(ReconField rf, String alias) {
        String s = "(";
        for (String field : rf.getDatabaseFields()) {
            String searchType = rf.getSearchType();
            s += alias + "." + field;
            if ("is".equals(searchType)) {
                s += "='" + rf.getComputerCriteriaValue() + "'";
            } else if ("is not".equals(searchType)) {
                s += "<>'" + rf.getComputerCriteriaValue() + "'";
            } else if ("like".equals(searchType)) {
                s += " LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(rf.getComputerCriteriaValue()) + "%'";
            } else if ("not like".equals(searchType)) {
                s += " NOT LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(rf.getComputerCriteriaValue()) + "%'";
            } else if ("has".equals(searchType)) {
                // "has" and "does not have" produce the same conditions as "like" and "not like".
                s += " LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(rf.getComputerCriteriaValue()) + "%'";
            } else if ("does not have".equals(searchType)) {
                s += " NOT LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(rf.getComputerCriteriaValue()) + "%'";
            } else if ("more than".equals(searchType) || "greater than".equals(searchType)) {
                // Numeric comparisons go through toNumericLiteral, so the value is emitted as a
                // plain number when it parses and as a quoted string otherwise.
                s += ">" + toNumericLiteral(rf.getComputerCriteriaValue());
            } else if ("less than".equals(searchType)) {
                s += "<" + toNumericLiteral(rf.getComputerCriteriaValue());
            } else if ("greater than or equal".equals(searchType)) {
                s += ">=" + toNumericLiteral(rf.getComputerCriteriaValue());
            } else if ("less than or equal".equals(searchType)) {
                s += "<=" + toNumericLiteral(rf.getComputerCriteriaValue());
            } else if ("more than x days ago".equals(searchType) || "in more than x days".equals(searchType)) {
                // Day counts that fail to parse become 0. The 24L keeps the product in long
                // arithmetic: 3 days is 259,200,000 ms, and 25 days (2,160,000,000 ms) would
                // overflow an int.
                int days = 0;
                try {
                    days = Integer.parseInt(rf.getComputerCriteriaValue());
                } catch (Exception e) {
                }
                if ("in more than x days".equals(searchType)) {
                    s += ">" + (DateUtils.now() + (days * 24L * 60 * 60 * 1000));
                } else {
                    // "more than x days ago" also requires the field to be above 0, so values of 0
                    // or below do not match.
                    s += "<" + (DateUtils.now() - (days * 24L * 60 * 60 * 1000)) + " AND " + alias + "." + field + ">0";
                }
            } else if ("less than x days ago".equals(searchType) || "in less than x days".equals(searchType)) {
                int days = 0;
                try {
                    days = Integer.parseInt(rf.getComputerCriteriaValue());
                } catch (Exception e) {
                }
                if ("in less than x days".equals(searchType)) {
                    s += "<" + (DateUtils.now() + (days * 24L * 60 * 60 * 1000)) + " AND " + alias + "." + field + ">0";
                } else {
                    s += ">" + (DateUtils.now() - (days * 24L * 60 * 60 * 1000));
                }
            } else if ("before (yyyy-mm-dd)".equals(searchType)) {
                // The date is decoded and parsed by DateUtils.getStandardDate, then compared as
                // epoch milliseconds. "before" also excludes values of 0 or below.
                s += "<" + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime() + " AND " + alias + "." + field + ">0";
            } else if ("after (yyyy-mm-dd)".equals(searchType)) {
                s += ">" + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime();
            }
            // Negated operating_system conditions must all hold, so they are joined with AND. In
            // every other case a match on any one field is enough.
            if (field.startsWith("operating_system") && ("is not".equals(searchType) || "not like".equals(searchType) || "does not have".equals(searchType))) {
                s += " AND ";
            } else {
                s += " OR  ";
            }
        }
        s = s.substring(0, s.length() - 5) + ")";
        return s;
    }

    /**
     * Compares the first database field with both the current and the legacy binary version
     * strings from Versions. "current" accepts either one (an OR of =), "not current" requires
     * both to differ (an AND of <>), and any other search type returns just the column name.
     */
    private static String handleJamfBinaryVersion(ReconField rf, String alias) {
        String field = alias + "." + rf.getDatabaseFields().get(0);
        String searchType = rf.getSearchType();
        String statement;
        if ("current".equals(searchType) || "not current".equals(searchType)) {
            String version = Versions.getJAMFBinaryVersion();
            String legacyVersion = Versions.getLegacyJAMFBinaryVersion();
            String logicalConnector = "OR";
            String comparison = "=";
            if ("not current".equals(searchType)) {
                comparison = "<>";
                logicalConnector = "AND";
            }
            statement = "(" + field + comparison + "'" + version + "' " + logicalConnector + " " + field + comparison + "'" + legacyVersion + "')";
        } else {
            statement = field;
        }
        return statement;
    }

    /**
     * Maps Managed to is_managed 1 and Unmanaged to 0, swapping them for any search type other
     * than "is". Unrecognised criteria keep is_managed = -1.
     */
    private static String handleManagementStatus(ReconField rf, String alias) {
        String s = alias + ".is_managed = -1";
        if ("is".equals(rf.getSearchType())) {
            if ("Managed".equalsIgnoreCase(rf.getCriteria())) {
                s = alias + ".is_managed = 1";
            } else if ("Unmanaged".equalsIgnoreCase(rf.getCriteria())) {
                s = alias + ".is_managed = 0";
            }
        } else {
            if ("Managed".equalsIgnoreCase(rf.getCriteria())) {
                s = alias + ".is_managed = 0";
            } else if ("Unmanaged".equalsIgnoreCase(rf.getCriteria())) {
                s = alias + ".is_managed = 1";
            }
        }
        return s;
    }

    /**
     * Same mapping as handleManagementStatus on mdm_capability, also accepting Yes as Managed and
     * No as Unmanaged.
     */
    private static String handleMDMCapability(ReconField rf, String alias) {
        String s = alias + ".mdm_capability = -1";
        if ("is".equals(rf.getSearchType())) {
            if ("Managed".equalsIgnoreCase(rf.getCriteria()) || "Yes".equalsIgnoreCase(rf.getCriteria())) {
                s = alias + ".mdm_capability = 1";
            } else if ("Unmanaged".equalsIgnoreCase(rf.getCriteria()) || "No".equalsIgnoreCase(rf.getCriteria())) {
                s = alias + ".mdm_capability = 0";
            }
        } else {
            if ("Managed".equalsIgnoreCase(rf.getCriteria()) || "Yes".equalsIgnoreCase(rf.getCriteria())) {
                s = alias + ".mdm_capability = 0";
            } else if ("Unmanaged".equalsIgnoreCase(rf.getCriteria()) || "No".equalsIgnoreCase(rf.getCriteria())) {
                s = alias + ".mdm_capability = 1";
            }
        }
        return s;
    }

    private static String handleMDMEnrolledStatus(ReconField rf, String alias) {
        String s = "";
        // Enrolled means a non-null, non-empty apn_token, and Not Enrolled means null or empty;
        // "is not" swaps the two. Any other pairing of value and type returns an empty string.
        if (("Enrolled".equals(rf.getCriteria()) && "is".equals(rf.getSearchType()))
                || ("Not Enrolled".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType()))) {
            s = alias + ".apn_token IS NOT NULL AND " + alias + ".apn_token<>''";
        } else if (("Not Enrolled".equals(rf.getCriteria()) && "is".equals(rf.getSearchType()))
                || ("Enrolled".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType()))) {
            s = alias + ".apn_token IS NULL OR " + alias + ".apn_token=''";
        }
        return s;
    }

    /**
     * For "is", No Accounts means file_vault_1_status_percent is 0, All Accounts means 100, and
     * anything else means strictly between. For other types, No Accounts means not 0, Some
     * Accounts means exactly 0 or 100, and anything else means below 100.
     */
    private static String handleFileVaultStatus(ReconField rf, String alias) {
        String s;
        if ("is".equals(rf.getSearchType())) {
            if ("No Accounts".equals(rf.getCriteria())) {
                s = alias + ".file_vault_1_status_percent = 0";
            } else if ("All Accounts".equals(rf.getCriteria())) {
                s = alias + ".file_vault_1_status_percent = 100";
            } else {
                s = alias + ".file_vault_1_status_percent > 0 AND " + alias + ".file_vault_1_status_percent < 100 ";
            }
        } else {
            if ("No Accounts".equals(rf.getCriteria())) {
                s = alias + ".file_vault_1_status_percent <> 0";
            } else if ("Some Accounts".equals(rf.getCriteria())) {
                s = alias + ".file_vault_1_status_percent = 0 OR " + alias + ".file_vault_1_status_percent = 100 ";
            } else {
                s = alias + ".file_vault_1_status_percent < 100";
            }
        }
        return s;
    }

    /**
     * before and after compare the parsed date as epoch milliseconds, with "before" also requiring
     * a value above 0. Each day-based branch serves both its past and future wording and requires
     * a date later than now. Example with days 30: the less-than form also requires a value below
     * now plus 2,592,000,000.
     */
    private static String handleWarrantyExpiration(ReconField rf, String alias) {
        String s = "";
        if (rf.getSearchType().startsWith("before")) {
            s += alias + ".warranty_date_epoch < " + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime() + " AND " + alias + ".warranty_date_epoch>0";
        } else if (rf.getSearchType().startsWith("after")) {
            s += alias + ".warranty_date_epoch > " + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime();
        } else if ("more than x days ago".equals(rf.getSearchType()) || "in more than x days".equals(rf.getSearchType())) {
            int days = 0;
            try {
                days = Integer.parseInt(rf.getComputerCriteriaValue());
            } catch (Exception e) {
            }
            s += alias + ".warranty_date_epoch > " + (DateUtils.now() - (days * 24L * 60 * 60 * 1000)) + " AND " + alias + ".warranty_date_epoch > " + DateUtils.now();
        } else if ("less than x days ago".equals(rf.getSearchType()) || "in less than x days".equals(rf.getSearchType())) {
            int days = 0;
            try {
                days = Integer.parseInt(rf.getComputerCriteriaValue());
            } catch (Exception e) {
            }
            s += alias + ".warranty_date_epoch < " + (DateUtils.now() + (days * 24L * 60 * 60 * 1000)) + " AND " + alias + ".warranty_date_epoch > " + DateUtils.now();
        }
        return s;
    }

    /**
     * Same rules as handleWarrantyExpiration, applied to lease_date_epoch.
     */
    private static String handleLeaseExpiration(ReconField rf, String alias) {
        String s = "";
        if (rf.getSearchType().startsWith("before")) {
            s += alias + ".lease_date_epoch < " + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime() + " AND " + alias + ".lease_date_epoch>0";
        } else if (rf.getSearchType().startsWith("after")) {
            s += alias + ".lease_date_epoch > " + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime();
        } else if ("more than x days ago".equals(rf.getSearchType()) || "in more than x days".equals(rf.getSearchType())) {
            int days = 0;
            try {
                days = Integer.parseInt(rf.getComputerCriteriaValue());
            } catch (Exception e) {
            }
            s += alias + ".lease_date_epoch > " + (DateUtils.now() - (days * 24L * 60 * 60 * 1000)) + " AND " + alias + ".lease_date_epoch > " + DateUtils.now();
        } else if ("less than x days ago".equals(rf.getSearchType()) || "in less than x days".equals(rf.getSearchType())) {
            int days = 0;
            try {
                days = Integer.parseInt(rf.getComputerCriteriaValue());
            } catch (Exception e) {
            }
            s += alias + ".lease_date_epoch < " + (DateUtils.now() + (days * 24L * 60 * 60 * 1000)) + " AND " + alias + ".lease_date_epoch > " + DateUtils.now();
        }
        return s;
    }

    private static String handlePurchasedLeased(ReconField rf, String alias) {
        String s = "";
        // Purchased means purchased=1 and Leased means leased=1, swapped under "is not". Any other
        // combination returns an empty string.
        if (("Purchased".equals(rf.getCriteria()) && "is".equals(rf.getSearchType()))
                || ("Leased".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType()))) {
            s = alias + ".purchased=1";
        } else if (("Leased".equals(rf.getCriteria()) && "is".equals(rf.getSearchType()))
                || ("Purchased".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType()))) {
            s = alias + ".leased=1";
        }
        return s;
    }

    /**
     * "N/A" is compared against -1 with the field's operator. For <> and < against a number, an
     * extra test excludes rows holding -1; "less than" 4096 gives cd.<field> < 4096 AND
     * <field><>-1.
     */
    private static String handleBigIntNotAvailables(ReconField rf, String alias) {
        String operator = AdvancedSearchUtils.getOperator(rf);
        String s;
        if ("N/A".equalsIgnoreCase(rf.getCriteria())) {
            s = alias + "." + rf.getFirstField() + " " + operator + " -1";
        } else {
            s = alias + "." + rf.getFirstField() + " " + operator + " " + toNumericLiteral(rf.getCriteria()) + ("<>".equals(operator) || "<".equals(operator) ? " AND " + rf.getFirstField() + "<>-1" : "");
        }
        return s;
    }

    /**
     * Decodes and trims the value, then parses it as a BigDecimal: " 42 " gives 42, "1E3" gives
     * 1000 and "0.50" stays 0.50. Anything that throws a runtime exception while parsing is
     * returned as the original value in single quotes.
     */
    static String toNumericLiteral(String value) {
        try {
            return new BigDecimal(EncodingUtils.decodeSql(value).trim()).toPlainString();
        } catch (RuntimeException e) {
            return "'" + value + "'";
        }
    }

    private static String handleFileVault2Status(ReconField rf, String alias) {
        // N/A is looked for in both the raw and the decoded criteria and then compared directly.
        boolean naCheck = rf.getCriteria().contains("N/A") || EncodingUtils.decodeSql(rf.getCriteria()).contains("N/A");
        String s;
        if (naCheck) {
            s = String.format("%s.file_vault_2_status %s 'N/A'", alias, "is".equals(rf.getSearchType()) ? "=" : "<>");
        } else {
            // Otherwise the condition requires platform Mac, operating_system_comparable of at
            // least 168230912, which is (10<<24)+(7<<16), and a status other than N/A. Under "is",
            // Boot Partitions Encrypted also accepts All Partitions Encrypted; under other types
            // both are excluded.
            if ("is".equals(rf.getSearchType())) {

                if (rf.getCriteria().equalsIgnoreCase("Boot Partitions Encrypted")) {
                    s = String.format("%s.platform = 'Mac' AND %s.operating_system_comparable >= %d AND %s.file_vault_2_status <> 'N/A' AND (%s.file_vault_2_status = '%s' OR %s.file_vault_2_status = '%s')", alias, alias, (10L << 24) + (7L << 16), alias, alias,
                            rf.getCriteria(), alias, "All Partitions Encrypted");
                } else {
                    s = String.format("%s.platform = 'Mac' AND %s.operating_system_comparable >= %d AND %s.file_vault_2_status <> 'N/A' AND %s.file_vault_2_status = '%s'", alias, alias, (10L << 24) + (7L << 16), alias, alias, rf.getCriteria());
                }
            } else {
                if (rf.getCriteria().equalsIgnoreCase("Boot Partitions Encrypted")) {
                    s = String.format("%s.platform = 'Mac' AND %s.operating_system_comparable >= %d AND %s.file_vault_2_status <> 'N/A' AND (%s.file_vault_2_status <> '%s' AND %s.file_vault_2_status <> '%s')", alias, alias, (10L << 24) + (7L << 16), alias, alias,
                            rf.getCriteria(), alias, "All Partitions Encrypted");
                } else {
                    s = String.format("%s.platform = 'Mac' AND %s.operating_system_comparable >= %d AND %s.file_vault_2_status <> 'N/A' AND %s.file_vault_2_status <> '%s'", alias, alias, (10L << 24) + (7L << 16), alias, alias, rf.getCriteria());
                }
            }
        }
        return s;
    }

    /**
     * Yes maps to 1 and anything else to 0. "is" compares with = and other types with <>, under
     * the same Mac platform and 168230912 minimum as handleFileVault2Status.
     */
    private static String handleLogicalBootPartition(ReconField rf, String alias) {
        String operator = "is".equals(rf.getSearchType()) ? "=" : "<>";
        int value = "Yes".equals(rf.getCriteria()) ? 1 : 0;
        return String.format("%s.platform = 'Mac' AND %s.operating_system_comparable >= %d AND %s.lvm_managed_boot_partition %s %d", alias, alias, (10L << 24) + (7L << 16), alias, operator, value);
    }

    private static String handleFileVault2Verified(ReconField rf, String alias) {
        // Requires operating_system_comparable of at least 168361984, which is (10<<24)+(9<<16),
        // and platform 'mac'. The recovery key column is then compared with the ID of the status
        // found by name: = for "is", != for other types.
        String s = String.format("%s.operating_system_comparable >= %d AND %s.platform = 'mac' AND ", alias, (10L << 24) + (9L << 16), alias);
        Computer.FileVault2ValidStatus status = Computer.FileVault2ValidStatus.findByName(rf.getCriteria());
        if ("is".equals(rf.getSearchType())) {
            s += alias + ".file_vault_2_recovery_key_valid = " + status.getId();
        } else {
            s += alias + ".file_vault_2_recovery_key_valid != " + status.getId();
        }
        return s;
    }

    private static String handleFileVault2Institutional(ReconField rf, String alias) {
        // Gives cd.file_vault_2_institutional_key_present=1 for "is" with Present, and !=0 for any
        // other type with any other criteria.
        String s = alias + ".file_vault_2_institutional_key_present";
        s += "is".equals(rf.getSearchType()) ? "=" : "!=";
        s += "Present".equals(rf.getCriteria()) ? 1 : 0;
        return s;
    }

    /*
     * The denormalized criteria must occur as a set, or else, separated from
     * any other recon field.
     */
    static List<ReconField> getNextDenormalizedCriteria(List<ReconField> criteria) {
        // Returns the leading run of denormalized criteria and stops at the first other one.
        // Categories Hardware, Location, Extension Attributes, Hardware yield only the first two.
        List<ReconField> newCriteria = new ArrayList<ReconField>();
        for (int i = 0; i < criteria.size(); i++) {
            ReconField rf = criteria.get(i);
            if (!isDenormalizedCriteria(rf)) {
                break;
            }
            newCriteria.add(rf);
        }
        return newCriteria;
    }

    static boolean isDenormalizedCriteria(ReconField rf) {
        // Exact, case-sensitive category names decide which criteria generateSQL folds into the
        // computers_denormalized clauses.
        return "Computer".equals(rf.getCategory()) || "Hardware".equals(rf.getCategory()) || "Location".equals(rf.getCategory()) || "OS Configuration".equals(rf.getCategory()) || "Purchasing".equals(rf.getCategory()) || "Storage".equals(rf.getCategory());
    }

    static List<ReconField> getCriteriaForCategory(List<ReconField> criteria, String category) {
        // Exact, case-sensitive category match that keeps the input order.
        List<ReconField> list = new ArrayList<ReconField>();
        for (ReconField rf : criteria) {
            if (category.equals(rf.getCategory())) {
                list.add(rf);
            }
        }
        return list;
    }

    /*
     * Get Computer Groups search fields, aligning AND for the first one
     */
    static List<ReconField> getGroupsCriteria(List<ReconField> criteria) {
        // Collects Computer Group criteria by exact, case-sensitive name in input order before
        // andFirst is applied.
        List<ReconField> newCriteria = new ArrayList<ReconField>();
        if (!criteria.isEmpty()) {
            for (ReconField rf : criteria) {
                if ("Computer Group".equals(rf.getName())) {
                    newCriteria.add(rf);
                }
            }
        }
        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    /*
     * Get Extension attributes search fields, aligning AND for the first one
     */
    static List<ReconField> getExtensionAttributesCriteria(List<ReconField> criteria) {
        // Collects criteria whose category is exactly Extension Attributes, in input order, before
        // andFirst is applied.
        List<ReconField> newCriteria = new ArrayList<ReconField>();
        if (!criteria.isEmpty()) {
            for (ReconField rf : criteria) {
                if ("Extension Attributes".equals(rf.getCategory())) {
                    newCriteria.add(rf);
                }
            }
        }
        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    static List<ReconField> getCasperSWUReceiptsCriteria(List<ReconField> criteria) {
        // Collects criteria whose name starts with "Packages Installed By", in input order.
        List<ReconField> newCriteria = new ArrayList<ReconField>();
        if (!criteria.isEmpty()) {
            for (ReconField rf : criteria) {
                if (rf.getName().startsWith("Packages Installed By")) {
                    newCriteria.add(rf);
                }
            }
        }
        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    static List<ReconField> getOtherReceiptsCriteria(List<ReconField> criteria) {
        // Matches five of the name prefixes that generateSQL groups under one receipt-style
        // template.
        List<ReconField> newCriteria = new ArrayList<ReconField>();
        if (!criteria.isEmpty()) {
            for (ReconField rf : criteria) {
                if (rf.getName().startsWith("Local User")
                        || rf.getName().startsWith("Mapped Printers")
                        || rf.getName().startsWith("Available SWUs")
                        || rf.getName().startsWith("Running Services")
                        || rf.getName().startsWith("Cached Packages")) {
                    newCriteria.add(rf);
                }
            }
        }
        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    static List<ReconField> getLicensedSoftwareCriteria(List<ReconField> criteria) {
        // Collects criteria whose name starts with "Licensed", in input order.
        List<ReconField> newCriteria = new ArrayList<ReconField>();
        if (!criteria.isEmpty()) {
            for (ReconField rf : criteria) {
                if (rf.getName().startsWith("Licensed")) {
                    newCriteria.add(rf);
                }
            }
        }
        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    static List<ReconField> getAFPCriteria(List<ReconField> criteria) {
        // Returns the first criterion plus the following ones whose name contains Version and
        // whose category is not Extension Attributes, stopping at the first that fails.
        // generateSQL uses the size to skip ahead.
        List<ReconField> newCriteria = new ArrayList<ReconField>();
        if (!criteria.isEmpty()) {
            newCriteria.add(criteria.get(0)); // Search Criteria must always be
            // the first
            for (int i = 1; i < criteria.size(); i++) {
                ReconField rf = criteria.get(i);
                if (!rf.getName().contains("Version") || rf.getCategory().equals("Extension Attributes")) {
                    break;
                }
                newCriteria.add(rf);
            }
        }
        return newCriteria;
    }

    /*
     * Validate Smart Groups by checking for cycles
     */
    public String checkForCyclesInGroup(String newName, List<ReconField> reconFieldList) {
        // Returns an empty string when no cycle is found, or else a message for the first
        // offending criterion. Only Computer Group criteria are checked: a direct reference to
        // newName fails at once, and a referenced smart group is searched recursively. Saving A
        // with group B, where smart B refers to group A, gives "...indirectly defined in terms of
        // itself: A-->B-->A".
        String s = "";
        for (ReconField rf : reconFieldList) {
            if (!"Computer Group".equalsIgnoreCase(rf.getName())) {
                continue;
            }
            String groupName = rf.getCriteria();
            if (newName.equals(groupName)) {
                s = "A computer group cannot be defined in terms of itself";
                break;
            }
            final ComputerGroup cg = ComputerGroupHelper.getComputerGroupByName(groupName);
            if (cg == null) {
                // Group names that do not resolve, and static groups, are skipped because only
                // smart groups carry criteria to follow.
                continue;
            }
            //
            //  UNLESS the group name exists as a computergroup, this algorithm will not work
            //
            if (!cg.isSmart()) {
                continue;
            }
            String check = checkForCycle(newName, cg);
            if (StringUtils.isNotBlank(check)) {
                s += "A computer group cannot be indirectly defined in terms of itself: " + newName + "-->" + check;
                break;
            }
        }
        return s;
    }

    /*
     * Validate Advanced Searches by checking for cycles
     */
    public String checkForCyclesInSearch(List<ReconField> reconFieldList) {
        // Looks up every criterion's value as a group name, whatever the field's name, and reports
        // the first smart group whose criteria lead back to it. Smart B referring to C, which
        // refers to B, gives "... : B-->B-->C-->B", because the group name is prefixed to the path
        // that checkForCycle already starts with B.
        String s = "";
        for (ReconField rf : reconFieldList) {
            String groupName = rf.getCriteria();
            final ComputerGroup cg = ComputerGroupHelper.getComputerGroupByName(groupName);
            if (cg == null) {
                continue;
            }
            //
            //  UNLESS the group name exists as a computergroup, this algorithm will not work
            //
            if (!cg.isSmart()) {
                continue;
            }
            String check = checkForCycle(groupName, cg);
            if (StringUtils.isNotBlank(check)) {
                s += "An advanced computer search cannot contain cyclic groups : " + groupName + "-->" + check;
                break;
            }
        }
        return s;
    }

    /**
     * Depth-first walk over cg's Computer Group criteria that compares names ignoring case. It
     * returns the path from cg to newName, for example "B-->C-->A", or an empty string when none
     * is found. Unknown group names are skipped.
     */
    private String checkForCycle(String newName, ComputerGroup cg) {
        String s = "";
        for (ReconField rf : cg.getCriteria()) {
            jamfLog.debug("rf:" + rf);
            if (!"Computer Group".equalsIgnoreCase(rf.getName())) {
                continue;
            }
            String groupName = rf.getCriteria();
            jamfLog.debug("Checking " + newName + "--" + groupName);
            if (groupName.equalsIgnoreCase(newName)) {
                // The path is built on the way back out of the recursion, each level prefixing its
                // own group name.
                s += cg.getName() + "-->" + newName;
                break;
            }
            final ComputerGroup nextGroup = ComputerGroupHelper.getComputerGroupByName(groupName);
            if (nextGroup == null) {
                continue;
            }
            if (!cg.isSmart()) {
                continue;
            }
            String check = checkForCycle(newName, nextGroup);
            if (StringUtils.isNotBlank(check)) {
                s += cg.getName() + "-->" + check;
                break;
            }
        }
        return s;
    }

    /**
     * Scans the cached search list, so refresh must have run. Name and value compare
     * case-sensitively, and the Set keeps a search only once even if several of its criteria
     * match.
     */
    public static Set<AdvancedComputerSearch> getAdvancedComputerSearchesWithCriteria(String criteriaName, String criteriaValue) {
        Set<AdvancedComputerSearch> searches = new HashSet<AdvancedComputerSearch>();
        for (AdvancedComputerSearch acs : getAdvancedComputerSearches()) {
            for (ReconField rf : acs.getCriteria()) {
                if (rf.getName().equals(criteriaName) && rf.getCriteria().equals(criteriaValue)) {
                    searches.add(acs);
                }
            }
        }
        return searches;
    }

    /**
     * Same scan matching on the field name alone. The inner break stops at the first match in each
     * search.
     */
    public static Set<AdvancedComputerSearch> getAdvancedComputerSearchesWithCriteria(String criteriaName) {
        Set<AdvancedComputerSearch> searches = new HashSet<AdvancedComputerSearch>();
        for (AdvancedComputerSearch acs : getAdvancedComputerSearches()) {
            for (ReconField rf : acs.getCriteria()) {
                if (rf.getName().equals(criteriaName)) {
                    searches.add(acs);
                    break;
                }
            }
        }
        return searches;
    }

    @Override
    public List<AdvancedSearch> getDependsOn(CRUDObject dependency) {
        // Only SoftwareTitle dependencies produce results: the title name is turned into its patch
        // ReconField name, and every cached search using that field is returned. Any other
        // dependency gives an empty list.
        List<AdvancedSearch> dependedSearches = new ArrayList<AdvancedSearch>();
        if (dependency instanceof SoftwareTitle) {
            String criteria = SoftwareTitleHelper.getPatchReconFieldName(dependency.getName());
            dependedSearches.addAll(getAdvancedComputerSearchesWithCriteria(criteria));
        }
        return dependedSearches;
    }
}
