/*
 * Application report that takes its fields and row mapping from FileSystemObjectReport over
 * ComputerApplication and adds only the type label "Application".
 */
package com.pelreren.jss.objects.report;

import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SoftwareReport extends FileSystemObjectReport<ComputerApplication> {

    public SoftwareReport() {
    }

    public SoftwareReport(ResultSet rs) throws SQLException {
        super(rs);
    }

    public String getType() {
        return "Application";
    }
}
