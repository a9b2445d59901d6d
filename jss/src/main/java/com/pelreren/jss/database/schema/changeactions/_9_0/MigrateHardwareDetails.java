/*
 * Converts hardware values stored as text with unit suffixes into numeric columns in fixed units
 * (MHz, MB, KB) by running a fixed list of UPDATE statements in order. It reports progress to the
 * server initialization status before each statement. process() stops at the first statement that
 * throws, logs it and returns false; statements already run stay applied. cleanUpStrictIntegers()
 * separately makes three columns numeric, but only where the column exists and is not already
 * integer typed, and it only logs failures.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.Column;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Migration to migrate hardware details based on units from the hardware report import.
 */
public class MigrateHardwareDetails extends DatabaseChangeAction
{
    private static final Logger jamfLog = Logger.getLogger(MigrateHardwareDetails.class);

    @Override
    public boolean process()
    {
        boolean succeeded = true;
        PreparedStatement ps = null;
        InitializeServerThread.updateInitializationStatus("Migrating Units...");
        try
        {
            List<String> updateCommands = new ArrayList<>();

            // Multiplying by 1 makes MySQL read the text as a number. With UPDATE IGNORE, a row
            // whose value cannot be stored gives a warning instead of ending the statement.
            updateCommands.add("UPDATE IGNORE hardware_reports SET processor_speed_mhz=(processor_speed*1)");
            updateCommands.add("UPDATE IGNORE hardware_reports SET total_ram_mb=(total_ram*1)");
            // The KB and MB statements each touch only rows with their suffix, so a value with
            // neither suffix keeps its old cache_size_kb. For example, '3 MB' becomes 3 * 1024 =
            // 3072.
            updateCommands.add("UPDATE IGNORE hardware_reports SET cache_size_kb = (replace(cache_size,'KB','')*1) WHERE cache_size LIKE '%KB%'");
            updateCommands.add("UPDATE IGNORE hardware_reports SET cache_size_kb = (replace(cache_size,'MB','')*1024) WHERE cache_size LIKE '%MB%'");
            // For example, '1.07 GHz' becomes 1070 MHz, and '800 MHz' becomes 800.
            updateCommands.add("UPDATE IGNORE hardware_reports SET bus_speed_mhz= (replace(bus_speed,'MHz','')*1) WHERE bus_speed LIKE '%MHz%'");
            updateCommands.add("UPDATE IGNORE hardware_reports SET bus_speed_mhz= (replace(bus_speed,'GHz','')*1000) WHERE bus_speed LIKE '%GHz%'");

            // Every size is brought to MB. '2048 KB' becomes 2, '2 GB' becomes 2048, and '2 TB'
            // becomes 2 * 1024 * 1024 = 2097152.
            updateCommands.add("UPDATE IGNORE hard_drives SET size_mb= (replace(size,'KB','')/1024) WHERE size LIKE '%KB%'");
            updateCommands.add("UPDATE IGNORE hard_drives SET size_mb= (replace(size,'MB','')*1) WHERE size LIKE '%MB%'");
            updateCommands.add("UPDATE IGNORE hard_drives SET size_mb= (replace(size,'GB','')*1024) WHERE size LIKE '%GB%'");
            updateCommands.add("UPDATE IGNORE hard_drives SET size_mb= (replace(size,'TB','')*1024*1024) WHERE size LIKE '%TB%'");

            // These are the same four conversions as for hard_drives, applied to partition sizes.
            updateCommands.add("UPDATE IGNORE hard_drive_partitions SET size_mb= (replace(size,'KB','')/1024) WHERE size LIKE '%KB%'");
            updateCommands.add("UPDATE IGNORE hard_drive_partitions SET size_mb= (replace(size,'MB','')*1) WHERE size LIKE '%MB%'");
            updateCommands.add("UPDATE IGNORE hard_drive_partitions SET size_mb= (replace(size,'GB','')*1024) WHERE size LIKE '%GB%'");
            updateCommands.add("UPDATE IGNORE hard_drive_partitions SET size_mb= (replace(size,'TB','')*1024*1024) WHERE size LIKE '%TB%'");

            int i = 0;
            for (String updateCommand : updateCommands)
            {
                // i++ hands back the old count, so the first report is 0% and the last is 100 * 13
                // / 14 = 92% for the 14 statements. No report of 100% is made.
                InitializeServerThread.updateInitializationStatus("Migrating Units (" + (100 * i++) / updateCommands.size() + "% Complete)");
                ps = DataSource.prepareStatementForExecute(updateCommand);

                DataSource.execute(ps);
            }
        } catch (Exception e)
        {
            // Statements that ran before the failing one are not rolled back here.
            succeeded = false;
            jamfLog.error("Error migrating hardware details", e);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        return succeeded;
    }

    /**
     * Makes filevault_percent, used and processor_count numeric. Each one is handled only when it
     * still exists with a non-integer type; it returns nothing, so callers cannot tell whether it
     * failed.
     */
    public void cleanUpStrictIntegers()
    {
        PreparedStatement ps = null;
        try
        {

            List<String> updateCommands = new ArrayList<>();

            // Because && short-circuits, getColumnType is never called for a column that is
            // missing.
            if (columnExists("hard_drive_partitions", "filevault_percent") && getColumnType("hard_drive_partitions", "filevault_percent") != Column.INTEGER)
            {
                updateCommands.add("UPDATE IGNORE hard_drive_partitions SET filevault_percent = (filevault_percent*1)");
            }

            if (columnExists("hard_drive_partitions", "used") && getColumnType("hard_drive_partitions", "used") != Column.INTEGER)
            {
                updateCommands.add("UPDATE IGNORE hard_drive_partitions SET used = (used*1)");
            }

            if (columnExists("hardware_reports", "processor_count") && getColumnType("hardware_reports", "processor_count") != Column.INTEGER)
            {
                updateCommands.add("UPDATE IGNORE hardware_reports SET processor_count = (processor_count*1)");
            }

            // When no column qualifies, the list is empty and the loop never runs, so the
            // percentage never divides by size 0.
            int i = 0;
            for (String updateCommand : updateCommands)
            {
                InitializeServerThread.updateInitializationStatus("Cleansing data for upgrade (" + (100 * i++) / updateCommands.size() + "% Complete)");
                ps = DataSource.prepareStatementForExecute(updateCommand);

                DataSource.execute(ps);
            }
        } catch (Exception e)
        {
            jamfLog.error("Error migrating hardware details", e);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
