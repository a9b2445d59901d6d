/*
 * Table variant for SQLite that writes a CREATE TABLE statement from the table's columns and
 * rebuilds the column list by parsing the CREATE text that sqlite_master stores for the table.
 * getCreateStatement reads the columns already held by the table, while lookupExistingTableSchema
 * adds ColumnSQLite entries through addColumn. The index, alter, drop and status overrides do no
 * work: the index builders return null and the non-drop alter step reports true.
 */
package com.pelreren.jss.database.schema;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class TableSQLite extends Table
{
    private static Logger jamfLog = Logger.getLogger(TableSQLite.class);

    @Override
    public String getCreateStatement()
    {
        StringBuffer create = new StringBuffer();
        // The table name is quoted in backticks, and each column definition goes on its own line
        // ending in a comma.
        create.append("CREATE TABLE `" + getName() + "` (");

        for (Column c : getColumns())
        {
            create.append("\n  " + c.getCreateStatement() + ",");
        }
        // Drops the comma after the last column, so columns a and b give "CREATE TABLE `t` (\n
        // a,\n  b\n)" with each column's own create text in place of a and b.
        create.deleteCharAt(create.length() - 1);
        create.append("\n");
        create.append(")");
        return create.toString();
    }

    @Override
    public void lookupExistingTableSchema()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String sqlString = "SELECT * FROM sqlite_master WHERE name=?";
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            ps.setString(1, getName());
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                // Column 5 of a sqlite_master row is its sql column, the CREATE statement as
                // stored.
                String tableDefinition = rs.getString(5);
                // Keeps only the text between the first "(" and the last ")".
                tableDefinition = tableDefinition.substring(tableDefinition.indexOf("(") + 1);
                tableDefinition = tableDefinition.substring(0, tableDefinition.lastIndexOf(")"));
                // Each comma starts a new column entry, so the text between the parentheses is
                // read as one definition per comma-separated piece.
                String[] columns = tableDefinition.trim().split(",");
                for (String column : columns)
                {
                    // The first word is the column name with backticks removed, and the second
                    // word is its type; for example "`id` INTEGER PRIMARY KEY" gives the name id
                    // and the type INTEGER.
                    String[] fields = column.trim().split(" ");
                    Column c = new ColumnSQLite();
                    c.setName(fields[0].replaceAll("`", ""));
                    c.setType(fields[1]);
                    // Any definition containing PRIMARY KEY counts as auto-increment, and any
                    // containing KEY, PRIMARY KEY included, counts as indexed.
                    c.setAutoIncrement(column.contains("PRIMARY KEY"));
                    c.setIndex(column.contains("KEY"));

                    if(column.contains("DEFAULT"))
                    {
                        // Takes everything after the 7 letters of DEFAULT, trims it and removes
                        // single quotes, so "DEFAULT 'abc'" gives abc.
                        c.setDefaultValue(column.substring(column.indexOf("DEFAULT") + 7).trim().replaceAll("'", ""));
                    }
                    addColumn(c);
                }


            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            // A failure is logged, and any columns added before it stay in the table.
            jamfLog.error("Describe: " + e.toString());
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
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
