/*
 * Loads an OS update status command by its ID from the shared MDM command table; all other
 * operations come from AbstractCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class OSUpdateStatusCommandHelper extends AbstractCommandHelper<OSUpdateStatusCommand> {

    private static final Logger jamfLog = Logger.getLogger(OSUpdateStatusCommandHelper.class);

    public OSUpdateStatusCommandHelper() {
        super(new OSUpdateStatusCommand());
    }

    @Override
    protected OSUpdateStatusCommand read(int id) {
        OSUpdateStatusCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The table holds commands of every kind and the query filters only by ID, so whatever
            // row has that ID is built as this type.
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Should more than one row match, the last one wins; if none match, the result stays
            // null.
            while (rs.next()) {
                object = new OSUpdateStatusCommand(rs);
            }
        } catch (Exception e) {
            // Any exception is logged and null is returned; the finally block closes the statement
            // and result set either way.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }
}
