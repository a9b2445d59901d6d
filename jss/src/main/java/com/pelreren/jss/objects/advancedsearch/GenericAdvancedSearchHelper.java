package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

/**
 * Base helper that turns a list of criteria into SQL over one object type's denormalized table and
 * keeps the static cache of saved searches for all search types.
 */
public abstract class GenericAdvancedSearchHelper<T extends AdvancedSearch> extends AdvancedSearchHelper {
    /**
     * Caps the combined count of usage-ranked and common criteria shown in the first dropdown. The
     * "All Criteria" entry is added after the cap and is not counted.
     */
    protected int MAX_CRITERIA_FOR_DISPLAY = 30;

    public enum SearchType {
        COMPUTER(
                "computer_id",
                "computers_denormalized",
                "smart_computer_group_criteria",
                new String[]{"last_report_id"}
        ),
        MOBILE_DEVICE(
                "mobile_device_id",
                "mobile_devices_denormalized",
                "smart_mobile_device_group_criteria",
                new String[]{"last_report_id"}
        ),
        USER(
                "user_object_id",
                "user_object",
                "smart_user_object_group_criteria",
                new String[]{"last_report_id"}
        ),
        USER_CONTENT(
                "id",
                "vpp_mobile_device_app_license_app",
                "",
                new String[]{"vpp_admin_account_id", "adam_id"}
        ),
        NONE(
                "",
                "",
                "",
                new String[]{}
        );


        private String idColumn;
        private String denormalizedTable;
        private String smartGroupTable;
        private String[] joinIds;

        SearchType(String idColumn, String denormalizedTable, String smartGroupTable, String[] joinIds) {
            this.idColumn = idColumn;
            this.denormalizedTable = denormalizedTable;
            this.smartGroupTable = smartGroupTable;
            this.joinIds = joinIds;
        }

        public String getIdColumn() {
            return idColumn;
        }

        public String getDenormalizedTable() {
            return denormalizedTable;
        }

        public String getSmartGroupTable() {
            return smartGroupTable;
        }

        /**
         * These columns are selected into the "den" derived table next to the ID, so later joins
         * can refer to den.last_report_id or den.vpp_admin_account_id.
         */
        public String[] getJoinIds() {
            return joinIds;
        }

        public AdvancedSearch.AdvancedSearchType getAdvancedSearchType() {
            switch (this) {
                case COMPUTER:
                    return AdvancedSearch.AdvancedSearchType.COMPUTER;
                case MOBILE_DEVICE:
                    return AdvancedSearch.AdvancedSearchType.MOBILE_DEVICE;
                case USER:
                    return AdvancedSearch.AdvancedSearchType.USER;
                case USER_CONTENT:
                    return AdvancedSearch.AdvancedSearchType.USER_CONTENT;
            }
            // NONE, and any constant not listed above, maps to AdvancedSearchType.NONE.
            return AdvancedSearch.AdvancedSearchType.NONE;
        }
    }

    protected final SearchType type;

    // Saved searches, grouped by their search type
    private static Map<AdvancedSearch.AdvancedSearchType, List<AdvancedSearch>> searches = null;

    public GenericAdvancedSearchHelper(T search, SearchType searchType) {
        super(search);

        this.type = searchType;
    }

    /**
     * Holder class so each helper is only built when getInstance first reads it, by the JVM's lazy
     * class initialization.
     */
    private static class AdvancedSearchSingletonHolder {
        public static final AdvancedUserSearchHelper userSearchHelper = new AdvancedUserSearchHelper();
        public static final AdvancedUserContentSearchHelper userContentSearchHelper = new AdvancedUserContentSearchHelper();
    }

    /**
     * Only USER and USER_CONTENT have an instance here; every other type returns null, so callers
     * must check.
     */
    public static GenericAdvancedSearchHelper<? extends AdvancedSearch> getInstance(SearchType type) {
        switch (type) {
            case USER:
                return AdvancedSearchSingletonHolder.userSearchHelper;
            case USER_CONTENT:
                return AdvancedSearchSingletonHolder.userContentSearchHelper;
            default:
                return null;
        }
    }

