/*
 * Wraps a map from requested object-type names to the values compared in the object-type SQL
 * condition; an unknown name yields null.
 */
package com.pelreren.jss.frontend.paged;

import java.util.Map;

public class PagedObjectObjectFilter {


    private Map<String, String> filterMap = null;

    public PagedObjectObjectFilter(Map<String, String> filterMap) {
        this.filterMap = filterMap;
    }

    public String getAliasFor(String alias) {
        return filterMap.get(alias);
    }


}
