/*
 * Detaches stored InstalledApplicationList MDM commands by setting both profile_id and
 * computer_profile_id to -1 on every row whose command column matches that command's name. A
 * failed update is logged, and the method still returns true.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Detaches existing InstalledApplicationList commands from any profile.
 */
@VersionChange(version = "9.7")
public class UnassociatedApplicationListCommandsFromApp extends DatabaseVersionAction
{
    @Override
    public boolean process()
    {
        Logger jamfLog = Logger.getLogger(UnassociatedApplicationListCommandsFromApp.class);

        String sql = "UPDATE mobile_device_management_commands SET profile_id = -1, computer_profile_id = -1 WHERE command=?";
        // The statement is prepared outside the try, so a failure during preparation is not caught
        // here and the finally block does not run for it.
        PreparedStatement ps = DataSource.prepareStatementForExecute(sql);

        try
        {
            // The command name is bound as a parameter, so rows match only on the exact string
            // that getCommandName returns.
            ps.setString(1, MDMCommand.InstalledApplicationList.getCommandName());
            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("Error updating InstalledApplicationList commands", e);

            // report success even when the update fails
            return true;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;

    }

}
