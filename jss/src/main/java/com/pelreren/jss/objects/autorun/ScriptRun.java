/*
 * Carries one script run's eight free-form parameters and its priority, built from explicit values
 * or from a database row; after construction only the priority can change, since the id and
 * parameters have no setters.
 */
package com.pelreren.jss.objects.autorun;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The parameters and priority with which imaging runs one script, as stored in
 * autorun_script_values. The id is the script's id.
 */
public class ScriptRun
{
    /**
     * -1 marks a run with no script id; row-built runs take script_id instead, which JDBC reads as
     * 0 when it is SQL NULL.
     */
    private int id = -1;
    /**
     * These defaults hold only for the no-argument constructor; the full constructor stores
     * whatever it gets, including null, and the row constructor stores null for SQL NULL columns.
     */
    private String parameter1 = "";
    private String parameter2 = "";
    private String parameter3 = "";
    private String parameter4 = "";
    private String parameter5 = "";
    private String parameter6 = "";
    private String parameter7 = "";
    private String parameter8 = "";
    private String priority = "";

    public ScriptRun()
    {
    }

    /**
     * Values are stored as given, with no trimming or checks; all nine text arguments are Strings,
     * so a swapped pair still compiles.
     */
    public ScriptRun(int id, String parameter1, String parameter2, String parameter3, String parameter4,
                     String parameter5, String parameter6, String parameter7, String parameter8, String priority)
    {
        this.id = id;
        this.parameter1 = parameter1;
        this.parameter2 = parameter2;
        this.parameter3 = parameter3;
        this.parameter4 = parameter4;
        this.parameter5 = parameter5;
        this.parameter6 = parameter6;
        this.parameter7 = parameter7;
        this.parameter8 = parameter8;
        this.priority = priority;
    }

    public ScriptRun(ResultSet rs) throws SQLException
    {
        // Delegates to the full constructor so the column-to-field mapping is in one place; the id
        // comes from the script_id column.
        this(rs.getInt("script_id"), rs.getString("parameter1"), rs.getString("parameter2"), rs.getString("parameter3"),
                rs.getString("parameter4"), rs.getString("parameter5"), rs.getString("parameter6"), rs.getString("parameter7"),
                rs.getString("parameter8"), rs.getString("priority"));
    }

    public int getId()
    {
        return id;
    }

    public String getParameter1()
    {
        return parameter1;
    }

    public String getParameter2()
    {
        return parameter2;
    }

    public String getParameter3()
    {
        return parameter3;
    }

    public String getParameter4()
    {
        return parameter4;
    }

    public String getParameter5()
    {
        return parameter5;
    }

    public String getParameter6()
    {
        return parameter6;
    }

    public String getParameter7()
    {
        return parameter7;
    }

    public String getParameter8()
    {
        return parameter8;
    }

    public String getPriority()
    {
        return priority;
    }

    /**
     * The only mutator, so a loaded run can be reprioritised while its parameters stay fixed.
     */
    public void setPriority(String priority)
    {
        this.priority = priority;
    }
}
