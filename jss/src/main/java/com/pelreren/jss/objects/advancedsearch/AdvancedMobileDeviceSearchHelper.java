/*
 * Builds SQL for mobile device advanced searches and smart groups, runs it to collect matching
 * mobile_device_id values, and caches saved mobile device searches in static fields. refresh
 * reloads the parent's searches, keeps those of type MOBILE_DEVICE, and swaps in a list plus maps
 * by ID and by lowercase name that the lookup methods read. generateSQL walks the criteria in
 * order, starting from a base SELECT over mobile_devices_denormalized and appending a join for
 * each criterion. An OR criterion closes the current SELECT with its pending WHERE text and starts
 * a UNION with a fresh base. Other methods rank criteria for display, group them by category and
 * trace group references for cycles.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.JSSDataAccessException;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.ibeacon.Proximity;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttributeHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSystemIntegrity;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.VersionFormatUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AdvancedMobileDeviceSearchHelper
        extends AdvancedSearchHelper
{

    private static final Logger jamfLog = Logger.getLogger(AdvancedMobileDeviceSearchHelper.class);
    /**
     * Caps how many usage-ranked and common criteria the two default display lists hold. The "All
     * Criteria" entry is appended after the cap is applied, so a full list has 31 entries.
     */
    private static final int MAX_CRITERIA_FOR_DISPLAY = 30;
    /**
     * These names are looked up with ReconFieldHelper.getMobileDeviceInstance to top up the
     * default lists when the usage query yields fewer than MAX_CRITERIA_FOR_DISPLAY fields. They
     * are tried in this order and topping up stops once the cap is reached, so the later names are
     * the first to be left out.
     */
    private static final String[] COMMON_DEVICE_CRITERIA = {"Display Name", "Last Backup Time", "Last Inventory Update", "Mobile Device Group", "Model",
            "Username", "Department", "Building"};

    //cached search data
    private static List<AdvancedMobileDeviceSearch> searches = null;
    /**
     * Cache keyed by search ID and rebuilt by refresh. It stays null until refresh has run, so
     * getAdvancedMobileDeviceSearchByID and the other lookups throw NullPointerException before
     * then.
     */
    private static Map<Integer, AdvancedMobileDeviceSearch> searchesByID = null;
    /**
     * Cache keyed by the lowercased search name, so lookups ignore case. Two names that differ
     * only in case share one key, and the one later in the list overwrites the earlier.
     */
    private static Map<String, AdvancedMobileDeviceSearch> searchesByName = null;

    public AdvancedMobileDeviceSearchHelper()
    {
        super(new AdvancedMobileDeviceSearch());
    }

    @Override
    public void refresh()
    {
        // The parent refresh runs before the filtering below, which reads the parent's list
        // through getSearches.
        super.refresh();

        List<AdvancedMobileDeviceSearch> searchesTmp = getMobileDeviceSearches();
        // The list and maps are filled in locals and assigned to the static fields only after the
        // loop. The fields are therefore replaced by complete collections rather than cleared and
        // refilled in place.
        Map<Integer, AdvancedMobileDeviceSearch> searchesByIDTmp = new HashMap<Integer, AdvancedMobileDeviceSearch>();
        Map<String, AdvancedMobileDeviceSearch> searchesByNameTmp = new HashMap<String, AdvancedMobileDeviceSearch>();
        for (AdvancedMobileDeviceSearch search : searchesTmp)
        {
            searchesByIDTmp.put(search.getID(), search);
            searchesByNameTmp.put(search.getName().toLowerCase(), search);
        }

        searches = searchesTmp;
        searchesByID = searchesByIDTmp;
        searchesByName = searchesByNameTmp;
    }

    /**
     * Filters the parent's getSearches by search type MOBILE_DEVICE and casts each match. It reads
     * the parent's list directly rather than the cached fields, and returns a new list on every
     * call.
     */
    public static List<AdvancedMobileDeviceSearch> getMobileDeviceSearches()
    {
        List<AdvancedMobileDeviceSearch> mobileDeviceSearches = new ArrayList<>();
        for (AdvancedSearch s : getSearches())
        {
            if (AdvancedSearch.AdvancedSearchType.MOBILE_DEVICE == s.getSearchType())
            {
                mobileDeviceSearches.add((AdvancedMobileDeviceSearch) s);
            }
        }
        return mobileDeviceSearches;
    }

    private static List<AdvancedMobileDeviceSearch> getAdvancedMobileDeviceSearches()
    {
        return searches;
    }

    private static Map<Integer, AdvancedMobileDeviceSearch> getSearchesByID()
    {
        return searchesByID;
    }

    private static Map<String, AdvancedMobileDeviceSearch> getSearchesByName()
    {
        return searchesByName;
    }

    /**
     * Returns the cached search with this ID, or null when there is none. On a hit it calls
     * setObjectIDs() without arguments on the cached object itself, whereas the String and name
     * lookups pass the search's own getSqlText.
     */
    public static AdvancedMobileDeviceSearch getAdvancedMobileDeviceSearchByID(int id)
            throws AdvancedSearchException
    {
        AdvancedMobileDeviceSearch search = getSearchesByID().get(id);
        if (search != null)
        {
            search.setObjectIDs();
        }
        return search;
    }

    public static AdvancedMobileDeviceSearch getAdvancedMobileDeviceSearchByID(String StringID)
            throws AdvancedSearchException
    {
        // Stays -1 when parsing fails. Integer.parseInt throws NumberFormatException for null as
        // well as for text like "abc", so both reach the same map lookup with -1.
        int id = -1;
        try
        {
            id = Integer.parseInt(StringID);
        }
        catch (NumberFormatException nfe)
        {
            // send an invalid id since a non numeric will never be found. but so we won't have to make it more difficult in the logic below
        }
        AdvancedMobileDeviceSearch search = getSearchesByID().get(id);
        if (search != null)
        {
            // Unlike the int overload, this lookup passes the saved SQL text to setObjectIDs.
            search.setObjectIDs(search.getSqlText());
        }
        return search;
    }

    public static AdvancedMobileDeviceSearch getAdvancedMobileDeviceSearchByName(String name)
            throws AdvancedSearchException
    {
        // The name is lowercased to match the keys written by refresh; a null name throws
        // NullPointerException here.
        AdvancedMobileDeviceSearch search = getSearchesByName().get(name.toLowerCase());
        if (search != null)
        {
            search.setObjectIDs(search.getSqlText());
        }
        return search;
    }

    /**
     * Checks to see if another AdvancedSearch exists with the same name.
     */
    public static boolean nameExists(AdvancedMobileDeviceSearch search)
    {
        // Matches case-insensitively, and a hit with the same ID is the search itself rather than
        // a clash. Example: a cached search with ID 5 is named "Lab iPads"; checking ID 5 named
        // "lab ipads" gives false, while ID 7 with that name gives true. A null name lowercases to
        // null and finds nothing, because refresh stores only non-null keys.
        AdvancedMobileDeviceSearch existing = getSearchesByName().get(StringUtils.lowerCase(search.getName()));
        return (existing != null && (existing.getID() != search.getID()));
    }

    public static InputField.SelectOptions getMobileDeviceOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        return options;
    }

    /**
     * Ranks search_field values by how often they appear in the criteria of saved searches of type
     * 'Mobile Devices', most used first, and turns each into a ReconField. Unknown names, fields
     * with a non-blank refines value and extension attributes that no longer exist are skipped,
     * and at most MAX_CRITERIA_FOR_DISPLAY are kept. The list is then topped up from
     * COMMON_DEVICE_CRITERIA, sorted by name and closed with an "All Criteria" entry. On any
     * exception, the fields gathered so far still go through those last steps.
     */
    public static List<ReconField> getDefaultCriteriaForSearchDisplay()
    {
        List<ReconField> displayCriteria = new ArrayList<>();
        int i = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            //order by the number of instances in which each field appears
            final String STATEMENT_SELECT = "SELECT search_field, COUNT(*) AS instances " +
                    "FROM saved_search_criteria INNER JOIN saved_searches ON saved_searches.saved_search_id=saved_search_criteria.saved_search_id " +
                    " AND saved_searches.type='Mobile Devices' " +
                    " GROUP BY search_field ORDER BY COUNT(search_field) DESC";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            //add the search fields that have the highest number of instances
            while (rs.next() && i < MAX_CRITERIA_FOR_DISPLAY)
            {
                // i counts only accepted fields, so skipped rows do not use up the cap. rs.next()
                // is checked before the cap, so once the cap is reached one more row is fetched
                // and ignored.
                String nextCriteria = rs.getString("search_field");
                // Rows whose name yields no ReconField are skipped just below.
                ReconField rf = ReconFieldHelper.getMobileDeviceInstance(nextCriteria);
                if (rf == null)
                {
                    continue;
                }

                // Only fields whose refines value is blank are offered at top level.
                if (!StringUtils.isBlank(rf.getRefines()))
                {
                    continue;
                }

                // Extension attributes are checked by name, so criteria that name a deleted
                // attribute stop being offered even though old searches still count them.
                if (rf.isExtensionAttribute())
                {
                    //verify that the extension attribute still exists and has not been deleted.
                    if (MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByName(rf.getName()) == null)
                    {
                        continue;
                    }
                }

                displayCriteria.add(rf);
                i++;
            }

            //add the common fields in case they were not added above
            for (int k = 0; i < MAX_CRITERIA_FOR_DISPLAY && k < COMMON_DEVICE_CRITERIA.length; k++)
            {
                // Runs only while the cap has room, and List.contains relies on ReconField.equals
                // to skip fields already chosen by usage. Example: if usage gave 28 fields
                // including "Model", at most two of the other common names are added, and "Model"
                // is passed over.
                ReconField rf = ReconFieldHelper.getMobileDeviceInstance(COMMON_DEVICE_CRITERIA[k]);
                if (rf != null && !displayCriteria.contains(rf))
                {
                    displayCriteria.add(rf);
                    i++;
                }
            }

        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown. Callers get whatever was collected, still sorted
            // and with "All Criteria" appended.
            jamfLog.error("Error", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Sorting is by name, so usage rank decides only which fields make the list, not their
        // order in it.
        ReconFieldHelper.sortByName(displayCriteria);

        // Added after sorting so it stays last; it is a ReconField with only its name set.
        ReconField rf = new ReconField();
        rf.setName("All Criteria");
        displayCriteria.add(rf);
        return displayCriteria;
    }

    /**
     * Lists every field available to mobile device searches whose refines value is blank, dropping
     * repeats by ReconField.equals and sorting by name. Unlike the default list, it has no cap,
     * uses no usage data and gets no "All Criteria" entry.
     */
    public static List<ReconField> getAllCriteriaForSearchDisplay()
    {
        List<ReconField> otherDisplayCriteria = new ArrayList<>();
        List<ReconField> allCriteria = ReconFieldHelper.getReconFieldsForMobileDeviceSearches();

        for (ReconField rf : allCriteria)
        {
            if (StringUtils.isBlank(rf.getRefines()) &&
                    !otherDisplayCriteria.contains(rf))
            {
                otherDisplayCriteria.add(rf);
            }
        }

        ReconFieldHelper.sortByName(otherDisplayCriteria);

        return otherDisplayCriteria;
    }

    /**
     * Smart-group counterpart of getDefaultCriteriaForSearchDisplay. Usage counts come from
     * smart_mobile_device_group_criteria with no type filter, and extension attributes are not
     * checked for existence. The field named "Managed" is left out of both the ranked rows and the
     * common top-up. The cap, the sorting and the trailing "All Criteria" entry are the same.
     */
    public static List<ReconField> getDefaultCriteriaForSmartGroupDisplay()
    {
        List<ReconField> displayCriteria = new ArrayList<>();
        int i = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            //order by the number of instances in which each field appears
            final String STATEMENT_SELECT = "SELECT search_field, COUNT(*) AS instances " +
                    "FROM smart_mobile_device_group_criteria " +
                    " GROUP BY search_field ORDER BY COUNT(search_field) DESC";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            //add the search fields that have the highest number of instances
            while (rs.next() && i < MAX_CRITERIA_FOR_DISPLAY)
            {
                String nextCriteria = rs.getString("search_field");
                ReconField rf = ReconFieldHelper.getMobileDeviceInstance(nextCriteria);
                if (rf == null)
                {
                    continue;
                }

                if (!StringUtils.isBlank(rf.getRefines()))
                {
                    continue;
                }

                // "Managed" is excluded here, in the top-up below, and in
                // getAllCriteriaForSmartGroupDisplay.
                if ("Managed".equals(rf.getName()))
                {
                    continue;
                }
                displayCriteria.add(rf);
                i++;
            }

            // The query resources are released as soon as the rows are read, before the top-up
            // loop; the finally block calls closeResultSet again with the same objects.
            DataSource.closeResultSet(ps, rs);

            //add the common fields in case they were not added above
            for (int k = 0; i < MAX_CRITERIA_FOR_DISPLAY && k < COMMON_DEVICE_CRITERIA.length; k++)
            {
                ReconField rf = ReconFieldHelper.getMobileDeviceInstance(COMMON_DEVICE_CRITERIA[k]);
                if (rf != null && !displayCriteria.contains(rf) &&
                        !"Managed".equals(rf.getName()))
                {
                    displayCriteria.add(rf);
                    i++;
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        ReconFieldHelper.sortByName(displayCriteria);

        ReconField rf = new ReconField();
        rf.setName("All Criteria");
        displayCriteria.add(rf);
        return displayCriteria;
    }


    /**
     * Smart-group counterpart of getAllCriteriaForSearchDisplay. It is built from the smart-group
     * field list and also excludes the field named "Managed".
     */
    public static List<ReconField> getAllCriteriaForSmartGroupDisplay()
    {
        List<ReconField> otherDisplayCriteria = new ArrayList<ReconField>();
        List<ReconField> allCriteria = ReconFieldHelper.getReconFieldsForMobileDeviceSmartGroups();

        for (ReconField rf : allCriteria)
        {
            if (StringUtils.isBlank(rf.getRefines()) &&
                    !"Managed".equals(rf.getName())
                    && !otherDisplayCriteria.contains(rf))
            {
                otherDisplayCriteria.add(rf);
            }
        }

        ReconFieldHelper.sortByName(otherDisplayCriteria);

        return otherDisplayCriteria;
    }

    /**
     * returns TRUE if the mobile device belongs to the group; FALSE otherwise
     */
    public static boolean isMember(List<ReconField> criteria, boolean isManaged, Site site, int mobileDeviceId)
            throws AdvancedSearchException
    {
        // The device ID goes through buildSQL into the generated statement. Any row the query
        // returns counts as membership, so the ID list is only checked for emptiness.
        String sqlStatement = buildSQL(criteria, isManaged, site, mobileDeviceId);
        return (!lookupMemberships(sqlStatement).isEmpty());
    }

    /**
     * Runs the given SQL and collects the mobile_device_id column of each row in result order. On
     * any exception, the error is logged, the statement is closed, and it is then wrapped in a
     * JSSDataAccessException with a fixed title inside a MembershipCalculationException. Callers
     * therefore get either the full list or an exception, never a partial list. On success, the
     * SQL, device count, elapsed time and IDs are logged at debug level.
     */
    public static List<Integer> lookupMemberships(String sqlStatement)
            throws MembershipCalculationException
    {
        long prepTime = System.currentTimeMillis();
        List<Integer> mobileDeviceIDs = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Holds the failure so it can be rethrown after the finally block has closed the statement
        // and result set.
        Throwable t = null;
        Date startTime = new Date();

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sqlStatement);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                mobileDeviceIDs.add(rs.getInt("mobile_device_id"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error", e);
            t = e;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        if (null != t)
        {
            // Anonymous subclass whose only change is the fixed title returned by
            // getLocalizedTitle.
            JSSDataAccessException jdae = new JSSDataAccessException(t)
            {
                @Override
                public String getLocalizedTitle()
                {
                    return "Error querying group memberships from the database";
                }
            };
            throw new MembershipCalculationException(jdae);
        }

        jamfLog.debug("Sql: " + sqlStatement);
        String secs = DateUtils.getElapsedTime(startTime);
        jamfLog.debug("Advanced Mobile Device Search time: " + mobileDeviceIDs.size() + " devices in " + secs);
        jamfLog.debug("Devices: " + mobileDeviceIDs);

        return mobileDeviceIDs;
    }

    /**
     * Delegates to groupReconFields and getGroupedSQL, passing the flag false. generateSQL below
     * is a separate builder that walks the criteria in their given order.
     */
    public static String buildSQL(List<ReconField> criteriaInput, boolean isManaged, Site site, int deviceId)
    {
        return getGroupedSQL(isManaged, site, deviceId, groupReconFields(criteriaInput), false);
    }

    /**
     * Turns the encoded criteria into one SQL statement that returns mobile_device_id values; an
     * empty list yields just the base phrase. Each branch advances the loop index itself, because
     * Apps, eBooks, Configuration Profiles, Certificates, Provisioning Profiles and runs of
     * denormalized criteria absorb the rows that follow them. wherePhrase collects conditions that
     * belong after the current SELECT's joins, and it is flushed before each UNION and at the end.
     * Any exception is logged and the SQL built so far is returned.
     */
    public static String generateSQL(List<ReconField> criteriaInput, boolean isManaged, Site site, int deviceId)
    {
        List<ReconField> criteria = ReconFieldHelper.encodeReconFields(criteriaInput);
        String sqlStatement = "";
        String wherePhrase = "";
        try
        {
            /*
              The base phrase selects the managed, site-aware mobile devices from the
              mobile_devices_denormalized table; each criterion is then joined against it.
             */
            if (!criteria.isEmpty())
            {
                String baseManagedSiteAwarePhrase;

                // Built with an empty criteria list, so it holds only the managed and device-ID
                // filter plus any site clause. Criteria are then added as joins, and this same
                // text is reused as the head of every UNION branch.
                baseManagedSiteAwarePhrase = getDenormalizedSiteAwarePhrase(new ArrayList<ReconField>(), isManaged, site, deviceId);
                jamfLog.debug("new baseManagedSiteAwarePhrase:" + baseManagedSiteAwarePhrase);

                sqlStatement += baseManagedSiteAwarePhrase;

                // The header has no increment. Every branch must move i, either by one or past the
                // rows it absorbed, or the loop never ends.
                for (int i = 0; i < criteria.size(); )
                {
                    ReconField rf = criteria.get(i);

                    // The first criterion is forced to AND, because an OR at position 0 would
                    // start a UNION with no SELECT before it. Later criteria keep their own
                    // AND/OR.
                    if (criteria.size() == 1 || i == 0)
                    {
                        // default to and statements unless it is a union statement
                        rf.setAndOr("AND");
                    }

                    jamfLog.debug("ReconField: " + rf);
                    // Group criterion: joins mobile_device_group_memberships as mdg<i>, restricted
                    // in the ON clause to the group with the given name. Example for i = 2 with
                    // "not member of" 'Lab': a LEFT JOIN on mdg2 plus " WHERE
                    // mdg2.mobile_device_id IS NULL", which keeps only devices with no membership
                    // row for that group. "member of" uses an INNER JOIN instead.
                    if ("Mobile Device Group".equals(rf.getCategory()))
                    {
                        String join = String.format(" JOIN mobile_device_group_memberships mdg%d  ON mdg%d.mobile_device_id=md.mobile_device_id AND ", i, i);
                        String groupsPhrase = " mdg%d.mobile_device_group_id IN (SELECT mobile_device_group_id FROM mobile_device_groups WHERE mobile_device_group_name = %s)";
                        groupsPhrase = String.format(groupsPhrase, i, "'" + rf.getCriteria() + "'");
                        if ("not member of".equalsIgnoreCase(rf.getSearchType()))
                        {
                            groupsPhrase = " LEFT " + join + "(" + groupsPhrase + ")";
                        }
                        else
                        {
                            groupsPhrase = " INNER " + join + "(" + groupsPhrase + ")";
                        }

                        // Before a UNION, the pending wherePhrase is appended so it closes the
                        // SELECT it was collected for. It is then reset so the conditions of the
                        // new branch do not mix with those of the old one.
                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase + groupsPhrase;  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += groupsPhrase;
                        }

                        // Any search type other than "Member of" (case-insensitive) adds the IS
                        // NULL test on this join's alias. That test is what makes the LEFT JOIN
                        // mean "not a member".
                        if (!"Member of".equalsIgnoreCase(rf.getSearchType()))
                        {
                            if (StringUtils.isBlank(wherePhrase))
                            {
                                wherePhrase = String.format(" WHERE mdg%d.mobile_device_id IS NULL ", i);
                            }
                            else
                            {
                                wherePhrase += String.format(" AND mdg%d.mobile_device_id IS NULL ", i);
                            }
                        }

                        i++;
                    }
                    else if ("Enrollment Method\\: User\\-initiated \\- no invitation".equals(rf.getName()))
                    {
                        // The name literal holds backslashes before ':' and '-', so it matches
                        // only a name carrying those backslashes. This branch and the three
                        // enrollment branches after it join enrollment_associations as assc<i> and
                        // put their tests into wherePhrase. They do not read the AND/OR setting,
                        // so their tests are always ANDed into the current SELECT.
                        String join = "JOIN enrollment_associations assc%1$d ON assc%1$d.object_id=md.mobile_device_id";
                        sqlStatement += String.format(join, i);
                        // Compares two boolean tests: "is" with "yes", or "is not" with "no",
                        // gives "="; the two mixed cases give "!=". The operator is then applied
                        // to enrollment_object_type against -1.
                        String operator = (rf.getSearchType().equalsIgnoreCase("is") == rf.getCriteria().equalsIgnoreCase("yes")) ? "=" : "!=";
                        String enrollWhere = "assc%1$d.object_type=%2$d AND assc%1$d.enrollment_object_type%3$s-1";
                        enrollWhere = String.format(enrollWhere, i, ObjectConstants.TYPE_MOBILE_DEVICE, operator);
                        if (StringUtils.isBlank(wherePhrase))
                        {
                            wherePhrase = " WHERE " + enrollWhere;
                        }
                        else
                        {
                            wherePhrase += " AND " + enrollWhere;
                        }
                        i++;
                    }
                    else if ("Enrollment Method\\: PreStage enrollment".equals(rf.getName()))
                    {
                        // PreStage enrollment also joins mobile_device_prestages through the
                        // association's enrollment_object_id and compares profile_name using
                        // AdvancedSearchUtils.getOperator. Any search type containing "like",
                        // including "not like", wraps the criteria in % signs. Example: "like"
                        // with "Lab" gives "<operator> '%Lab%'".
                        String join = " JOIN enrollment_associations assc%1$d ON assc%1$d.object_id=md.mobile_device_id";
                        sqlStatement += String.format(join, i);
                        join = " JOIN  mobile_device_prestages mdp%1$d ON mdp%1$d.mobile_device_prestage_id=assc%1$d.enrollment_object_id";
                        sqlStatement += String.format(join, i);
                        boolean hasLike = rf.getSearchType().contains("like");
                        String nameClause = AdvancedSearchUtils.getOperator(rf) + " " +
                                (hasLike ? "'%" : "'")
                                + rf.getCriteria()
                                + (hasLike ? "%'" : "'");
                        String prestageWhere = "assc%1$d.object_type=%2$d AND assc%1$d.enrollment_object_type=%3$d AND mdp%1$d.profile_name %4$s";
                        prestageWhere = String.format(prestageWhere, i, ObjectConstants.TYPE_MOBILE_DEVICE, ObjectConstants.TYPE_MOBILE_DEVICE_PRESTAGE, nameClause);
                        if (StringUtils.isBlank(wherePhrase))
                        {
                            wherePhrase = " WHERE " + prestageWhere;
                        }
                        else
                        {
                            wherePhrase += " AND " + prestageWhere;
                        }
                        i++;
                    }
                    else if ("Enrollment Method\\: Enrollment profile".equals(rf.getName()))
                    {
                        // Enrollment profile follows the same pattern, joining enrollment_profiles
                        // and comparing display_name.
                        String join = " JOIN enrollment_associations assc%1$d ON assc%1$d.object_id=md.mobile_device_id";
                        sqlStatement += String.format(join, i);
                        join = " JOIN enrollment_profiles prof%1$d ON prof%1d.enrollment_profile_id=assc%1$d.enrollment_object_id";
                        sqlStatement += String.format(join, i);
                        boolean hasLike = rf.getSearchType().contains("like");
                        String nameClause = AdvancedSearchUtils.getOperator(rf) + " " +
                                (hasLike ? "'%" : "'")
                                + rf.getCriteria()
                                + (hasLike ? "%'" : "'");
                        String profileWhere = "assc%1$d.object_type=%2$d AND assc%1$d.enrollment_object_type=%3$d AND prof%1$d.display_name %4$s";
                        profileWhere = String.format(profileWhere, i, ObjectConstants.TYPE_MOBILE_DEVICE, ObjectConstants.TYPE_MOBILE_DEVICE_ENROLLMENT_PROFILE, nameClause);
                        if (StringUtils.isBlank(wherePhrase))
                        {
                            wherePhrase = " WHERE " + profileWhere;
                        }
                        else
                        {
                            wherePhrase += " AND " + profileWhere;
                        }
                        i++;
                    }
                    else if ("Enrollment Method\\: User\\-initiated \\- invitation".equals(rf.getName()))
                    {
                        // Invitation enrollment follows the same pattern, joining
                        // mobile_device_management_invitations and comparing sent_to. Unlike the
                        // other enrollment branches, it removes backslashes from the criteria
                        // before quoting it.
                        String join = " JOIN enrollment_associations assc%1$d ON assc%1$d.object_id=md.mobile_device_id";
                        sqlStatement += String.format(join, i);
                        join = " JOIN mobile_device_management_invitations mdmi%1$d ON mdmi%1d.invite_id=assc%1$d.enrollment_object_id";
                        sqlStatement += String.format(join, i);
                        boolean hasLike = rf.getSearchType().contains("like");
                        String nameClause = AdvancedSearchUtils.getOperator(rf) + " " +
                                (hasLike ? "'%" : "'")
                                + rf.getCriteria().replace("\\", "")
                                + (hasLike ? "%'" : "'");
                        String profileWhere = "assc%1$d.object_type=%2$d AND assc%1$d.enrollment_object_type=%3$d AND mdmi%1$d.sent_to %4$s";
                        profileWhere = String.format(profileWhere, i, ObjectConstants.TYPE_MOBILE_DEVICE, ObjectConstants.TYPE_MOBILE_DEVICE_INVITATION, nameClause);
                        if (StringUtils.isBlank(wherePhrase))
                        {
                            wherePhrase = " WHERE " + profileWhere;
                        }
                        else
                        {
                            wherePhrase += " AND " + profileWhere;
                        }
                        i++;
                    }
                    else if ("User Removed MDM Profile".equals(rf.getName())
                            || "MDM Enrolled".equals(rf.getName()))
                    {
                        // The alias is the first four characters of the table name plus i, so the
                        // table name must have at least four characters; a shorter one throws
                        // StringIndexOutOfBoundsException, which the outer catch logs.
                        // getFirstField is a format template filled with the index, the operator,
                        // and 1 when the criteria is "yes" in any case or 0 otherwise.
                        String join = " JOIN %s %s%d ON %s%d.mobile_device_id=md.mobile_device_id AND ";
                        String table = rf.getDatabaseTable();
                        join = String.format(join, table, table.substring(0, 4), i, table.substring(0, 4), i);
                        String removedProfilePhrase = String.format(rf.getFirstField(), i, AdvancedSearchUtils.getOperator(rf),
                                ("yes".equals(rf.getCriteria().toLowerCase()) ? 1 : 0));
                        removedProfilePhrase = " INNER " + join + "(" + removedProfilePhrase + ")";

                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase + removedProfilePhrase;  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += removedProfilePhrase;
                        }
                        i++;
                    }
                    else if ("Apps".equals(rf.getCategory()))
                    {
                        // Apps criterion: joins the field's table on the device's last_report_id.
                        // Exact search types compare getDeviceCriteriaValue, except "App
                        // Validation Status", which compares 1 for "Validated" and 0 otherwise.
                        // LIKE operators and "has"/"does not have" use LIKE with the
                        // wildcard-escaped criteria in % signs. "does not have" makes the join
                        // LEFT and later adds a report_id IS NULL test, so devices lacking the app
                        // match.
                        String join = " JOIN %s %s%d ON %s%d.report_id=md.last_report_id AND  ";
                        String table = rf.getDatabaseTable();
                        join = String.format(join, table, table.substring(0, 4), i, table.substring(0, 4), i);

                        String op = "=";
                        String appPhrase = "";
                        if (!AdvancedSearchUtils.getOperator(rf).contains("LIKE") && !"has".equalsIgnoreCase(rf.getSearchType()) && !"does not have".equalsIgnoreCase(rf.getSearchType()))
                        {
                            if ("does not have".equalsIgnoreCase(rf.getSearchType()))
                            {
                                join = " LEFT " + join;
                            }
                            else
                            {
                                join = " INNER " + join;
                            }

                            if (rf.getName().equals("App Validation Status"))
                            {
                                op = AdvancedSearchUtils.getOperator(rf);
                                boolean validated = "Validated".equals(rf.getCriteria());
                                appPhrase += String.format(rf.getFirstField(), i, op, (validated ? "1" : "0"));
                            }
                            else
                            {
                                appPhrase += String.format(rf.getFirstField(), i, op, "'" + rf.getDeviceCriteriaValue() + "' ");
                            }
                        }
                        else
                        {
                            if ("does not have".equalsIgnoreCase(rf.getSearchType()))
                            {
                                join = " LEFT " + join;
                            }
                            else
                            {
                                join = " INNER " + join;
                            }
                            appPhrase += String.format(rf.getFirstField(), i, "LIKE", "'%" +
                                    EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) +
                                    "%' ", i);
                        }

                        // Following rows are absorbed into the same join while they are Apps rows
                        // whose name contains "Identifier" or "Version", or rows named "App
                        // Validation Status". Each is prefixed by AdvancedSearchUtils.getAndOr and
                        // written against the first row's alias through tableNbr. The first
                        // non-matching row stops the scan and becomes the next criterion.
                        String versions = "";
                        int tableNbr = i;
                        int k = i + 1;

                        while (k < criteria.size())
                        {
                            ReconField refinesRf = criteria.get(k);
                            if ("Apps".equals(refinesRf.getCategory()) && (refinesRf.getName().contains("Identifier") || refinesRf.getName().contains("Version")))
                            {
                                op = AdvancedSearchUtils.getOperator(refinesRf);
                                if (op.contains("LIKE"))
                                {
                                    versions += String.format(AdvancedSearchUtils.getAndOr(refinesRf) + refinesRf.getFirstField(), tableNbr, op, "'%" + refinesRf.getCriteria() + "%' ");
                                }
                                else
                                {
                                    versions += String.format(AdvancedSearchUtils.getAndOr(refinesRf) + refinesRf.getFirstField(), tableNbr, op, "'" + refinesRf.getCriteria() + "' ");
                                }
                            }
                            else if (refinesRf.getName().equals("App Validation Status"))
                            {
                                op = AdvancedSearchUtils.getOperator(refinesRf);
                                boolean validated = "Validated".equals(refinesRf.getCriteria());
                                versions += String.format(AdvancedSearchUtils.getAndOr(refinesRf) + refinesRf.getFirstField(), tableNbr, op, (validated ? "1" : "0"));
                            }
                            else
                            {
                                break;
                            }
                            k++;
                        }

                        if (!"".equals(versions))
                        {
                            // substring(5) drops the connector in front of the first absorbed
                            // condition, so every getAndOr prefix must be exactly five characters
                            // long. Example: with a prefix of " AND ", the text " AND x3.version =
                            // '2' " becomes " AND (x3.version = '2' )" after wrapping.
                            appPhrase += " AND (" + versions.substring(5) + ")";
                        }

                        appPhrase = join + "(" + appPhrase + ")";

                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase + appPhrase;  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += appPhrase;
                        }

                        if (join.contains("LEFT"))
                        {
                            if (StringUtils.isBlank(wherePhrase))
                            {
                                wherePhrase = String.format(" WHERE %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                            else
                            {
                                wherePhrase += String.format(" AND %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                        }
                        // Either way, i ends at k, the first row that was not absorbed.
                        if (k == i + 1)
                        {
                            i++;
                        }
                        else
                        {
                            i = k;
                        }
                    }
                    else if ("eBooks".equals(rf.getCategory()))
                    {
                        // eBooks criterion: follows the same scheme as Apps but without the
                        // validation-status case. Only following eBooks rows whose name contains
                        // "Version" are absorbed.
                        String join = " JOIN %s %s%d ON %s%d.report_id = md.last_report_id AND ";
                        String table = rf.getDatabaseTable();
                        join = String.format(join, table, table.substring(0, 4), i, table.substring(0, 4), i);

                        String op = "=";
                        String bookPhrase = "";
                        if (!AdvancedSearchUtils.getOperator(rf).contains("LIKE") && !"has".equalsIgnoreCase(rf.getSearchType()) && !"does not have".equalsIgnoreCase(rf.getSearchType()))
                        {
                            if ("does not have".equalsIgnoreCase(rf.getSearchType()))
                            {
                                join = " LEFT " + join;
                            }
                            else
                            {
                                join = " INNER " + join;
                            }
                            bookPhrase += String.format(rf.getFirstField(), i, op, "'" + rf.getDeviceCriteriaValue() + "' ");
                        }
                        else
                        {
                            if ("does not have".equalsIgnoreCase(rf.getSearchType()))
                            {
                                join = " LEFT " + join;
                            }
                            else
                            {
                                join = " INNER " + join;
                            }
                            bookPhrase += String.format(rf.getFirstField(), i, "LIKE", "'%" +
                                    EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) +
                                    "%' ", i);
                        }

                        String versions = "";
                        int tableNbr = i;
                        int k = i + 1;

                        while (k < criteria.size())
                        {
                            ReconField refinesRf = criteria.get(k);
                            if ("eBooks".equals(refinesRf.getCategory()) && refinesRf.getName().contains("Version"))
                            {
                                op = AdvancedSearchUtils.getOperator(refinesRf);
                                if (op.contains("LIKE"))
                                {
                                    versions += String.format(AdvancedSearchUtils.getAndOr(refinesRf) + refinesRf.getFirstField(), tableNbr, op, "'%" + refinesRf.getCriteria() + "%' ");
                                }
                                else
                                {
                                    versions += String.format(AdvancedSearchUtils.getAndOr(refinesRf) + refinesRf.getFirstField(), tableNbr, op, "'" + refinesRf.getCriteria() + "' ");
                                }
                            }
                            else
                            {
                                break;
                            }
                            k++;
                        }

                        if (!"".equals(versions))
                        {
                            bookPhrase += " AND (" + versions.substring(5) + ")";
                        }

                        // join and criteria set
                        bookPhrase = join + "(" + bookPhrase + ")";

                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase + bookPhrase;  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += bookPhrase;
                        }

                        if (join.contains("LEFT"))
                        {
                            if (StringUtils.isBlank(wherePhrase))
                            {
                                wherePhrase = String.format(" WHERE %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                            else
                            {
                                wherePhrase += String.format(" AND %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                        }

                        if (k == i + 1)
                        {
                            i++;
                        }
                        else
                        {
                            i = k;
                        }
                    }
                    else if ("Configuration Profiles".equals(rf.getCategory()))
                    {
                        // Configuration Profiles criterion: follows the same scheme as eBooks,
                        // absorbing following Configuration Profiles rows whose name contains
                        // "Version".
                        String join = " JOIN %s %s%d ON %s%d.report_id=md.last_report_id AND  ";
                        String table = rf.getDatabaseTable();
                        join = String.format(join, table, table.substring(0, 4), i, table.substring(0, 4), i);

                        String op = "=";
                        String configurationProfilesPhrase = "";
                        if (!AdvancedSearchUtils.getOperator(rf).contains("LIKE") && !"has".equalsIgnoreCase(rf.getSearchType()) && !"does not have".equalsIgnoreCase(rf.getSearchType()))
                        {
                            if ("does not have".equalsIgnoreCase(rf.getSearchType()))
                            {
                                join = " LEFT " + join;
                            }
                            else
                            {
                                join = " INNER " + join;
                            }
                            configurationProfilesPhrase += String.format(rf.getFirstField(), i, op, "'" + rf.getDeviceCriteriaValue() + "' ");
                        }
                        else
                        {
                            if ("does not have".equalsIgnoreCase(rf.getSearchType()))
                            {
                                join = " LEFT " + join;
                            }
                            else
                            {
                                join = " INNER " + join;
                            }
                            configurationProfilesPhrase += String.format(rf.getFirstField(), i, "LIKE", "'%" +
                                    EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) +
                                    "%' ", i);
                        }

                        String versions = "";
                        int tableNbr = i;
                        int k = i + 1;

                        while (k < criteria.size())
                        {
                            ReconField refinesRf = criteria.get(k);
                            if ("Configuration Profiles".equals(refinesRf.getCategory()) && refinesRf.getName().contains("Version"))
                            {
                                op = AdvancedSearchUtils.getOperator(refinesRf);
                                if (op.contains("LIKE"))
                                {
                                    versions += String.format(AdvancedSearchUtils.getAndOr(refinesRf) + refinesRf.getFirstField(), tableNbr, op, "'%" + refinesRf.getCriteria() + "%' ");
                                }
                                else
                                {
                                    versions += String.format(AdvancedSearchUtils.getAndOr(refinesRf) + refinesRf.getFirstField(), tableNbr, op, "'" + refinesRf.getCriteria() + "' ");
                                }
                            }
                            else
                            {
                                break;
                            }
                            k++;
                        }

                        if (!"".equals(versions))
                        {
                            configurationProfilesPhrase += " AND (" + versions.substring(5) + ")";
                        }

                        // join and criteria set
                        configurationProfilesPhrase = join + "(" + configurationProfilesPhrase + ")";

                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase + configurationProfilesPhrase;  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += configurationProfilesPhrase;
                        }

                        if (join.contains("LEFT"))
                        {
                            if (StringUtils.isBlank(wherePhrase))
                            {
                                wherePhrase = String.format(" WHERE %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                            else
                            {
                                wherePhrase += String.format(" AND %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                        }

                        if (k == i + 1)
                        {
                            i++;
                        }
                        else
                        {
                            i = k;
                        }
                    }
                    else if ("AppCatalog".equalsIgnoreCase(rf.getCategory()))
                    {
                        // The IN list holds the bundle IDs returned for the site (or for -1 when
                        // no site is given), plus the self-service app's bundle ID when it is set
                        // to be installed. This category adds joins only: no wherePhrase text and
                        // no UNION, whatever the AND/OR setting. A name matching neither option
                        // below adds nothing.
                        Collection<String> appIdentifiers = MobileDeviceAppHelper.getBundleIDForSite((null == site) ? -1 : site.getID());
                        MobileDeviceSelfService mdss = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService();
                        if (mdss.isInstallSelfServiceApp())
                        {
                            appIdentifiers.add(MobileDeviceSelfServiceHelper.getMDSSAppInfo().getBundleID());
                        }
                        String inClause = SQLUtils.generateInClause(appIdentifiers);
                        // "true" requires at least one installed app whose identifier is outside
                        // the catalog list; any other value requires at least one installed app
                        // inside it. Both are inner joins on the device's last report.
                        if (rf.getName().equalsIgnoreCase("Apps Not In the App Catalog Are Installed"))
                        {
                            if (rf.getCriteria().equalsIgnoreCase("true"))
                            {
                                String mdia = "mdia" + i;
                                String join = " JOIN mobile_device_installed_applications AS " + mdia + " ON (md.last_report_id = " + mdia + ".report_id AND " + mdia + ".identifier NOT IN " + inClause + ")";
                                sqlStatement += join;
                            }
                            else
                            {
                                String mdia = "mdia" + i;
                                String join = " JOIN mobile_device_installed_applications AS " + mdia + " ON (md.last_report_id = " + mdia + ".report_id AND " + mdia + ".identifier IN " + inClause + ")";
                                sqlStatement += join;
                            }
                        }
                        else if (rf.getName().equalsIgnoreCase("Apps Installed Match the App Catalog Exactly"))
                        {
                            // "true" keeps reports, among devices passing
                            // getDenormalizedWhereClause, that have no installed app outside the
                            // catalog and exactly as many installed apps as catalog identifiers.
                            // Example: with a catalog of 3 IDs, a device with those 3 apps has cnt
                            // 3 and no outside app, so it matches, while one with only 2 of them
                            // has cnt 2 and does not.
                            String innerSelectAlias = "T" + i;
                            String innerSelectAlias2 = "M" + i;
                            String mdia = "mdia" + i;
                            String mdd = "mdd" + i;
                            if (rf.getCriteria().equalsIgnoreCase("true"))
                            {
                                String join = " JOIN " +
                                        "(" +
                                        "SELECT " + innerSelectAlias + ".last_report_id, " + innerSelectAlias + ".cnt " +
                                        "FROM (SELECT last_report_id, count(*) AS cnt " +
                                        "FROM mobile_devices_denormalized " +
                                        "JOIN mobile_device_installed_applications ON last_report_id = report_id " +
                                        "WHERE " + getDenormalizedWhereClause(isManaged, deviceId) + " " +
                                        "GROUP BY last_report_id) as " + innerSelectAlias + " " +
                                        "LEFT JOIN mobile_device_installed_applications as " + mdia + " ON (" + mdia + ".report_id = " + innerSelectAlias + ".last_report_id AND " + mdia + ".identifier NOT IN " + inClause + ") " +
                                        "WHERE " + mdia + ".report_id IS NULL AND " +
                                        innerSelectAlias + ".cnt = " + appIdentifiers.size() + ") " + innerSelectAlias2 + " on " + innerSelectAlias2 + ".last_report_id = md.last_report_id";
                                sqlStatement += join;
                            }
                            else
                            {
                                // The opposite case is the UNION of reports whose app count
                                // differs from the catalog size or is NULL, and reports that have
                                // at least one app outside the catalog.
                                String join = " JOIN " +
                                        "(" +
                                        "SELECT " + innerSelectAlias + ".last_report_id FROM (SELECT last_report_id, count(*) AS cnt " +
                                        "FROM mobile_devices_denormalized " +
                                        "LEFT JOIN mobile_device_installed_applications ON last_report_id = report_id " +
                                        "WHERE " + getDenormalizedWhereClause(isManaged, deviceId) + " " +
                                        "GROUP BY last_report_id) as " + innerSelectAlias + "  WHERE " + innerSelectAlias + ".cnt != " + appIdentifiers.size() + " OR " + innerSelectAlias + ".cnt IS NULL " +
                                        "UNION " +
                                        "SELECT last_report_id " +
                                        "FROM mobile_devices_denormalized " + mdd + " " +
                                        "JOIN mobile_device_installed_applications as " + mdia + " ON (" + mdia + ".report_id = " + mdd + ".last_report_id AND " + mdia + ".identifier NOT IN " + inClause + ") " +
                                        "WHERE " + getDenormalizedWhereClause(isManaged, deviceId) +
                                        ") AS " + innerSelectAlias2 + " on " + innerSelectAlias2 + ".last_report_id = md.last_report_id";
                                sqlStatement += join;
                            }
                        }
                        i++;
                    }
                    else if ("Certificates".equals(rf.getCategory()))
                    {
                        // Certificates criterion: "is not" and "not like" make the join LEFT, and
                        // the report_id IS NULL test added below then keeps devices with no
                        // matching certificate; other types join INNER. Following Certificates
                        // rows whose name contains "Identity" are absorbed into the same join
                        // condition, each with its own operator.
                        String join = " JOIN %s %s%d ON %s%d.report_id=md.last_report_id AND  ";
                        String table = rf.getDatabaseTable();
                        join = String.format(join, table, table.substring(0, 4), i, table.substring(0, 4), i);

                        String op = "=";
                        if ("is not".equalsIgnoreCase(rf.getSearchType()) || "not like".equalsIgnoreCase(rf.getSearchType()))
                        {
                            join = " LEFT " + join;
                        }
                        else
                        {
                            join = " INNER " + join;
                        }

                        String certificatesPhrase = "";
                        if (AdvancedSearchUtils.getOperator(rf).contains("LIKE"))
                        {
                            certificatesPhrase += String.format(rf.getFirstField(), i, "LIKE", "'%" +
                                    EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) +
                                    "%' ", i);
                        }
                        else
                        {
                            certificatesPhrase += String.format(rf.getFirstField(), i, op, "'" + rf.getDeviceCriteriaValue() + "' ");
                        }
                        int tableNbr = i;
                        int k = i + 1;
                        String identifiers = "";

                        while (k < criteria.size())
                        {
                            ReconField refinesRf = criteria.get(k);
                            if ("Certificates".equals(refinesRf.getCategory()) && refinesRf.getName().contains("Identity"))
                            {
                                op = AdvancedSearchUtils.getOperator(refinesRf);
                                identifiers += String.format(AdvancedSearchUtils.getAndOr(refinesRf) + refinesRf.getFirstField(), tableNbr, op, "'" + refinesRf.getCriteria() + "' ");
                            }
                            else
                            {
                                break;
                            }
                            k++;
                        }
                        if (!"".equals(identifiers))
                        {
                            certificatesPhrase += " AND (" + identifiers.substring(5) + ")";
                        }

                        certificatesPhrase = join + "(" + certificatesPhrase + ")";

                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase + certificatesPhrase;  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += certificatesPhrase;
                        }

                        if (join.contains("LEFT"))
                        {
                            if (StringUtils.isBlank(wherePhrase))
                            {
                                wherePhrase = String.format(" WHERE %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                            else
                            {
                                wherePhrase += String.format(" AND %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                        }

                        if (k == i + 1)
                        {
                            i++;
                        }
                        else
                        {
                            i = k;
                        }
                    }
                    else if ("Provisioning Profiles".equals(rf.getCategory()))
                    {
                        // Provisioning Profiles criterion: built like Certificates, with two
                        // differences. Exact matches use getCriteria rather than
                        // getDeviceCriteriaValue. The absorbed rows are any following rows whose
                        // name contains "Expires", whatever their category, and their template
                        // takes the alias index and the date operator from
                        // AdvancedSearchUtils.getDateOperator.
                        String join = " JOIN %s %s%d ON %s%d.report_id=md.last_report_id AND  ";
                        String table = rf.getDatabaseTable();
                        join = String.format(join, table, table.substring(0, 4), i, table.substring(0, 4), i);

                        String op = "=";
                        if ("is not".equalsIgnoreCase(rf.getSearchType()) || "not like".equalsIgnoreCase(rf.getSearchType()))
                        {
                            join = " LEFT " + join;
                        }
                        else
                        {
                            join = " INNER " + join;
                        }

                        String provisioningProfilesPhrase = "";
                        if (AdvancedSearchUtils.getOperator(rf).contains("LIKE"))
                        {
                            provisioningProfilesPhrase += String.format(rf.getFirstField(), i, "LIKE", "'%" +
                                    EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) +
                                    "%' ", i);
                        }
                        else
                        {
                            provisioningProfilesPhrase += String.format(rf.getFirstField(), i, op, "'" + rf.getCriteria() + "' ");
                        }
                        int tableNbr = i;
                        int k = i + 1;
                        String expires = "";
                        while (k < criteria.size())
                        {
                            ReconField refinesRf = criteria.get(k);
                            if (refinesRf.getName().contains("Expires"))
                            {
                                String expiresOpTime = AdvancedSearchUtils.getDateOperator(refinesRf);
                                expires += String.format(AdvancedSearchUtils.getAndOr(refinesRf) + refinesRf.getFirstField(), tableNbr, expiresOpTime);
                            }
                            else
                            {
                                break;
                            }
                            k++;
                        }
                        if (!"".equals(expires))
                        {
                            provisioningProfilesPhrase += " AND (" + expires.substring(5) + ")";
                        }

                        provisioningProfilesPhrase = join + "(" + provisioningProfilesPhrase + ")";

                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase + provisioningProfilesPhrase;  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += provisioningProfilesPhrase;
                        }

                        if (join.contains("LEFT"))
                        {
                            if (StringUtils.isBlank(wherePhrase))
                            {
                                wherePhrase = String.format(" WHERE %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                            else
                            {
                                wherePhrase += String.format(" AND %s%d.report_id IS NULL ", table.substring(0, 4), tableNbr);
                            }
                        }

                        if (k == i + 1)
                        {
                            i++;
                        }
                        else
                        {
                            i = k;
                        }
                    }
                    else if (rf.getName().startsWith("iBeacon Region"))
                    { // near or not near only
                        // iBeacon criterion: the criteria value is the beacon ID. A value that
                        // does not parse as an integer is logged and the criterion is skipped,
                        // with i moved so the loop still advances.
                        boolean shouldBeInRange = "is in".equalsIgnoreCase(rf.getSearchType());
                        int iBeaconId = -1;
                        try
                        {
                            iBeaconId = Integer.parseInt(EncodingUtils.decodeSql(rf.getCriteria()));
                        }
                        catch (NumberFormatException nfe)
                        {
                            jamfLog.error("iBeacon criteria value is non-numeric");
                            i++;
                            continue;
                        }

                        // A LEFT JOIN, so devices with no proximity row for this beacon still
                        // appear, which the "is not in" test relies on.
                        String join = String.format(" LEFT JOIN ibeacon_device_proximities idp%d " +
                                        " ON (idp%d.object_id=md.mobile_device_id " +
                                        "AND idp%d.object_type=%d " +
                                        " AND idp%d.ibeacon_id=%d)", i, i, i, ObjectConstants.TYPE_MOBILE_DEVICE, i,
                                iBeaconId);

                        String iBeaconWhere;
                        if (shouldBeInRange)
                        {//is in
                            iBeaconWhere = String.format("idp%d.ibeacon_id IS NOT NULL AND", i);
                        }
                        else //is not in
                        {
                            // "is not in" accepts either no proximity row or an out-of-range
                            // proximity. The OR stays inside the parentheses added when this text
                            // joins wherePhrase.
                            iBeaconWhere = String.format("idp%d.ibeacon_id IS NULL OR", i);
                        }
                        iBeaconWhere +=
                                String.format(" idp%d.proximity IN (", i);

                        boolean firstProx = true;
                        // Proximity values are split by isInRange. "is in" lists those in range
                        // and any other search type lists those out of range, each quoted and
                        // comma-separated.
                        for (Proximity prox : Proximity.values())
                        {//add each of the approved proximities to the criteria
                            if (prox.isInRange() == shouldBeInRange)
                            {//proximity levels must be appropriate for criteria in question
                                if (!firstProx)
                                {//add comma for all but first proximity level
                                    iBeaconWhere += ",";
                                }
                                else
                                {
                                    firstProx = false;
                                }
                                iBeaconWhere += "'" + prox.toString() + "'";
                            }
                        }

                        iBeaconWhere += ")";  // close in paren

                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase +
                                    join;  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += join;
                        }

                        // The condition is added after any OR reset, so it belongs to the branch
                        // this criterion starts or joins.
                        if (StringUtils.isBlank(wherePhrase))
                        {
                            wherePhrase = " WHERE (" + iBeaconWhere + ")";
                        }
                        else
                        {
                            wherePhrase += " AND (" + iBeaconWhere + ")";
                        }
                        i++;
                    }
                    else if ("Extension Attributes".equalsIgnoreCase(rf.getCategory()))
                    {//contains extension attributes
                        // Extension attribute criterion: joins
                        // mobile_device_extension_attribute_values as eav<i> on the last report
                        // and limits it to the attribute whose display_name is the criterion's
                        // name. Date, String and other option types each build the test
                        // differently.
                        String join = " INNER JOIN mobile_device_extension_attribute_values eav%d  ON eav%d.report_id=md.last_report_id AND ";
                        // blankJoin ends with NOT IN, so the phrase appended after it must be a
                        // subquery of device IDs to exclude.
                        String blankJoin = " INNER JOIN mobile_devices_denormalized mdx%d ON md.mobile_device_id=mdx%d.mobile_device_id AND md.mobile_device_id NOT IN ";
                        join = String.format(join, i, i);
                        blankJoin = String.format(blankJoin, i, i);
                        String attributesPhrase = "";
                        String op = AdvancedSearchUtils.getOperator(rf);
                        if ("Date".equalsIgnoreCase(rf.getSearchTypeOptionsType()))
                        {
                            String dateOp = AdvancedSearchUtils.getDateOperator(rf);
                            // Without the extra test, a value whose epoch is 0 would satisfy any
                            // "before" bound.
                            if (dateOp.startsWith("<"))
                            {
                                // add condition for epoch>0 when using <
                                attributesPhrase += String.format(" eav%d.date_value_epoch %s " +
                                                "AND eav%d.date_value_epoch>0 AND eav%d.mobile_device_extension_attribute_id IN " +
                                                "(SELECT mobile_device_extension_attribute_id FROM mobile_device_extension_attributes " +
                                                "WHERE display_name = %s)",
                                        i, dateOp, i, i, "'" + rf.getName() + "'");
                            }
                            else
                            {
                                attributesPhrase += String.format(" eav%d.date_value_epoch %s AND eav%d.mobile_device_extension_attribute_id IN " +
                                        "(SELECT mobile_device_extension_attribute_id " +
                                        "FROM mobile_device_extension_attributes " +
                                        "WHERE display_name = %s)", i, dateOp, i, "'" + rf.getName() + "'");
                            }
                        }
                        else if ("String".equalsIgnoreCase(rf.getSearchTypeOptionsType()))
                        {
                            //criteria is blank and operator contains = || criteria is not blank and operator contains <> e.g. Not Like
                            if ((StringUtils.isEmpty(rf.getCriteria()) && (op.equals("=") || op.equals("LIKE")))
                                    || (StringUtils.isNotEmpty(rf.getCriteria()) &&
                                    (op.equals("<>") || op.equals("NOT LIKE")))
                                    )
                            {
                                // Negative string cases are inverted into an exclusion: the
                                // subquery finds devices that match the opposite test, and
                                // blankJoin removes them. Examples: "is" with blank criteria
                                // excludes devices with a non-empty value; "is not" 'X' excludes
                                // devices whose value is 'X'; "not like" 'X' excludes devices
                                // whose value is LIKE '%X%'. Devices with no value row therefore
                                // match these cases.
                                join = blankJoin;
                                String criterion = rf.getCriteria();
                                if (StringUtils.isEmpty(rf.getCriteria()))
                                {
                                    op = "<>";
                                }
                                else if (op.equals("<>"))
                                {
                                    op = "=";
                                }
                                else
                                {
                                    op = "LIKE";
                                    criterion = "%" + EncodingUtils.encodeSqlLikeWildcards(criterion) + "%";
                                }

                                // The subquery is narrowed to one device when deviceId is
                                // positive; otherwise "1" keeps every row.
                                String whereClause = (deviceId > 0) ? "mobile_device_id=" + deviceId : "1";
                                attributesPhrase += String.format("SELECT DISTINCT md.mobile_device_id FROM (SELECT DISTINCT mobile_device_id, last_report_id FROM mobile_devices_denormalized WHERE " + whereClause + ")" +
                                                " md  INNER JOIN mobile_device_extension_attribute_values eav " +
                                                " ON eav.report_id=md.last_report_id AND (eav.value_on_client %s '%s' " +
                                                "AND eav.mobile_device_extension_attribute_id IN " +
                                                "(SELECT mobile_device_extension_attribute_id " +
                                                "FROM mobile_device_extension_attributes " +
                                                "WHERE display_name = '%s') )",
                                        op,
                                        (StringUtils.isEmpty(rf.getCriteria())) ? "" : criterion, rf.getName());
                            }
                            else
                            {
                                // The remaining string cases compare eav<i> directly. LIKE with
                                // non-empty criteria gets escaped wildcards in % signs, and NOT
                                // LIKE reaches here only with empty criteria, where it becomes <>
                                // ''. Example: "not like" with blank criteria gives
                                // value_on_client <> '', matching devices with a non-empty value.
                                String match = (StringUtils.isNotEmpty(rf.getCriteria()) && (op.contains("LIKE"))) ? "'%" + EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria()) + "%'" : "'" + rf.getCriteria() + "'";
                                op = op.equals("NOT LIKE") ? "<>" : op;
                                attributesPhrase += String.format(" eav%d.value_on_client %s %s " +
                                                "AND eav%d.mobile_device_extension_attribute_id IN " +
                                                "(SELECT mobile_device_extension_attribute_id " +
                                                "FROM mobile_device_extension_attributes " +
                                                "WHERE display_name = %s)",
                                        i, op, match, i,
                                        "'" + rf.getName() + "'");
                            }
                        }
                        else
                        {
                            // Numeric criteria go through Integer.parseInt first. A value such as
                            // "2.5" throws NumberFormatException, which the outer catch logs,
                            // returning the SQL built before this criterion.
                            Integer intVal = Integer.parseInt(rf.getCriteria());
                            Double doubleVal = Double.parseDouble(rf.getCriteria());
                            if (intVal != null)
                            {
                                attributesPhrase += String.format(" eav%d.value_on_client %s %d " +
                                                "AND eav%d.mobile_device_extension_attribute_id IN " +
                                                "(SELECT mobile_device_extension_attribute_id " +
                                                "FROM mobile_device_extension_attributes " +
                                                "WHERE display_name = %s)", i, op, intVal, i,
                                        "'" + rf.getName() + "'");

                            }
                            else if (doubleVal != null)
                            {
                                attributesPhrase += String.format(" eav%d.value_on_client %s %f " +
                                                "AND eav%d.mobile_device_extension_attribute_id IN " +
                                                "(SELECT mobile_device_extension_attribute_id " +
                                                "FROM mobile_device_extension_attributes " +
                                                "WHERE display_name = %s)", i, op, doubleVal, i,
                                        "'" + rf.getName() + "'");
                            }
                        }

                        // Wrapped in parentheses: for the normal join this closes the ON
                        // condition, and for blankJoin it encloses the NOT IN subquery.
                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase + join + "(" + attributesPhrase +
                                    ")";  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += join + "(" + attributesPhrase + ")";
                        }
                        i++;
                    }
                    else //denormalized criteria
                    {
                        // Denormalized criterion: joins another copy of
                        // mobile_devices_denormalized as md<i> and puts the whole run of
                        // consecutive denormalized criteria, starting here, into its ON clause via
                        // getDenormalizedAliasedClause. AND/OR within the run stays inside one
                        // parenthesised clause; only the first row's OR starts a UNION.
                        String join = " INNER JOIN mobile_devices_denormalized md%d ON md%d.mobile_device_id=md.mobile_device_id ";
                        join = String.format(join, i, i);

                        List<ReconField> nextCriteria = getNextDenormalizedCriteria(criteria.subList(i, criteria.size()));
                        String denormalizedClause = getDenormalizedAliasedClause(nextCriteria, "md" + i);
                        if ("OR".equalsIgnoreCase(rf.getAndOr()))
                        {
                            sqlStatement += wherePhrase + " UNION " + baseManagedSiteAwarePhrase + join + denormalizedClause;  //base already contains where clause
                            wherePhrase = "";
                        }
                        else
                        {
                            sqlStatement += join + denormalizedClause;
                        }
                        // Skips past the run. Example: [denormalized, denormalized, Apps] starting
                        // at i = 0 moves i to 2 and stops on the Apps row. [denormalized,
                        // denormalized] moves i to 1 in the loop, and the check after it steps to
                        // 2, ending the list.
                        while (i < criteria.size() - 1 && isDenormalizedCriteria(rf))
                        {
                            i++;
                            rf = criteria.get(i);
                        }
                        if (isDenormalizedCriteria(rf))
                        {
                            i++;
                        }
                    }
                }
                // Closes the last SELECT with its pending conditions.
                sqlStatement += wherePhrase;
            }
            else
            {
                // With no criteria, the base phrase alone is returned.
                return getDenormalizedSiteAwarePhrase(getNextDenormalizedCriteria(criteria), isManaged, site, deviceId);
            }
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown, so callers receive whatever SQL was built before
            // the error.
            jamfLog.error(e, e);
        }

        return sqlStatement;
    }

    /**
     * Managed searches require is_managed=1, is_personal=0 and last_report_id>-1; otherwise "1"
     * matches every row. A positive deviceId adds an ID test. Example: (true, 42) gives
     * "is_managed=1 AND is_personal=0 AND last_report_id>-1 AND mobile_device_id=42", and (false,
     * 0) gives "1". getDenormalizedSiteAwarePhrase builds the same text itself.
     */
    public static String getDenormalizedWhereClause(boolean isManaged, int deviceId)
    {
        String whereClause = isManaged ? "is_managed=1 AND is_personal=0 AND last_report_id>-1" : "1";
        if (deviceId > 0)
        {
            whereClause += " AND mobile_device_id=" + deviceId;
        }

        return whereClause;
    }


    /**
     * Selects distinct mobile_device_id and last_report_id from mobile_devices_denormalized under
     * the managed/device filter and the criteria clause. It then wraps that as derived table md,
     * so later joins can use md.mobile_device_id and md.last_report_id. The clause from
     * AdvancedSearchUtils.getSiteAwarePhrase is appended only when sites are enabled and a site
     * with a positive ID is given.
     */
    public static String getDenormalizedSiteAwarePhrase(List<ReconField> criteria, boolean isManaged, Site site, int deviceId)
    {
        String whereClause = isManaged ? "is_managed=1 AND is_personal=0 AND last_report_id>-1" : "1";
        if (deviceId > 0)
        {
            whereClause += " AND mobile_device_id=" + deviceId;
        }

        String denormalizedString =
                "SELECT DISTINCT mobile_devices_denormalized.mobile_device_id,mobile_devices_denormalized.last_report_id " +
                        "FROM mobile_devices_denormalized " +
                        "WHERE " + whereClause;

        denormalizedString += getDenormalizedAliasedClause(criteria, "md");

        denormalizedString = "SELECT DISTINCT md.mobile_device_id FROM (" + denormalizedString + ") md ";

        //add site awareness to query
        if (SiteHelper.isSiteAware() && site != null && site.getID() > 0)
        {
            denormalizedString += AdvancedSearchUtils.getSiteAwarePhrase("md.mobile_device_id", ObjectConstants.TYPE_MOBILE_DEVICE, site.getID());
        }

        return denormalizedString;
    }

    /**
     * Renders criteria as " AND (c1 op c2 ...)" against the given alias, where each later row's
     * AND/OR links it to the one before and the first row's setting is not read. A null or empty
     * list gives three spaces. Listed names go to their handlers and the rest to
     * handleDefaultField. Example with alias md3: [Model is 'X', OR Model is 'Y'] gives " AND
     * ((md3.<column>='X') OR (md3.<column>='Y'))".
     */
    public static String getDenormalizedAliasedClause(List<ReconField> criteria, String alias)
    {
        String s = "";

        boolean isFirst = true;
        if (criteria != null && criteria.size() > 0)
        {
            for (ReconField rf : criteria)
            {
                if (isFirst)
                {
                    isFirst = false;
                    s += " AND (";
                }
                else
                {
                    // Every row after the first needs a non-null AND/OR, since toUpperCase is
                    // called on it.
                    s += " " + rf.getAndOr().toUpperCase() + " ";
                }

                if ("Managed".equals(rf.getName()))
                {
                    String returnString = handleManagementStatus(rf, alias);
                    s += returnString;
                }
                else if ("Device Ownership Type".equals(rf.getName()))
                {
                    String returnString = handleDeviceOwnershipType(rf, alias);
                    s += returnString;
                }
                else if ("Personal Device Profile Status".equals(rf.getName()))
                {
                    String returnString = handlePersonalDeviceProfileStatus(rf, alias);
                    s += returnString;
                }
                else if ("MDM Enrolled".equals(rf.getName()))
                {
                    String returnString = handleMDMEnrolledStatus(rf, alias);
                    s += returnString;
                }
                else if ("Purchased or Leased".equals(rf.getName()))
                {
                    String returnString = handlePurchasedLeased(rf, alias);
                    s += returnString;
                }
                else if ("Hardware Encryption".equals(rf.getName()))
                {
                    String returnString = handleHardwareEncryption(rf, alias);
                    s += returnString;
                }
                else if ("Cellular Technology".equals(rf.getName()))
                {
                    String returnString = handleCellularTechnology(rf, alias);
                    s += returnString;
                }
                else if ("Warranty Expiration".equals(rf.getName()))
                {
                    String returnString = handleWarrantyExpiration(rf, alias);
                    s += returnString;
                }
                else if ("Lease Expiration".equals(rf.getName()))
                {
                    String returnString = handleLeaseExpiration(rf, alias);
                    s += returnString;
                }
                else if ("Jailbreak Detected".equals(rf.getName()))
                {
                    String returnString = handleSystemIntegrityState(rf, alias);
                    s += returnString;
                }
                else if ("iOS Version".equals(rf.getName()))
                {
                    // VersionFormatUtils.toNumber turns the version string into a number compared
                    // with os_version_comparable; the != 0 test excludes rows whose comparable
                    // value is 0. Search types other than the four ordered ones use
                    // handleDefaultField.
                    long versionNumber = VersionFormatUtils.toNumber(rf.getDeviceCriteriaValue());
                    if ("greater than or equal".equals(rf.getSearchType()))
                    {
                        s += alias + ".os_version_comparable >= " + versionNumber + " AND " + alias + ".os_version_comparable != 0 ";
                    }
                    else if ("less than or equal".equals(rf.getSearchType()))
                    {
                        s += alias + ".os_version_comparable <= " + versionNumber + " AND " + alias + ".os_version_comparable != 0 ";
                    }
                    else if ("greater than".equals(rf.getSearchType()))
                    {
                        s += alias + ".os_version_comparable > " + versionNumber + " AND " + alias + ".os_version_comparable != 0 ";
                    }
                    else if ("less than".equals(rf.getSearchType()))
                    {
                        s += alias + ".os_version_comparable < " + versionNumber + " AND " + alias + ".os_version_comparable != 0 ";
                    }
                    else
                    {//fall through and normal comparison will start
                        s += handleDefaultField(rf, alias);
                    }
                }
                else
                {
                    s += handleDefaultField(rf, alias);
                }
            }
            s += ")";
        }
        else
        {
            s = "   ";
        }

        return s;
    }

    /**
     * Builds one comparison per database field of the criterion and ORs them inside parentheses,
     * trimming the final five-character " OR  " separator. Example: fields a and b, "is" 'X',
     * alias md give "(md.a='X' OR  md.b='X')". A criterion with no database fields makes the trim
     * throw StringIndexOutOfBoundsException.
     */
    protected static String handleDefaultField(ReconField rf, String alias)
    {
        String s = "(";
        for (String field : rf.getDatabaseFields())
        {
            String searchType = rf.getSearchType();
            s += alias + "." + field;

            if ("is".equals(searchType))
            {
                s += "='" + rf.getDeviceCriteriaValue() + "'";
            }
            else if ("is not".equals(searchType))
            {
                s += "<>'" + rf.getDeviceCriteriaValue() + "'";
            }
            else if ("like".equals(searchType))
            {
                s += " LIKE '%" +
                        EncodingUtils.encodeSqlLikeWildcards(rf.getDeviceCriteriaValue()) +
                        "%'";
            }
            else if ("not like".equals(searchType))
            {
                s += " NOT LIKE '%" +
                        EncodingUtils.encodeSqlLikeWildcards(rf.getDeviceCriteriaValue()) +
                        "%'";
            }
            else if ("has".equals(searchType))
            {
                // "has" and "does not have" produce the same text as "like" and "not like".
                s += " LIKE '%" +
                        EncodingUtils.encodeSqlLikeWildcards(rf.getDeviceCriteriaValue()) +
                        "%'";
            }
            else if ("does not have".equals(searchType))
            {
                s += " NOT LIKE '%" +
                        EncodingUtils.encodeSqlLikeWildcards(rf.getDeviceCriteriaValue()) +
                        "%'";
            }
            else if ("more than".equals(searchType))
            {
                // "more than" and "less than" insert the value through
                // AdvancedComputerSearchHelper.toNumericLiteral instead of quoting it.
                s += ">" + AdvancedComputerSearchHelper.toNumericLiteral(rf.getDeviceCriteriaValue());
            }
            else if ("less than".equals(searchType))
            {
                s += "<" + AdvancedComputerSearchHelper.toNumericLiteral(rf.getDeviceCriteriaValue());
            }
            else if ("more than x days ago".equals(searchType) ||
                    "in more than x days".equals(searchType))
            {
                // An unparsable day count leaves 0, so the bound falls on the current time.
                // Offsets are days × 86,400,000 ms from DateUtils.now(). Example for 7 days: "in
                // more than" gives > now + 604,800,000, and "more than x days ago" gives < now −
                // 604,800,000 plus a > 0 test that drops zero values.
                int days = 0;
                try
                {
                    days = Integer.parseInt(rf.getDeviceCriteriaValue());
                }
                catch (Exception d)
                {
                }

                if ("in more than x days".equals(searchType))
                {
                    s += ">" + (DateUtils.now() + (days * 86400000L));
                }
                else
                {
                    s += "<"
                            + (DateUtils.now() - (days * 86400000L)) + " AND " + alias + "." + field + ">0";
                }
            }
            else if ("less than x days ago".equals(searchType) ||
                    "in less than x days".equals(searchType))
            {
                int days = 0;
                try
                {
                    days = Integer.parseInt(rf.getDeviceCriteriaValue());
                }
                catch (Exception d)
                {
                }

                // "in less than" gives < now + days with a > 0 test that drops zero values; "less
                // than x days ago" gives > now − days.
                if ("in less than x days".equals(searchType))
                {
                    s += "<" + (DateUtils.now() + (days * 86400000L)) + " AND " + alias + "." + field + ">0";
                }
                else
                {
                    s += ">"
                            + (DateUtils.now() - (days * 86400000L));
                }
            }
            else if ("before (yyyy-mm-dd)".equals(searchType))
            {
                // Dates are parsed from the decoded criteria with DateUtils.getStandardDate and
                // compared as millisecond times; "before" also requires the column to be positive.
                s += "<"
                        + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime() + " AND " + alias + "." + field + ">0";
            }
            else if ("after (yyyy-mm-dd)".equals(searchType))
            {
                s += ">" + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime();
            }
            s += " OR  ";
        }
        s = s.substring(0, s.length() - 5) + ")";
        return s;
    }

    /**
     * Maps the display value to a MobileDeviceSystemIntegrity value. "is" compares with = and any
     * other type with <>. When the mapping throws, the default comparison with -1 is kept.
     */
    private static String handleSystemIntegrityState(ReconField rf, String alias)
    {
        String s = alias + ".system_integrity_state = -1";
        boolean is = "is".equals(rf.getSearchType());
        try
        {
            s = alias + ".system_integrity_state" + (is ? " = " : " <> ")
                    + MobileDeviceSystemIntegrity.fromIOSDisplayValue(rf.getCriteria()).getValue();
        }
        catch (Exception e)
        {
        }
        return s;
    }

    /**
     * "is" Managed gives 1 and "is" Unmanaged gives 0; any other search type swaps them. A
     * criteria that is neither leaves the comparison with -1.
     */
    private static String handleManagementStatus(ReconField rf, String alias)
    {
        String s = alias + ".is_managed = -1";
        if ("is".equals(rf.getSearchType()))
        {
            if ("Managed".equalsIgnoreCase(rf.getCriteria()))
            {
                s = alias + ".is_managed = 1";
            }
            else if ("Unmanaged".equalsIgnoreCase(rf.getCriteria()))
            {
                s = alias + ".is_managed = 0";
            }
        }
        else
        {
            if ("Managed".equalsIgnoreCase(rf.getCriteria()))
            {
                s = alias + ".is_managed = 0";
            }
            else if ("Unmanaged".equalsIgnoreCase(rf.getCriteria()))
            {
                s = alias + ".is_managed = 1";
            }
        }
        return s;
    }

    /**
     * "Personal" maps to 1 and any other criteria to 0, and a search type other than "is" flips
     * the value. Example: "is not" with a non-Personal value gives is_personal = 1.
     */
    private static String handleDeviceOwnershipType(ReconField rf, String alias)
    {
        String trueValue = "1";
        if (!"Personal".equalsIgnoreCase(rf.getCriteria()))
        {
            trueValue = "0";
        }

        String s = alias + ".is_personal = ";
        boolean is = "is".equalsIgnoreCase(rf.getSearchType());
        s += is ? trueValue : (trueValue.equals("1") ? "0" : "1");
        return s;
    }

    /**
     * Always requires is_personal = 1. "Up to date" maps to 1 and anything else to 0, and search
     * types other than "is" flip the value.
     */
    private static String handlePersonalDeviceProfileStatus(ReconField rf, String alias)
    {
        String trueValue = "1";
        if (!"Up to date".equalsIgnoreCase(rf.getCriteria()))
        {
            trueValue = "0";
        }

        String s = alias + ".is_personal = 1 AND " + alias + ".is_byo_profile_current=";
        boolean is = "is".equalsIgnoreCase(rf.getSearchType());
        s += is ? trueValue : (trueValue.equals("1") ? "0" : "1");
        return s;
    }

    /**
     * Enrolled means a non-null, non-empty apn_token. "is" Enrolled and "is not" Not Enrolled
     * select that; the mirror pair selects a null or empty token. Other combinations return an
     * empty string.
     */
    private static String handleMDMEnrolledStatus(ReconField rf, String alias)
    {
        String s = "";
        if (("Enrolled".equals(rf.getCriteria()) && "is".equals(rf.getSearchType())) ||
                ("Not Enrolled".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType())))
        {
            s = alias + ".apn_token IS NOT NULL AND " + alias + ".apn_token<>''";
        }
        else if (("Not Enrolled".equals(rf.getCriteria()) && "is".equals(rf.getSearchType())) ||
                ("Enrolled".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType())))
        {
            s = alias + ".apn_token IS NULL OR " + alias + ".apn_token=''";
        }
        return s;
    }

    /**
     * Selects purchased=1 or leased=1 based on the criteria and search type pair; any other pair
     * returns an empty string.
     */
    private static String handlePurchasedLeased(ReconField rf, String alias)
    {
        String s = "";
        if (("Purchased".equals(rf.getCriteria()) && "is".equals(rf.getSearchType())) ||
                ("Leased".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType())))
        {
            s = alias + ".purchased=1";
        }
        else if (("Leased".equals(rf.getCriteria()) && "is".equals(rf.getSearchType())) ||
                ("Purchased".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType())))
        {
            s = alias + ".leased=1";
        }
        return s;
    }

    /**
     * Supported means hardware_encryption_capabilities above 0 and not supported means 0 or below,
     * with "is not" flipping the criteria. Other pairs return an empty string.
     */
    private static String handleHardwareEncryption(ReconField rf, String alias)
    {
        String s = "";
        if (("Supported".equals(rf.getCriteria()) && "is".equals(rf.getSearchType())) ||
                ("Not Supported".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType())))
        {
            s = alias + ".hardware_encryption_capabilities>0";
        }
        else if (("Not Supported".equals(rf.getCriteria()) && "is".equals(rf.getSearchType())) ||
                ("Supported".equals(rf.getCriteria()) && "is not".equals(rf.getSearchType())))
        {
            s = alias + ".hardware_encryption_capabilities<=0";
        }
        return s;
    }

    /**
     * Maps GSM, CDMA, None and the not-available forms to codes 1, 2, 0 and -1. The search type is
     * not read, and an unmatched value returns an empty string.
     */
    private static String handleCellularTechnology(ReconField rf, String alias)
    {
        String s = "";
        if ("GSM".equals(rf.getCriteria()))
        {
            s = alias + ".cellular_technology=1";
        }
        else if ("CDMA".equals(rf.getCriteria()))
        {
            s = alias + ".cellular_technology=2";
        }
        else if ("None".equals(rf.getCriteria()))
        {
            s = alias + ".cellular_technology=0";
        }
        else if ("Not Available".equals(rf.getCriteria()) ||
                "N/A".equalsIgnoreCase(rf.getCriteria()) || EncodingUtils.decodeSql(rf.getCriteria()).contains("N/A"))
        {
            s = alias + ".cellular_technology=-1";
        }
        return s;
    }

    /**
     * Absolute searches compare warranty_date_epoch with the parsed date, and "before" also
     * requires it to be positive. Relative searches read getComputerCriteriaValue, defaulting to 0
     * days, and always require a date after now. Example for 30 days: the "less than" forms give <
     * now + 2,592,000,000 and > now, i.e. expiring within 30 days.
     */
    private static String handleWarrantyExpiration(ReconField rf, String alias)
    {
        String s = "";
        if (rf.getSearchType().startsWith("before"))
        {
            s += alias + ".warranty_date_epoch < " + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime() + " AND " + alias + ".warranty_date_epoch>0";
        }
        else if (rf.getSearchType().startsWith("after"))
        {
            s += alias + ".warranty_date_epoch > " + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime();
        }
        else if ("more than x days ago".equals(rf.getSearchType()) ||
                "in more than x days".equals(rf.getSearchType()))
        {
            int days = 0;
            try
            {
                days = Integer.parseInt(rf.getComputerCriteriaValue());
            }
            catch (Exception d)
            {
            }
            s += alias + ".warranty_date_epoch > " + (DateUtils.now() - (days * 86400000L)) + " AND " + alias + ".warranty_date_epoch > " + DateUtils.now();
        }
        else if ("less than x days ago".equals(rf.getSearchType()) ||
                "in less than x days".equals(rf.getSearchType()))
        {
            int days = 0;
            try
            {
                days = Integer.parseInt(rf.getComputerCriteriaValue());
            }
            catch (Exception d)
            {
            }
            s += alias + ".warranty_date_epoch < " + (DateUtils.now() + (days * 86400000L)) + " AND " + alias + ".warranty_date_epoch > " + DateUtils.now();
        }
        return s;
    }

    /**
     * Same scheme as handleWarrantyExpiration, applied to lease_date_epoch.
     */
    private static String handleLeaseExpiration(ReconField rf, String alias)
    {
        String s = "";
        if (rf.getSearchType().startsWith("before"))
        {
            s += alias + ".lease_date_epoch < " + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime() + " AND " + alias + ".lease_date_epoch>0";
        }
        else if (rf.getSearchType().startsWith("after"))
        {
            s += alias + ".lease_date_epoch > " + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime();
        }
        else if ("more than x days ago".equals(rf.getSearchType()) ||
                "in more than x days".equals(rf.getSearchType()))
        {
            int days = 0;
            try
            {
                days = Integer.parseInt(rf.getComputerCriteriaValue());
            }
            catch (Exception d)
            {
            }
            s += alias + ".lease_date_epoch > " + (DateUtils.now() - (days * 86400000L)) + " AND " + alias + ".lease_date_epoch > " + DateUtils.now();
        }
        else if ("less than x days ago".equals(rf.getSearchType()) ||
                "in less than x days".equals(rf.getSearchType()))
        {
            int days = 0;
            try
            {
                days = Integer.parseInt(rf.getComputerCriteriaValue());
            }
            catch (Exception d)
            {
            }
            s += alias + ".lease_date_epoch < " + (DateUtils.now() + (days * 86400000L)) + " AND " + alias + ".lease_date_epoch > " + DateUtils.now();
        }
        return s;
    }



    //**************************************************************************
    //Factored-out code to group criteria by type
    //**************************************************************************

    static List<ReconField> getDenormalizedCriteria(List<ReconField> criteria)
    {
        // Collects criteria in a fixed category order (Mobile Devices, Mobile Device Details,
        // Network, Security, Location, Purchasing), so their order across categories is not kept.
        // The result then goes through AdvancedSearchUtils.andFirst.
        List<ReconField> newCriteria = new ArrayList<>();
        newCriteria.addAll(getCriteriaForCategory(criteria, "Mobile Devices"));
        newCriteria.addAll(getCriteriaForCategory(criteria, "Mobile Device Details"));
        newCriteria.addAll(getCriteriaForCategory(criteria, "Network"));
        newCriteria.addAll(getCriteriaForCategory(criteria, "Security"));
        newCriteria.addAll(getCriteriaForCategory(criteria, "Location"));
        newCriteria.addAll(getCriteriaForCategory(criteria, "Purchasing"));

        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    /**
     * Returns the leading run of denormalized criteria, stopping at the first other row. Example:
     * [denormalized, denormalized, Apps, denormalized] gives the first two.
     */
    static List<ReconField> getNextDenormalizedCriteria(List<ReconField> criteria)
    {
        List<ReconField> newCriteria = new ArrayList<>();

        for (int i = 0; i < criteria.size(); i++)
        {
            ReconField rf = criteria.get(i);
            if (isDenormalizedCriteria(rf))
            {
                newCriteria.add(rf);
            }
            else
            {
                break;
            }
        }

        return newCriteria;
    }

    /**
     * The same six categories that getDenormalizedCriteria gathers, compared case-sensitively.
     */
    static boolean isDenormalizedCriteria(ReconField rf)
    {
        return "Mobile Devices".equals(rf.getCategory())
                || "Mobile Device Details".equals(rf.getCategory())
                || "Location".equals(rf.getCategory())
                || "Network".equals(rf.getCategory())
                || "Purchasing".equals(rf.getCategory())
                || "Security".equals(rf.getCategory());
    }

    /**
     * Keeps criteria in the "Mobile Device Group" category, in order, before
     * AdvancedSearchUtils.andFirst. The other get…Criteria methods do the same for their own
     * category.
     */
    static List<ReconField> getGroupsCriteria(List<ReconField> criteria)
    {
        List<ReconField> newCriteria = new ArrayList<>();
        if (!criteria.isEmpty())
        {
            for (ReconField rf : criteria)
            {
                if ("Mobile Device Group".equals(rf.getCategory()))
                {
                    newCriteria.add(rf);
                }
            }
        }

        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    static List<ReconField> getAppsCriteria(List<ReconField> criteria)
    {
        List<ReconField> newCriteria = new ArrayList<>();
        newCriteria.addAll(getCriteriaForCategory(criteria, "Apps"));
        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    static List<ReconField> getCertificatesCriteria(List<ReconField> criteria)
    {
        List<ReconField> newCriteria = new ArrayList<>();
        newCriteria.addAll(getCriteriaForCategory(criteria, "Certificates"));
        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    static List<ReconField> getConfigurationProfilesCriteria(List<ReconField> criteria)
    {
        List<ReconField> newCriteria = new ArrayList<>();
        newCriteria.addAll(getCriteriaForCategory(criteria, "Configuration Profiles"));
        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    static List<ReconField> getProvisioningProfilesCriteria(List<ReconField> criteria)
    {
        List<ReconField> newCriteria = new ArrayList<>();
        newCriteria.addAll(getCriteriaForCategory(criteria, "Provisioning Profiles"));
        return AdvancedSearchUtils.andFirst(newCriteria);
    }

    /**
     * Exact, case-sensitive category match that keeps the input order.
     */
    static List<ReconField> getCriteriaForCategory(List<ReconField> criteria, String category)
    {
        List<ReconField> list = new ArrayList<>();
        for (ReconField rf : criteria)
        {
            if (category.equals(rf.getCategory()))
            {
                list.add(rf);
            }
        }
        return list;
    }


    /**
     * Checks each criterion named "Mobile Device Group" (any case). A direct reference to newName,
     * compared case-sensitively, fails at once; otherwise a smart group with that name is searched
     * recursively, ignoring case. Returns the first message, or an empty string when no cycle is
     * found. Example: saving A with criterion group B, whose criteria name A, gives "... in terms
     * of itself: A-->B-->A".
     */
    public String checkForCyclesInGroup(String newName, List<ReconField> reconFieldList)
    {
        String s = "";
        for (ReconField rf : reconFieldList)
        {
            if (!"Mobile Device Group".equalsIgnoreCase(rf.getName()))
            {
                continue;
            }

            String groupName = rf.getCriteria();
            if (newName.equals(groupName))
            {
                s = "A mobile device group cannot be defined in terms of itself";
                break;
            }

            MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByName(groupName);
            if (mdg == null || !mdg.isSmart())
            {
                continue;
            }

            String check = checkForCycle(newName, mdg);
            if (StringUtils.isNotBlank(check))
            {
                s += "A mobile device group cannot be indirectly defined in terms of itself: " + newName + "-->" + check;
                break;
            }
        }
        return s;
    }

    /**
     * Treats every criterion's value as a possible group name, with no check on the criterion
     * name, and reports a smart group whose references lead back to itself. Example: smart group X
     * naming Y, which names X, gives "...: X-->X-->Y-->X".
     */
    public String checkForCyclesInSearch(List<ReconField> reconFieldList)
    {
        String s = "";
        for (ReconField rf : reconFieldList)
        {
            String groupName = rf.getCriteria();

            MobileDeviceGroup cg = MobileDeviceGroupHelper.getMobileDeviceGroupByName(groupName);
            if (cg == null || !cg.isSmart())
            {
                continue;
            }

            String check = checkForCycle(groupName, cg);
            if (StringUtils.isNotBlank(check))
            {
                s += "An advanced mobile device search cannot contain cyclic groups : " + groupName + "-->" + check;
                break;
            }
        }
        return s;
    }


    /**
     * Depth-first walk over the group criteria of cg. Returns the path from cg to a group named
     * newName (ignoring case) as "cg-->...-->newName", or an empty string when none is found. Each
     * level prefixes its own name to the path found below it.
     */
    private String checkForCycle(String newName, MobileDeviceGroup cg)
    {
        String s = "";
        for (ReconField rf : cg.getCriteria())
        {
            if (!"Mobile Device Group".equalsIgnoreCase(rf.getName()))
            {
                continue;
            }

            String groupName = rf.getCriteria();
            if (groupName.equalsIgnoreCase(newName))
            {
                s += cg.getName() + "-->" + newName;
                break;
            }

            MobileDeviceGroup nextGroup = MobileDeviceGroupHelper.getMobileDeviceGroupByName(groupName);
            if (nextGroup == null || !cg.isSmart())
            {
                continue;
            }

            String check = checkForCycle(newName, nextGroup);
            if (StringUtils.isNotBlank(check))
            {
                s += cg.getName() + "-->" + check;
                break;
            }
        }
        return s;
    }

    /**
     * Scans the cached list from the last refresh and collects searches that have a criterion with
     * exactly this name and value, compared case-sensitively. The set removes repeats when one
     * search has several such criteria. The local set shadows the static field of the same name.
     */
    public static Set<AdvancedMobileDeviceSearch> getAdvancedMobileDeviceSearchesWithCriteria(String criteriaName, String criteriaValue)
    {
        Set<AdvancedMobileDeviceSearch> searches = new HashSet<AdvancedMobileDeviceSearch>();
        for (AdvancedMobileDeviceSearch acs : getAdvancedMobileDeviceSearches())
        {
            for (ReconField rf : acs.getCriteria())
            {
                if (rf.getName().equals(criteriaName) && rf.getCriteria().equals(criteriaValue))
                {
                    searches.add(acs);
                }
            }
        }
        return searches;
    }

}
