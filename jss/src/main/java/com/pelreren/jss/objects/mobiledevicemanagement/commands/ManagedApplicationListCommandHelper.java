/*
 * Reads a ManagedApplicationListCommand back from mobile_device_management_commands by command id.
 * Creation, update and deletion use the code in AbstractCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ManagedApplicationListCommandHelper extends AbstractCommandHelper<ManagedApplicationListCommand>
{
    private static final Logger jamfLog = Logger.getLogger(ManagedApplicationListCommandHelper.class);

    public ManagedApplicationListCommandHelper() {
        // The template instance is made with the no-argument constructor.
        super(new ManagedApplicationListCommand());
    }

    @Override
    protected ManagedApplicationListCommand read(int id)
    {
        ManagedApplicationListCommand object  = null;
        PreparedStatement ps = null;
        ResultSet rs         = null;
        try
        {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);
            // If several rows came back, the last one would win; with none, null is returned.
            while (rs.next())
            {
                object = new ManagedApplicationListCommand(rs);
            }
        }
        catch (Exception e)
        {
            // Errors are logged, not thrown, and the method then returns null.
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }
}
