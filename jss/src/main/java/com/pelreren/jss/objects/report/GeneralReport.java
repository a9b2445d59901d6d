/*
 * Report that carries only the shared fields read by the base Report.
 */
package com.pelreren.jss.objects.report;

import java.sql.ResultSet;
import java.sql.SQLException;

public class GeneralReport extends Report
{


    public GeneralReport()
    {

    }

    public GeneralReport(final ResultSet rs) throws SQLException
    {
        super(rs);
    }


}
