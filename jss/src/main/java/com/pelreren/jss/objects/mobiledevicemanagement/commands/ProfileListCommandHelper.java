/*
 * Loads a profile list command by its ID from the shared MDM command table; creating, updating and
 * deleting come from AbstractCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ProfileListCommandHelper extends AbstractCommandHelper<ProfileListCommand> {

    private static final Logger jamfLog = Logger.getLogger(ProfileListCommandHelper.class);

    public ProfileListCommandHelper() {
        super(new ProfileListCommand());
    }

    @Override
    protected ProfileListCommand read(int id) {
        ProfileListCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The query filters by ID alone, so a row of any command kind with that ID is built as
            // a ProfileListCommand.
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If several rows match, the last one wins; if none match, null is returned.
            while (rs.next()) {
                object = new ProfileListCommand(rs);
            }
        } catch (Exception e) {
            // Exceptions are logged, not thrown, and the caller gets null; the finally block
            // releases the statement and result set in every case.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }
}
