/*
 * Stores and loads ClearPasscodeCommand rows in mobile_device_management_commands. For any
 * non-Android type, create and update defer to AbstractCommandHelper. For Android they run their
 * own SQL that also writes the passcode column. read loads by id through the ResultSet
 * constructor, which also reads the passcode.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class ClearPasscodeCommandHelper extends AbstractCommandHelper<ClearPasscodeCommand> {

    private static final Logger jamfLog = Logger.getLogger(ClearPasscodeCommandHelper.class);

    public ClearPasscodeCommandHelper() {
        super(new ClearPasscodeCommand());
    }

    /**
     * Read a ClearPasscodeCommand from the database
     *
     * @param id Id of the ClearPasscodeCommand to load from the database
     *
     * @return ClearPasscodeCommand
     */
    protected ClearPasscodeCommand read(int id) {
        ClearPasscodeCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If more than one row matched, the last one read is kept; no row, or an error,
            // returns null.
            while (rs.next()) {
                object = new ClearPasscodeCommand(rs);
            }
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }

    /**
     * Creates a new ClearPasscodeCommand object in the database. The database id of the command object is
     * automatically set in the referenced object.
     *
     *
     * @param object
     *          The object to create
     *
     * @return true, if successful.
     */
    protected boolean create(ClearPasscodeCommand object) {
        // Only Android commands take the custom insert that carries the passcode; every other type
        // uses the inherited create.
        if (object.getMdmType() != MDMCapableType.Android) {
            return super.create(object);
        }

        PreparedStatement ps = null;

        try {
            String STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands " +
                    "(device_id, " +
                    "command, " +
                    "uuid, " +
                    "date_sent_epoch, " +
                    "command_valid_after_epoch, " +
                    "passcode) " +
                    "VALUES (?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            // The sent time is the moment of insert.
            ps.setLong(4, DateUtils.now());
            // getCommandValidAfter returns now, so the valid-after time is about the same as the
            // sent time; the two separate now calls may differ by a few milliseconds.
            ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
            ps.setString(6, object.getPasscode());
            object.setId(DataSource.executeInsertAndReturnAutoID(ps));
        }
        catch (Exception e) {
            jamfLog.error(e, e);
            // Any caught failure logs and returns false, and no id is set on the object.
            return false;
        }
        finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    /**
     * Updates a ClearPasscodeCommand object in the database
     *
     *
     * @param object
     *          The object to update
     *
     * @return true, if successful.
     */
    protected boolean update(ClearPasscodeCommand object) {
        // Same split as create: non-Android commands use the inherited update.
        if (object.getMdmType() != MDMCapableType.Android) {
            return super.update(object);
        }

        PreparedStatement ps = null;

        try {
            String STATEMENT_UPDATE = "UPDATE mobile_device_management_commands SET " +
                    "device_id=?, " +
                    "command=?, " +
                    "uuid=?, " +
                    "date_sent_epoch=?, " +
                    "command_valid_after_epoch=?, " +
                    "passcode=?" +
                    "WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            // Each update resets date_sent_epoch to the current time.
            ps.setLong(4, DateUtils.now());
            ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
            ps.setString(6, object.getPasscode());


            // Parameter 7 fills the WHERE clause, so the object must already have the id that
            // create assigned.
            ps.setInt(7, object.getID());

            DataSource.execute(ps);
        }
        catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        }
        finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

}
