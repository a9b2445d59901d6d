/*
 * Persists wallpaper commands in the shared mobile_device_management_commands table. read loads
 * one row by command id into a WallpaperCommand. create inserts a row and writes the generated id
 * back onto the object, and update rewrites every column of an existing row by that id. Each
 * method logs any exception and reports failure through a null or false result instead of
 * throwing.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class WallpaperCommandHelper extends AbstractCommandHelper<WallpaperCommand> {

    private static final Logger jamfLog = Logger.getLogger(WallpaperCommandHelper.class);

    public WallpaperCommandHelper() {
        super(new WallpaperCommand());
    }

    protected WallpaperCommand read(int id) {
        WallpaperCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            // If several rows match, each one overwrites object, so the last one wins; with no
            // match, or after a logged exception, null is returned.
            while (rs.next()) {
                object = new WallpaperCommand(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return object;
    }

    protected boolean create(WallpaperCommand object) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands (" +
                    "device_id, command, uuid, date_sent_epoch, command_valid_after_epoch, profile_id, passcode) VALUES (?, ?, ?, ?, ?, ?, ?)";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            // The sent time is always the current time, not a value taken from the object.
            ps.setLong(4, DateUtils.now());
            ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
            // The icon id goes in the profile_id column and getWhere in the passcode column, the
            // same mapping update uses.
            ps.setInt(6, object.getIconId());
            ps.setString(7, object.getWhere());

            object.setId(DataSource.executeInsertAndReturnAutoID(ps));
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    protected boolean update(WallpaperCommand object) {
        PreparedStatement ps = null;

        try {

            String STATEMENT_UPDATE = "UPDATE mobile_device_management_commands SET " +
                    "device_id=?, command=?, uuid=?, date_sent_epoch=?, command_valid_after_epoch=?, " +
                    "profile_id=?, passcode=? " +
                    "WHERE mobile_device_management_command_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            // Each update also resets date_sent_epoch to the current time.
            ps.setLong(4, DateUtils.now());
            ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
            ps.setInt(6, object.getIconId());
            ps.setString(7, object.getWhere());

            // The eighth parameter selects the row by the object's command id, so the object must
            // already have been created or read.
            ps.setInt(8, object.getID());

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
