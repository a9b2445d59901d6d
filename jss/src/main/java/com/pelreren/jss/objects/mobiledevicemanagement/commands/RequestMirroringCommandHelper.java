/*
 * Loads a request mirroring command by its ID from the shared MDM command table; the other
 * operations are inherited from AbstractCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class RequestMirroringCommandHelper extends AbstractCommandHelper<RequestMirroringCommand> {

    private static final Logger jamfLog = Logger.getLogger(RequestMirroringCommandHelper.class);

    public RequestMirroringCommandHelper() {
        super(new RequestMirroringCommand());
    }

    @Override
    protected RequestMirroringCommand read(int id) {
        RequestMirroringCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The filter is on ID alone, so a row of any command kind with that ID is built as a
            // RequestMirroringCommand.
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If several rows match, the last one wins; if no rows match, the method returns null.
            while (rs.next()) {
                object = new RequestMirroringCommand(rs);
            }
        } catch (Exception e) {
            // Exceptions are logged rather than rethrown, leaving null as the result; the finally
            // block closes the statement and result set on every path.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }
}