    /**
     * This retrieves the fields that we wish to initially display as a part of the smart group creation in the first
     * dropdown
     */
    public List<ReconField> getDefaultCriteriaForSmartGroupDisplay() {
        List<ReconField> displayCriteria = new ArrayList<ReconField>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Get the criteria fields that are used most in smart group definitions
            String sql = "SELECT search_field, COUNT(*) AS instances " +
                    "FROM "+type.getSmartGroupTable()+" " +
                    "GROUP BY search_field " +
                    "ORDER BY COUNT(search_field) DESC";
            // The table name comes from the enum and is joined into the SQL text, so it cannot be
            // bound as a parameter.
            ps = DataSource.prepareStatementForExecute(sql);
            rs = DataSource.executeQuery(ps);
            int i = 0;
            // Only fields that resolve and refine no other field count toward the cap. Unknown or
            // refining fields are skipped without using a slot.
            while (rs.next() && i < MAX_CRITERIA_FOR_DISPLAY) {
                String next = rs.getString("search_field");
                ReconField rf = ReconFieldHelper.getField(next, type.getAdvancedSearchType().getReconType());
                // A non-blank getRefines() marks a sub-field, which is left out of the first
                // dropdown.
                if (rf != null && StringUtils.isBlank(rf.getRefines())) {
                    displayCriteria.add(rf);
                    i++;
                }
            }
            DataSource.closeResultSet(ps, rs);

            // Get the common criteria fields used for display
            String[] commonCriteria = getCommonCriteria();
            // i carries on from the usage-ranked loop, so common criteria only fill the slots
            // still free. For example, 28 ranked fields leave room for 2 common ones.
            for (int k = 0; i < MAX_CRITERIA_FOR_DISPLAY && k < commonCriteria.length; k++) {
                ReconField rf = ReconFieldHelper.getField(commonCriteria[k], type.getAdvancedSearchType().getReconType());
                // skip nulls, duplicates and the "Managed" field
                if (rf != null && !displayCriteria.contains(rf) && !"Managed".equals(rf.getName())) {
                    displayCriteria.add(rf);
                    i++;
                }
            }
        } catch (Exception e) {
            // errors are ignored; the criteria collected so far are returned
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Sort the criteria fields and add the All Criteria option
        ReconFieldHelper.sortByName(displayCriteria);
        // Added after sorting so "All Criteria" is always the last entry, even when the query
        // fails and the list is otherwise empty.
        ReconField rf = new ReconField();
        rf.setName("All Criteria");
        rf.setLabel("All Criteria");
        displayCriteria.add(rf);
        return displayCriteria;
    }

    /**
     * Defines an array of the common fields that will be used when constructing the first dropdown of fields in smart group
     * creation. When the user first sees the grid, the field will populate with fields returned by
     * GenericAdvancedSearchHelper.getDefaultCriteriaForSmartGroupDisplay()
     */
    protected abstract String[] getCommonCriteria();

    /** This gets the criteria that will be displayed in smart group creation UI when a user selects "All Criteria" */
    public abstract List<ReconField>getAllCriteriaForSmartGroupDisplay();


