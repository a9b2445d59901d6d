package com.pelreren.jss.database.schema;

import org.apache.log4j.Logger;

public class ColumnSQLServer extends Column {
    /** This classes based logger */
    private static Logger jamfLog = Logger.getLogger(ColumnSQLServer.class);

    /**
     * Gets the column's creation statement that will be used to add new columns.
     *
     * @return string with create options
     */
    @Override
    public String getCreateStatement() {
        jamfLog.warn("Not implemented");
        // Callers get null here rather than a statement.
        return null;
    }// end getCreateStatement

    /**
     * Sets the type for this column.
     *
     * @param typeName the type name
     */
    @Override
    public void setType(String typeName) {
        jamfLog.warn("Not implemented");
    }// end setType method

    /**
     * Determines if the column needs to be altered.
     *
     * @param specColumn
     * @param existingColumn
     * @return true if needs to be created or altered
     */
    @Override
    public boolean needsToBeAltered(Column specColumn, Column existingColumn) {
        jamfLog.warn("Not implemented");
        // Always false, so no SQL Server column is ever reported as needing an alter.
        return false;
    }// end needsToBeAltered

    @Override
    public String getAlterColumnStatement() {
        return null;
    }

    @Override
    public boolean isTypeAlwaysAllowNull() {
        return false;
    }

}
