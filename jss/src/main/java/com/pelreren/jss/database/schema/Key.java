package com.pelreren.jss.database.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * An index over one or more columns, kept in the order the columns were added.
 */
public class Key {

    /**
     * Keeps insertion order and allows duplicates; nothing here checks a name twice.
     */
    private List<String> columnNames = new ArrayList<>();

    public void addColumnName(String columnName) {
        columnNames.add(columnName);
    }

    public List<String> getColumnNames() {
        // Returns the live list, so changes made through it change this key.
        return columnNames;
    }

    /**
     * The quoted column names for a key clause, for example "`a`,`b`".
     */
    public String getColumnsAsCommaDelimitedString() {
        // An empty key gives an empty string. Names are not escaped, so a backquote in a name ends
        // the quoting.
        StringBuilder columns = new StringBuilder();
        for (String columnName : columnNames) {
            if (columns.length() > 0) {
                columns.append(",");
            }
            columns.append("`").append(columnName).append("`");
        }
        return columns.toString();
    }
}
