/*
 * Table variant for SQL Server whose overrides build no SQL: the create and index statement
 * builders return null, the lookups and drop step do nothing, the non-drop alter step reports
 * true, and 4-byte UTF-8 support is reported as false.
 */
package com.pelreren.jss.database.schema;

public class TableSQLServer extends Table
{
    public TableSQLServer()
    {
        super();
    }

    @Override
    public String getCreateStatement()
    {
        return null;
    }

    @Override
    public void lookupExistingTableSchema()
    {
    }

    @Override
    public String getCreateIndexStatement(Column c)
    {
        return null;
    }

    @Override
    public String getDropIndexStatement(Column c)
    {
        return null;
    }

    @Override
    public boolean alterTablePerformNonDropAlters()
    {
        return true;
    }

    @Override
    public void alterTablePerformDrops()
    {
    }

    @Override
    public void lookupStatus()
    {
    }

    @Override
    public boolean isUTF84ByteCapable()
    {
        return false;
    }


}
