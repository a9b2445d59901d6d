package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Helper that loads ScheduleOSUpdateScanCommand rows; its other CRUD steps come from
 * AbstractCommandHelper.
 */
public class ScheduleOSUpdateScanCommandHelper extends AbstractCommandHelper<ScheduleOSUpdateScanCommand> {
    private final static Logger jamfLog = Logger.getLogger(ScheduleOSUpdateScanCommandHelper.class);

    public ScheduleOSUpdateScanCommandHelper() {
        // The blank command handed to the base class is only a template. It is not the object
        // being saved.
        super(new ScheduleOSUpdateScanCommand());
    }

    /**
     * Loads the command with the given id from the mobile_device_management_commands table.
     *
     * @param id The id of the command to load.
     * @return The command, or null if none was found or the query failed.
     */
    @Override
    protected ScheduleOSUpdateScanCommand read(int id) {
        ScheduleOSUpdateScanCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // prepare statement
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // If more than one row matched, the last one would win. A missing id leaves object
            // null.
            while (rs.next()) {
                object = new ScheduleOSUpdateScanCommand(rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            // Runs on both paths so the statement and result set are always released.
            DataSource.closeResultSet(ps, rs);
        }

        return object;
    }

}
