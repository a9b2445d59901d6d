/*
 * Maps a sort-direction string to ascending or descending order and supplies the SQL keyword that
 * constructOrderBy places after ORDER BY.
 */
package com.pelreren.jss.frontend.paged;

public enum OrderedBy {
    Ascending("asc", "asc"),
    Descending("desc", "desc");

    String value;
    String sql;

    OrderedBy(String v, String s) {
        this.value = v;
        this.sql = s;

    }

    /**
     * The match on "asc" or "desc" ignores case; null or any other text falls back to Ascending.
     */
    public static OrderedBy getDirection(String dir) {
        if (Ascending.value.equalsIgnoreCase(dir)) {
            return Ascending;
        } else if (Descending.value.equalsIgnoreCase(dir)) {
            return Descending;
        } else {
            return Ascending;
        }
    }

    public String getSQL() {
        return sql;
    }
}
