/*
 * Persists ManagedSettingCommand rows in mobile_device_management_commands for the iPhone type
 * only; create and update return false for any other type before touching the database. Both write
 * the device id, command name, uuid and two timestamps into the device_id-based columns, with no
 * passcode or attributes. read rebuilds a command from a row found by its id. Exceptions in all
 * three methods are logged and turned into false or null.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ManagedSettingCommandHelper extends AbstractCommandHelper<ManagedSettingCommand>
{
    private static final Logger jamfLog = Logger.getLogger(ManagedSettingCommandHelper.class);


    public ManagedSettingCommandHelper()
    {
        super(new ManagedSettingCommand());
    }

    //region Create

    @Override
    protected boolean create(ManagedSettingCommand object)
    {
        PreparedStatement ps = null;
        try
        {
            // The check sits inside try, so the early return still runs finally, with ps still
            // null.
            if (object.getMdmType()!= MDMCapableType.iPhone) return false;
            // Takes five placeholders, bound below in exactly this order.
            String STATEMENT_INSERT =
                    "INSERT INTO mobile_device_management_commands " +
                    "(device_id, command, uuid, date_sent_epoch, command_valid_after_epoch) " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?)";
            // The same value is used for both the sent time and the valid-after time.
            long now = DateUtils.now();
            // Requests generated keys so the new id can be stored on the object.
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, now);

            int newID = DataSource.executeInsertAndReturnAutoID(ps);
            // Later update and read calls find the row through this id.
            object.setId(newID);
        }
        catch (Exception t)
        {
            jamfLog.error("Error inserting command", t);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    // endregion

    // region Read

    @Override
    protected ManagedSettingCommand read(int id)
    {
        ManagedSettingCommand object  = null;
        PreparedStatement ps = null;
        ResultSet rs         = null;
        try
        {
            String STATEMENT_SELECT_BY_ID =
                    "SELECT * FROM mobile_device_management_commands " +
                    "WHERE mobile_device_management_command_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);
            // The lookup is by command id; if several rows came back the last one would win, and
            // no row gives null.
            while (rs.next())
            {
                object = new ManagedSettingCommand(rs);
            }
        }
        catch (Exception e)
        {
            // The error is logged and swallowed, and the result is null.
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }

    // endregion

    //region Update
    @Override
    protected boolean update(ManagedSettingCommand object)
    {
        PreparedStatement ps = null;
        try {
            // Non-iPhone commands are refused here just as in create.
            if (object.getMdmType() != MDMCapableType.iPhone) return false;

            String STATEMENT_UPDATE =
                    "UPDATE mobile_device_management_commands SET " +
                    "device_id=?, command=?, uuid=?, date_sent_epoch=?, command_valid_after_epoch=? " +
                    "WHERE mobile_device_management_command_id=?";


            // An update overwrites both timestamps with the current time.
            long now = DateUtils.now();
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, now);

            // where
            ps.setInt(6, object.getID());

            // The result of execute is not examined, so true means only that no exception was
            // thrown.
            DataSource.execute(ps);

        }
        catch (Exception t)
        {
            jamfLog.error("Error inserting command", t);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }
    //endregion
}
