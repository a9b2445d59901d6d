package com.pelreren.jss.objects.computer;
import com.pelreren.eventnotifications.events.ComputerAdded;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDrive;
import com.pelreren.jss.objects.computer.harddrive.HardDriveHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartitionHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.filesystem.FileSystemObject;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.Selector;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

public class ComputerHelper extends CRUDHelper<Computer>
{
    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);
    private static final int APP_USAGE_LARGE_DATA_THRESHOLD_DEFAULT = 5000;

    public static boolean UPGRADE_TO_90_DISABLE_FULL_LOOKUPS = false;

    @SuppressWarnings("unchecked")
    public ComputerHelper()
    {
        super(new Computer());
        // This writes a static field from the constructor, so the threshold is read from settings
        // each time a helper is built and shared by every instance.
        appUsageLargeDataThreshold = Knobs.getIntegerValue(SettingsKeys.APP_USAGE_LARGE_DATA_THRESHOLD, APP_USAGE_LARGE_DATA_THRESHOLD_DEFAULT);
    }

    private static Map<String, String> modelNamesByCode = null;
    private static int appUsageLargeDataThreshold = 5000; //To Be overridden by SettingsKeys.APP_USAGE_LARGE_DATA_THRESHOLD

    @Override
    protected boolean create(Computer computer)
    {
        boolean success = false;
        PreparedStatement ps = null;

        try
        {
            // Create
            String STATEMENT_INSERT = "INSERT INTO computers (initial_entry_date_epoch) VALUES (?)";
            // The generated id must be set on the computer before anything else, because every
            // later insert and update keys on it.
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            ps.setLong(1, DateUtils.now());
            computer.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // Create PurchasingInformation
            STATEMENT_INSERT = "INSERT INTO purchasing_information (computer_id) VALUES (?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            // Save Location Information
            LocationInformationHelper.enterLocation(computer.getLocationInformation(), computer);
            // Clearing the change flag stops the update call below from entering this location a
            // second time.
            computer.getLocationInformation().forceChangeOff();

            // Update.
            success = update(computer);


            // Event notification
            if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.ComputerAdded))
                JAMFEventNotificationCenter.getInstance().eventOccurred(new ComputerAdded(computer.getEventObject()));
        }
        catch (Exception e)
        {
            jamfLog.error("Error creating computer" + e.toString(), e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    @Override
    protected Computer read(int id)
    {
        return lookupDetailedComputer(id);
    }

    @Override
    protected boolean update(Computer computer)
    {
        return update(computer, UpdateCriteria.values());
    }

    public static void createReport(Computer computer)
    {
        String sql = "INSERT INTO reports (computer_id, total_seconds, date_entered_epoch) VALUES (?, ?, ?)";
        PreparedStatement ps = null;

        try
        {
            long now = DateUtils.now();
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setInt(1, computer.getID());
            ps.setInt(2, computer.getReportTimeToGenerate());
            ps.setLong(3, now);
            // The new report id becomes the key for all the per-report tables written during
            // update. If the insert fails, the error is logged and the previous report id stays in
            // place.
            computer.setReportID(DataSource.executeInsertAndReturnAutoID(ps));

            computer.setLastReportDate(now);

        }
        catch (Exception e)
        {
            jamfLog.error("Error creating report - " + e.toString(), e);
            jamfLog.debug("Error creating report", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
	protected boolean update(Computer computer, UpdateCriteria ... updateCriteria)
    {
        List<UpdateCriteria> criteria = new ArrayList<UpdateCriteria>();
        Collections.addAll(criteria, updateCriteria);

        // Child tables are written only if the base record update succeeds. On failure, none of
        // the criteria run and false is returned.
        boolean output = updateRecord(computer);

        if (output)
        {
            if (criteria.contains(UpdateCriteria.PURCHASING_INFO))
            {
                PurchasingInformationHelper.enterPurchasingInformation(computer.getPurchasingInformation(), computer);
            }

            if (criteria.contains(UpdateCriteria.LOCATION_INFORMATION))
            {
                // Location is rewritten only when changed. create clears the flag right after its
                // own insert so the same location is not entered twice.
                if (computer.getLocationInformation().isChanged())
                {
                    LocationInformationHelper.enterLocation(computer.getLocationInformation(), computer);
                    computer.setLocationID(computer.getLocationInformation().getID());
                }
            }

            if (criteria.contains(UpdateCriteria.HARDWARE))
            {
                updateHardwareReports(computer);
            }

            if (criteria.contains(UpdateCriteria.OPERATING_SYSTEM))
            {
                updateOperatingSystems(computer);
            }

            if (criteria.contains(UpdateCriteria.APPLICATIONS))
            {
                updateApplications(computer);
                updateApplicationUsage(computer);
            }

            if (criteria.contains(UpdateCriteria.FONTS))
            {
                updateFonts(computer);
            }

            if (criteria.contains(UpdateCriteria.PLUGINS))
            {
                updatePlugins(computer);
            }

            if (criteria.contains(UpdateCriteria.HARD_DRIVES))
            {
                updateHardDrives(computer);
                updateHardDrivePartitions(computer);
            }

            if (criteria.contains(UpdateCriteria.PERIPHERALS))
            {
                updatePeripheralSites(computer);
            }

            if (criteria.contains(UpdateCriteria.FV2_USERS))
            {
                updateFileVault2Users(computer);
            }

            if (criteria.contains(UpdateCriteria.PACKAGE_RECEIPTS))
            {
                // Set the computer ID just-in-time before saving.
                computer.updatePackageReceiptsWithComputerId();
                SpringBridge.beans().getPackageReceiptHelper().updatePackageReceipts(computer);
            }


            // Save user receipts.
            if(criteria.contains(UpdateCriteria.USER_RECEIPTS))
            {
                updateUserReceipts(computer);
            }

            if (criteria.contains(UpdateCriteria.PRINTERS))
            {
                updateInstalledPrinters(computer);
            }

            if (criteria.contains(UpdateCriteria.SERVICES))
            {
                // Save services
                // Set the computer ID just-in-time before saving.
                computer.setRunningServicesComputerId();
                SpringBridge.beans().getRunningServiceHelper().updateRunningServices(computer);
            }

            if (criteria.contains(UpdateCriteria.CACHED_PACKAGES))
            {
                updateCachedPackages(computer);
            }

            if (criteria.contains(UpdateCriteria.SOFTWARE_UPDATES))
            {
                computer.setSoftwareUpdatesComputerId();
                SpringBridge.beans().getSoftwareUpdateHelper().updateSoftwareUpdates(computer);
            }

            if (criteria.contains(UpdateCriteria.CERTIFICATES))
            {
                updateComputerInstalledCertificates(computer);
            }

            if (criteria.contains(UpdateCriteria.INSTALLED_PROFILES))
            {
                updateConfigurationProfiles(computer);
            }

            if (criteria.contains(UpdateCriteria.SWID))
            {
                // SWID data is saved only when both the criterion is requested and inventory
                // collection is configured to include SWID.
                if (ComputerInventoryCollectionHelper.getComputerInventoryCollection().isIncludeSWID())
                {
                    updateSWID(computer);
                }
            }
            if (criteria.contains(UpdateCriteria.EXTENSION_ATTRIBUTES))
            {
                updateExtensionAttributes(computer);
            }

            // Only Mac computers may stay managed. This must run before writeDenormalizedRecord so
            // the stored record reflects the cleared flag.
            if (computer.isManaged() && !computer.isMac())
            {
                computer.setManaged(false);
            }

            // The denormalized record is written after all child data and before recalculation, so
            // group and licensed-software evaluation sees the current state.
            writeDenormalizedRecord(computer);

            // Recalculation runs last because membership depends on everything saved above.
            if (criteria.contains(UpdateCriteria.RECALCULATE))
            {
                updateLicensedSoftwareMembership(computer);

                recalculateMemberships(computer);
            }

        }

        return output;
    }

    private static void recalculateMemberships(Computer c)
    {
        updateGroupMembership(c, false, false);
        recalculate(c);
    }


    private static void recalculateMemberships(Computer c, Set<String> changedCriteria)
    {
        updateGroupMembership(c, changedCriteria, false);
        recalculate(c);
    }

    private static void recalculateMemberships(Computer c, User user, Set<String> changedCriteria)
    {
        updateGroupMembership(c, changedCriteria, false);
        recalculate(c, user);
    }

    private void updateHardwareReports(Computer computer)
    {
        PreparedStatement ps = null;

        String SQL_STRING =  "INSERT INTO hardware_reports (report_id, model_identifier, " +
                "make, serial_number, processor_speed_mhz, processor_count, core_count, processor_type, " +
                "processor_architecture, bus_speed_mhz, cache_size_kb, total_ram_mb, open_ram_slots, " +
                "optical_drive, nic_speed, smc_version, battery_capacity) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // replace any existing rows for this report
    	ReportHelper.deleteReports("hardware_reports", computer.getReportID());
    	try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getReportID());
            ps.setString(2, computer.getModelIdentifier());
            ps.setString(3, computer.getMake());
            ps.setString(4, computer.getSerialNumber());
            ps.setLong(5, computer.getProcessorSpeedMHZ());
            ps.setInt(6, computer.getProcessorCount());
            ps.setInt(7, computer.getTotalCoreCount());
            ps.setString(8, computer.getProcessorType());
            ps.setString(9, computer.getProcessorArchitecture());
            ps.setLong(10, computer.getBusSpeedMHZ());
            ps.setInt(11, computer.getCacheSizeKB());
            ps.setLong(12, computer.getTotalRamMB());
            ps.setInt(13, computer.getOpenRamSlots());
            ps.setString(14, computer.getOpticalDrive());
            ps.setString(15, computer.getNicSpeed());
            ps.setString(16, computer.getSmcVersion());
            ps.setInt(17, computer.getBatteryCapacity());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error inserting hardware_reports", e);
        }
        finally
        {
        	DataSource.closeStatement(ps);
        }
    }

    private void updateOperatingSystems(Computer computer)
    {
        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO operating_systems " +
                "(report_id, operating_system, operating_system_version, operating_system_build, " +
                "boot_rom, service_pack, master_password, active_directory) " +
                "VALUES(?,?,?,?,?,?,?,?)";

        // replace any existing rows for this report
    	ReportHelper.deleteReports("operating_systems", computer.getReportID());
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getReportID());
            ps.setString(2, computer.getOperatingSystemName());
            ps.setString(3, computer.getOperatingSystemVersion());
            ps.setString(4, computer.getOperatingSystemBuild());
            ps.setString(5, computer.getBootRom());
            ps.setString(6, computer.getServicePack());
            ps.setInt(7, (computer.isMasterPasswordSet() ? 1 : 0));
            ps.setString(8, computer.getActiveDirectoryStatus());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error inserting operating_systems", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private void updateApplications(Computer computer)
    {
        PreparedStatement ps = null;
        
        // This only logs; all applications are still inserted. The Throwable is there to capture a
        // stack trace of the caller, not to report a failure.
        if(computer.getApplications().size() >= 500)
        {
        	jamfLog.warn("POSSIBLE DUPLICATES: computer=" + computer.getID() + ", report=" + computer.getReportID() + ", applications=" + 
        			computer.getApplications().size(), new Throwable("no error"));
        }
        
        String SQL_STRING = "INSERT INTO applications " +
                "(report_id, application_name, application_version, application_path, company, size, bundle_id, mac_app_store) " +
                "VALUES(?,?,?,?,?,?,?, ?)";

        // replace any existing rows for this report
    	ReportHelper.deleteReports("applications", computer.getReportID());
    	try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getReportID());
            
            for (ComputerApplication app : computer.getApplications())
            {
                ps.setString(2, app.getName());
                ps.setString(3, app.getVersion());
                ps.setString(4, app.getPath());
                ps.setString(5, app.getCopyright());
                ps.setLong(6, app.getSizeMB());
                ps.setString(7, app.getBundleIdentifier());
                ps.setInt(8, app.isMacAppStore() ? 1 : 0);
                ps.addBatch();
            }
            
            DataSource.executeBatch(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error inserting applications", e);
        }
        finally
        {
    		DataSource.closeStatement(ps);
    	}
    }

    private void updateApplicationUsage(Computer computer)
    {
        // With null or empty logs the method returns early, so existing usage rows are left
        // untouched rather than cleared.
        if (computer.getApplicationUsageLogs() == null || computer.getApplicationUsageLogs().size() == 0)
            return;


        try
        {
            // Above the threshold, earlier usage rows are kept rather than deleted per epoch. Only
            // rows at the latest stored epoch are replaced, and incoming entries older than it are
            // dropped. For example, if the latest stored epoch is 1000, rows at 1000 are deleted,
            // entries at 900 are discarded, and entries at 1000 or later are inserted.
            if (computer.getApplicationUsageLogs().size() > appUsageLargeDataThreshold)
            {
                jamfLog.warn("Handling application usage data set of size: "+computer.getApplicationUsageLogs().size() + ", computer ID: "+computer.getID());
                long lastEpoch = getLatestAppUsageEpochForComputer(computer.getID());
                // Zero means no rows exist for this computer, or that the stored maximum was null
                // and read back as 0. In that case nothing is deleted or filtered, and every entry
                // is inserted.
                if (lastEpoch > 0)
                {
                    deleteApplicationUsageLogsForLargeDataSet(computer, lastEpoch);
                    // This must run after the delete and before the insert. Entries equal to
                    // lastEpoch are kept so they replace the rows just deleted, and anything
                    // strictly older is skipped because it is assumed to be stored already.
                    filterApplicationUsageRecordsThatOccurBeforeOverlap(computer,lastEpoch);
                }
            }
            else
            {
                // For smaller sets, existing rows are removed for every epoch present in the
                // incoming logs, so re-sent entries replace their rows instead of duplicating
                // them.
                deleteApplicationUsageLogs(computer);
            }

            insertApplicationUsageLogs(computer);
        }
        catch (Exception e)
        {
        	// These exceptions are pretty significant.
            jamfLog.error("Error while updating application usage logs for computer: "+computer.getID(), e);
        }
    }

    private void deleteApplicationUsageLogsForLargeDataSet(Computer computer, long lastEpoch) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            String SQL_STRING = "DELETE FROM application_usage_logs WHERE computer_id=? AND usage_date_epoch=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setLong(2, lastEpoch);
            DataSource.execute(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private void deleteApplicationUsageLogs(Computer computer) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            // clean up old entries
            Set<Long> appUsageEpochs = new HashSet<Long>();
            for (Computer.ApplicationUsage appUsage : computer.getApplicationUsageLogs())
            {
                appUsageEpochs.add(appUsage.getLogDate().getTimeInMillis());
            }
            // The epochs are deduplicated through the set and bound in chunks of the configured
            // IN-list size. For example, 2,500 epochs with a batch size of 1,000 give three DELETE
            // statements. The computer id is bound separately for each chunk.
            DataSource.batchExecute("DELETE FROM application_usage_logs " +
                    "WHERE computer_id = ? " +
                    "AND usage_date_epoch IN %batch%", appUsageEpochs, new DataSource.BatchExecutor()
            {
                @Override
                public void prepare(PreparedStatement ps) throws SQLException
                {
                    ps.setInt(1, computer.getID());
                }
            }, DataSource.getDatabaseConfigurationSettings().getInStatementBatchSize());
        }
        finally
        {
            // ps is never assigned here, so this close acts on null. The real statements are
            // created and closed inside batchExecute.
            DataSource.closeStatement(ps);
        }
    }

    private void insertApplicationUsageLogs(Computer computer) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            // save newer entries
            String SQL_STRING = "INSERT INTO application_usage_logs (computer_id, usage_date_epoch, application_path , " +
                    "application_name, application_version, username, minutes_open, minutes_foreground) " +
                    "VALUES (?,?,?,?,?,?,?,?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            for (Computer.ApplicationUsage appUsage : computer.getApplicationUsageLogs())
            {
                ps.setInt(1, computer.getID());
                ps.setLong(2, appUsage.getLogDate().getTimeInMillis());
                ps.setString(3, appUsage.getApplicationPath());
                ps.setString(4, appUsage.getApplicationName());
                ps.setString(5, appUsage.getApplicationVersion());
                ps.setString(6, appUsage.getUsername());
                ps.setInt(7, appUsage.getMinutesOpen());
                ps.setInt(8, appUsage.getMinutesForeground());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @SuppressWarnings("unchecked")
	private long getLatestAppUsageEpochForComputer(int computerId) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT max(usage_date_epoch) from application_usage_logs where computer_id = ?");
            ps.setInt(1, computerId);
            rs = DataSource.executeQuery(ps);
            // An aggregate query normally returns one row, so this branch is a fallback. An empty
            // table usually yields a null max, which getLong reads as 0.
            if (!rs.next()) return 0;
            return rs.getLong(1);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    private void filterApplicationUsageRecordsThatOccurBeforeOverlap(Computer computer, final long lastEpoch)
    {
        CollectionUtils.remove(computer.getApplicationUsageLogs(), new Selector<Computer.ApplicationUsage>()
        {
            @Override
            public boolean matches(Computer.ApplicationUsage appUsage)
            {
                // The comparison is strict, so entries exactly at lastEpoch survive and replace
                // the rows deleted for that epoch.
                return appUsage.getLogDate().getTimeInMillis() < lastEpoch;
            }
        });
    }

    private void updateFileVault2Users(Computer computer)
    {
        PreparedStatement ps = null;
        try
        {
            // delete them all
            String sql = "DELETE FROM file_vault_2_users WHERE computer_id = ? ";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);
            // now recreate
            sql = "INSERT INTO file_vault_2_users (username, computer_id) VALUES (?, ?)";
            // The delete statement is reassigned here without being closed. Only this insert
            // statement is closed in the finally block.
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(2, computer.getID());
            for (String user : computer.getFileVault2Users())
            {
                ps.setString(1, user);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error inserting file_vault_2_users", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private void updateFonts(Computer computer)
    {
        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO fonts " +
                "(report_id, font_name, font_version, font_path) " +
                "VALUES(?,?,?,?)";

        // replace any existing rows for this report
    	ReportHelper.deleteReports("fonts", computer.getReportID());
    	try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getReportID());
            for (FileSystemObject font : computer.getFonts())
            {
                ps.setString(2, font.getName());
                ps.setString(3, font.getVersion());
                ps.setString(4, font.getPath());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error inserting fonts", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private void updatePlugins(Computer computer)
    {
        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO plugins " +
                "(report_id, plugin_name, plugin_version, plugin_path) " +
                "VALUES(?,?,?,?)";
        // replace any existing rows for this report
    	ReportHelper.deleteReports("plugins", computer.getReportID());
    	try
        {
    		// so we don't have to construct the prepared statement every
            // time
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getReportID());

            for (FileSystemObject plugin : computer.getPlugins())
            {
                ps.setString(2, plugin.getName());
                ps.setString(3, plugin.getVersion());
                ps.setString(4, plugin.getPath());
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error inserting plugins", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private void updateHardDrives(Computer computer)
    {
    	// replace any existing rows for this report
    	ReportHelper.deleteReports("hard_drives", computer.getReportID());
    	 HardDriveHelper hardDriveHelper = SpringBridge.beans().getHardDriveHelper();
    	 // Partitions are saved in a separate step right after this one, so both tables must be
    	 // cleared for the same report id.
    	 hardDriveHelper.save(computer.getReportID(), computer.getDisks());
    }

    private void updateHardDrivePartitions(Computer computer)
    {
    	ReportHelper.deleteReports("hard_drive_partitions", computer.getReportID());
    	HardDrivePartitionHelper hardDrivePartitionHelper = SpringBridge.beans().getHardDrivePartitionHelper();
    	// Partition rows were cleared for the whole report above, so each disk's partitions are
    	// inserted fresh under that report id.
    	for (HardDrive hdd : computer.getDisks())
    	{
    		hardDrivePartitionHelper.save(computer.getReportID(), hdd.getPartitions());
    	}
    }

}
