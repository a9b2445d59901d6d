/*
 * Stores MDM command rows in the mobile_device_management_commands table for any AbstractCommand
 * subtype. create inserts a row and writes the generated key back onto the object, update rewrites
 * the row found by that key, and delete removes it. The column that receives the target id depends
 * on the command's MDM type, so getMdmType must be set before create or update. Each method
 * prepares its own statement, logs any exception, returns success as a boolean and closes the
 * statement in its finally block. Subclasses override create and update when a command needs extra
 * columns.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstract helper for mobile device management commands.
 */
public abstract class AbstractCommandHelper<T extends AbstractCommand> extends CRUDHelper<T>
{
    private static final Logger jamfLog = Logger.getLogger(AbstractCommandHelper.class);

    public AbstractCommandHelper(T object)
    {
        super(object);
    }


    @Override
    protected boolean create(T object)
    {
        PreparedStatement ps = null;
        try
        {
            String STATEMENT_INSERT;
            // The type picks the column for getDeviceId(): Computer writes computer_id, iPhone and
            // Android write device_id, and User writes computer_user_pushtoken_id. Any other type,
            // including iPhoneUser or a null type, returns false before any database work.
            if (object.getMdmType() == MDMCapableType.Computer)
            {
                STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands" + " (computer_id, command, " +
                                   "uuid, date_sent_epoch, command_valid_after_epoch" + ") VALUES (?, ?, " +
                                   "?, ?, ?)";

            } else if (object.getMdmType() == MDMCapableType.iPhone || object.getMdmType() == MDMCapableType.Android)
            {
                STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands" + " (device_id, command, uuid, " +
                                   "date_sent_epoch, command_valid_after_epoch" + ") VALUES (?, ?, ?, ?, " +
                                   "?)";
            } else if (object.getMdmType() == MDMCapableType.User)
            {
                STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands" + " (computer_user_pushtoken_id" +
                                   ", command, uuid, date_sent_epoch, command_valid_after_epoch" + ") VALUES " +
                                   "(?, ?, ?, ?, ?)";
            } else
            {
                return false;
            }

            // date_sent_epoch takes DateUtils.now() at insert time, not the object's getDateSent
            // value.
            long now = DateUtils.now();

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            // The valid-after calendar is stored as epoch milliseconds. A command whose
            // valid-after was never set carries the calendar created when the object was built, so
            // it is valid from that moment.
            ps.setLong(5, object.getCommandValidAfter()
                                .getTimeInMillis());
            // The statement was prepared to return the generated key, so the id moves from -1 to
            // the new row id only when the insert succeeds; if it throws, the id is left
            // unchanged.
            object.setId(DataSource.executeInsertAndReturnAutoID(ps));
        } catch (Exception e)
        {
            // Any failure, such as an SQL error or a null command making getName throw, is logged
            // and turned into false, so callers never see the exception.
            jamfLog.error(e, e);
            return false;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected boolean update(T object)
    {
        PreparedStatement ps = null;

        try
        {
            String STATEMENT_UPDATE;
            // As in create, Android shares the device_id column with iPhone.
            if (object.getMdmType() == MDMCapableType.Computer)
            {
                STATEMENT_UPDATE = "UPDATE mobile_device_management_commands" + " SET computer_id=?, command=?," + " " +
                                   "uuid=?," + " date_sent_epoch=?, command_valid_after_epoch=?" + " WHERE " +
                                   "mobile_device_management_command_id=?";
            } else if (object.getMdmType() == MDMCapableType.iPhone || object.getMdmType() == MDMCapableType.Android)
            {
                STATEMENT_UPDATE =
                        "UPDATE mobile_device_management_commands" + " SET device_id=?, command=?," + " uuid=?," +
                        " date_sent_epoch=?, command_valid_after_epoch=?" + " WHERE " +
                        "mobile_device_management_command_id=?";
            } else if (object.getMdmType() == MDMCapableType.User)
            {
                STATEMENT_UPDATE =
                        "UPDATE mobile_device_management_commands" + " SET computer_user_pushtoken_id=?, " +
                        "command=?," + " uuid=?," + " date_sent_epoch=?, command_valid_after_epoch=?" + " WHERE " +
                        "mobile_device_management_command_id=?";
            } else
            {
                return false;
            }

            // Update also resets date_sent_epoch to the current time, so each update marks the
            // command as sent again, and it rewrites the other columns from the object.
            long now = DateUtils.now();

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, object.getCommandValidAfter()
                                .getTimeInMillis());
            // The sixth parameter is the row key, taken from the same id field that create fills
            // in.
            ps.setInt(6, object.getID());
            DataSource.execute(ps);
        } catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected boolean delete(T object)
    {
        PreparedStatement ps = null;
        try
        {
            // Delete ignores the MDM type and matches on id alone. It therefore also removes rows
            // whose type create would reject, as long as the id is known.
            final String STATEMENT_DELETE =
                    "DELETE FROM" + " mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        } catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        } finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return null;
    }
}