    /**
     * This does the same thing as GenericAdvancedSearchHelper.getDefaultCriteriaForSmartGroupDisplay() but uses the saved_search_criteria table
     * in place of the ...smart_groups_criteria table for statistics. This is to say the values returned from this method are
     * the most common criteria fields used to build saved searches.
     * Note that these return the same type of criteria, just that one uses the dynamic smart group statistics table
     * and the other uses the static saved search criteria statistics table
     */
    public List<ReconField> getDefaultCriteriaForSearchDisplay() {
        List<ReconField> displayCriteria = new ArrayList<ReconField>();
        int i = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT = "SELECT search_field, COUNT(*) AS instances " +
                    "FROM saved_search_criteria " +
                    "INNER JOIN saved_searches " +
                    "ON saved_searches.saved_search_id=saved_search_criteria.saved_search_id  " +
                    "AND saved_searches.type=?  " +
                    "GROUP BY search_field " +
                    "ORDER BY COUNT(search_field) DESC";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            // Counts only criteria of saved searches of this helper's type. Unlike the smart group
            // version, this one does not skip the "Managed" field.
            ps.setString(1, type.getAdvancedSearchType().getName());
            rs = DataSource.executeQuery(ps);
            String nextCriteria;

            while (rs.next() && i < MAX_CRITERIA_FOR_DISPLAY) {
                nextCriteria = rs.getString("search_field");
                ReconField rf = ReconFieldHelper.getField(nextCriteria, type.getAdvancedSearchType().getReconType());

                if (rf != null && StringUtils.isBlank(rf.getRefines())) {
                    displayCriteria.add(rf);
                    i++;
                }
            }
            DataSource.closeResultSet(ps, rs);

            // Like the smart group version, this fills the slots left after the ranked query and
            // skips duplicates.
            for (int k = 0; i < MAX_CRITERIA_FOR_DISPLAY && k < getCommonCriteria().length; k++) {
                ReconField rf = ReconFieldHelper.getField(getCommonCriteria()[k], type.getAdvancedSearchType().getReconType());

                if (rf != null && !displayCriteria.contains(rf)) {
                    displayCriteria.add(rf);
                    i++;
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        ReconFieldHelper.sortByName(displayCriteria);
        ReconField rf = new ReconField();
        rf.setName("All Criteria");
        rf.setLabel("All Criteria");
        displayCriteria.add(rf);
        return displayCriteria;
    }

    /** This gets the criteria that will be displayed in the advanced search wizard UI when a user selects "All Criteria" */
    public abstract List<ReconField> getAllCriteriaForSearchDisplay();


    /* This does the work of returning the IDs of the members of the group definition; either a smart group or a search */
    public List<Integer> lookupMemberships(String sqlStatement) {
        // On an error, the IDs read before the failure are returned, or an empty list if none were
        // read. No exception reaches the caller.
        List<Integer> ids = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Date startTime = new Date();

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sqlStatement);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // get all the IDs of the items that match the definition
                ids.add(rs.getInt(type.getIdColumn()));
            }
        } catch (Exception e) {
            jamfLog.error("Error", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Elapsed time and the full ID list are logged at debug level only.
        String secs = DateUtils.getElapsedTime(startTime);
        jamfLog.debug("Advanced Search time: " + ids.size() + " in " + secs);
        jamfLog.debug(type + ": " + ids);
        return ids;
    }

    /** This takes the criteria list and builds the SQL statement used for resolve advanced searches and smart groups */
    public String buildSql(List<ReconField> criteriaInput, Site site, int objectId, boolean isManaged){
        return getGroupedSql(groupReconFields(criteriaInput), site, objectId, isManaged);
    }

    /**
     *
     * @param reconFieldGroups Represents a list of groups, where each group is a list of recon fields
     * @param site site to be used in the query for finding results
     * @param objectId object id to be used in the query for finding results
     * @param isManaged boolean to be used in the query for finding results
     * @return The sql statement needed for grouping the results from the different groupings of recon fields
     */
    private String getGroupedSql(List<List<ReconField>> reconFieldGroups, Site site, int objectId, boolean isManaged){
        StringBuilder sql = new StringBuilder();
        // An empty group list builds the base query with no criteria, which matches every object
        // the site, managed and objectId filters allow.
        List<ReconField> initialGroup = reconFieldGroups.isEmpty() ? new ArrayList<ReconField>() : reconFieldGroups.get(0);
        String initialAlias = "g0";
        sql.append("SELECT DISTINCT ").append(initialAlias).append(".").append(type.getIdColumn());
        // The first group becomes derived table g0. Every later group is INNER JOINed to it on the
        // ID column, so the result is the intersection of all groups.
        sql.append(" FROM (").append(generateSql(initialGroup, site, objectId, isManaged));
        sql.append(") AS ").append(initialAlias);
        for(int i = 1; i < reconFieldGroups.size(); i++){
            try {
                sql.append(" ");
                sql.append(getSubGroupSQL(reconFieldGroups.get(i), i, initialAlias, site, objectId, isManaged));
            }
            catch (SQLException e){
                // An empty later group throws in getSubGroupSQL and is skipped here. It adds no
                // restriction, and only a trailing space is left in the SQL.
                jamfLog.error("Error adding criteria", e);
            }
        }
        return sql.toString();
    }

    /** Build a SQL statement for an individual grouping of recon fields */
    private String generateSql(List<ReconField> criteriaInput, Site site, int objectId, boolean isManaged) {
        // Encode the criteria to handle parentheses and quotes,
        // so that criteria with parentheses and quotes don't crash the advanced search
        List<ReconField> criteria = ReconFieldHelper.encodeReconFields(criteriaInput);

        String base = getDenormalizedSiteAwarePhrase(new ArrayList<ReconField>(), site, objectId, isManaged);
        AdvancedSearchBuilder builder = new AdvancedSearchBuilder(criteria, base);

        try {
            // An empty criteria list leaves the builder with only the base statement, which
            // matches all items.
            if (criteria.isEmpty()) { //No single reconfields should default to all items (In the case of a group's empty set)
                //do nothing more, will return all items with unaltered base statement
            }
            while (builder.hasNext()) {
                // a single criterion is always joined with AND
                if (criteria.size() == 1) {
                    // With one criterion, any stored OR is replaced by AND, so it is appended as a
                    // join and not as a union.
                    builder.peek().setAndOr("AND");
                }
                // Dispatch order matters: non-denormalized fields go to the subclass first.
                // Extension attributes are checked only within denormalized fields.
                if (!isDenormalizedCriteria(builder.peek())) {
                    buildCustomSql(builder);
                } else {
                    if (builder.peek().isExtensionAttribute()) {
                        buildExtensionAttributeSql(builder);
                    } else {
                        buildDenormalized(builder);
                    }
                }
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        }

        return builder.getSql();
    }

    /**
     * This is used to actually parse out non-basic queries. These are queries that do not operate over
     * an EA but are not denormalized criteria sets.
     * @param builder the builder for the current advanced search
     */
    protected abstract void buildCustomSql(AdvancedSearchBuilder builder);

    /**
     * This builds out a denormalized sql criteria set and appends the initial sql statement.
     * @param builder the builder for the current advanced search
     */
    private void buildDenormalized(AdvancedSearchBuilder builder) {
        // The popped field's AND/OR decides union or join for the whole run of denormalized
        // criteria below.
        ReconField field = builder.pop();

        // join the denormalized table on the next index we're going to do
        String join = " INNER JOIN "+type.getDenormalizedTable()+" den%d ON den%d."+type.getIdColumn()+"=den."+type.getIdColumn();
        // The alias den<index> comes from the builder index after the pop, so each run gets its
        // own alias within one generateSql call.
        join = String.format(join, builder.getIndex(), builder.getIndex());
        // The clause covers only the consecutive denormalized criteria from the current index. It
        // stops at the first field that is not denormalized.
        List<ReconField> criteria = getNextDenormalizedCriteria(builder.getCriteria().subList(builder.getIndex(), builder.getCriteria().size()));
        String denormalizedClause = getDenormalizedAliasedClause(criteria, "den" + builder.getIndex());
        if ("OR".equalsIgnoreCase(field.getAndOr())) { // same criteria
            builder.appendUnion(join + denormalizedClause);
        } else { // or a different criteria
            builder.appendDenormalized(join + denormalizedClause);
        }

        // now move to the next criteria
        while (builder.hasNext() && isDenormalizedCriteria(builder.peek())) {
            // Pops the run that was just rendered into one clause, so none of those fields is
            // emitted twice.
            field = builder.pop();
        }
    }

    /**
     * This builds out a denormalized sql statement that is operating on an EA
     * WITHOUT joining the denormalized table. This exists primarily to handle the
     * complex EA matching and should not be directly used to assemble denormalized
     * SQL statements.
     * @param builder a {@link AdvancedSearchBuilder} representing the current advanced search
     */
    private void buildExtensionAttributeSql(AdvancedSearchBuilder builder) {
        // The extension attribute tables are the user object ones for every search type.
        String eaValueTable 	= "user_object_extension_attribute_values";
        String eaTable 			= "user_object_extension_attributes";
        String eaId 			= "user_object_extension_attribute_id";

        ReconField rf 			= builder.pop();
        String op 				= AdvancedSearchUtils.getOperator(rf);
        // Values are matched through the report that den.last_report_id names, so the base query
        // must select last_report_id.
        String join 		= " INNER JOIN " + eaValueTable + " eav%d ON  eav%d.report_id = den.last_report_id AND ";
        join = String.format(join, builder.getIndex(), builder.getIndex());


        //verify that the EA actually exists by its display name
        String verifyEASql =
                " eav%d." + eaId + " IN (SELECT " + eaId +
                        " FROM " + eaTable + " WHERE display_name = '%s')";

        // The field name is the extension attribute's display name. This restricts eav rows to
        // attributes that have that name.
        verifyEASql = String.format(verifyEASql, builder.getIndex(), rf.getName());

        //output formatting for these is going to go in stages...
        String attributesPhrase = "";

        //add the base table values to the main phrase.
        if ("Date".equalsIgnoreCase(rf.getSearchTypeOptionsType())) { // handle dates slightly differently to allow for "more/less than X days ago"
            String dateOp = AdvancedSearchUtils.getDateOperator(rf);
            if (dateOp.startsWith("<")) { // need to include the "IS NOT 0" part
                // "Less than" date operators also require a nonzero epoch, so attributes with no
                // date (stored as 0) do not match.
                attributesPhrase += String.format(" eav%d.date_value_epoch %s AND eav%d.date_value_epoch<>0 AND ", builder.getIndex(), dateOp, builder.getIndex());
            } else {
                attributesPhrase += String.format(" eav%d.date_value_epoch %s AND ", builder.getIndex(), dateOp);
            }

            attributesPhrase += verifyEASql;
        } else if ("String".equalsIgnoreCase(rf.getSearchTypeOptionsType())) {
            // Negative or blank checks cannot be written as a plain join, because users with no
            // value row would drop out. They are turned into NOT IN over users that match the
            // inverted test.
            if ((StringUtils.isEmpty(rf.getCriteria()) && (op.equals("=") || op.equals("LIKE"))) ||
                    (StringUtils.isNotEmpty(rf.getCriteria()) && (op.equals("<>") || op.equals("NOT LIKE")))) {
                /*
				   A nested select is used in order to properly handle users that DO NOT have the matching data.
				   The sub-select finds the users whose EA value matches the inverted criteria,
				   and those users are then excluded with NOT IN.
				 */
                String criterion = rf.getCriteria();

                // Inversions: an empty "is" or "like" becomes "<> ''", which excludes users with
                // any non-blank value. A non-empty "is not" x becomes "= x". A non-empty "not
                // like" x becomes "LIKE %x%".
                if (StringUtils.isEmpty(rf.getCriteria())) { // "is not blank"
                    op = "<>";
                } else if (op.equals("<>")) { // "is not"
                    op = "=";
                } else { // "not like"
                    op = "LIKE";
                    criterion = "%" + EncodingUtils.encodeSqlLikeWildcards(criterion) + "%";
                }

                // The join to user_object alone keeps every user not found by the subquery below,
                // including users with no value for this attribute.
                join = " INNER JOIN user_object uo%d ON den.user_object_id=uo%d.user_object_id AND den.user_object_id NOT IN ";
                join = String.format(join, builder.getIndex(), builder.getIndex());
                String whereClause = "1";

                // The subquery reads user_object with no managed, object or site filter. Those
                // filters come only from the outer den.
                attributesPhrase += String.format("(SELECT DISTINCT den.user_object_id FROM (SELECT DISTINCT " + SearchType.USER.getIdColumn() + ", last_report_id FROM " + "user_object" + " WHERE " + whereClause + ") den " +
                                " INNER JOIN user_object_extension_attribute_values eav%d ON eav%d.report_id=den.last_report_id AND ( eav%d.value_on_client %s '%s' AND "+verifyEASql+" ) )",
                        builder.getIndex(),
                        builder.getIndex(),
                        builder.getIndex(),
                        op,
                        (StringUtils.isEmpty(rf.getCriteria()) ? "" : criterion));
            } else {
                // A non-empty LIKE is wrapped as '%value%' with LIKE wildcards in the value
                // encoded. Every other case compares against the quoted value as it is.
                String match 			= StringUtils.isNotEmpty(rf.getCriteria()) && op.contains("LIKE") ? "'%"+EncodingUtils.encodeSqlLikeWildcards(rf.getCriteria())+"%'" : "'"+rf.getCriteria()+"'";
                // "NOT LIKE" reaches this branch only with empty criteria, where "<> ''" gives "is
                // not blank".
                op = op.equals("NOT LIKE") ? "<>" : op;
                attributesPhrase += String.format(" eav%d.value_on_client %s %s AND ", builder.getIndex(), op, match);

                attributesPhrase += verifyEASql;
            }
        }
        else {
            // For types other than Date and String, the criteria value is placed unquoted, as for
            // a numeric comparison.
            attributesPhrase += String.format(" eav%d.value_on_client %s %s AND ", builder.getIndex(), op, rf.getCriteria());

            attributesPhrase += verifyEASql;
        }

        if("OR".equalsIgnoreCase(rf.getAndOr())) { // same criteria
            builder.appendUnion(join+attributesPhrase);
        } else { // or a different criteria
            builder.appendJoin(join+attributesPhrase);
        }
    }

    /** Generates SQL criteria to link a grouping of criteria to an initial statement */
    protected String getSubGroupSQL(List<ReconField> reconFieldGroup, int index, String initialAlias, Site site, int objectId, boolean isManaged) throws SQLException{
        // An empty group cannot be joined on the ID column, so this throws and getGroupedSql skips
        // the group.
        if (reconFieldGroup.isEmpty()) {
            throw new SQLException("Unable to operate on an empty group.");
        }

        String alias = "g"+index;
        // Each group is joined on equal IDs with g0, so an object must match every group.
        return  "INNER JOIN (" +
                generateSql(reconFieldGroup, site, objectId, isManaged) +
                ") AS " + alias + " on " +
                alias + "." + type.getIdColumn() +
                " = " +
                initialAlias + "." + type.getIdColumn() + "";
    }

    /**
     * Builds the base query over the type's denormalized table, selecting the ID column and the join IDs,
     * optionally restricted to managed objects, to a single object and to a site.
     * @param criteria The list of criteria to be used in the search
     * @param site The site being searched if the search is site-specific
     * @param objectId The ID of a single object to restrict the search to, if greater than 0
     * @param isManaged Whether the search targets only remote-managed objects
     * @return A new SQL statement for the denormalized table.
     */
    protected String getDenormalizedSiteAwarePhrase(List<ReconField> criteria, Site site, int objectId, boolean isManaged) {
        String denormalizedAlias = "den";
        // A managed search also requires last_report_id>-1, which excludes rows with a negative
        // report ID.
        String whereClause = isManaged ? "is_managed=1 AND last_report_id>-1" : "1";
        // objectId 0 or below means no single-object restriction. isMember relies on a positive
        // ID.
        if(objectId > 0) {
            whereClause += " AND "+type.getIdColumn()+"="+objectId;
        }

        String denormalizedString = "SELECT DISTINCT " + type.getIdColumn();
        // Example for USER, managed, objectId 5 and no criteria: SELECT DISTINCT
        // den.user_object_id FROM (SELECT DISTINCT user_object_id, last_report_id FROM user_object
        // WHERE is_managed=1 AND last_report_id>-1 AND user_object_id=5   ) den
        for(String joinId: type.getJoinIds()) {
            denormalizedString += ", " + joinId;
        }
        denormalizedString += " FROM " + type.getDenormalizedTable()
                + " WHERE " + whereClause;

        denormalizedString += getDenormalizedAliasedClause(criteria, denormalizedAlias);

        //wrap the selection under the "den" alias
        denormalizedString = "SELECT DISTINCT den."+type.getIdColumn()+" FROM ("+denormalizedString+") den ";

        // The site filter is applied only when site awareness is on and a site with a positive ID
        // is given. Otherwise every site matches.
        if (SiteHelper.isSiteAware() && site != null && site.getID() > 0) {
            switch(type) {
                case USER: {
                    String join = " INNER JOIN site_objects sit ON "+denormalizedAlias+"."+type.getIdColumn()+"=sit.object_id AND sit.object_type="+ObjectConstants.TYPE_USER+" AND sit.site_id="+site.getID();
                    denormalizedString += join;
                    break;
                }
                case USER_CONTENT: {
                    // User content is scoped to a site through the VPP admin account that owns it,
                    // not through its own ID.
                    String join = " INNER JOIN vpp_admin_accounts vppaasite ON vppaasite.vpp_admin_account_id = den.vpp_admin_account_id";
                    join += " INNER JOIN site_objects sit ON vppaasite.vpp_admin_account_id=sit.object_id AND sit.object_type=252 AND sit.site_id="+site.getID();
                    denormalizedString += join;
                    break;
                }
                default: {
                    denormalizedString += AdvancedSearchUtils.getSiteAwarePhrase("den."+type.getIdColumn(), ObjectConstants.TYPE_USER, site.getID());
                    break;
                }
            }
        }
        return denormalizedString;
    }

    /*
     * Take a list of fields, most likely part of the larger criteria, and
     * split off only the denormalized criteria. Actual denormalized criteria
     * depends on the type of search.
     *
     * @return list of denormalized criteria
     */
    protected List<ReconField> getNextDenormalizedCriteria(List<ReconField> criteria) {
        List<ReconField> newCriteria = new ArrayList<ReconField>();

        // Stops at the first field that is not denormalized, so a list whose first field is not
        // denormalized gives an empty result.
        for (int i=0; i<criteria.size(); i++) {
            ReconField rf = criteria.get(i);
            if (isDenormalizedCriteria(rf)) {
                newCriteria.add(rf);
            } else {
                break;
            }
        }

        return newCriteria;
    }

    protected abstract boolean isDenormalizedCriteria(ReconField rf);

    /**
     * Returns " AND (...)" so it can follow an existing WHERE clause. Null or empty criteria
     * return three spaces, which leave the clause unchanged.
     */
    protected String getDenormalizedAliasedClause(List<ReconField> criteria, String alias) {
        String s = "";

        boolean isFirst = true;
        if (criteria != null && criteria.size() > 0) {
            for (ReconField rf : criteria) {
                // open the clause, or join with the field's AND/OR
                if (isFirst) {
                    isFirst = false;
                    // The first criterion's AND/OR is never used. Every later criterion must have
                    // a non-null AND/OR, which is upper-cased as the connector.
                    s += " AND (";
                } else {
                    s += " "+rf.getAndOr().toUpperCase()+" ";
                }

                // A non-empty subclass clause replaces the generic rendering of this field
                // entirely.
                String special = getDenormalizedClause(rf, alias);
                if (!StringUtils.isEmpty(special)) {
                    s += special;
                    continue;
                }

                // All database fields of one criterion are ORed inside one parenthesis. The
                // trailing " OR  " (5 characters) is cut off after the loop. Example: fields a and
                // b, "is" x gives (den.a='x' OR  den.b='x').
                s += "(";
                for (String field : rf.getDatabaseFields()) {
                    String searchType = rf.getSearchType();
                    s += alias+"." + field;
                    if ("is".equals(searchType)) {
                        s += "=\'" + rf.getUserCriteriaValue() + "\'";
                    } else if ("is not".equals(searchType)) {
                        s += "<>\'" + rf.getUserCriteriaValue() + "\'";
                    } else if ("like".equals(searchType)) {
                        s += " LIKE \'%" + EncodingUtils.encodeSqlLikeWildcards(rf.getUserCriteriaValue()) + "%\'";
                    } else if ("not like".equals(searchType)) {
                        s += " NOT LIKE \'%" + EncodingUtils.encodeSqlLikeWildcards(rf.getUserCriteriaValue()) + "%\'";
                    } else if ("has".equals(searchType)) {
                        s += " LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(rf.getUserCriteriaValue()) + "%'";
                    } else if ("does not have".equals(searchType)) {
                        s += " NOT LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(rf.getUserCriteriaValue()) + "%'";
                    } else if ("more than".equals(searchType)) {
                        s += ">\'" + rf.getUserCriteriaValue() + "\'";
                    } else if ("less than".equals(searchType)) {
                        s += "<\'" + rf.getUserCriteriaValue() + "\'";
                    } else if ("more than x days ago".equals(searchType) || "in more than x days".equals(searchType)) {
                        // A value that does not parse as an integer leaves days at 0, which
                        // compares against the current time.
                        int days = 0;
                        try {
                            days = Integer.parseInt(rf.getUserCriteriaValue());
                        } catch (Exception e) {
                        }
                        if ("in more than x days".equals(searchType)) {
                            // 86400000 is milliseconds per day. For example, 7 days adds 604800000
                            // to the current epoch in milliseconds.
                            s += ">" + (DateUtils.now() + (86400000l * days));
                        } else {
                            // "More than x days ago" means an older timestamp. The >0 term
                            // excludes unset dates stored as 0.
                            s += "<" + (DateUtils.now() - (86400000l * days)) + " AND "+alias+"."+field+">0";
                        }
                    } else if ("less than x days ago".equals(searchType) || "in less than x days".equals(searchType)) {
                        int days = 0;
                        try {
                            days = Integer.parseInt(rf.getUserCriteriaValue());
                        } catch (Exception e) {
                        }
                        if ("in less than x days".equals(searchType)) {
                            s += "<" + (DateUtils.now() + (86400000l * days)) + " AND "+alias+"."+field+">0";
                        } else {
                            s += ">" + (DateUtils.now() - (86400000l * days));
                        }
                    } else if ("before (yyyy-mm-dd)".equals(searchType)) {
                        s += "<" + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime() + " AND "+alias+"."+field+">0";
                    } else if ("after (yyyy-mm-dd)".equals(searchType)) {
                        s += ">" + DateUtils.getStandardDate(EncodingUtils.decodeSql(rf.getCriteria())).getTime();
                    }

                    //add the next conditional
                    s += " OR  ";
                }

                //eliminate last OR
                s = s.substring(0, s.length() - 5);

                s += ")";
            }

            //close off where clause
            s += ")";
        } else {
            // Three spaces and not an empty string, so the base query text stays the same whether
            // or not criteria are present.
            s = "   ";
        }

        return s;
    }

    protected abstract String getDenormalizedClause(ReconField rf, String alias);


    /* Checks to see if a particular object falls within the scope of the criteria */
    public boolean isMember(List<ReconField> criteria, Site site, int objectId, boolean isManaged) {
        String sqlStatement = buildSql(criteria, site, objectId, isManaged);

        List<Integer> records = lookupMemberships(sqlStatement);
        // True when at least one ID matches. With a positive objectId, only that object can match.
        return !records.isEmpty();
    }

    /* Returns a list of members that are within the scope of the supplied criteria */
    public Collection<Integer> getMemberships(List<ReconField> criteria, Site site, int objectId, boolean isManaged) {
        String sqlStatement = buildSql(criteria, site, objectId, isManaged);

        return lookupMemberships(sqlStatement);
    }

    @Override
    public void refresh() {
        super.refresh();

        // Every AdvancedSearchType gets a list, so after a refresh, lookups by type return an
        // empty list and never null.
        Map<AdvancedSearch.AdvancedSearchType, List<AdvancedSearch>> searchesTmp = new HashMap<AdvancedSearch.AdvancedSearchType, List<AdvancedSearch>>();
        for (AdvancedSearch.AdvancedSearchType type : AdvancedSearch.AdvancedSearchType.values()) {
            searchesTmp.put(type, new ArrayList<AdvancedSearch>());
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM saved_searches ORDER BY display_name");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Rows with a type that has no case below (NONE) add a null entry, which the loop
                // further down skips.
                AdvancedSearch.AdvancedSearchType advancedSearchType = AdvancedSearch.AdvancedSearchType.get(rs.getString("type"));
                AdvancedSearch search = null;

                switch(advancedSearchType) {
                    case COMPUTER: {
                        search = new AdvancedComputerSearch(rs);
                        break;
                    }
                    case MOBILE_DEVICE: {
                        search = new AdvancedMobileDeviceSearch(rs);
                        break;
                    }
                    case USER: {
                        search = new AdvancedUserSearch(rs);
                        break;
                    }
                    case USER_CONTENT: {
                        search = new AdvancedUserContentSearch(rs);
                        break;
                    }
                }

                // Rows come ordered by display_name, so each type's list is sorted by name.
                searchesTmp.get(advancedSearchType).add(search);
            }
        } catch (Exception e) {
            jamfLog.error("Error", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Display fields and criteria are loaded after the result set is closed, with one call per
        // search.
        for (AdvancedSearch.AdvancedSearchType type : AdvancedSearch.AdvancedSearchType.values()) {
            for (AdvancedSearch search : searchesTmp.get(type)) {
                if (search != null) {
                    search.setDisplayFields(AdvancedSearchHelper.getDisplayFields(search.getSearchType(), search.getID()));
                    search.setCriteria(AdvancedSearchHelper.getCriteria(search.getSearchType(), search.getID()));
                }
            }
        }

        // Swapped in as one reference after the map is fully built, so readers see either the old
        // map or the complete new one.
        searches = searchesTmp;
    }

    public <G extends AdvancedSearch> boolean nameExists(G search) {
        // Before the first refresh, searches is null. The name comparison is case-sensitive and
        // ignores the search with the same ID.
        for (AdvancedSearch aSearch : searches.get(search.getSearchType())) {
            if (aSearch.getName().equals(search.getName()) && aSearch.getID() != search.getID()) {
                return true;
            }
        }
        return false;
    }

    public List<AdvancedSearch> getSearches2() {
        // Returns the shared cached list for this helper's type, not a copy.
        return searches.get(type.getAdvancedSearchType());
    }

    public static List<AdvancedSearch> getSearches(AdvancedSearch.AdvancedSearchType type) {
        return searches.get(type);
    }

    @Deprecated
    public static List<AdvancedSearch> getSearches() {
        throw new NotImplementedException("deprecated");
    }
}
