package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AdvancedSearch extends CRUDObject {

    /**
     * Shared by every search in the process. It starts at 0 until setBatchSize is called.
     */
    private static int batchSize = 0;
    
    public static enum AdvancedSearchType {
        
        NONE(0, "None", "None"),
        COMPUTER(1, "Computers", "Computers"),
        MOBILE_DEVICE(2, "Mobile Devices", "Mobile Devices"),
        USER(3, "Users", "Users"),
        USER_CONTENT(4, "User Contents", "VPP Contents");

        private final int id;
        private final String name;
        private final String displayName;

        AdvancedSearchType(int id, String name, String displayName) {
            this.id = id;
            this.name = name;
            this.displayName = displayName;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Convert the given string to an <code>AdvancedSearchType</code>. If it
         * is not an existing one, return <code>NONE</code>.
         *
         * @param name The name of an <code>AdvancedSearchType</code>.
         * @return The <code>AdvancedSearchType</code> with that name, if there
         * is one.
         */
        public static AdvancedSearchType get(String name) {
            // Matches on the stored name, not the display name or enum constant. So "VPP Contents"
            // and "USER_CONTENT" both give NONE, and a null name also gives NONE.
            for (AdvancedSearchType type : AdvancedSearchType.values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return NONE;
        }

        /**
         * Every type maps to the recon type of the same name, and anything else maps to NONE.
         */
        public ReconFieldHelper.ReconFieldType getReconType() {
            switch (this) {
                case COMPUTER:
                    return ReconFieldHelper.ReconFieldType.COMPUTER;
                case MOBILE_DEVICE:
                    return ReconFieldHelper.ReconFieldType.MOBILE_DEVICE;
                case USER:
                    return ReconFieldHelper.ReconFieldType.USER;
                case USER_CONTENT:
                    return ReconFieldHelper.ReconFieldType.USER_CONTENT;
                default:
                    return ReconFieldHelper.ReconFieldType.NONE;
            }
        }
    }

    protected int id = -1;
    protected String name = "";
    private AdvancedSearchType advancedSearchType = AdvancedSearchType.NONE;
    private String viewAs = "Standard Web Page";
    private String sortBy1 = "";
    private String sortBy2 = "";
    private String sortBy3 = "";
    private String sqlText = "";
    private List<ReconField> criteria = new ArrayList<>();
    private List<ReconField> displayFields = new ArrayList<>();
    protected Set<Integer> objectIDs = new HashSet<>();

    /**
     * Create an empty AdvancedSearch.
     */
    public AdvancedSearch() {
        init();
    }

    /**
     * Construct from ResultSet.
     */
    public AdvancedSearch(ResultSet rs) throws SQLException {
        // Runs init() first, then replaces the fields with the row values. Null database columns
        // become null strings here rather than the empty defaults.
        this();
        id = rs.getInt("saved_search_id");
        advancedSearchType = AdvancedSearchType.get(rs.getString("type"));
        name = rs.getString("display_name");
        viewAs = rs.getString("view_as");
        sortBy1 = rs.getString("sort_1");
        sortBy2 = rs.getString("sort_2");
        sortBy3 = rs.getString("sort_3");
    }

    /**
     * @return the id
     */
    @Override
    public int getID() {
        return id;
    }

    /**
     * @param id the id to set
     */
    @Override
    public void setID(int id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the advancedSearchType
     */
    public AdvancedSearchType getSearchType() {
        return advancedSearchType;
    }
    
    /**
     * @param advancedSearchType the advancedSearchType to set
     */
    public void setSearchType(AdvancedSearchType advancedSearchType) {
        this.advancedSearchType = advancedSearchType;
    }

    /**
     * @return the sqlText, generated first if it is blank
     */
    public String getSqlText() {

        // The SQL is built lazily and cached. It is rebuilt only after invalidate() clears it, or
        // if the generated text itself is blank.
        if (StringUtils.isBlank(sqlText)) {
            sqlText = generateSqlText();
        }
        return sqlText;
    }

    protected abstract String generateSqlText();


    /**
     * This must be called after changing criteria or fields, because getSqlText otherwise returns
     * the stale cached statement.
     */
    public void invalidate() {
        sqlText = "";
    }

    /**
     * @return the viewAs
     */
    public String getViewAs() {
        return viewAs;
    }

    /**
     * @param viewAs the viewAs to set
     */
    public void setViewAs(String viewAs) {
        this.viewAs = viewAs;
    }

    /**
     * @return the sortBy1
     */
    public String getSortBy1() {
        return sortBy1;
    }

    /**
     * @param sortBy1 the sortBy1 to set
     */
    public void setSortBy1(String sortBy1) {
        this.sortBy1 = sortBy1;
    }

    /**
     * @return the sortBy2
     */
    public String getSortBy2() {
        return sortBy2;
    }

    /**
     * @param sortBy2 the sortBy2 to set
     */
    public void setSortBy2(String sortBy2) {
        this.sortBy2 = sortBy2;
    }

    /**
     * @return the sortBy3
     */
    public String getSortBy3() {
        return sortBy3;
    }

    /**
     * @param sortBy3 the sortBy3 to set
     */
    public void setSortBy3(String sortBy3) {
        this.sortBy3 = sortBy3;
    }

    /**
     * @return the criteria
     */
    public List<ReconField> getCriteria() {
        return criteria;
    }

    /**
     * Set the advanced search criteria, replacing any existing criteria.
     *
     * @param criteria the criteria to set.
     */
    public void setCriteria(List<ReconField> criteria) {
        // This keeps the caller's list rather than a copy, so later changes to that list change
        // this search.
        this.criteria = criteria;
    }

    /**
     * Clear the advanced search criteria.
     */
    public void clearCriteria() {
        criteria.clear();
    }

    /**
     * Add a criterion to the advanced search criteria at its own index.
     *
     * @param reconField the criterion to add.
     */
    public void addCriteria(ReconField reconField) {
        // Inserts at the field's own index, which must be between 0 and the current size. Adding
        // criteria out of index order throws IndexOutOfBoundsException, and an equal index moves
        // later entries back.
        criteria.add(reconField.getIndex(), reconField);
    }

    /**
     * @return the displayFields
     */
    public List<ReconField> getDisplayFields() {
        return displayFields;
    }

    /**
     * Set the advanced search display fields, replacing any existing display
     * fields.
     *
     * @param displayFields the displayFields to set.
     */
    public void setDisplayFields(List<ReconField> displayFields) {
        this.displayFields = displayFields;
    }

    /**
     * Clear the advanced search display fields.
     */
    public void clearDisplayFields() {
        displayFields.clear();
    }

    /**
     * Add a display field to the advanced search display fields.
     *
     * @param reconField The display field to add.
     */
    public void addDisplayField(ReconField reconField) {
        displayFields.add(reconField);
    }

    /**
     * Get the display fields that come from the denormalized mobile device
     * table.
     *
     * @return the matching display fields
     */
    public List<ReconField> getDenormalizedDeviceDisplayFields() {
        List<ReconField> denorms = new ArrayList<>();
        for (ReconField rf : getDisplayFields()) {
            if ("mobile_devices_denormalized".equals(rf.getDatabaseTable())) {
                denorms.add(rf);
            }
        }
        return denorms;
    }

    /**
     * @return the objectIDs
     */
    public Set<Integer> getObjectIDs() {
        return objectIDs;
    }

    /**
     * Set the advanced search object IDs, replacing any existing object IDs.
     *
     * @param objectIDs the objectIDs to set.
     */
    public void setObjectIDs(List<Integer> objectIDs) {
        // Duplicate IDs collapse into one, and order is not kept.
        this.objectIDs = new HashSet<>(objectIDs);
    }
    
    // Does nothing here; subclasses may compute the object IDs from the statement.
    public void setObjectIDs(String sqlStatement) throws MembershipCalculationException {}

    /**
     * Clear the advanced search object IDs.
     */
    public void clearObjectIDs() {
        objectIDs.clear();
    }

    /**
     * Add an object id to the advanced search object IDs.
     *
     * @param objectID the object to add.
     */
    public void addObjectID(Integer objectID) {
        objectIDs.add(objectID);
    }

    public static String getCriteriaDisplay(AdvancedSearch as, boolean html) {
        String separator = " ";
        if (html) {
            // This writes "&nbsp" with no semicolon, exactly as it appears.
            separator = "&nbsp";
        }

        // The display text starts with two separators. The and/or joiner goes only before the
        // second and later criteria. For example, one criterion Name is A gives "  Name is A "
        // with spaces.
        String criteriaText = separator + separator;
        boolean isFirst = true;
        for (ReconField rf : as.getCriteria()) {
            if (isFirst) {
                isFirst = false;
            } else {
                criteriaText += rf.getAndOr() + separator;
            }
            criteriaText += rf.getName() + separator + rf.getSearchType() + separator + rf.getCriteria() + separator;
        }

        return criteriaText;
    }

    public static int getBatchSize() {
        return batchSize;
    }

    public static void setBatchSize(int size) {
        batchSize = size;
    }
}
