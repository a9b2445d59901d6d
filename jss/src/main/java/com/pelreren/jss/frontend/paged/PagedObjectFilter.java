/*
 * Describes one searchable column of a paged query and derives from it the SQL pieces the filter
 * helper needs. The constructor strips any table prefix to build an alias that starts with an
 * underscore, then appends that alias to the given transform expression. Date filters instead
 * build their expression for each request from its time and date formats. The outer WHERE searches
 * the alias whenever a transform or date expression stands in for the raw column.
 */
package com.pelreren.jss.frontend.paged;

import com.pelreren.jss.utils.DateUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PagedObjectFilter {
    String sourceColumn = "";
    String transformString = "";
    String filteredName = "";
    boolean isDate = false;
    PagedObjectObjectFilter objectFilterMap = null;

    public PagedObjectFilter(String sourceColumn, String transformString, boolean isDate) {
        this.sourceColumn = sourceColumn;
        this.filteredName = getFilteredNameFromSource(sourceColumn); // Source column name prefixed with _
        this.isDate = isDate;
        // Must follow the filteredName assignment, since the alias is appended to the transform
        // here.
        this.transformString = modifyTransformString(transformString, filteredName);
    }

    public PagedObjectFilter(String sourceColumn, String transformString, boolean isDate, Map<String, String> objectFilterMap) {
        this(sourceColumn, transformString, isDate);
        this.objectFilterMap = new PagedObjectObjectFilter(objectFilterMap);
    }

    public boolean needsTransform() {
        return !(StringUtils.isBlank(transformString));
    }

    public String getTransformString() {
        return transformString;
    }

    public String getFilteredName() {
        return filteredName;
    }

    public String getWhereSourceColumn() {
        // With a dot, the second segment is returned: "a.name" gives "name", and "a.b.c" gives
        // "b".
        if (this.sourceColumn.matches(".*\\..*")) {
            return this.sourceColumn.split("\\.")[1];
        } else {
            return this.sourceColumn;
        }

    }

    public boolean isDate() {
        return isDate;
    }

    private String modifyTransformString(String in, String filteredName) {
        // A null transform stays null, so needsTransform reports false and no expression is
        // inserted.
        if (in == null) {
            return in;
        } else {
            return in + " AS " + filteredName;
        }
    }

    private String getFilteredNameFromSource(String sourceColumn) {
        if (sourceColumn.matches(".*\\..*")) {
            String[] parts = sourceColumn.split("\\.");
            return "_" + parts[1];
        } else {
            return "_" + sourceColumn;
        }
    }

    public String getDateTransform(PagedObjectRequest por) {
        long t = por.getRequestTime();
        DateUtils.DateFormats df = por.getDateFormats();
        return DateUtils.DateFormats.getSQLDateFormat(t, df, sourceColumn) + " AS " + filteredName;
    }

    public PagedObjectObjectFilter getObjectFilter() {
        return objectFilterMap;
    }

}
