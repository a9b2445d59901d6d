/*
 * Finds serial numbers that appear on more than one row of device_enrollment_program_devices. For
 * each such serial, it deletes all but one of those rows, along with the mobile and computer
 * prestage assignments that point at the deleted rows. The row kept is the last one when ordered
 * by device_assigned_date_epoch. process() drives these steps and turns any exception into a
 * logged false.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks for duplicate DEP devices and removes them
 */
@VersionChange(version = "9.94")
public class CleanDuplicateDepDevices extends DatabaseVersionAction {

    private static final Logger jamfLog = Logger.getLogger(CleanDuplicateDepDevices.class);

    @Override
    public boolean process() {
        boolean success = true;
        try {
            List<String> dups = getSerialsWithDups();
            for (String s : dups) {
                cleanDuplicates(s);
            }
        } catch (Exception e) {
            jamfLog.error("Error cleaning up duplicate DEP devices", e);
            success = false;
        }

        return success;
    }

    private List<String> getSerialsWithDups() throws SQLException {
        List<String> serials = new ArrayList<>();
        // GROUP BY with HAVING COUNT(*) > 1 returns each duplicated serial once, however many
        // copies it has.
        String sql = "SELECT serial_number FROM device_enrollment_program_devices GROUP BY serial_number HAVING COUNT(*) > 1";
        PreparedStatement ps = null;
        ResultSet rs = null;
        ps = DataSource.prepareStatementForExecuteQuery(sql);
        rs = DataSource.executeQuery(ps);
        while (rs.next()) {
            serials.add(rs.getString("serial_number"));
        }

        return serials;
    }

    private void cleanDuplicates(String serial) throws SQLException {
        // Ascending order by assignment date puts the most recently assigned row last.
        String sql = "SELECT * FROM device_enrollment_program_devices WHERE serial_number = ? ORDER BY device_assigned_date_epoch";
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<Integer> ids = new ArrayList<>();
        ps = DataSource.prepareStatementForExecuteQuery(sql);
        ps.setString(1, serial);
        rs = DataSource.executeQuery(ps);
        while (rs.next()) {
            ids.add(rs.getInt("device_enrollment_program_device_id"));
        }

        // The loop stops one short of the end so the last, latest-assigned id survives. For three
        // rows with ids 7, 4 and 9 in date order, 7 and 4 are removed and 9 is kept.
        for (int i = 0; i < ids.size() - 1; i++) {
            int id = ids.get(i);
            deleteDuplicate(id);
            // Assignment rows are removed by the same id, so none is left pointing at a deleted
            // device row.
            deleteMobileDevicePrestageAssignment(id);
            deleteComputerPrestageAssignment(id);
        }


    }

    /**
     * Removes one device row by its primary id, and the two methods below follow the same pattern
     * for the prestage assignment tables.
     */
    private void deleteDuplicate(int id) throws SQLException {
        String sql = "DELETE FROM device_enrollment_program_devices WHERE device_enrollment_program_device_id = ?";
        PreparedStatement ps = DataSource.prepareStatementForExecute(sql);
        ps.setInt(1, id);
        DataSource.execute(ps);
    }

    private void deleteMobileDevicePrestageAssignment(int id) throws SQLException {
        String sql = "DELETE FROM mobile_device_prestage_device_assignments WHERE device_enrollment_program_device_id = ?";
        PreparedStatement ps = DataSource.prepareStatementForExecute(sql);
        ps.setInt(1, id);
        DataSource.execute(ps);
    }

    private void deleteComputerPrestageAssignment(int id) throws SQLException {
        String sql = "DELETE FROM computer_dep_prestage_device_assignments WHERE device_enrollment_program_device_id = ?";
        PreparedStatement ps = DataSource.prepareStatementForExecute(sql);
        ps.setInt(1, id);
        DataSource.execute(ps);
    }

}
