/*
 * Fills three denormalized columns in computers_denormalized. Boot-drive free space is derived
 * from the boot partition of each computer's latest report. MDM capability comes from
 * ComputerHelper, one computer at a time. Both are collected into lists and then written as JDBC
 * batches, while management_username is copied with a single correlated UPDATE. Failures in the
 * first two steps are only logged, so only the management_username step decides the return value.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.utils.Pair;
import com.pelreren.jss.utils.SizeUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@VersionChange(version = "9.92", order = VersionActionOrder.AFTER_HELPERS)
public class MigrateComputerInventoryInfo extends DatabaseVersionAction {
    private static final Logger log = Logger.getLogger(MigrateComputerInventoryInfo.class);

    @Override
    public boolean process() {
        // A correlated subquery copies each computer's management_username from computers into its
        // denormalized row.
        String MANAGEMENT_USERNAME_SQL = "UPDATE computers_denormalized  denorm  " +
                "SET denorm.management_username = (SELECT management_username FROM computers  computers WHERE denorm.computer_id=computers.computer_id)";
        // Only boot partitions belonging to a report that some computer lists as its last report
        // are read.
        String SELECT_BOOT_DRIVE_SQL = "SELECT report_id, size_mb, used FROM hard_drive_partitions WHERE partition_type=\'boot\' AND hard_drive_partitions.report_id IN (SELECT last_report_id FROM computers_denormalized)";
        String UPDATE_BOOT_DRIVE_SQL = "UPDATE computers_denormalized SET boot_drive_available_mb=? WHERE last_report_id=?";
        String SELECT_COMPUTER_IDS_SQL = "SELECT computer_id FROM computers_denormalized";
        String UPDATE_MDM_MANAGED_SQL = "UPDATE computers_denormalized SET mdm_capability=? WHERE computer_id=?";

        PreparedStatement ps = null;
        ResultSet rs = null;

        // Migrate boot_drive_available_mb
        List<Pair<Integer, Long>> bootDriveAvailables = new ArrayList<Pair<Integer, Long>>();
        List<Pair<Integer, Boolean>> mdmCapable = new ArrayList<Pair<Integer, Boolean>>();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_BOOT_DRIVE_SQL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int used = rs.getInt("used");
                long size = rs.getLong("size_mb");
                // The free megabytes are computed by SizeUtils from the used and size_mb columns
                // and keyed by report id. That id matches last_report_id in the update below.
                bootDriveAvailables.add(new Pair<Integer, Long>(rs.getInt("report_id"), SizeUtils.inventorySizeUsedToMB(used, size)));
            }

            // The select resources are closed here because ps is reassigned to the update
            // statement on the next line.
            DataSource.closeResultSet(ps, rs);
            ps = DataSource.prepareStatementForExecute(UPDATE_BOOT_DRIVE_SQL);
            for (Pair<Integer, Long> next : bootDriveAvailables) {
                ps.setLong(1, next.getSecond());
                ps.setInt(2, next.getFirst());
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
        } catch (Exception e) {
            log.error("Unable to migrate computer boot drive available.", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }


        // Migrate mdm_capability, using the helper to determine whether each computer is MDM capable.
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_COMPUTER_IDS_SQL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int id = rs.getInt("computer_id");
                // One helper lookup per computer. Any exception it causes, including one from a
                // missing computer, ends the whole MDM step through the catch below.
                ComputerShell shell = ComputerHelper.getComputerByID(id);
                mdmCapable.add(new Pair<Integer, Boolean>(id, shell.isMDMCapable()));
            }

            DataSource.closeResultSet(ps, rs);
            ps = DataSource.prepareStatementForExecute(UPDATE_MDM_MANAGED_SQL);
            for (Pair<Integer, Boolean> next : mdmCapable) {
                ps.setBoolean(1, next.getSecond());
                ps.setInt(2, next.getFirst());
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
        } catch (Exception e) {
            log.error("Unable to migrate mdm availability.", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Migrate management_username
        try {
            // Unlike the two steps above, a failure here returns false.
            ps = DataSource.prepareStatementForExecute(MANAGEMENT_USERNAME_SQL);
            DataSource.execute(ps);
        } catch (Exception e) {
            log.error("Unable to migrate mobile device inventory fields.", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
