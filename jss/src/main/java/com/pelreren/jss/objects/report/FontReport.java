/*
 * Report of installed fonts that reuses the file-system diff logic with ComputerFont objects and
 * the label "Font".
 */
package com.pelreren.jss.objects.report;

import com.pelreren.jss.objects.filesystem.installed.ComputerFont;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FontReport extends FileSystemObjectReport<ComputerFont>
{
    public FontReport()
    {

    }

    public FontReport(final ResultSet rs) throws SQLException
    {
        super(rs);
    }

    public String getType()
    {
        return "Font";
    }
}
