/*
 * Stores apply-redemption-code commands, replacing the base insert and update so that the app id
 * goes into profile_id, and adds the read that rebuilds a command from its row. Only iPhone
 * targets are accepted by create and update; any other type returns false without touching the
 * database. Delete is inherited unchanged and removes the row by id.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Command Helper for ApplyRedemptionCodeCommand
 */
public class ApplyRedemptionCodeCommandHelper extends AbstractCommandHelper<ApplyRedemptionCodeCommand>
{
    private static final Logger jamfLog = Logger.getLogger(ApplyRedemptionCodeCommandHelper.class);

    public ApplyRedemptionCodeCommandHelper()
    {
        super(new ApplyRedemptionCodeCommand());
    }

    @Override
    protected boolean create(ApplyRedemptionCodeCommand object)
    {
        PreparedStatement ps = null;

        try
        {
            // Unlike the base helper, Android, Computer and User targets are rejected here and
            // produce false.
            if (object.getMdmType() == MDMCapableType.iPhone)
            {
                final String STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands"
                                                + " (device_id, command, uuid, date_sent_epoch, command_valid_after_epoch, profile_id"
                                                + ") VALUES (?, ?, ?, ?, ?, ?)";
                long now = DateUtils.now();
                ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
                ps.setInt(1, object.getDeviceId());
                ps.setString(2, object.getName());
                ps.setString(3, object.getUuid());
                ps.setLong(4, now);
                // Both date_sent_epoch and command_valid_after_epoch get the same now value, so
                // the object's own valid-after time is not stored and the command is valid from
                // the moment it is written.
                ps.setLong(5, now);
                ps.setInt(6, object.getAppId());
                // The generated key replaces the object's id only after the insert succeeds.
                object.setId(DataSource.executeInsertAndReturnAutoID(ps));
            } else
            {
                return false;
            }
        } catch (Exception t)
        {
            // Errors are logged and reported as false. The finally block closes the statement even
            // when it was never prepared because the type check failed.
            jamfLog.error("Error inserting command", t);
            return false;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected ApplyRedemptionCodeCommand read(int id)
    {
        ApplyRedemptionCodeCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            final String STATEMENT_SELECT_BY_ID =
                    "SELECT * FROM" + " mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // The loop keeps the last row it reads, so no matching row leaves the result null. An
            // exception is logged and also yields null, or whatever object was built before it.
            while (rs.next())
            {
                object = new ApplyRedemptionCodeCommand(rs);
            }
        } catch (Exception e)
        {
            jamfLog.error(e, e);
        } finally
        {
            // Closes the result set and the statement together, on success and on failure.
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }

    @Override
    protected boolean update(ApplyRedemptionCodeCommand object)
    {
        PreparedStatement ps = null;

        try
        {
            if (object.getMdmType() == MDMCapableType.iPhone)
            {
                final String STATEMENT_UPDATE = "UPDATE mobile_device_management_commands"
                                                + " SET device_id=?, command=?, uuid=?, date_sent_epoch=?, "
                                                + "command_valid_after_epoch=?, profile_id=?" +
                                                " WHERE mobile_device_management_command_id=?";
                // Update repeats the create timestamps: both date columns are reset to now, and
                // the app id is rewritten into profile_id.
                long now = DateUtils.now();
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setInt(1, object.getDeviceId());
                ps.setString(2, object.getName());
                ps.setString(3, object.getUuid());
                ps.setLong(4, now);
                ps.setLong(5, now);
                ps.setInt(6, object.getAppId());
                // The seventh parameter is the row key, set by create from the generated id.
                ps.setInt(7, object.getID());
                DataSource.execute(ps);
            } else
            {
                return false;
            }
        } catch (Exception t)
        {
            jamfLog.error("Error inserting command", t);
            return false;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
