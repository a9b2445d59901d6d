/*
 * Adds the read step for available-OS-updates commands. Create, update and delete come from
 * AbstractCommandHelper, which stores only the shared command columns.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Command Helper for AvailableOsUpdatesCommand 
 */
public class AvailableOsUpdatesCommandHelper extends AbstractCommandHelper<AvailableOsUpdatesCommand>
{
    private static final Logger jamfLog = Logger.getLogger(AvailableOsUpdatesCommandHelper.class);

    public AvailableOsUpdatesCommandHelper()
    {
        super(new AvailableOsUpdatesCommand());
    }

    @Override
    protected AvailableOsUpdatesCommand read(int id)
    {
        AvailableOsUpdatesCommand command = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql =
                "SELECT * FROM" + " mobile_device_management_commands WHERE mobile_device_management_command_id=?";

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If several rows match, the last one wins. No match leaves null, and an exception is
            // logged and returns null or whatever was built before it.
            while (rs.next())
            {
                command = new AvailableOsUpdatesCommand(rs);
            }
        } catch (Exception e)
        {
            jamfLog.error("Error selecting command", e);
        } finally
        {
            // Closes the result set and the statement whether the query succeeded or failed.
            DataSource.closeResultSet(ps, rs);
        }
        return command;
    }
}
