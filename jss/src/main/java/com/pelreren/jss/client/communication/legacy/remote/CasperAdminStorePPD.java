/*
 * Stores new PPD contents for a printer: process updates the printers row whose printer_id matches
 * the printerID parameter with the bytes of printerContents.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.database.DataSource;

import java.io.OutputStream;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CasperAdminStorePPD extends Action {

    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        boolean result = false;
        // Without printerID nothing is done and false is returned; a non-numeric value throws out
        // of process.
        if (request.getParameter("printerID") != null) {

            int printerId = Integer.parseInt(request.getParameter("printerID"));
            PreparedStatement statement = null;
            try {
                // Write the new PPD Contents into the database
                String sqlString = "UPDATE printers SET contents=? WHERE printer_id=? ";
                statement = DataSource.prepareStatementForExecute(sqlString);
                // getBytes uses the platform default charset; a missing printerContents throws
                // here and is recorded like any database error.
                statement.setBytes(1, request.getParameter("printerContents").getBytes());
                statement.setInt(2, printerId);
                statement.execute();
            } catch (Exception e) {
                // Failures show up only in the session's lastError, not in the return value, and
                // true is still returned.
                session.setAttribute("lastError", "Entering PPD: " + e.toString());
            } finally {
                DataSource.closeStatement(statement);
            }
            return true;
        }
        return result;
    }

    public boolean success(HttpServletRequest request, OutputStream out) {
        return true;
    }

    public boolean failWhale(HttpServletRequest request, OutputStream out) {
        return true;
    }
}
