/*
 * Report of installed plug-ins that reuses the file-system diff logic with ComputerPlugin objects
 * and the label "Plug-in".
 */
package com.pelreren.jss.objects.report;

import com.pelreren.jss.objects.filesystem.installed.ComputerPlugin;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PluginReport extends FileSystemObjectReport<ComputerPlugin>
{
    public PluginReport()
    {

    }

    public PluginReport(final ResultSet rs) throws SQLException
    {
        super(rs);
    }

    @Override
    public String getType()
    {
        return "Plug-in";
    }
}
