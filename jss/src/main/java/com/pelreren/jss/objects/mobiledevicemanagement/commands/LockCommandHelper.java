/*
 * Persists LockCommand objects in the mobile_device_management_commands table. create and update
 * choose a computer_id statement for the Computer type and a device_id statement for iPhone and
 * Android. Both bind the same seven values in the same order, and both return false for any other
 * type or on any exception, which is logged. read loads a row by command id and builds a
 * LockCommand from it. Deletion and the user-taking entry points that LockCommand calls come from
 * AbstractCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class LockCommandHelper extends AbstractCommandHelper<LockCommand>
{
    private static final   Logger jamfLog = Logger.getLogger(LockCommandHelper.class);

    /**
     * The update statements include command_attributes, so changes to the message or phone number
     * through update() are persisted.
     */
    protected final static String STATEMENT_UPDATE =
        "UPDATE mobile_device_management_commands SET " +
        "computer_id=?, command=?, uuid=?, date_sent_epoch=?, command_valid_after_epoch=?, passcode=?, command_attributes=? " +
        "WHERE mobile_device_management_command_id=?";

    /**
     * Has the same column order as STATEMENT_UPDATE except that the device key goes to device_id,
     * so one set of parameter bindings serves both statements.
     */
    protected final static String STATEMENT_UPDATE_IOS =
            "UPDATE mobile_device_management_commands SET " +
                    "device_id=?, command=?, uuid=?, date_sent_epoch=?, command_valid_after_epoch=?, passcode=?, command_attributes=? " +
                    "WHERE mobile_device_management_command_id=?";


    /**
     * Takes seven placeholders, bound in create(): device id, command name, uuid, two timestamps,
     * passcode and serialized attributes.
     */
    protected final static String STATEMENT_INSERT =
            "INSERT INTO mobile_device_management_commands " +
                    "(computer_id, command, uuid, date_sent_epoch, command_valid_after_epoch, passcode, command_attributes) " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?)";

    protected final static String STATEMENT_INSERT_IOS =
            "INSERT INTO mobile_device_management_commands " +
                    "(device_id, command, uuid, date_sent_epoch, command_valid_after_epoch, passcode, command_attributes) " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?)";

    private final static String STATEMENT_SELECT_BY_ID =
        "SELECT * FROM mobile_device_management_commands " +
        "WHERE mobile_device_management_command_id=?";

    public LockCommandHelper(){
        // The template passed to the base class is built with the no-argument constructor, so it
        // carries no type, passcode or id.
        super(new LockCommand());
    }

    //region Create
    @Override
    protected boolean create(LockCommand object)
    {
        PreparedStatement ps = null;
        try {
            // This local shadows the class field of the same name and holds one of the two insert
            // statements.
            String STATEMENT_UPDATE;
            // A type other than Computer, iPhone or Android returns false before any statement is
            // prepared; finally still runs, with ps still null.
            if (object.getMdmType() == MDMCapableType.Computer)
                STATEMENT_UPDATE = STATEMENT_INSERT;
            else if (object.getMdmType() == MDMCapableType.iPhone ||
                    object.getMdmType() == MDMCapableType.Android)
                STATEMENT_UPDATE = STATEMENT_INSERT_IOS;
            else
                return false;

            // One timestamp feeds both date_sent_epoch and command_valid_after_epoch, so the two
            // columns match exactly; for example, now = 1000 writes 1000 to both.
            long now = DateUtils.now();
            // Prepared for generated keys so the new row id can be read back after the insert.
            ps = DataSource.prepareStatementForAutoID(STATEMENT_UPDATE);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, now);
            ps.setString(6, object.getPasscode() );
            ps.setString(7, object.getCommandAttributesSerialized());

            int newID = DataSource.executeInsertAndReturnAutoID(ps);
            // The generated key becomes the command's id, which later read and update calls use to
            // find the row.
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
    protected LockCommand read(int id)
    {
        LockCommand  object  = null;
        PreparedStatement ps = null;
        ResultSet rs         = null;
        try
        {
            final String STATEMENT_SELECT_BY_ID = LockCommandHelper.STATEMENT_SELECT_BY_ID;
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);
            // The select is by command id, so one row is expected; with no match, object stays
            // null and null is returned.
            while (rs.next())
            {
                object = new LockCommand(rs);
            }
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown, so a failed query also yields null.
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
    protected boolean update(LockCommand object)
    {
        PreparedStatement ps = null;
        try {
            // This local shadows the class field, which is why the constants below are qualified
            // with the class name.
            String STATEMENT_UPDATE;
            // Computer, iPhone and Android can be updated, matching the types create() accepts.
            if (object.getMdmType() == MDMCapableType.Computer)
                STATEMENT_UPDATE = LockCommandHelper.STATEMENT_UPDATE;
            else if (object.getMdmType() == MDMCapableType.iPhone ||
                    object.getMdmType() == MDMCapableType.Android)
                STATEMENT_UPDATE = LockCommandHelper.STATEMENT_UPDATE_IOS;
            else
                return false;

            // Both timestamps are reset to the current time on every update rather than kept from
            // creation.
            long now = DateUtils.now();
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, now);
            ps.setString(6, object.getPasscode());
            ps.setString(7, object.getCommandAttributesSerialized());

            // where
            ps.setInt(8, object.getID());

            // The result of execute is not examined here, so true means only that no exception was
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
