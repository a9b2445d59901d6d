/*
 * Loads lost-mode commands by ID from the shared commands table. It passes a blank command to
 * AbstractCommandHelper and overrides only the ID lookup.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class EnableLostModeCommandHelper extends AbstractCommandHelper<EnableLostModeCommand> {

    private static final Logger jamfLog = Logger.getLogger(EnableLostModeCommandHelper.class);

    /**
     * Constructor
     */
    public EnableLostModeCommandHelper() {
        super(new EnableLostModeCommand());
    }

    /**
     * Build the command only
     */
    protected EnableLostModeCommand read(int id) {
        EnableLostModeCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Each matching row replaces the previously built object, so the last row wins; with
            // no match the result stays null.
            while (rs.next()) {
                object = new EnableLostModeCommand(rs);
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown, and the method still returns object, which is
            // null unless a row was already built.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }
}
