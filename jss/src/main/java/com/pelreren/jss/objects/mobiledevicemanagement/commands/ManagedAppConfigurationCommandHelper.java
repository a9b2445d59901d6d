/*
 * Loads a ManagedAppConfigurationCommand from mobile_device_management_commands by its command id.
 * All other persistence comes from AbstractCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ManagedAppConfigurationCommandHelper extends AbstractCommandHelper<ManagedAppConfigurationCommand> {
    private static final Logger jamfLog = Logger.getLogger(ManagedAppConfigurationCommandHelper.class);

    public ManagedAppConfigurationCommandHelper() {
        super(new ManagedAppConfigurationCommand());
    }

    @Override
    protected ManagedAppConfigurationCommand read(int id) {
        ManagedAppConfigurationCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);
            // Keeps the object built from the last row read; with no matching row the method
            // returns null.
            while (rs.next()) {
                object = new ManagedAppConfigurationCommand(rs);
            }
        } catch (Exception e) {
            // Any exception is logged and null is returned, so a caller cannot tell a missing row
            // from a failed query.
            jamfLog.error(e, e);
        } finally {
            // Closes the statement and the result set on both the normal and the exception path.
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }
}
