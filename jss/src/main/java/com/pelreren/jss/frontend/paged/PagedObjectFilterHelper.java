/*
 * Builds the SQL text for paged, searchable table queries from a registration's base SELECT, its
 * filters and columns, and the request. The base query becomes a derived table. Filter transforms
 * are spliced into its select list, an optional object-type condition wraps it again, and the
 * outer query adds LIKE clauses, ordering and LIMIT placeholders. Placeholders come in this order:
 * any in the base SQL, one per filter for the search text, then offset and limit, which is the
 * order the manager binds them.
 */
package com.pelreren.jss.frontend.paged;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PagedObjectFilterHelper {
    /**
     * Seven, the length of "select ", used to cut that prefix so transforms can be inserted before
     * the original column list.
     */
    private static final int selectInsertPosition = "select ".length();
    private static final String asTableName = "r";
    private static final String asTableName2 = "o";

    /**
     * The derived table is aliased r, or o under the object-type condition, and the WHERE and
     * ORDER BY fragments are substituted after it.
     */
    private static final String stringCountWrapper = "SELECT COUNT(*) as c FROM (%s) as " + asTableName +" WHERE (%s) %s";
    private static final String stringSelectWrapper = "SELECT * FROM (%s) as " + asTableName +" WHERE (%s) %s LIMIT ?, ?";
    private static final String stringObjectWrapper = "SELECT * FROM (%s) as " + asTableName2 + " WHERE (%s)";
    private static final String stringOrderWrapper = "ORDER BY %s %s";
    private static final String simpleCount = "SELECT COUNT(*) as c FROM (%s) as "+asTableName;
    private static final String simplePaging = "%s %s LIMIT ?, ?";

    public static String addFilteringToSQL(PagedObjectRegistration<?> registration, boolean isCount, PagedObjectRequest por) throws PagedObjectFilterException {
        String inputSQL = registration.getBaseSQL();
        if (StringUtils.isBlank(inputSQL)) {
            throw new PagedObjectFilterException("Cannot have inputSQL as blank.");
        }
        // The whole base SQL, literals included, is lowercased before the prefix checks and all
        // later splicing.
        inputSQL = inputSQL.toLowerCase();
        if (!inputSQL.startsWith("select ")) {
            throw new PagedObjectFilterException("InputSQL must start with SELECT.");
        } else if (inputSQL.startsWith("select *")) {
            throw new PagedObjectFilterException("InputSQL must not start with SELECT *, wildcard is disallowed at this location");
        }
        Collection<PagedObjectFilter> filters = registration.getFilters();
        Collection<PagedObjectColumn> columns = registration.getColumns();

        if (filters.isEmpty()) {
            throw new PagedObjectFilterException("Filters must not be empty.  If you need no filtering, use a different SQL construction method.");
        }

        // An object-type filter in the request needs a registration filter that carries an alias
        // map; otherwise building stops here.
        if (por.hasObjectTypeFilter() && !registration.hasObjectFilter()) {
            throw new PagedObjectFilterException("PagedObjectRequest contains a object filter, but the registration does not.  Cannot process!");
        }

        boolean useObjectFilter = por.hasObjectTypeFilter();
        String convertedInnerSQL = addTransformsToInnerSelect(inputSQL, filters, por);

        if (useObjectFilter) {
            // The object-type condition wraps the transformed inner query, so it can test the
            // alias column the transforms produced.
            convertedInnerSQL = constructObjectFilter(convertedInnerSQL, registration.getFilterWithObjectFilter(), por);
        }
        String constructedWhere = constructFilterWhere(filters);
        String orderByStmt = constructOrderBy(por, columns, registration.isOrderable());
        String outSql = "";
        if (isCount) {
            outSql = String.format(stringCountWrapper, convertedInnerSQL, constructedWhere, orderByStmt);
            outSql += " LIMIT 1000";
        } else {
            outSql = String.format(stringSelectWrapper, convertedInnerSQL, constructedWhere, orderByStmt);
        }
        return outSql;
    }

    /**
     * Looks up the requested type in the filter's alias map and compares the filter's alias column
     * with the result; an unknown type throws. The value goes into the SQL as a quoted literal,
     * not a placeholder, so no parameter is added. Example: alias "_type" and mapped value "x"
     * give "_type = 'x'".
     */
    protected static String constructObjectFilter(String convertedInnerSQL, PagedObjectFilter filter, PagedObjectRequest por) throws PagedObjectFilterException {
        String requestedObjectType = por.getObjectType();
        String actualObjectType = filter.getObjectFilter().getAliasFor(requestedObjectType);
        if (actualObjectType == null) {
            throw new PagedObjectFilterException("Unable to filter request to object described by: " + requestedObjectType + " no such object type found.");
        }
        String whereClause = String.format("%s = '%s'", filter.getFilteredName(), actualObjectType);
        return String.format(stringObjectWrapper, convertedInnerSQL, whereClause);

    }

    /**
     * Returns "ORDER BY <column> <direction>" for the first column whose binding equals the
     * requested column index and that is orderable. Returns an empty string when ordering is off
     * or nothing matches.
     */
    protected static String constructOrderBy(PagedObjectRequest por, Collection<PagedObjectColumn> columns, boolean isOrderable) {
        if (isOrderable) {
            for (PagedObjectColumn col : columns) {
                if (col.orderBinding == por.getOrderedColumn() && col.isOrderable()) {
                    return String.format(stringOrderWrapper, col.getSouceColumn(), por.getOrderedDirectionSQL());
                }
            }
        }
        return "";
    }

    /**
     * Collects, in filter order, a date expression for each date filter and the transform string
     * for others that have one. Example: a date filter on "a.created" and base "select a.id from t
     * a" give "select <date expr> AS _created, a.id from t a". With nothing to insert, the input
     * is returned unchanged.
     */
    protected static String addTransformsToInnerSelect(String inputSQL, Collection<PagedObjectFilter> filters, PagedObjectRequest por) {
        List<String> inserts = new ArrayList<String>();
        for (PagedObjectFilter pof : filters) {
            if (pof.isDate()) {
                inserts.add(pof.getDateTransform(por));
            } else if (pof.needsTransform()) {
                inserts.add(pof.getTransformString());
            }
        }
        if (!inserts.isEmpty()) {
            String insertString = StringUtils.join(inserts, ",");
            return "select " + insertString + ", " + inputSQL.substring(selectInsertPosition);
        }
        return inputSQL;
    }

    /**
     * One LIKE placeholder per filter, joined with OR, so a row matches if any column matches the
     * single search value. Example: a plain "a.name" and a date "a.created" give "name LIKE ? OR
     * _created LIKE ?".
     */
    protected static String constructFilterWhere(Collection<PagedObjectFilter> filters) {
        List<String> clauses = new ArrayList<String>();
        for (PagedObjectFilter pof : filters) {
            if (pof.needsTransform() || pof.isDate()) {
                // Only needed if you need to transform the input from the Query or it's a date
                clauses.add(pof.getFilteredName() + " LIKE ?");
            } else {
                clauses.add(pof.getWhereSourceColumn() + " LIKE ?");
            }
        }
        return StringUtils.join(clauses, " OR ");
    }

    /**
     * The base query, with the object-type condition if requested, is capped at 1001 rows inside
     * the COUNT(*) wrapper, so the count never exceeds 1001.
     */
    public static String addCountSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {

        boolean useObjectFilter = por.hasObjectTypeFilter();
        String baseSQL = registration.getBaseSQL();

        if (useObjectFilter) {
            // You apply the filter to the results of the inner sql, but the inner sql is derrived from the transforms
            // applied at this layer, so you need the outer select to contain these transforms.
            String convertedInnerSQL = addTransformsToInnerSelect(baseSQL, Arrays.asList(registration.getFilterWithObjectFilter()), por);
            baseSQL = constructObjectFilter(convertedInnerSQL, registration.getFilterWithObjectFilter(), por);
        }
        return String.format(simpleCount, baseSQL + " LIMIT 0, 1001");
    }

    /**
     * Appends the optional ORDER BY and the offset and limit placeholders directly to the base
     * query.
     */
    public static String addPagingToSQL(PagedObjectRequest por, PagedObjectRegistration<?> registration) throws PagedObjectFilterException {

        boolean useObjectFilter = por.hasObjectTypeFilter();
        String baseSQL = registration.getBaseSQL();

        if (useObjectFilter) {
            // You apply the filter to the results of the inner sql, but the inner sql is derrived from the transforms
            // applied at this layer, so you need the outer select to contain these transforms.
            String convertedInnerSQL = addTransformsToInnerSelect(baseSQL, Arrays.asList(registration.getFilterWithObjectFilter()), por);
            baseSQL = constructObjectFilter(convertedInnerSQL, registration.getFilterWithObjectFilter(), por);
        }
        return String.format(simplePaging, baseSQL, constructOrderBy(por, registration.getColumns(), registration.isOrderable()));
    }

}
