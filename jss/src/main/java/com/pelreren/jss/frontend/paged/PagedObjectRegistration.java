package com.pelreren.jss.frontend.paged;

import com.pelreren.jss.frontend.DatatableResponse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base for a DataTables paged listing. Subclasses supply their definition through the define
 * methods, which the constructor calls before any subclass field initializers have run.
 */
public abstract class PagedObjectRegistration<T extends DatatableResponse> {
    private static Logger jamfLog = Logger.getLogger(PagedObjectRegistration.class);
    /**
     * Values passed back from defineOrderable(): true means the SQL does the ordering, false means
     * the loaded objects are sorted with getComparator().
     */
    public static boolean ORDERABLE_IN_SQL = true;
    public static boolean ORDERABLE_IN_MEMORY = false;

    String ajaxAction;
    String baseSQL;
    boolean isOrderable;
    Collection<PagedObjectFilter> filters;
    Collection<PagedObjectColumn> columns;

    /* This static PagedObjectRequest object is for ONLY testing the paged objects for
     * validity as part of the static initialization. It is NOT for use in any real
     * business logic.
     */
    private static PagedObjectRequest por;
    static {
        // Parameters just complete enough for the PagedObjectRequest constructor to accept them,
        // so that init() has a request to build SQL with.
        Map<String, String[]> testMap = new HashMap<String, String[]>();
        testMap.put("draw", arrayVal("1"));
        testMap.put("start", arrayVal("0"));
        testMap.put("length", arrayVal("1"));
        testMap.put("id", arrayVal("1"));
        testMap.put("ajaxAction", arrayVal("test"));
        testMap.put("order[0][column]", arrayVal("1"));

        PagedObjectRequest temp = null;
        try {
            temp = new PagedObjectRequest(testMap);
        } catch (PagedObjectRequestException e) {
            // If the test request cannot be built, por stays null and init() passes null to the
            // filter helper.
            temp = null;
        }

        por = temp;
    }

    /**
     * Stores the registration's definition, prepares its SQL, checks the column
     * order bindings for duplicates and registers it with the PagedObjectManager.
     */
    protected void init(String ajaxAction,
                        String baseSQL,
                        Collection<PagedObjectFilter> filters,
                        Collection<PagedObjectColumn> columns,
                        boolean isOrderable){
        this.ajaxAction = ajaxAction;
        this.baseSQL = baseSQL;
        this.filters = filters;
        this.columns = columns;
        this.isOrderable = isOrderable;

        // A blank ajaxAction leaves the fields set, but the object is never registered with the
        // manager.
        if (StringUtils.isBlank(ajaxAction)) {
            jamfLog.error("Cannot register PagedObjectRegistration with blank ajaxAction.");
            return;
        }

        // SQL is only prepared when there are filters. Any failure here aborts registration, so
        // the manager never sees half-prepared SQL.
        if (filters.size() > 0) {
            /* copy base sql into the four SQL queries for datatables. */
            try {
                PagedObjectFilterHelper.addFilteringToSQL(this, false, por);
                PagedObjectFilterHelper.addFilteringToSQL(this, true, por);
                PagedObjectFilterHelper.addCountSQL(por, this);
                PagedObjectFilterHelper.addPagingToSQL(por, this);
            } catch (Exception e) {
                jamfLog.error(e);
                return;
            }
        }

        // Each orderable column needs a distinct order binding, because applyOrdering() matches
        // the request's column index to the first column with that binding.
        Set<Integer> bindings = new HashSet<Integer>();
        for (PagedObjectColumn col : columns) {
            if (!col.isOrderable()) {
                continue;
            }

            if (!bindings.contains(col.getOrderBinding())) {
                bindings.add(col.getOrderBinding());
                continue;
            }

            jamfLog.error("Duplicate bindings in PagedObjectColumns for registration object: "
                    + this.toString()
                    + " binding: "
                    + col.getOrderBinding());

            // The first duplicate stops registration entirely. Columns that are not orderable may
            // share a binding.
            return;
        }

        try {
            // This runs last, so only registrations that passed every check above reach the
            // manager.
            PagedObjectManager.getInstance().registerObject(this);
        } catch (Exception e) {
            jamfLog.error(e);
        }

    }

    public String getAjaxAction() {
        return ajaxAction;
    }

    public String getBaseSQL() {
        return baseSQL;
    }

    public Collection<PagedObjectFilter> getFilters() {
        return filters;
    }

    public Collection<PagedObjectColumn> getColumns() {
        return columns;
    }

    public boolean hasDateFilter() {
        for (PagedObjectFilter f : filters) {
            if (f.isDate()) {
                return true;
            }
        }

        return false;
    }

    public boolean isOrderable() {
        return isOrderable;
    }

    private static String[] arrayVal(String val) {
        String[] arr = {val};
        return arr;
    }


    /**
     * Fetch the fields needed to define the registration
     */
    public PagedObjectRegistration() {
        // The values are fetched from subclass overrides during construction, so those overrides
        // must not rely on the subclass's own instance fields.
        init(defineAjaxAction(),
                defineBaseSQL(),
                defineFilters(),
                defineColumns(),
                defineOrderable());
    }

    public abstract Collection<PagedObjectFilter> defineFilters();
    public abstract Collection<PagedObjectColumn> defineColumns();
    public abstract boolean defineOrderable();
    public abstract String defineAjaxAction();
    public abstract String defineBaseSQL();
    public abstract T getObjectFromResultSet(ResultSet rs) throws SQLException;

    /**
     * Allow the objects in a loaded response to be post processed, for example to add missing information in
     * that cannot be filled in while reading the result set.
     */
    public abstract PostProcessingResponse<T> postProcessing(PagedObjectRequest por, int searchResultsCount);

    /**
     * Allows for the definition of sorting by name so that the user see all the results with sorting
     * before refined by pagination.
     */
    public abstract Comparator<T> getComparator(String columnName);


    /**
     * True if at least one filter has an object filter.
     */
    public boolean hasObjectFilter() {
        for (PagedObjectFilter filter : filters) {
            if (filter.getObjectFilter() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first filter with an object filter, or null if there is none.
     */
    public PagedObjectFilter getFilterWithObjectFilter(){
        for (PagedObjectFilter filter : filters) {
            if (filter.getObjectFilter() != null) {
                return filter;
            }
        }

        return null;
    }
}
