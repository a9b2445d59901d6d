/*
 * Writes erase commands to the shared commands table and reads them back by ID. create and update
 * pick the device column from the command's type and return false for any other type before
 * touching the database. create also serializes the activation-lock flag into command_attributes
 * and stores the generated key as the command's ID. Both writes put the same current time into the
 * sent and valid-after columns.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandAttributes;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class EraseDeviceCommandHelper extends AbstractCommandHelper<EraseDeviceCommand> {

    private static final Logger jamfLog = Logger.getLogger(EraseDeviceCommandHelper.class);

    /**
     * Constructor
     */
    public EraseDeviceCommandHelper() {
        super(new EraseDeviceCommand());
    }

    protected boolean create(EraseDeviceCommand object) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT;

            // Example: a computer command with device ID 42 writes 42 into computer_id, while the
            // same command built for the mobile type writes it into device_id.
            if (object.getMdmType() == MDMCapableType.Computer) {
                STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands " +
                        "(computer_id, command, uuid, date_sent_epoch, command_valid_after_epoch, " +
                        "passcode, command_attributes) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)";

            } else if (object.getMdmType() == MDMCapableType.iPhone) {
                STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands " +
                        "(device_id, command, uuid, date_sent_epoch, command_valid_after_epoch, " +
                        "passcode, command_attributes) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)";
                
            } else {
                return false;
            }
            
            // Only the activation-lock flag is put into the attributes before they are serialized
            // into the seventh parameter.
            MDMCommandAttributes commandAttributes = new MDMCommandAttributes();
            commandAttributes.setClearActivationLock(object.isClearActivationLock());
            
            // A single clock reading feeds both time columns, so the sent and valid-after times
            // are equal on insert.
            long now = DateUtils.now();
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, now);
            ps.setString(6, object.getPasscode());
            ps.setString(7, commandAttributes.serialize());
            // The generated key becomes the command's ID, which later reads and updates use to
            // find the row.
            object.setId(DataSource.executeInsertAndReturnAutoID(ps));
            
        } catch (Exception t) {
            // Any failure logs and returns false; if the insert itself throws, the ID is not set.
            jamfLog.error("Error inserting command", t);
            return false;

        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    /**
     * Build the command only
     */
    protected EraseDeviceCommand read(int id) {
        EraseDeviceCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Each matching row replaces the previous object, so the last row wins. No match, or a
            // logged failure before any row, returns null.
            while (rs.next()) {
                object = new EraseDeviceCommand(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }

    protected boolean update(EraseDeviceCommand object) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_UPDATE;

            // Same column choice as create; other types return false with no write.
            if (object.getMdmType() == MDMCapableType.Computer) {
                STATEMENT_UPDATE =
                        "UPDATE mobile_device_management_commands SET computer_id=?, command=?, uuid=?, " +
                                "date_sent_epoch=?, command_valid_after_epoch=?, passcode=? WHERE mobile_device_management_command_id=?";

            } else if (object.getMdmType() == MDMCapableType.iPhone) {
                STATEMENT_UPDATE =
                        "UPDATE mobile_device_management_commands SET device_id=?, command=?, uuid=?, " +
                                "date_sent_epoch=?, command_valid_after_epoch=?, passcode=? WHERE mobile_device_management_command_id=?";
            } else {
                return false;
            }

            // Both time columns are reset to the update time, replacing the values stored by
            // create.
            long now = DateUtils.now();
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, now);
            ps.setString(6, object.getPasscode());
            // Binds the command's ID in the WHERE clause, so the command must already carry the ID
            // assigned by create.
            ps.setInt(7, object.getID());
            DataSource.execute(ps);
            
        } catch (Exception t) {
            // Failures are logged and reported as false.
            jamfLog.error("Error inserting command", t);
            return false;
            
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }   
}
