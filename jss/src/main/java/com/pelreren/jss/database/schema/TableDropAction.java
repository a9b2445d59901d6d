/*
 * Abstract hook that decides whether it applies to a table and processes it.
 */
package com.pelreren.jss.database.schema;

public abstract class TableDropAction {

    public abstract boolean respondsToTable(Table table);

    public abstract boolean process();
}
