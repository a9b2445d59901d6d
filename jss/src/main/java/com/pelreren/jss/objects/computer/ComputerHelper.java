/*
 * Persists and loads computer records across three stores: the normalized computers table, a
 * one-row-per-computer computers_denormalized summary, and inventory tables keyed by the
 * computer's latest report ID. Writes go through update, which saves the core row first, then
 * replaces each inventory section chosen by UpdateCriteria, rewrites the summary row and, when
 * asked, recalculates licensed software, smart groups, profiles, Mac apps and notifications. Reads
 * either build a fully loaded Computer through lookupDetailedComputer, which touches dozens of
 * tables in stages, or build light ComputerShell and overview objects from the joined query or the
 * summary table alone. Static helpers also run asset and usage searches, assemble MDM command
 * history, and queue install or removal commands for configuration profiles and apps.
 */
package com.pelreren.jss.objects.computer;
import com.pelreren.VersionUtils;
import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.communication.beans.PartitionType;
import com.pelreren.communication.beans.SelfServiceNotificationStatus;
import com.pelreren.eventnotifications.events.ComputerAdded;
import com.pelreren.eventnotifications.events.ComputerPushCapabilityChanged;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.DataSource.BatchSelector;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotification;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.certs.ComputerInstalledCertificate;
import com.pelreren.jss.objects.certs.InstalledCertificate;
import com.pelreren.jss.objects.certs.InstalledCertificateUtil;
import com.pelreren.jss.objects.computer.ComputerHTMLResponse.SearchResultCategory;
import com.pelreren.jss.objects.computer.harddrive.HardDrive;
import com.pelreren.jss.objects.computer.harddrive.HardDriveHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartition;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartitionHelper;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceipt;
import com.pelreren.jss.objects.computer.runningservice.RunningServiceHelper;
import com.pelreren.jss.objects.computer.softwareupdate.SoftwareUpdate;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerPlatform;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralHelper;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.filesystem.FileSystemObject;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.filesystem.installed.ComputerFont;
import com.pelreren.jss.objects.filesystem.installed.ComputerPlugin;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition.LicensedSoftwareCompareType;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.invitation.computerinvitationusage.ComputerInvitationUsageHelper;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareHelper;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.packages.Package;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.policy.history.PolicyHistory;
import com.pelreren.jss.objects.policy.history.PolicyHistoryHelper;
import com.pelreren.jss.objects.report.FontReport;
import com.pelreren.jss.objects.report.HardwareReport;
import com.pelreren.jss.objects.report.PluginReport;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.report.SoftwareReport;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;
import com.pelreren.jss.patch.PatchQueueHelper;
import com.pelreren.jss.patch.calculations.PatchCalculationQueueHelper;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.spring.SpringBeanAccessor;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.Delta;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Selector;
import com.pelreren.jss.utils.ServerUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.Tuple;
import com.pelreren.jss.utils.VersionFormatUtils;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * CRUD helper for Computer. The protected create, read, update and delete overrides plug into
 * CRUDHelper; nearly every other member is static, so callers use them without an instance, and
 * only the constructor touches instance setup.
 */
public class ComputerHelper extends CRUDHelper<Computer>
{
    /**
     * Class-wide logger; several methods log the same exception twice, once at error level and
     * once at debug level, so the stack trace is kept even when only one level is enabled.
     */
    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);
    /**
     * Default number of incoming application usage logs above which updateApplicationUsage
     * switches to its large-data path, used until the settings value has been read.
     */
    private static final int APP_USAGE_LARGE_DATA_THRESHOLD_DEFAULT = 5000;

    /**
     * Public mutable switch read only by lookupDetailedComputer; while true it skips extension
     * attributes, applications, fonts, plugins, licensed software, package receipts, printers,
     * running services, cached packages, certificates, attachments, groups and software tags,
     * while core, purchasing, location, hardware, operating system, drives, software updates,
     * installed profiles and local accounts still load.
     */
    public static boolean UPGRADE_TO_90_DISABLE_FULL_LOOKUPS = false;

    @SuppressWarnings("unchecked")
    public ComputerHelper()
    {
        super(new Computer());
        // Each construction reloads the APP_USAGE_LARGE_DATA_THRESHOLD setting into the shared
        // static threshold, so every later updateApplicationUsage call on any instance sees
        // whatever value the most recent construction read; before any instance has been built the
        // 5000 default applies.
        appUsageLargeDataThreshold = Knobs.getIntegerValue(SettingsKeys.APP_USAGE_LARGE_DATA_THRESHOLD, APP_USAGE_LARGE_DATA_THRESHOLD_DEFAULT);
    }

    /**
     * Lazily filled by getModelNamesByCode from the computer models XML; null means not yet
     * loaded, and once assigned it is never reloaded, even if parsing failed part way through.
     */
    private static Map<String, String> modelNamesByCode = null;
    private static int appUsageLargeDataThreshold = APP_USAGE_LARGE_DATA_THRESHOLD_DEFAULT; //To Be overridden by SettingsKeys.APP_USAGE_LARGE_DATA_THRESHOLD

    /**
     * Inserts a bare computers row stamped with the current epoch, takes its generated ID, adds an
     * empty purchasing_information row, stores the location, then hands everything else to update
     * with every UpdateCriteria. Returns update's result, or false when any step throws after
     * logging.
     */
    @Override
    protected boolean create(Computer computer)
    {
        boolean success = false;
        PreparedStatement ps = null;

        try
        {
            // Create
            String STATEMENT_INSERT = "INSERT INTO computers (initial_entry_date_epoch) VALUES (?)";
            // The auto-ID statement is needed because the new computer's ID exists only after this
            // insert and is read back by executeInsertAndReturnAutoID.
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            ps.setLong(1, DateUtils.now());
            // The generated key must be on the computer before the purchasing and location
            // inserts, because both of them key their rows on computer.getID().
            computer.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // Create PurchasingInformation
            STATEMENT_INSERT = "INSERT INTO purchasing_information (computer_id) VALUES (?)";
            // The purchasing row is created empty here so later purchasing saves always find a row
            // for this computer.
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            // Save Location Information
            LocationInformationHelper.enterLocation(computer.getLocationInformation(), computer);
            // Clearing the changed flag stops update's LOCATION_INFORMATION step from entering the
            // same location a second time in the call just below.
            computer.getLocationInformation().forceChangeOff();

            // Update.
            success = update(computer);


            // Event notification
            if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.ComputerAdded))
                JAMFEventNotificationCenter.getInstance().eventOccurred(new ComputerAdded(computer.getEventObject()));
        }
        catch (Exception e)
        {
            // The message is logged with the exception attached, and the method falls through to
            // return false.
            jamfLog.error("Error creating computer" + e.toString(), e);
            success = false;
        }
        finally
        {
            // The statement variable is reassigned between the two inserts, so only the last
            // prepared statement is closed here.
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * Reads go through the detailed lookup, so a CRUD read loads every related table and returns
     * null when no computer has the ID.
     */
    @Override
    protected Computer read(int id)
    {
        return lookupDetailedComputer(id);
    }

    /**
     * A plain update saves every section, exactly as create does after its inserts.
     */
    @Override
    protected boolean update(Computer computer)
    {
        return update(computer, UpdateCriteria.values());
    }

    /**
     * Starts a new inventory report: inserts a reports row with the generation time and the
     * current epoch, stores the generated ID as the computer's report ID and stamps the last
     * report date with the same epoch. Inventory sections saved afterward attach to this report ID
     * through computer.getReportID(). On failure the error is logged and the computer keeps its
     * previous report ID.
     */
    public static void createReport(Computer computer)
    {
        String sql = "INSERT INTO reports (computer_id, total_seconds, date_entered_epoch) VALUES (?, ?, ?)";
        PreparedStatement ps = null;

        try
        {
            // One timestamp serves both the reports row and the in-memory last report date, so the
            // two always agree.
            long now = DateUtils.now();
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setInt(1, computer.getID());
            ps.setInt(2, computer.getReportTimeToGenerate());
            ps.setLong(3, now);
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

    /**
     * Saves the core computers row first; only if that succeeds are the chosen sections replaced,
     * each guarded by its UpdateCriteria flag, followed by the summary row and, with RECALCULATE,
     * licensed software and group recalculation. An empty criteria array still saves the core row,
     * applies the non-Mac unmanaged rule and rewrites the summary row. The return value reflects
     * only the core row write; most section helpers catch and log their own errors.
     */
    @Override
    @SuppressWarnings("unchecked")
	protected boolean update(Computer computer, UpdateCriteria ... updateCriteria)
    {
        // The varargs are copied into a list so each section below can test its flag with
        // contains.
        List<UpdateCriteria> criteria = new ArrayList<UpdateCriteria>();
        Collections.addAll(criteria, updateCriteria);

        // If the core row fails to save, no section, summary row or recalculation runs and false
        // is returned.
        boolean output = updateRecord(computer);

        if (output)
        {
            if (criteria.contains(UpdateCriteria.PURCHASING_INFO))
            {
                // Purchasing is saved unconditionally under its flag, unlike location, which is
                // saved only when it has changed.
                PurchasingInformationHelper.enterPurchasingInformation(computer.getPurchasingInformation(), computer);
            }

            if (criteria.contains(UpdateCriteria.LOCATION_INFORMATION))
            {
                if (computer.getLocationInformation().isChanged())
                {
                    LocationInformationHelper.enterLocation(computer.getLocationInformation(), computer);
                    // The new location ID is copied back so the summary row written later points
                    // at the location just entered.
                    computer.setLocationID(computer.getLocationInformation().getID());
                }
            }

            if (criteria.contains(UpdateCriteria.HARDWARE))
            {
                // Hardware, operating system, applications, fonts, plugins, drives, partitions and
                // extension attributes are stored against computer.getReportID(), so the report ID
                // must already be set, for example by createReport, before these flags are used.
                updateHardwareReports(computer);
            }

            if (criteria.contains(UpdateCriteria.OPERATING_SYSTEM))
            {
                updateOperatingSystems(computer);
            }

            if (criteria.contains(UpdateCriteria.APPLICATIONS))
            {
                updateApplications(computer);
                // Usage logs are keyed by computer ID and log date rather than by report, yet they
                // are saved under the same APPLICATIONS flag as the report's application list.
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
                // Partitions are saved after drives because both read computer.getDisks() and are
                // replaced against the same report ID.
                updateHardDrivePartitions(computer);
            }

            if (criteria.contains(UpdateCriteria.PERIPHERALS))
            {
                // Peripherals only have their site aligned to the computer's site; no other
                // peripheral data is written here.
                updatePeripheralSites(computer);
            }

            if (criteria.contains(UpdateCriteria.FV2_USERS))
            {
                // FileVault 2 users are keyed by computer ID, so the list is replaced as a whole
                // on each save.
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
                // Local account rows are keyed by computer ID, so only the most recently saved
                // list is kept.
                updateUserReceipts(computer);
            }

            if (criteria.contains(UpdateCriteria.PRINTERS))
            {
                // Printer rows are keyed by computer ID and fully replaced.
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
                // Cached package rows are keyed by computer ID and store only the package name.
                updateCachedPackages(computer);
            }

            if (criteria.contains(UpdateCriteria.SOFTWARE_UPDATES))
            {
                computer.setSoftwareUpdatesComputerId();
                SpringBridge.beans().getSoftwareUpdateHelper().updateSoftwareUpdates(computer);
            }

            if (criteria.contains(UpdateCriteria.CERTIFICATES))
            {
                // Certificate rows are keyed by computer ID and fully replaced.
                updateComputerInstalledCertificates(computer);
            }

            if (criteria.contains(UpdateCriteria.INSTALLED_PROFILES))
            {
                // Installed profile rows are keyed by computer ID and fully replaced; entries with
                // ID -1 are skipped by the writer.
                updateConfigurationProfiles(computer);
            }

            if (criteria.contains(UpdateCriteria.SWID))
            {
                // Software tags are rewritten only when inventory collection has SWID enabled;
                // otherwise the stored tags are left untouched.
                if (ComputerInventoryCollectionHelper.getComputerInventoryCollection().isIncludeSWID())
                {
                    updateSWID(computer);
                }
            }
            if (criteria.contains(UpdateCriteria.EXTENSION_ATTRIBUTES))
            {
                // Extension attribute values are keyed by report ID, like the other report
                // sections.
                updateExtensionAttributes(computer);
            }

            // A computer flagged as managed that is not a Mac is switched to unmanaged here,
            // before the summary row is written, so is_managed in computers_denormalized is 0 for
            // it after this path.
            if (computer.isManaged() && !computer.isMac())
            {
                computer.setManaged(false);
            }

            // The summary row is rewritten after every section so it reflects the data just saved,
            // and before any recalculation runs.
            writeDenormalizedRecord(computer);

            if (criteria.contains(UpdateCriteria.RECALCULATE))
            {
                // Licensed software membership is refreshed before smart groups and deployments
                // are recalculated.
                updateLicensedSoftwareMembership(computer);

                recalculateMemberships(computer);
            }

        }

        // True when the core row saved, regardless of section outcomes.
        return output;
    }

    /**
     * Full recalculation: every smart group is re-evaluated without per-group device
     * recalculation, then profiles, Mac apps, notifications and a patch calculation are refreshed
     * through recalculate.
     */
    private static void recalculateMemberships(Computer c)
    {
        updateGroupMembership(c, false, false);
        recalculate(c);
    }


    /**
     * Narrowed variant: only smart groups that are time-based or use one of changedCriteria are
     * re-evaluated before the same device-level refresh.
     */
    private static void recalculateMemberships(Computer c, Set<String> changedCriteria)
    {
        updateGroupMembership(c, changedCriteria, false);
        recalculate(c);
    }

    /**
     * Like the narrowed variant, but the downstream refresh also covers user-level profiles and
     * notifications for the given user; this path does not queue a patch calculation.
     */
    private static void recalculateMemberships(Computer c, User user, Set<String> changedCriteria)
    {
        updateGroupMembership(c, changedCriteria, false);
        recalculate(c, user);
    }

    /**
     * Replaces the single hardware_reports row for the current report: rows for the report ID are
     * deleted first, then one row is inserted from the computer's hardware getters. An insert
     * error is logged, and the report is then left without a hardware row.
     */
    private void updateHardwareReports(Computer computer)
    {
        PreparedStatement ps = null;

        // Column order must match the 17 setter indexes below; adding a column means adding both a
        // placeholder and a setter at the same position.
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
            // A single-row insert, so execute is used rather than a batch.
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

    /**
     * Replaces the single operating_systems row for the current report, delete first and insert
     * after, with errors only logged.
     */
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
            // The master password flag is stored as 1 or 0; lookupDetailedComputer reads it back
            // by comparing with 1.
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

    /**
     * Replaces the report's application rows with one batched insert entry per installed
     * application.
     */
    private void updateApplications(Computer computer)
    {
        PreparedStatement ps = null;
        
        // At 500 or more applications a warning is logged with a throwaway Throwable, so the log
        // carries the stack trace of the caller that produced the large list.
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
            // The report ID is bound once before the loop; JDBC keeps a parameter value until it
            // is set again or cleared, so every batch entry inherits it.
            ps.setInt(1, computer.getReportID());
            
            for (ComputerApplication app : computer.getApplications())
            {
                ps.setString(2, app.getName());
                ps.setString(3, app.getVersion());
                ps.setString(4, app.getPath());
                ps.setString(5, app.getCopyright());
                ps.setLong(6, app.getSizeMB());
                ps.setString(7, app.getBundleIdentifier());
                // The Mac App Store flag is stored as 1 or 0.
                ps.setInt(8, app.isMacAppStore() ? 1 : 0);
                ps.addBatch();
            }
            
            // One executeBatch sends every application row; an empty list sends an empty batch.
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

    /**
     * Stores incoming usage logs. Small sets delete stored rows whose dates match incoming ones,
     * then insert everything. Larger sets avoid that wide delete: only rows on the newest stored
     * date are removed and incoming entries older than that date are dropped before inserting.
     * Example with the 5000 default: 6000 logs arrive and the newest stored date is D; rows at D
     * are deleted, incoming logs before D are discarded, and those at D or later are inserted, so
     * the overlapping date is replaced rather than duplicated. Null or empty input writes nothing.
     */
    private void updateApplicationUsage(Computer computer)
    {
        if (computer.getApplicationUsageLogs() == null || computer.getApplicationUsageLogs().size() == 0)
            return;


        try
        {
            // The comparison is strictly greater, so exactly threshold-many logs still take the
            // small-set path.
            if (computer.getApplicationUsageLogs().size() > appUsageLargeDataThreshold)
            {
                jamfLog.warn("Handling application usage data set of size: "+computer.getApplicationUsageLogs().size() + ", computer ID: "+computer.getID());
                long lastEpoch = getLatestAppUsageEpochForComputer(computer.getID());
                // A zero epoch means the computer has no stored usage rows, so nothing is deleted
                // or filtered and every incoming log is inserted.
                if (lastEpoch > 0)
                {
                    deleteApplicationUsageLogsForLargeDataSet(computer, lastEpoch);
                    // Filtering happens after the delete and before the insert, because the insert
                    // below writes whatever remains in the computer's list.
                    filterApplicationUsageRecordsThatOccurBeforeOverlap(computer,lastEpoch);
                }
            }
            else
            {
                // Small-set path: stored rows on any date present in the incoming logs are removed
                // first.
                deleteApplicationUsageLogs(computer);
            }

            // Both paths end with the same insert of the computer's current list.
            insertApplicationUsageLogs(computer);
        }
        catch (Exception e)
        {
        	// These exceptions are pretty significant.
            jamfLog.error("Error while updating application usage logs for computer: "+computer.getID(), e);
        }
    }

    /**
     * Deletes only rows at exactly lastEpoch. Because lastEpoch is the stored maximum and older
     * incoming logs are filtered out, stored rows at that date are the only ones incoming logs can
     * overlap.
     */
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

    /**
     * Collects the distinct epochs of the incoming logs and deletes this computer's stored rows on
     * those dates, so reinserting the same logs does not duplicate them.
     */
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
            // DataSource.batchExecute expands %batch% from the epoch set in chunks of the
            // configured IN-statement batch size, so a long history produces several DELETE
            // statements rather than one huge IN list.
            DataSource.batchExecute("DELETE FROM application_usage_logs " +
                    "WHERE computer_id = ? " +
                    "AND usage_date_epoch IN %batch%", appUsageEpochs, new DataSource.BatchExecutor()
            {
                @Override
                public void prepare(PreparedStatement ps) throws SQLException
                {
                    // prepare binds the computer ID as parameter 1 for each chunk; the epochs fill
                    // the placeholders after it.
                    ps.setInt(1, computer.getID());
                }
            }, DataSource.getDatabaseConfigurationSettings().getInStatementBatchSize());
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Inserts every log in one batch keyed by computer ID and date in epoch milliseconds; both
     * callers delete overlapping rows first so dates are replaced rather than doubled.
     */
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
                // The log date is stored as epoch milliseconds, the same unit the delete paths
                // compare against.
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

    /**
     * MAX over no rows yields SQL NULL, which JDBC getLong reads as 0, so a 0 result signals that
     * the computer has no stored usage rows.
     */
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
            // An aggregate always returns one row, so the no-row branch is a guard rather than the
            // usual empty case.
            if (!rs.next()) return 0;
            return rs.getLong(1);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Removes, in place on the computer's list, every log dated strictly before lastEpoch; logs on
     * lastEpoch itself are kept so they replace the rows just deleted for that date.
     */
    private void filterApplicationUsageRecordsThatOccurBeforeOverlap(Computer computer, final long lastEpoch)
    {
        CollectionUtils.remove(computer.getApplicationUsageLogs(), new Selector<Computer.ApplicationUsage>()
        {
            @Override
            public boolean matches(Computer.ApplicationUsage appUsage)
            {
                return appUsage.getLogDate().getTimeInMillis() < lastEpoch;
            }
        });
    }

    /**
     * Replaces the file_vault_2_users list: every row for the computer is deleted, then one row
     * per username is batch-inserted.
     */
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
            ps = DataSource.prepareStatementForExecute(sql);
            // The computer ID is parameter 2 and is bound once before the loop, so only the
            // username changes per batch entry.
            ps.setInt(2, computer.getID());
            for (String user : computer.getFileVault2Users())
            {
                ps.setString(1, user);
                ps.addBatch();
            }
            // An empty username list sends an empty batch and leaves the computer with no rows.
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

    /**
     * Replaces the report's font rows: deleted by report ID first, then batch-inserted with the
     * report ID bound once before the loop.
     */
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

    /**
     * Replaces the report's plugin rows in the same delete-then-batch-insert pattern as fonts.
     */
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

    /**
     * Drive rows for the report are deleted before HardDriveHelper.save writes the current disks,
     * so a repeated save does not accumulate rows.
     */
    private void updateHardDrives(Computer computer)
    {
    	// replace any existing rows for this report
    	ReportHelper.deleteReports("hard_drives", computer.getReportID());
    	 HardDriveHelper hardDriveHelper = SpringBridge.beans().getHardDriveHelper();
    	 hardDriveHelper.save(computer.getReportID(), computer.getDisks());
    }

    /**
     * Partitions are cleared once for the whole report, then saved drive by drive from each
     * drive's own partition list.
     */
    private void updateHardDrivePartitions(Computer computer)
    {
    	ReportHelper.deleteReports("hard_drive_partitions", computer.getReportID());
    	HardDrivePartitionHelper hardDrivePartitionHelper = SpringBridge.beans().getHardDrivePartitionHelper();
    	for (HardDrive hdd : computer.getDisks())
    	{
    		hardDrivePartitionHelper.save(computer.getReportID(), hdd.getPartitions());
    	}
    }

    /**
     * Rewrites local user accounts keyed by computer ID; admin and both FileVault flags are stored
     * as 1 or 0.
     */
    private void updateUserReceipts(Computer computer)
    {
        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO user_receipts (computer_id, username, realname, user_id, home_directory, home_directory_size_mb, admin, file_vault_1_enabled, file_vault_2_enabled)"
                + "VALUES(?,?,?,?,?,?,?,?,?)";
        // The delete runs outside the try and its result is not checked, so the inserts still run
        // even if old rows could not be removed.
        deleteByComputerId("user_receipts", computer.getID());
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // The computer ID is bound once; each batch entry changes only parameters 2 through 9.
            ps.setInt(1, computer.getID());
            for (Computer.LocalUserAccount user : computer.getLocalUserAccounts())
            {
                ps.setString(2, user.getUsername());
                ps.setString(3, user.getRealname());
                ps.setString(4, user.getUserID());
                ps.setString(5, user.getHomeDirectory());
                ps.setLong(6, user.getHomeDirectorySizeMB());
                ps.setInt(7, user.isAdmin() ? 1 : 0);
                ps.setInt(8, user.isFileVault1Enabled() ? 1 : 0);
                ps.setInt(9, user.isFileVault2Enabled() ? 1 : 0);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting user_receipts", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Rewrites installed printers keyed by computer ID, using the same delete-then-batch pattern.
     */
    private void updateInstalledPrinters(Computer computer)
    {
        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO installed_printers (computer_id, printer_name, uri, type, location)"
                + "VALUES(?,?,?,?,?)";
        deleteByComputerId("installed_printers", computer.getID());
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            for (Computer.Printer printer : computer.getPrinters())
            {
                ps.setString(2, printer.getPrinterName());
                ps.setString(3, printer.getUri());
                ps.setString(4, printer.getType());
                ps.setString(5, printer.getLocation());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting installed_printers", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Rewrites cached packages keyed by computer ID, storing only each package's name;
     * getCachedPackages later rebuilds Package objects from that name.
     */
    private void updateCachedPackages(Computer computer)
    {
        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO cached_packages (computer_id, package_file_name)" + "VALUES(?,?)";
        deleteByComputerId("cached_packages", computer.getID());
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            for (com.pelreren.jss.objects.packages.Package p : computer.getCachedPackages())
            {
                ps.setString(2, p.getName());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting cached_packages", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Rewrites computer_installed_certificates for the computer. Null usernames and common names
     * are stored as empty strings, a missing certificate as zero bytes and a missing expiration
     * date as 0.
     */
    protected void updateComputerInstalledCertificates(Computer computer)
    {
        //add the de-duplicated certificate list and then insert each one into the db
        computer.getCertificates().addAll(new InstalledCertificateUtil().deDuplicateCertificateList(computer.getCertificates()));

        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO computer_installed_certificates (computer_id, username, common_name, certificate_data, is_identity, expiration_date_epoch) VALUES(?, ?, ?, ?, ?, ?)";
        deleteByComputerId("computer_installed_certificates", computer.getID());
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // The computer ID is bound once before the loop for every batch entry.
            ps.setInt(1, computer.getID());
            for (ComputerInstalledCertificate cert : computer.getCertificates())
            {
                ps.setString(2, (cert.getUsername() == null ? "" : cert.getUsername()));
                ps.setString(3, (cert.getCommonName() == null ? "" : cert.getCommonName()));
                if (cert.getCertificate() == null)
                {
                    ps.setBytes(4, "".getBytes());
                } else
                {
                    // Stores the certificate's DER encoding from X509Certificate.getEncoded.
                    ps.setBytes(4, cert.getCertificate().getEncoded());
                }
                ps.setInt(5, cert.isIdentity() ? 1 : 0);
                // Expiration is stored as epoch milliseconds.
                ps.setLong(6, (cert.getCertificateExpirationDate() == null ? 0 : cert.getCertificateExpirationDate().getTime()));
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting computer_installed_certificates", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Clears the software tag table and its three license linkage tables for the computer, then
     * inserts each current tag through SoftwareIdentificationTagHelper. A tag that fails is logged
     * and skipped, so the remaining tags are still written.
     */
    private void updateSWID(Computer computer)
    {
        PreparedStatement ps = null;
        try
        {
            String SQL_STRING = "DELETE FROM software_id_tags WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_activation_statuses WHERE computer_id = ?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_channel_types WHERE computer_id = ?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_customer_types WHERE computer_id = ?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            // Each tag is inserted in its own inner try, so one bad tag does not stop the rest.
            for (SoftwareIdentificationTag softwareTag : computer.getSoftwareIdentificationTags())
            {
                try
                {
                    SoftwareIdentificationTagHelper.enterTagIntoDatabase(softwareTag, computer);
                } catch (Exception e)
                {
                    jamfLog.warn("Unable to insert software tag " + softwareTag + " for computer " + computer.getID() + ".", e);
                    jamfLog.error("Exception", e);
                }
            }
        } catch (Exception t)
        {
            jamfLog.error("Error inserting swid", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Replaces the computer's in-memory profile list with every stored installed-profile row,
     * device and user level alike.
     */
    private static void loadConfigurationProfiles(Computer computer)
    {
        computer.clearOSXInstalledConfigurationProfiles();
        computer.getInstalledConfigurationProfiles().addAll(lookupOSXInstalledConfigurationProfiles(computer));
    }

    /*
     * Get the list of installed config profiles for the passed user and computer.
     */
    protected static List<OSXInstalledConfigurationProfile> lookupOSXInstalledConfigurationProfiles(ComputerShell computer, String username)
    {

        //get all the installed profiles:
        List<OSXInstalledConfigurationProfile> installedConfigProfiles = lookupOSXInstalledConfigurationProfiles(computer);

        //next filter that list by username:
        List<OSXInstalledConfigurationProfile> installedFilteredByUsername = new LinkedList<OSXInstalledConfigurationProfile>();

        // A null username returns the unfiltered list; otherwise only rows whose username equals
        // it, ignoring case, are kept.
        if (username == null)//just return the whole list:
        {
            return installedConfigProfiles;
        }

        for (OSXInstalledConfigurationProfile profile : installedConfigProfiles)
        {

            if (profile.getUsername().equalsIgnoreCase(username))
            {

                installedFilteredByUsername.add(profile);

            }

        }

        return installedFilteredByUsername;
    }

    /*
     * Get the list of installed config profiles for the passed computer
     */
    protected static List<OSXInstalledConfigurationProfile> lookupOSXInstalledConfigurationProfiles(ComputerShell computer)
    {
        // Reads every stored installed-profile row for the computer. is_removable 1 maps to
        // removal allowed and 0 to removal disallowed. On error the failure is logged and whatever
        // rows were read so far are returned.
        List<OSXInstalledConfigurationProfile> profiles = new ArrayList<OSXInstalledConfigurationProfile>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM "
                    + "os_x_installed_configuration_profiles WHERE computer_id=?");
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                OSXInstalledConfigurationProfile profile = new OSXInstalledConfigurationProfile();
                profile.setId(rs.getInt("os_x_configuration_profile_id"));
                profile.setUsername(rs.getString("username"));
                profile.setLastInstallEpoch(rs.getLong("last_install_epoch"));
                profile.setRemovalDisallowed(rs.getInt("is_removable") == 1 ? false : true);
                profiles.add(profile);
            }
        } catch (Exception t)
        {
            jamfLog.error("Error looking up os_x_installed_configuration_profiles", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return profiles;
    }

    /**
     * Rewrites installed-profile rows for the computer; entries with ID -1 are skipped, and
     * removalDisallowed is stored inverted in is_removable, matching the mapping used when
     * reading.
     */
    private void updateConfigurationProfiles(Computer computer)
    {
        PreparedStatement ps = null;
        deleteByComputerId("os_x_installed_configuration_profiles", computer.getID());
        try
        {
            String SQL_STRING = "INSERT INTO "
                    + " os_x_installed_configuration_profiles (computer_id, username, os_x_configuration_profile_id,"
                    + " last_install_epoch, is_removable) VALUES (?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            for (OSXInstalledConfigurationProfile cp : computer.getInstalledConfigurationProfiles())
            {
                //if the config profile exists
                if (cp.getId() != -1)
                {
                    ps.setInt(1, computer.getID());
                    ps.setString(2, cp.getUsername());
                    ps.setInt(3, cp.getId());
                    ps.setLong(4, cp.getLastInstallEpoch());
                    ps.setInt(5, (cp.isRemovalDisallowed() ? 0 : 1)); //flip to positive
                    ps.addBatch();
                }
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting os_x_installed_configuration_profiles", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Aligns each peripheral's site with the computer's current site through SiteHelper.
     */
    private void updatePeripheralSites(Computer computer)
    {
        for (Peripheral peripheral : computer.getPeripherals())
        {
            SiteHelper.updateSiteForObject(peripheral, new Site[]{computer.getSite()});
        }
    }

    /**
     * Deletes every row of the named table for one computer and returns true on success, false
     * after logging an error. The table name goes into the SQL text itself, so callers pass a
     * literal table name rather than a value.
     */
    private boolean deleteByComputerId(String tableName, int computerId)
    {
        String sql = "DELETE FROM " + tableName + " WHERE computer_id=?";
        boolean output = false;
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, computerId);
            DataSource.execute(ps);
            output = true;
        } catch (Exception t)
        {
            jamfLog.error("Error deleting by computer_id for table " + tableName, t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    /**
     * Removes a computer and its dependants: attachments are unassigned, software updates and
     * package receipts deleted through their helpers, then log actions, report tables,
     * computer-keyed tables, services, scoping, software tags, user-channel commands, FileVault
     * users, push tokens, invitation usage, group and licensed memberships, and installed
     * profiles. The return value is the result of the last installed-profile delete, or false if
     * an earlier SQL step threw. Enrollment association, user assignment, self-service
     * notifications and event log marks are cleared afterward even when the SQL part failed.
     */
    @Override
    protected boolean delete(Computer computer)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        jamfLog.debug("Deleting computer id: " + computer.getID());

        //lists with tables for easy deletion
        List<Integer> logIDs = new ArrayList<Integer>();
        // Tables are grouped by the key they are deleted on: computer ID, report ID (handled by
        // ReportHelper) and log ID.
        List<String> tablesWithComputerID = new ArrayList<String>();
        List<String> tablesWithReportID = new ArrayList<String>();
        List<String> tablesWithLogID = new ArrayList<String>();
        //populate the tables required for deletion
        tablesWithComputerID.add("purchasing_information");
        tablesWithComputerID.add("policy_history");
        tablesWithComputerID.add("application_usage_logs");
        tablesWithComputerID.add("usage_logs");
        tablesWithComputerID.add("task_assignments");
        tablesWithComputerID.add("reports");
        tablesWithComputerID.add("location_history");
        tablesWithComputerID.add("reports");
        tablesWithComputerID.add("logs");
        tablesWithComputerID.add("user_receipts");
        tablesWithComputerID.add("installed_printers");
        tablesWithComputerID.add("cached_packages");
        tablesWithComputerID.add("computer_installed_certificates");
        tablesWithComputerID.add("computers_denormalized");
        tablesWithComputerID.add("computers");
        tablesWithComputerID.add("mobile_device_management_commands");
        //**reports tables
        tablesWithReportID.add("applications");
        tablesWithReportID.add("fonts");
        tablesWithReportID.add("plugins");
        tablesWithReportID.add("hardware_reports");
        tablesWithReportID.add("extension_attribute_values");
        tablesWithReportID.add("hard_drive_partitions");
        tablesWithReportID.add("hard_drives");
        tablesWithReportID.add("operating_systems");
        //**logs tables
        tablesWithLogID.add("log_actions");

        // One bean accessor is reused for the helper calls in this method.
        SpringBeanAccessor beans = SpringBridge.beans();

        //unassign all file attachments from the computer
        FileAttachmentHelper fileAttachmentHelper = beans.getFileAttachmentHelper();

        // Attachments are unassigned from the computer rather than deleted.
        for (FileAttachment attachment : computer.getAttachments())
        {
            fileAttachmentHelper.unassignAttachmentToObject(attachment, computer);
        }

        //remove all software updates:
        beans.getSoftwareUpdateHelper().deleteByComputerId(computer.getID());

        //remove all package receipts:
        beans.getPackageReceiptHelper().deleteByComputerId(computer.getID());

        boolean success = false;

        try
        {
            //get log ids:
            String SQL_STRING = "SELECT log_id FROM logs WHERE computer_id=?";
            // Log IDs are collected before logs rows are deleted, because log_actions rows can
            // only be found by log ID.
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                logIDs.add(rs.getInt(1));
            }
            // The result set is closed before the statement variable is reused for the deletes.
            DataSource.closeResultSet(ps, rs);
            //start deleting db entries for computer records
            
            //delete the reports: use reportHelper here
            ReportHelper.deleteReports(tablesWithReportID, computer);
            //delete the logs:
            if (!logIDs.isEmpty())
            {
                // Each log-keyed table gets one batched delete with an entry per collected log ID;
                // with no logs this whole step is skipped.
                for (String tableName : tablesWithLogID)
                {
                    SQL_STRING = "DELETE FROM " + tableName + " WHERE log_id=?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    for (Integer logID : logIDs)
                    {
                        ps.setInt(1, logID);
                        ps.addBatch();
                    }
                    DataSource.executeBatch(ps);
                }
            }

            //delete things depending on computer id:
            for (String tableName : tablesWithComputerID)
            {
                // One delete per listed table, keyed on computer_id; the computers row itself is
                // removed in this loop.
                SQL_STRING = "DELETE FROM " + tableName + " WHERE computer_id=?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, computer.getID());
                DataSource.execute(ps);
            }

            //delete running services:
            beans.getRunningServiceHelper().deleteByComputerId(computer.getID());

            //delete static scoping entries
            DeployableObject.deleteObjectFromScope(computer);

            //delete software identification tags:
            SQL_STRING = "DELETE FROM software_id_tags WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_activation_statuses WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_channel_types WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_customer_types WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            //remove MDM commands sent to the computer's user push tokens:
            SQL_STRING = "DELETE FROM mobile_device_management_commands WHERE computer_user_pushtoken_id"
                    + " IN (SELECT computer_user_pushtoken_id FROM computer_user_pushtokens WHERE computer_id = ?)";
            // Commands sent through the computer's user push tokens carry the token ID rather than
            // the computer ID, so they are found through computer_user_pushtokens; this must run
            // before deleteMDMUsers removes those token rows.
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM file_vault_2_users WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            // Removes the computer's user push token rows once the commands that referenced them
            // are gone.
            deleteMDMUsers(computer);

            ComputerInvitationUsageHelper.deleteForComputerID(computer.getID());

            //delete group memberships, static ones included
            deleteGroupMembership(computer, true);

            //delete licensed software memberships
            deleteLicensedSoftwareMembership(computer);

            //delete configuration profile status'
            success = deleteByComputerId("os_x_installed_configuration_profiles", computer.getID());

            //remove patch entries
            PatchQueueHelper.getInstance().deleteDevice(computer.getID());

        } catch (Exception e)
        {
            jamfLog.error("Error deleting computer - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        } finally
        {
            // Closes whatever statement and result set were current when the try block ended.
            DataSource.closeResultSet(ps, rs);
        }

        jamfLog.debug("Deleting computer id: " + computer.getID());

        // After the SQL part, registered listeners are told the computer can no longer receive
        // pushes; nothing is sent when no monitor is registered.
        if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.ComputerPushCapabilityChanged))
        {
            JAMFEventNotificationCenter.getInstance().eventOccurred(new ComputerPushCapabilityChanged(
                    computer.getEventObject(), false));
        }
        //Delete Convienent Enrollment Association if it exists
        EnrollmentAssociationHelper.deleteAssociation(computer);

        //clear the user assignment for this computer
        UserHelper.updateUserForObject(computer, null);

        // Self-service notifications are removed by target type and computer ID.
        SelfServiceNotificationHelper.deleteNotificationsForTarget(ObjectConstants.TYPE_COMPUTER, computer.getID());

        EventLogHelper.getInstance().markEventsForTargetToDeleted(computer);

        // Reflects the final installed-profile delete only.
        return success;

    }

    /**
     * Resolves each membership row to a ComputerGroup through ComputerGroupHelper; group IDs with
     * no matching group are dropped. Errors return the groups found so far.
     */
    public static List<ComputerGroup> lookupComputerGroupMemberships(int id)
    {
        List<ComputerGroup> groups = new ArrayList<ComputerGroup>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_SELECT = "SELECT computer_group_id FROM computer_group_memberships WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(rs.getInt("computer_group_id"));
                if (cg != null)
                {
                    groups.add(cg);
                }
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e)
        {
            jamfLog.error(e, e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return groups;
    }

    /**
     * Rewrites extension attribute values for the current report. Each value is stored as entered,
     * together with a date_value_epoch parsed from the same text by
     * DateUtils.getStandardDateInMillis.
     */
    public static void updateExtensionAttributes(Computer computer)
    {
        PreparedStatement ps = null;
        try
        {
            //delete what is there:
            String DELETE_EAS = "DELETE FROM extension_attribute_values WHERE report_id=?";
            ps = DataSource.prepareStatementForExecute(DELETE_EAS);
            ps.setInt(1, computer.getReportID());
            // The delete is keyed by report ID, so values from older reports stay in place.
            DataSource.execute(ps);

            //now update the EA's
            jamfLog.debug("extension_attribute_values:" + computer.getExtensionAttributes().size());
            String INSERT_EAS = "INSERT INTO extension_attribute_values"
                    + " (report_id, extension_attribute_id, value_on_client, date_value_epoch) "
                    + " VALUES(?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(INSERT_EAS);
            for (ComputerExtensionAttribute ea : computer.getExtensionAttributes())
            {
                ps.setInt(1, computer.getReportID());
                ps.setInt(2, ea.getID());
                ps.setString(3, ea.getValueOnClient());
                ps.setLong(4, DateUtils.getStandardDateInMillis(ea.getValueOnClient()));
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e)
        {
            jamfLog.error(e, e);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Saves purchasing details through PurchasingInformationHelper, mirrors them into
     * computers_denormalized, then re-evaluates smart groups and deployments. Lease, PO and
     * warranty dates are written as epoch milliseconds through getTime, so they must be non-null;
     * a null throws, is caught and logged, and skips the recalculation.
     */
    public static void updatePurchasingInformation(Computer computer) {
        PurchasingInformationHelper.enterPurchasingInformation(computer.getPurchasingInformation(), computer);

        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers_denormalized SET applecare_id=?, po_number=?, vendor=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?, warranty_date_epoch=?, purchase_price=?, life_expectancy=?, purchasing_account=?, purchasing_contact=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            // The running index keeps the 13 placeholders in the same order as the SET list; the
            // computer ID is bound last without incrementing.
            int i = 1;
            ps.setString(i++, computer.getPurchasingInformation().getAppleCareID());
            ps.setString(i++, computer.getPurchasingInformation().getPoNumber());
            ps.setString(i++, computer.getPurchasingInformation().getVendor());
            ps.setInt(i++, computer.getPurchasingInformation().isLeased() ? 1 : 0);
            ps.setInt(i++, computer.getPurchasingInformation().isPurchased() ? 1 : 0);
            ps.setLong(i++, computer.getPurchasingInformation().getLeaseDate().getTime().getTime());
            ps.setLong(i++, computer.getPurchasingInformation().getPoDate().getTime().getTime());
            ps.setLong(i++, computer.getPurchasingInformation().getWarrantyDate().getTime().getTime());
            ps.setString(i++, computer.getPurchasingInformation().getPurchasePrice());
            ps.setInt(i++, computer.getPurchasingInformation().getLifeExpectancy());
            ps.setString(i++, computer.getPurchasingInformation().getPurchasingAccount());
            ps.setString(i++, computer.getPurchasingInformation().getPurchasingContact());
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            // we have new purchasing information!  affects groups
            updateGroupMembership(computer, false, false);
            recalculate(computer);

        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Writes the editable identity fields to both computers and computers_denormalized, then
     * re-evaluates groups and deployments. The management password goes only to computers, and
     * only as produced by PasswordService.encrypt.
     */
    public static void updateComputerInformation(Computer computer) {
        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers SET computer_name=?, asset_tag=?, bar_code_1=?, bar_code_2=?, last_ip=?, management_username=?, management_password_encrypted=?, ble_capable = ? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            ps.setString(i++, computer.getName());
            ps.setString(i++, computer.getAssetTag());
            ps.setString(i++, computer.getBarCode1());
            ps.setString(i++, computer.getBarCode2());
            ps.setString(i++, computer.getIpAddress());
            ps.setString(i++, computer.getManagementUsername());
            // The plaintext password never reaches the table; only the encrypted string is stored.
            ps.setString(i++, PasswordService.encrypt(computer.getManagementPassword()));
            ps.setInt(i++, computer.isBleCapable() ? 1 : 0);
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            UPDATE_ROW = "UPDATE computers_denormalized SET computer_name=?, asset_tag=?, bar_code_1=?, bar_code_2=?, last_ip=?, is_managed=?, ble_capable = ? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            i = 1;
            ps.setString(i++, computer.getName());
            ps.setString(i++, computer.getAssetTag());
            ps.setString(i++, computer.getBarCode1());
            ps.setString(i++, computer.getBarCode2());
            ps.setString(i++, computer.getIpAddress());
            // is_managed is written only to the summary table here; computers has no such column
            // in this statement.
            ps.setInt(i++, computer.isManaged() ? 1 : 0);
            ps.setInt(i++, computer.isBleCapable() ? 1 : 0);
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            // the computer information changed.  affects groups
            updateGroupMembership(computer, false, false);
            recalculate(computer);

        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Writes MAC addresses and UDID to both tables as given, without the formatMACAddress
     * normalization that updateRecord applies. No group recalculation follows.
     */
    public static void updateMACAddressesAndUDID(Computer computer) {
        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers SET mac_address=?, alt_mac_address=?, udid=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            ps.setString(i++, computer.getMacAddress());
            ps.setString(i++, computer.getAltMacAddress());
            ps.setString(i++, computer.getUdid());
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            UPDATE_ROW = "UPDATE computers_denormalized SET mac_address=?, alt_mac_address=?, udid=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            i = 1;
            ps.setString(i++, computer.getMacAddress());
            ps.setString(i++, computer.getAltMacAddress());
            ps.setString(i++, computer.getUdid());
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Assigns a user and copies their username, real name, email, phone, position and directory
     * server ID into the location before saving it. A null location starts from a blank one; a
     * null user clears the assignment and keeps the location fields as passed.
     */
    public static void updateUser(Computer computer, User user, LocationInformation location) {
        if (location == null) {
            location = new LocationInformation();
        }

        if (user != null) {
            location.setUsername(user.getUsername());
            location.setRealname(user.getRealname());
            location.setEmail(user.getEmail());
            location.setPhone(user.getPhone());
            location.setPosition(user.getPosition());
            location.setLDAPServerID(user.getLdapServerId());
        }

        // The user assignment is stored before the location is saved.
        UserHelper.updateUserForObject(computer, user);
        updateLocation(computer, location);
    }

    /**
     * Non-forced save: an equal location is skipped.
     */
    public static void updateLocation(Computer computer, LocationInformation location) {
        updateLocation(computer, location, false);
    }

    /**
     * Writes a new location and mirrors it into the summary row, then re-evaluates groups and
     * deployments. Without forceUpdate an equal location is a no-op. The location's department and
     * building must be non-null, because their IDs and names are read directly.
     */
    public static void updateLocation(Computer computer, LocationInformation location, boolean forceUpdate) {
        // if both locations are the same, do nothing unless an update is forced
        if (!forceUpdate && computer.getLocationInformation() != null && computer.getLocationInformation().equals(location)) {
            jamfLog.debug("Locations are identical.");
            return;
        }

        // enterLocation gives the location its ID, which the summary row then references as
        // last_location_id.
        LocationInformationHelper.enterLocation(location, computer);

        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers_denormalized SET last_location_id=?, username=?, realname=?, email=?, department_id=?, building_id=?, department_name=?, building_name=?, room=?, phone=?, position=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            ps.setInt(i++, location.getID());
            ps.setString(i++, location.getUsername());
            ps.setString(i++, location.getRealname());
            ps.setString(i++, location.getEmail());
            ps.setInt(i++, location.getDepartment().getID());
            ps.setInt(i++, location.getBuilding().getID());

            ps.setString(i++, location.getDepartment().getName());
            ps.setString(i++, location.getBuilding().getName());
            ps.setString(i++, location.getRoom());
            ps.setString(i++, location.getPhone());
            ps.setString(i++, location.getPosition());

            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            // The in-memory computer switches to the new location only after the summary row has
            // been written.
            computer.setLocationInformation(location);

            // the location changed.  This affects groups
            updateGroupMembership(computer, false, false);
            recalculate(computer);
        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Only the computers table is touched; these server IDs have no summary columns and trigger no
     * recalculation.
     */
    public static void updateServers(Computer computer, int netbootServerID, int softwareUpdateServerID) {
        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers SET default_netboot_server_id=?, default_software_update_server_id=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            ps.setInt(i++, netbootServerID);
            ps.setInt(i++, softwareUpdateServerID);
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Updates only the summary column, then mirrors the value onto the object once the SQL has
     * run.
     */
    public static void updateLastPatchUpdate(Computer computer, long updateTimeMillisSinceEpoch) {
        PreparedStatement ps = null;

        try {
            String query = "UPDATE computers_denormalized SET last_patch_update_date_epoch=? WHERE computer_id=?";

            ps = DataSource.prepareStatementForExecute(query);
            ps.setLong(1,updateTimeMillisSinceEpoch);
            ps.setInt(2,computer.getID());
            DataSource.execute(ps);

            computer.setLastPatchUpdate(updateTimeMillisSinceEpoch);
        } catch (SQLException e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Given a list of computer ids, this method returns the computer overview
     * for each one of them.
     */
    public static List<Computer> lookupComputerOverviews(Collection<Integer> ids) {
        // The HashSet drops duplicate IDs before batching; ORDER BY applies inside each batched
        // query.
        Set<Integer> set = new HashSet<Integer>(ids);

        return DataSource.batchSelect("SELECT * FROM computers_denormalized WHERE computer_id IN %batch% ORDER BY computer_name",
                set, new DataSource.BatchSelector<Computer>() {
                    @Override
                    public Computer process(ResultSet rs) throws SQLException {
                        return createComputerFromDenormalizedRecord(rs);
                    }
                });
    }

    /**
     * Maps report IDs back to computer IDs through last_report_id, so only a computer's latest
     * report resolves; older report IDs return nothing.
     */
    public static Collection<Integer> lookupComputerIDsFromReportIDs(Collection<Integer> ids) {
        return DataSource.batchSelect("SELECT computer_id FROM computers_denormalized WHERE last_report_id IN %batch% ORDER BY computer_name",
                ids,
                new DataSource.BatchSelector<Integer>() {
                    @Override
                    public Integer process(ResultSet rs) throws SQLException {
                        return rs.getInt("computer_id");
                    }
                });

    }

    /**
     * Overviews for computers whose latest report is in the list; older report IDs match nothing.
     */
    public static List<Computer> lookupComputerOverviewsFromReportIDs(List<Integer> ids) {
        return DataSource.batchSelect("SELECT * FROM computers_denormalized WHERE last_report_id IN %batch% ORDER BY computer_name",
                ids, new DataSource.BatchSelector<Computer>() {
                    @Override
                    public Computer process(ResultSet rs) throws SQLException {
                        return createComputerFromDenormalizedRecord(rs);
                    }
                });
    }

    /**
     * Returns the stored APN token and UDID as a pair, or null both when no row exists and when
     * the query fails.
     */
    public static Pair<String,String> lookupAPNTokenAndUDIDFromID(int id) {
        final String SQL = "SELECT apn_token, udid FROM computers WHERE computer_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                return Pair.of(rs.getString("apn_token"), rs.getString("udid"));
            } else {
                return null;
            }
        } catch (SQLException e) {
            jamfLog.error("Failed looking up apn_token and udid and id: " + id, e);
            return null;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

    }

    /**
     * Loads the stored push token and MDM certificate bytes onto the computer; errors reach only
     * the debug log and leave the computer unchanged.
     */
    public static void lookupAPNTokenAndMDMCertificate(Computer computer) {
        final String SQL = "SELECT apn_token, mdm_certificate FROM computers WHERE computer_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            ps = DataSource.prepareStatementForExecuteQuery("SELECT apn_token, mdm_certificate FROM computers WHERE computer_id = ?");
            ps.setInt(1, computer.getID());

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                computer.setApnToken(rs.getString("apn_token"));
                byte[] mdmCertificate = rs.getBytes("mdm_certificate");
                computer.setCertificate(ManagementShell.CertificateType.MDM, mdmCertificate);
            }
        } catch (Exception e) {
            jamfLog.debug("Exception reading mdm certificate: " + e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Builds a Computer from the summary row alone; returns null when the row is missing or the
     * query fails.
     */
    public static Computer lookupComputerOverview(int id) {
        Computer computer = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SELECT = "SELECT * FROM computers_denormalized WHERE computer_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                computer = createComputerFromDenormalizedRecord(rs);
            }

            DataSource.closeResultSet(ps,rs);

        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeResultSet(ps,rs);
        }

        return computer;
    }

    /**
     * Returns the summary row's name, or null when there is no row or an error; the finally block
     * still closes the result set when returning from inside the try.
     */
    public static String lookupComputerName (int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SELECT = "SELECT computer_name FROM computers_denormalized WHERE computer_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                return rs.getString("computer_name");
            }
            
            DataSource.closeResultSet(ps,rs);

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return null;
    }

    public static Computer lookupDetailedComputerByName(String computerName) {
        // Matches the name exactly, and when several computers share it the first row returned
        // wins.
        return lookupDetailedComputer(new ComputerLookupParameter(computerName, " WHERE computers.computer_name = ?"));
    }

    public static Computer lookupDetailedComputerByUDID(String udid) {
        return lookupDetailedComputer(new ComputerLookupParameter(udid, " WHERE computers.udid = ?"));
    }

    /**
     * The ID is boxed so the shared lookup parameter can bind it.
     */
    public static Computer lookupDetailedComputer(int id) {
        return lookupDetailedComputer(new ComputerLookupParameter(Integer.valueOf(id), " WHERE computers.computer_id=?"));
    }

    /**
     * Tells the Computer constructor whether to take extension attribute data from the row; the
     * detailed lookup always passes INCLUDE.
     */
    public enum ExtensionAttrOptions {
        INCLUDE, EXCLUDE
    }

    /**
     * Builds a fully loaded Computer in stages, each in its own try so a failing stage is logged
     * and later stages still run: joined core row, purchasing, location, peripherals, FileVault
     * users, then everything tied to the latest report, beacon proximity and pending or failed Mac
     * apps. Only a missing or failed core row returns null. Derived fields, the enrollment object
     * and the assigned user are filled last.
     */
    private static Computer lookupDetailedComputer(ComputerLookupParameter identifier) {
        Computer computer = null;
        if (identifier == null) {
            jamfLog.error("Identifier was null for computer lookup");
            return null;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The WHERE clause and its single parameter come from ComputerLookupParameter, so the
            // ID, name and UDID lookups all share this path.
            String SQL_STRING = ComputerHelper.getComputerJoinedQuery() + identifier.getWhereClause();
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            identifier.setPreparedStatementParameter(ps, 1);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                computer = new Computer(rs, ExtensionAttrOptions.INCLUDE);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error looking up detailed computer - " + e.toString());
            jamfLog.debug(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Every later stage needs the computer's ID, so a failed first stage ends the lookup here.
        if (computer == null) {
            return null;
        }
        try {
            String SQL_STRING = "SELECT * FROM purchasing_information WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            // Without a purchasing row the computer keeps whatever purchasing object it was
            // constructed with.
            if (rs.next()) {
                computer.setPurchasingInformation(new PurchasingInformation(rs));
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error looking up detailed computer - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        try {
            String SQL_STRING = "SELECT last_location_id FROM computers_denormalized WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                computer.setLocationID(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);
            // A zero or negative ID means the summary row had no location, so the newest
            // location_history entry for the computer is used instead.
            if (computer.getLocationID() <= 0) { //not found from the denormalized table
                SQL_STRING = "SELECT MAX(location_id) FROM location_history WHERE computer_id = ?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    computer.setLocationID(rs.getInt(1));
                }
                DataSource.closeResultSet(ps, rs);
            }
            SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            // If no location ID was found the query uses that value as is and simply finds no row.
            ps.setInt(1, computer.getLocationID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                computer.setLocationInformation(new LocationInformation(rs));
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error looking up detailed computer - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Peripherals are found through the resolved location ID, not through the computer ID.
        computer.setPeripherals(lookupPeripherals(computer.getLocationID()));
        try {
            String SQL_STRING = "SELECT username FROM file_vault_2_users WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            // Usernames are appended to the list already on the computer.
            while (rs.next()) {
                computer.getFileVault2Users().add(rs.getString("username"));
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up detailed computer - " + e.toString(), e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        try {
            String SQL_STRING = "SELECT last_report_id FROM computers_denormalized WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                computer.setReportID(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);
            // Same fallback for the report: the highest report_id in reports. MAX over no rows is
            // NULL, which getInt reads as 0, so wasNull resets the ID to -1 and the report stages
            // below are skipped.
            if (computer.getReportID() <= 0) { //not found from the denormalized table
                SQL_STRING = "SELECT MAX(report_id) FROM reports WHERE computer_id = ?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    computer.setReportID(rs.getInt(1));
                    if (rs.wasNull()) { // found it null from the database, so set the ID back to the correct -1
                        computer.setReportID(-1);
                    }
                }
                DataSource.closeResultSet(ps, rs);
            }
            // Every stage inside needs a real report; a computer without one keeps only core,
            // purchasing, location, peripheral and FileVault data, plus the proximity and app
            // stages that follow.
            if (computer.getReportID() > 0) { //found the report ID
                //get last report information
                SQL_STRING = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getReportID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    computer.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch")));
                }
                DataSource.closeResultSet(ps, rs);
                //get last contact time
                SQL_STRING = "SELECT MAX(date_entered_epoch) FROM usage_logs WHERE computer_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    // Last contact is the newest usage_logs entry; with none, MAX is NULL, getLong
                    // gives 0 and DateUtils.getGCFromEpoch receives 0.
                    computer.setLastContactTime(DateUtils.getGCFromEpoch(rs.getLong(1)));
                }
                DataSource.closeResultSet(ps, rs);
                //get hardware information for the last report
                SQL_STRING = "SELECT * FROM hardware_reports WHERE report_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getReportID());
                rs = DataSource.executeQuery(ps);
                // Only the first hardware row for the report is read.
                if (rs.next()) {
                    computer.setModelIdentifier(rs.getString("model_identifier"));
                    computer.setMake(rs.getString("make"));
                    computer.setSerialNumber(rs.getString("serial_number"));

                    computer.setProcessorSpeedMHZ(rs.getInt("processor_speed_mhz"));
                    computer.setProcessorCount(rs.getInt("processor_count"));
                    computer.setTotalCoreCount(rs.getInt("core_count"));
                    computer.setProcessorType(rs.getString("processor_type"));
                    computer.setProcessorArchitecture(rs.getString("processor_architecture"));
                    computer.setBusSpeedMHZ(rs.getInt("bus_speed_mhz"));
                    computer.setCacheSizeKB(rs.getInt("cache_size_kb"));

                    computer.setNicSpeed(rs.getString("nic_speed"));
                    computer.setOpticalDrive(rs.getString("optical_drive"));
                    computer.setTotalRamMB(rs.getLong("total_ram_mb"));
                    computer.setOpenRamSlots(rs.getInt("open_ram_slots"));
                    computer.setBatteryCapacity(rs.getInt("battery_capacity"));
                    computer.setSmcVersion(rs.getString("smc_version"));
                }
                DataSource.closeResultSet(ps, rs);
                //get operating system information
                SQL_STRING = "SELECT * FROM operating_systems WHERE report_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getReportID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    computer.setOperatingSystemName(rs.getString("operating_system"));
                    computer.setOperatingSystemVersion(rs.getString("operating_system_version"));
                    computer.setOperatingSystemBuild(rs.getString("operating_system_build"));
                    computer.setBootRom(rs.getString("boot_rom"));
                    computer.setServicePack(rs.getString("service_pack"));
                    computer.setMasterPasswordSet(rs.getInt("master_password") == 1);
                    computer.setActiveDirectoryStatus(rs.getString("active_directory"));
                }
                DataSource.closeResultSet(ps, rs);
                //get disks and partitions for the last report
                HardDriveHelper hardDriveHelper = SpringBridge.beans().getHardDriveHelper();
                // Drives and partitions come from their helpers by report ID.
                List<HardDrive> drives = hardDriveHelper.getDisksByReportId(computer.getReportID());
                computer.addAllDisks(drives);

                HardDrivePartitionHelper hardDrivePartitionHelper = SpringBridge.beans().getHardDrivePartitionHelper();
                computer.addPartitions(hardDrivePartitionHelper.getHardDrivePartitionsByReportId(computer.getReportID()));

                // Software updates are keyed by computer ID, not by report.
                List<SoftwareUpdate> softwareUpdatesFromDB = SpringBridge.beans().getSoftwareUpdateHelper().getSoftwareUpdatesByComputerIdOrderByName(computer.getID());
                computer.addSoftwareUpdates(softwareUpdatesFromDB);

                // Installed profiles are loaded here, inside the report block, so a computer
                // without a report does not get them.
                loadConfigurationProfiles(computer);
                //get local user accounts from user_receipts
                SQL_STRING = "SELECT * FROM user_receipts WHERE computer_id=? ORDER BY username";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    computer.getLocalUserAccounts().add(new Computer.LocalUserAccount(rs));
                }
                DataSource.closeResultSet(ps, rs);

                //here we are going to conditionalize this section so it doesn't run during upgrades

                if(!UPGRADE_TO_90_DISABLE_FULL_LOOKUPS) {
                    // Everything from here to the end of this block is skipped while
                    // UPGRADE_TO_90_DISABLE_FULL_LOOKUPS is true.
                    jamfLog.debug("setExtensionAttributeValueOnClient:");
                    SQL_STRING = "SELECT * FROM extension_attribute_values WHERE report_id=?";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, computer.getReportID());
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        // The Computer matches each extension attribute row to its definition
                        // itself; this loop only feeds rows.
                        computer.setExtensionAttributeValueOnClient(rs);
                    }
                    DataSource.closeResultSet(ps, rs);

                    computer.getApplications().clear();
                    computer.getApplications().addAll(lookupApplications(computer));

                    SQL_STRING = "SELECT * FROM fonts WHERE report_id=? ORDER BY font_name";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, computer.getReportID());
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        computer.getFonts().add(new ComputerFont(rs));
                    }
                    DataSource.closeResultSet(ps, rs);

                    SQL_STRING = "SELECT * FROM plugins WHERE report_id=? ORDER BY plugin_name";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, computer.getReportID());
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        computer.getPlugins().add(new ComputerPlugin(rs));
                    }
                    DataSource.closeResultSet(ps, rs);

                    SQL_STRING = "SELECT * FROM licensed_software_usage WHERE computer_id=?";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, computer.getID());
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        // Usage rows name licensed software by ID; IDs that no longer resolve are
                        // skipped, and the list is then sorted by name.
                        LicensedSoftware ls = LicensedSoftwareHelper.getLicensedSoftwareByID(rs.getInt("licensed_software_id"));
                        if (ls != null) {
                            computer.getLicensedSoftware().add(ls);
                        }
                    }
                    DataSource.closeResultSet(ps, rs);
                    LicensedSoftwareHelper.sortByName(computer.getLicensedSoftware());

                    List<PackageReceipt> packageReceipts =
                            SpringBridge.beans().getPackageReceiptHelper().getPackageReceiptsByComputerIdOrderByPackageNameAsc(computer.getID());
                    computer.addPackageReceipts(packageReceipts);

                    SQL_STRING = "SELECT * FROM installed_printers WHERE computer_id=? ORDER BY printer_name";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, computer.getID());
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        computer.getPrinters().add(new Computer.Printer(rs));
                    }
                    DataSource.closeResultSet(ps, rs);
                    RunningServiceHelper runningServiceHelper = SpringBridge.beans().getRunningServiceHelper();
                    computer.runningServices.addAll(runningServiceHelper.getRunningServices(computer.getID()));

                    SQL_STRING = "SELECT * FROM cached_packages WHERE computer_id=? ORDER BY package_file_name";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, computer.getID());
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        // Cached packages are matched by file name; when no package has that name,
                        // a placeholder carrying only the file name keeps the entry in the list.
                        Package p = PackageHelper.getPackageByName(rs.getString("package_file_name"));
                        if (p == null) { //it's not in the JSS anymore
                            p = new Package();
                            p.setFileName(rs.getString("package_file_name"));
                        }
                        computer.getCachedPackages().add(p);
                    }
                    DataSource.closeResultSet(ps, rs);

                    loadInstalledCertificates(computer);

                    //get and add related Attachments
                    AttachmentAssignment[] attachmentAssignments =
                            SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(
                                    computer.getID(), "1");
                    // Each attachment assignment for the computer is resolved to its
                    // FileAttachment and appended.
                    for (AttachmentAssignment attachmentAssignment : attachmentAssignments) {
                        FileAttachment fileAttachment =
                                SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
                        computer.getAttachments().add(fileAttachment);
                    }
                    computer.setComputerGroups(lookupComputerGroupMemberships(computer.getID()));
                    // Software tags are appended to whatever list the computer already holds.
                    computer.getSoftwareIdentificationTags().addAll(SoftwareIdentificationTagHelper.getSoftwareIDTagsForComputer(computer.getID()));
                }
            }

            //iBeacon proximities
            IBeaconHelper.applyIBeaconDeviceProximities(computer);

            //pending and failed Mac apps
            List<String> pendingAndFailed = new LinkedList<>();
            // Pending and failed status names are merged into one IN clause so a single query
            // fetches both kinds from the deployment queue.
            pendingAndFailed.addAll(MDMConstants.PendingAppStatuses);
            pendingAndFailed.addAll(MDMConstants.FailedAppStatuses);
            String inClause = SQLUtils.generateInClause(pendingAndFailed);
            // No query runs when SQLUtils.generateInClause returns the literal (null).
            if(!inClause.equals("(null)")) {
                List<Tuple<String, Integer>> stateAndIDs = new LinkedList<>();
                SQL_STRING = "SELECT current_state, mac_app_id FROM mac_app_deployment_queue WHERE device_id = ? AND current_state IN " + inClause;
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getID());
                rs = DataSource.executeQuery(ps);
                while(rs.next()) {
                    Tuple<String, Integer> stateAndID = new Tuple<>(rs.getString("current_state"), rs.getInt("mac_app_id"));
                    stateAndIDs.add(stateAndID);
                }
                DataSource.closeResultSet(ps, rs);
                // Queue rows are collected first and the result set closed before MacAppHelper
                // performs further lookups for each app.
                for(Tuple<String, Integer> stateAndID : stateAndIDs) {
                    InstalledApplication p = MacAppHelper.getApplicationInformationForID(stateAndID.y, computer.getID());
                    if(p != null) {
                        p.setStatus(stateAndID.x);
                        // Statuses in FailedAppStatuses, along with the UserRejected check, go to
                        // the failed list; every other status is treated as pending. Apps that
                        // MacAppHelper cannot resolve are skipped.
                        if(MDMConstants.FailedAppStatuses.contains(p.getStatus()) || "UserRejected".contains(p.getStatus())) {
                            computer.addFailedApplication(p);
                        } else {
                            computer.addPendingApplication(p);
                        }
                    }
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up detailed computer - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        //some denormalized data
        computer.calculateDenormalizedData();

        // The enrollment object and user are attached after all stages; a missing user becomes a
        // blank User, so callers never receive null from this field.
        computer.setEnrollmentObject(EnrollmentAssociationHelper.readAssociation(computer));
        User u = UserHelper.getUserForObject(computer);
        computer.setUser(u == null ? new User() : u);

        return computer;
    }

    /**
     * Loads the computer's licensed software by ID, dropping IDs that no longer resolve, and
     * returns the list sorted by name; on error the rows read so far are sorted and returned.
     */
    public static List<LicensedSoftware> getLicensedSoftware(int computerId) {
        List<LicensedSoftware> licensedSoftware = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM licensed_software_usage WHERE computer_id=?");
            ps.setInt(1, computerId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                LicensedSoftware ls = LicensedSoftwareHelper.getLicensedSoftwareByID(rs.getInt("licensed_software_id"));
                if (ls != null) {
                    licensedSoftware.add(ls);
                }
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return LicensedSoftwareHelper.sortByName(licensedSoftware);
    }

    /**
     * Printers sorted by name; on error the rows read so far are returned.
     */
    public static List<Computer.Printer> getPrinters(int computerId) {
        List<Computer.Printer> printers = new LinkedList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM installed_printers WHERE computer_id=? ORDER BY printer_name");
            ps.setInt(1, computerId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                printers.add(new Computer.Printer(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return printers;
    }

    /**
     * Cached packages by file name, with a file-name-only placeholder for names that no longer
     * resolve.
     */
    public static List<Package> getCachedPackages(int computerId) {
        List<Package> packages = new LinkedList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM cached_packages WHERE computer_id=? ORDER BY package_file_name");
            ps.setInt(1, computerId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                Package p = PackageHelper.getPackageByName(rs.getString("package_file_name"));
                if (p == null) { //it's not in the JSS anymore
                    p = new Package();
                    p.setFileName(rs.getString("package_file_name"));
                }
                packages.add(p);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return packages;
    }

    /**
     * Resolves every attachment assignment for the computer into its FileAttachment.
     */
    public static List<FileAttachment> getAttachments(int computerId) {
        List<FileAttachment> attachments = new LinkedList<>();
        AttachmentAssignment[] attachmentAssignments =
                SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(
                        computerId, "1");
        for (AttachmentAssignment attachmentAssignment : attachmentAssignments) {
            FileAttachment fileAttachment =
                    SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
            attachments.add(fileAttachment);
        }
        return attachments;
    }

    /**
     * Replaces the in-memory certificate list with the stored set, which collapses equal
     * certificates.
     */
    private static void loadInstalledCertificates(Computer computer) {
        computer.getCertificates().clear();
        computer.getCertificates().addAll(lookupInstalledCertificates(computer));
    }

    /**
     * Lookup the installed certificates of a device from the database
     * @param computer - the computer to lookup the certs for
     * @return the list of installed certs when query completes
     */
    protected static List<ComputerInstalledCertificate> lookupInstalledCertificates(ComputerShell computer) {
        // Reads stored certificates into a HashSet, so rows equal under
        // ComputerInstalledCertificate's equals collapse into one. After more than 1000 rows one
        // warning is logged; at the end rows and unique entries are compared, so 1200 rows giving
        // 1150 certificates logs 50 duplicates. The returned order follows the set, not the table.
        Set<ComputerInstalledCertificate> certs = new HashSet<ComputerInstalledCertificate>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        int counter = 0;
        int limit = 1000;
        boolean pastLimit = false;
        try {
            final String SQL_STRING = "SELECT * from computer_installed_certificates where computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                counter++;
                certs.add(new ComputerInstalledCertificate(rs));
                // The pastLimit flag keeps the warning to one per lookup however many rows follow.
                if (counter > limit && !pastLimit) {
                    jamfLog.warn("Loading more than: " + limit + " certificates for device: " + computer.toString());
                    pastLimit = true;
                }
            }
            DataSource.closeResultSet(ps, rs);
        } catch (SQLException t) {
            jamfLog.error("Error looking up computer_installed_certificates", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        List<ComputerInstalledCertificate> installedCerts = new ArrayList<>(certs);
        if (pastLimit) {
            int s = installedCerts.size();
            int duplicates = counter-s;
            jamfLog.warn("Loaded certs: " + counter + " resulted size: " + s + " duplicates: " + duplicates);
        }
        return installedCerts;
    }

    /**
     * Looks up Computer's peripherals.
     */
    public static List<Peripheral> lookupPeripherals(int locationID) {

        // Finds distinct peripheral IDs that share the given location in location_history, then
        // loads each through PeripheralHelper, dropping IDs that no longer resolve. On error the
        // peripherals found so far are returned.
        List<Peripheral> peripherals = new ArrayList<Peripheral>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            List<Integer> peripheralIDs = new ArrayList<Integer>();

            final String SQL_STRING = "SELECT DISTINCT(peripherals.peripheral_id) FROM peripherals, location_history WHERE peripherals.peripheral_id = location_history.peripheral_id AND location_history.location_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, locationID);

            rs = ps.executeQuery();
            while (rs.next()) {
                // The column is read by its table-qualified label, as produced by the DISTINCT
                // select.
                peripheralIDs.add(rs.getInt("peripherals.peripheral_id"));
            }
            DataSource.closeResultSet(ps, rs);

            for (Integer peripheralID : peripheralIDs) {
                Peripheral p = PeripheralHelper.getPeripheralByID(peripheralID);
                if (p != null) {
                    peripherals.add(p);
                }
            }
        } catch (Exception e) {
            jamfLog.error("Looking up Peripherals in ComputerInfo" + e.toString());
            jamfLog.debug("Exception", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return peripherals;
    }

    /**
     * Appends usage logs within the inclusive date range that have foreground time, newest date
     * first and longest foreground first within a date; entries already on the computer are kept.
     */
    public static void lookupApplicationUsageLogs(Computer computer, GregorianCalendar startDate, GregorianCalendar endDate) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM application_usage_logs WHERE computer_id=? AND minutes_foreground>0 AND usage_date_epoch >= ? AND usage_date_epoch <= ? ORDER BY usage_date_epoch DESC, minutes_foreground DESC";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setLong(2, startDate.getTimeInMillis());
            ps.setLong(3, endDate.getTimeInMillis());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computer.getApplicationUsageLogs().add(new Computer.ApplicationUsage(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Application Usage Logs: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Appends usage events newest first, excluding rows with a blank action and policy runs.
     */
    public static void lookupComputerUsageLogs(Computer computer) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM usage_logs WHERE computer_id=? AND action<>'' AND action<>'policy' ORDER BY date_entered_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computer.getComputerUsageLogs().add(new Computer.UsageEvent(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Computer Usage Logs: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

/**
 * Appends log rows of type vnc for the computer.
 */
public static void lookupScreenSharingLogs(Computer computer) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM logs WHERE computer_id=? AND type=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "vnc");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computer.getScreenSharingLogs().add(new Log(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Screen Sharing Logs: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

        /**
         * Appends log rows of type Autorun for the computer.
         */
        public static void lookupImagingLogs(Computer computer) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM logs WHERE computer_id=? AND type=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Autorun");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computer.getImagingLogs().add(new Log(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Imaging Logs: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Appends log rows of type healing for the computer.
     */
    public static void lookupSelfHealingLogs(Computer computer) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM logs WHERE computer_id=? AND type=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "healing");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computer.getSelfHealingLogs().add(new Log(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Self Healing Logs: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Loads every hardware report in the inclusive range, newest report first, attaches each
     * report's drives, partitions and operating system fields, appends them to the computer's list
     * and runs HardwareReport.calculateDiff over that whole list.
     */
    public static void lookupHardwareReports(Computer computer, GregorianCalendar startDate, GregorianCalendar endDate) {
        List<HardwareReport> hardwareReports = new ArrayList<HardwareReport>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM reports INNER JOIN hardware_reports USING(report_id) WHERE reports.computer_id=? AND date_entered_epoch>=? AND date_entered_epoch<=? ORDER BY reports.report_id DESC");
            ps.setInt(1, computer.getID());
            ps.setLong(2, startDate.getTimeInMillis());
            ps.setLong(3, endDate.getTimeInMillis());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                hardwareReports.add(new HardwareReport(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Hardware Reports: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        /*
         * Assign hard drives, partitions, and operating systems
         */
        HardDriveHelper hardDriveHelper = SpringBridge.beans().getHardDriveHelper();
        // The first query is closed before these per-report lookups, each of which prepares its
        // own statement.
        for (HardwareReport hardwareReport : hardwareReports) {
            hardwareReport.addHardDrives(hardDriveHelper.getDisksByReportId(hardwareReport.getReportId()));
            HardDrivePartitionHelper hardDrivePartitionHelper = SpringBridge.beans().getHardDrivePartitionHelper();
            hardwareReport.addPartitions(hardDrivePartitionHelper.getHardDrivePartitionsByReportId(hardwareReport.getReportId()));
            try {
                ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM operating_systems WHERE report_id=?");
                ps.setInt(1, hardwareReport.getReportId());

                rs = DataSource.executeQuery(ps);
                // If several operating system rows share the report ID, the last one's values win.
                while (rs.next()) {
                    hardwareReport.set(HardwareReport.HardwareReportField.OperatingSystem, rs.getString("operating_system"));
                    hardwareReport.set(HardwareReport.HardwareReportField.OperatingSystemVersion, rs.getString("operating_system_version"));
                    hardwareReport.set(HardwareReport.HardwareReportField.ServicePack, rs.getString("service_pack"));
                }
            } catch (Exception t) {
                jamfLog.error("Error looking up Operating System for Hardware Report: " + hardwareReport.getReportId(), t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        // Reports are appended, so calling this twice leaves both batches in the list before the
        // diff runs.
        computer.getHardwareReports().addAll(hardwareReports);
        HardwareReport.calculateDiff(computer.getHardwareReports());
    }

    /**
     * Joins reports to applications so each row is one application in one report. The first row
     * seen for a report ID creates the SoftwareReport and appends it to the computer; every row
     * adds its application to that report. Reports keep the order in which their first row
     * arrives, then SoftwareReport.calculateDiff runs over the list.
     */
    public static void lookupSoftwareReports(Computer computer, GregorianCalendar startDate, GregorianCalendar endDate) {
        Map<Integer, SoftwareReport> softwareReports = new HashMap<Integer, SoftwareReport>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM reports INNER JOIN applications USING(report_id) WHERE reports.computer_id=? AND date_entered_epoch>=? AND date_entered_epoch<=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setLong(2, startDate.getTimeInMillis());
            ps.setLong(3, endDate.getTimeInMillis());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // The map lets later rows of the same report find the report object already
                // created.
                if (!softwareReports.containsKey(rs.getInt("report_id"))) {
                    SoftwareReport report = new SoftwareReport(rs);
                    softwareReports.put(rs.getInt("report_id"), report);
                    computer.getSoftwareReports().add(report);
                }
                softwareReports.get(rs.getInt("report_id")).getObjects().add(new ComputerApplication(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Software Reports: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        SoftwareReport.calculateDiff(computer.getSoftwareReports());
    }

    /**
     * Same grouping as the software reports, over the fonts table, finishing with
     * FontReport.calculateDiff.
     */
    public static void lookupFontReports(Computer computer, GregorianCalendar startDate, GregorianCalendar endDate) {
        Map<Integer, FontReport> fontReports = new HashMap<Integer, FontReport>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM reports INNER JOIN fonts USING(report_id) WHERE reports.computer_id=? AND date_entered_epoch>=? AND date_entered_epoch<=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setLong(2, startDate.getTimeInMillis());
            ps.setLong(3, endDate.getTimeInMillis());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                if (!fontReports.containsKey(rs.getInt("report_id"))) {
                    FontReport report = new FontReport(rs);
                    fontReports.put(rs.getInt("report_id"), report);
                    computer.getFontReports().add(report);
                }
                fontReports.get(rs.getInt("report_id")).getObjects().add(new ComputerFont(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Font Reports: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        FontReport.calculateDiff(computer.getFontReports());
    }

    /**
     * Same grouping as the software reports, over the plugins table, finishing with
     * PluginReport.calculateDiff.
     */
    public static void lookupPluginReports(Computer computer, GregorianCalendar startDate, GregorianCalendar endDate) {
        Map<Integer, PluginReport> pluginReports = new HashMap<Integer, PluginReport>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM reports INNER JOIN plugins USING(report_id) WHERE reports.computer_id=? AND date_entered_epoch>=? AND date_entered_epoch<=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setLong(2, startDate.getTimeInMillis());
            ps.setLong(3, endDate.getTimeInMillis());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                if (!pluginReports.containsKey(rs.getInt("report_id"))) {
                    PluginReport report = new PluginReport(rs);
                    pluginReports.put(rs.getInt("report_id"), report);
                    computer.getPluginReports().add(report);
                }
                pluginReports.get(rs.getInt("report_id")).getObjects().add(new ComputerPlugin(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Plugin Reports: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        PluginReport.calculateDiff(computer.getPluginReports());
    }

    /**
     * Loads every location the computer has held, keyed by assignment date; entries with the same
     * date keep only the last one put into the map.
     */
    public static void lookupLocationHistory(Computer computer) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM location_history INNER JOIN locations USING(location_id) WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computer.getLocationHistory().put(DateUtils.getGCFromEpoch(rs.getLong("date_assigned_epoch")), new LocationInformation(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Location History: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Builds the computer's command history in six queries: acknowledged, pending and failed
     * commands sent to the device, then the same three for commands sent through its user push
     * tokens. Pending means any status other than Acknowledged or Error. Display text is resolved
     * against all profiles, filtered to the site when one is given, and all Mac apps. Each list is
     * finally sorted newest first.
     */
    public static void lookupMDMCommands(final Computer computer, final Site site) {
        final List<OSXConfigurationProfile> configurationProfiles =
                new ArrayList<OSXConfigurationProfile>(OSXConfigurationProfileHelper.getProfilesIncludingHidden(true));
        final List<MacApp> macApps = MacAppHelper.getMacApps();

        if (site != null) {
            // Site filtering narrows only the profiles used for display text; the commands
            // themselves are not filtered by site.
            site.filterArrayList(configurationProfiles);
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            // Get acknowledged commands
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status=? AND date_completed_epoch>0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Acknowledged");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.Computer);

                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));

                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));

                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));
                // The passcode is read only for acknowledged device commands; the other queries
                // leave it unset.
                mdmc.setPasscode(rs.getString("passcode"));

                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                // Display text is resolved from the profile and app lists built at the start.
                mdmc.setCommandDisplay(configurationProfiles, macApps);

                computer.getManagementCommands().add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // Get the pending commands
            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status<>? AND apns_result_status<>?";
            // Pending device commands go to the computer's pending list rather than the management
            // history.
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Acknowledged");
            ps.setString(3, "Error");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.Computer);

                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));

                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));

                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));

                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                computer.addPendingCommand(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // Get the failed commands

            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status=?";
            // Device commands with status Error go to the failed list.
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Error");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.Computer);

                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));

                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));

                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));

                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                computer.addFailedCommand(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

        } catch (Exception e) {
            jamfLog.error("Error looking computer MDM History: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        try {

            // Caches user tokens by ID so commands sharing a token trigger one lookup.
            Map<Integer, UserPushToken> tokenMap = new HashMap<Integer, UserPushToken>();

            // Do the Acknowledged Commands for users
            String SQL_STRING = "SELECT mdmc.* FROM mobile_device_management_commands mdmc JOIN computer_user_pushtokens cup ON " +
                    "mdmc.computer_user_pushtoken_id = cup.computer_user_pushtoken_id WHERE cup.computer_id = ? AND mdmc.apns_result_status=? AND mdmc.date_completed_epoch>0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Acknowledged");

            rs = DataSource.executeQuery(ps);

            // One list is reused for the three user-channel queries and cleared before each
            // refill.
            final List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();

            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.User);

                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));

                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));

                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));

                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // Tokens come from UserPushToken.lookupUserTokensForID; a null lookup leaves the
            // command without users, but it is still listed.
            for (final MobileDeviceManagementCommand mdmc : commands) {
                // Get the user information
                UserPushToken token = tokenMap.get(mdmc.getComputerUserPushTokenID());
                if (token == null) {
                    token = UserPushToken.lookupUserTokensForID(mdmc.getComputerUserPushTokenID());
                }

                if (token != null) {
                    mdmc.getUsers().add(token);
                    if (!tokenMap.containsKey(mdmc.getComputerUserPushTokenID())) {
                        tokenMap.put(mdmc.getComputerUserPushTokenID(), token);
                    }
                }

                computer.getManagementCommands().add(mdmc);
            }


            // Do the Pending Commands for users
            SQL_STRING = "SELECT mdmc.* FROM mobile_device_management_commands mdmc JOIN computer_user_pushtokens cup ON " +
                    "mdmc.computer_user_pushtoken_id = cup.computer_user_pushtoken_id WHERE cup.computer_id = ? AND mdmc.apns_result_status<>? AND mdmc.apns_result_status<>?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Acknowledged");
            ps.setString(3, "Error");

            rs = DataSource.executeQuery(ps);
            commands.clear();
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.User);

                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));

                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));

                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));

                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // Pending user-channel commands join the device's pending list.
            for (final MobileDeviceManagementCommand mdmc : commands) {
                // Get the user information
                UserPushToken token = tokenMap.get(mdmc.getComputerUserPushTokenID());
                if (token == null) {
                    token = UserPushToken.lookupUserTokensForID(mdmc.getComputerUserPushTokenID());
                }

                if (token != null) {
                    mdmc.getUsers().add(token);
                    if (!tokenMap.containsKey(mdmc.getComputerUserPushTokenID())) {
                        tokenMap.put(mdmc.getComputerUserPushTokenID(), token);
                    }
                }

                computer.addPendingCommand(mdmc);
            }


            // Do the Failed Commands for users
            SQL_STRING = "SELECT mdmc.* FROM mobile_device_management_commands mdmc JOIN computer_user_pushtokens cup ON " +
                    "mdmc.computer_user_pushtoken_id = cup.computer_user_pushtoken_id WHERE cup.computer_id = ? AND mdmc.apns_result_status=? ";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setString(2, "Error");

            rs = DataSource.executeQuery(ps);
            commands.clear();
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.User);

                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));

                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));

                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));

                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));

                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                mdmc.setCommandDisplay(configurationProfiles, macApps);

                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // Failed user-channel commands join the device's failed list, each with its token when
            // it resolves.
            for (final MobileDeviceManagementCommand mdmc : commands) {
                // Get the user information
                UserPushToken token = tokenMap.get(mdmc.getComputerUserPushTokenID());
                if (token == null) {
                    token = UserPushToken.lookupUserTokensForID(mdmc.getComputerUserPushTokenID());
                }

                if (token != null) {
                    mdmc.getUsers().add(token);
                }

                computer.addFailedCommand(mdmc);
            }


        } catch (Exception e) {
            jamfLog.error("Error looking computer MDM History: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Completed history sorts by completion date, newest first; the comparator calls compareTo
        // on each command's completion date.
        Collections.sort(computer.getManagementCommands(), new Comparator<MobileDeviceManagementCommand>() {
            @Override
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2) {
                return o2.getDateCompleted().compareTo(o1.getDateCompleted());
            }
        });

        // Pending commands sort by sent date, newest first.
        Collections.sort(computer.getPendingCommands(), new Comparator<MobileDeviceManagementCommand>() {
            @Override
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2) {
                return o2.getDateSent().compareTo(o1.getDateSent());
            }
        });

        // Failed commands sort by sent date, newest first.
        Collections.sort(computer.getFailedCommands(), new Comparator<MobileDeviceManagementCommand>() {
            @Override
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2) {
                return o2.getDateSent().compareTo(o1.getDateSent());
            }
        });
    }

    /**
     * Returns the location referenced by the summary row's last_location_id, or null. Unlike
     * lookupDetailedComputer there is no location_history fallback: with no summary row the ID
     * stays 0 and is looked up as is.
     */
    public static LocationInformation getComputerLocationInformation(int computerID) {
        LocationInformation li = null;


        PreparedStatement ps = null;
        ResultSet rs = null;

        int locationID = 0;

        try {

            String SQL_STRING = "SELECT last_location_id FROM computers_denormalized WHERE computer_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computerID);

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                locationID = rs.getInt(1);
            }

            DataSource.closeResultSet(ps, rs);

            SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, locationID);

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                li = new LocationInformation(rs);
            }

            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error looking up detailed computer - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }

        return li;
    }

    /**
     * Refreshes the computer's derived fields and updates its summary row. When that update does
     * not match exactly one row, any rows for the computer are deleted, a bare row holding only
     * computer_id is inserted, and the update runs again. Example: a new computer has no summary
     * row, so the first update matches 0 and the row is created, then filled. Returns true in
     * every case.
     */
    public static boolean writeDenormalizedRecord(Computer c) {
        // Tell the computer to calculate it's denormalized data
        c.calculateDenormalizedData();

        if (!updateDenormalizedRecord(c)) {
            PreparedStatement ps = null;

            try {
                String DELETE_ROWS = "DELETE FROM computers_denormalized WHERE computer_id=?";

                ps = DataSource.prepareStatementForExecute(DELETE_ROWS);
                ps.setInt(1, c.getID());

                DataSource.execute(ps);

                String INSERT_ROW = "INSERT INTO computers_denormalized (computer_id) VALUES (?)";

                ps = DataSource.prepareStatementForExecute(INSERT_ROW);
                ps.setInt(1, c.getID());

                DataSource.execute(ps);

                // The second update's result is not checked; a failure here was already logged
                // inside updateDenormalizedRecord.
                updateDenormalizedRecord(c);

            } catch (Exception e) {
                jamfLog.error("Error writing denormalized record - " + e.toString(), e);
                jamfLog.debug("Exception", e);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        return true;
    }

    /**
     * Builds a Computer from one computers_denormalized row without touching other tables, except
     * building and department objects, which come from their helpers by ID. Purchasing information
     * is built from the same row. Fields absent from the summary table, such as inventory lists,
     * are not set here.
     */
    public static Computer createComputerFromDenormalizedRecord(ResultSet rs) throws SQLException {
        Computer c = new Computer();
        c.setID(rs.getInt("computer_id"));
        c.setName(rs.getString("computer_name"));
        c.setUdid(rs.getString("udid"));
        c.setReportID(rs.getInt("last_report_id"));
        c.setAssetTag(rs.getString("asset_tag"));
        c.setPlatform(ComputerPlatform.fromString(rs.getString("platform")));
        c.setBarCode1(rs.getString("bar_code_1"));
        c.setBarCode2(rs.getString("bar_code_2"));
        c.setLastContactTime(DateUtils.getGCFromEpoch(rs.getLong("last_contact_time_epoch")));
        c.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("last_report_date_epoch")));
        c.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));
        c.setLastEnrolledDate(DateUtils.getGCFromEpoch(rs.getLong("last_enrolled_date_epoch")));
        c.setLastPatchUpdate(DateUtils.getGCFromEpoch(rs.getLong("last_patch_update_date_epoch")));
        // is_managed is read as true only for the value 1.
        c.setManaged(rs.getInt("is_managed") == 1);
        c.setManagementUsername(rs.getString("management_username"));
        c.setJamfBinaryVersion(rs.getString("jamf_binary_version"));
        c.setIpAddress(rs.getString("last_ip"));
        c.setReportedIpAddress(rs.getString("last_reported_ip"));
        c.setBleCapable(rs.getInt("ble_capable") == 1);

        // LOCATION
        c.getLocationInformation().setUsername(rs.getString("username"));
        c.getLocationInformation().setRealname(rs.getString("realname"));

        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        c.getLocationInformation().setBuilding(buildingHelper.getBuildingByID(rs.getInt("building_id")));

        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        c.getLocationInformation().setDepartment(departmentHelper.getDepartmentByID(rs.getInt("department_id")));

        c.getLocationInformation().setPhone(rs.getString("phone"));
        c.getLocationInformation().setEmail(rs.getString("email"));
        c.getLocationInformation().setRoom(rs.getString("room"));
        c.getLocationInformation().setPosition(rs.getString("position"));

        // HARDWARE
        c.setMake(rs.getString("make"));
        c.setModelIdentifier(rs.getString("model_identifier"));
        c.setMacAddress(rs.getString("mac_address"));
        c.setAltMacAddress(rs.getString("alt_mac_address"));
        c.setNicSpeed(rs.getString("nic_speed"));
        c.setOpticalDrive(rs.getString("optical_drive"));
        c.setBootRom(rs.getString("boot_rom"));
        c.setBusSpeedMHZ(rs.getInt("bus_speed_mhz"));
        c.setSerialNumber(rs.getString("serial_number"));
        c.setProcessorSpeedMHZ(rs.getInt("processor_speed_mhz"));
        c.setProcessorCount(rs.getInt("processor_count"));
        c.setTotalCoreCount(rs.getInt("core_count"));
        c.setProcessorType(rs.getString("processor_type"));
        c.setProcessorArchitecture(rs.getString("processor_architecture"));
        // Total RAM is read as an int here, while the detailed lookup reads the same kind of value
        // as a long.
        c.setTotalRamMB(rs.getInt("total_ram_mb"));
        c.setOpenRamSlots(rs.getInt("open_ram_slots"));
        c.setSmcVersion(rs.getString("smc_version"));
        c.setBatteryCapacity(rs.getInt("battery_capacity"));

        // FILEVAULT
        c.setFileVault1Status(rs.getString("file_vault_1_status"));
        c.setFileVault1StatusPercent(rs.getInt("file_vault_1_status_percent"));
        c.setFileVault2Status(Computer.ComputerFileVault2Status.fromString(rs.getString("file_vault_2_status")));
        c.setLvmManagedBootPartition(rs.getInt("lvm_managed_boot_partition") == 1);
        c.setFileVault2EligibilityMessage(rs.getString("file_vault_2_eligibility_message"));
        c.setFileVault2InstitutionalKeyPresent(rs.getInt("file_vault_2_institutional_key_present") == 1);
        c.setFileVault2KeyType(Computer.FileVault2KeyType.fromString(rs.getString("file_vault_2_recovery_key_type")));
        // The recovery key validity is stored as an ID and mapped back through
        // FileVault2ValidStatus.findById.
        c.setFileVault2Verified(Computer.FileVault2ValidStatus.findById(rs.getInt("file_vault_2_recovery_key_valid")));
        c.setDiskEncryptionConfiguration(rs.getString("disk_encryption_configuration"));

        // DISK
        c.setHardDriveSizeMB(rs.getInt("hard_drive_size_mb"));
        c.setSmartStatus(rs.getString("smart_status"));
        c.setBootDrivePercentFull(rs.getInt("boot_drive_percent_full"));
        c.setBootDriveAvailableMB(rs.getInt("boot_drive_available_mb"));

        // OPERATING_SYSTEM
        c.setOperatingSystemName(rs.getString("operating_system_name"));
        c.setOperatingSystemBuild(rs.getString("operating_system_build"));
        c.setOperatingSystemVersion(rs.getString("operating_system_version"));
        c.setServicePack(rs.getString("service_pack"));

        c.setMasterPasswordSet(rs.getInt("master_password_set") == 1);
        c.setActiveDirectoryStatus(rs.getString("active_directory_status"));

        // Patch
        c.setNumberOfAvailbleUpdates(rs.getInt("number_of_available_updates"));

        // iTunes
        c.setiTunesStoreAccountActive(rs.getInt("itunes_store_account_is_active") == 1);
        c.setiTunesStoreAccountHash(rs.getString("itunes_store_account_hash"));

        // PURCHASING
        c.setPurchasingInformation(new PurchasingInformation(rs));

        return c;
    }

    /**
     * Writes the 31 editable columns of the computers row, keyed by computer ID as parameter 32.
     * Returns false only when the SQL throws, after logging. The APN token check described above
     * runs before the write.
     */
    private static boolean updateRecord(Computer computer) {
        boolean output = true;
        PreparedStatement ps = null;
        //// Keep an APN token already stored for this computer instead of overwriting it with a blank one
        if (com.pelreren.jss.utils.StringUtils.isBlank(computer.getAPNToken())) {
            String retAPNToken = ComputerHelper.getAPNTokenForComputer(computer);
            if (!com.pelreren.jss.utils.StringUtils.isBlank(retAPNToken)) {
                /// computer checked has an APN but is about to set it null.
                /// regardless override.  But also have some logging to see how long they went without APNs
                jamfLog.debug("Was about to set APN token on computer: "+computer.toString() +" to blank, even though a non-blank token was already set.");
                computer.setApnToken(retAPNToken);
                // Example: enrolled three hours ago, enrollDate is below the one-hour cutoff, so
                // the warning reports a diffHours of 3.0; within the first hour no warning is
                // logged.
                double enrollDate = computer.getLastEnrolledDate().getTimeInMillis();
                double cutoffDate = System.currentTimeMillis()- TimeUnit.HOURS.toMillis(1); /// one hour grace period
                if (enrollDate < cutoffDate) {
                    // Elapsed milliseconds divided by one hour in milliseconds, computed in double
                    // so fractions of an hour remain.
                    double diffHours = (System.currentTimeMillis() - enrollDate) / TimeUnit.HOURS.toMillis(1);
                    jamfLog.warn("Computer: " + computer.toString() + " may require re-enrollment.  It has been " + diffHours + " since enrolled without a valid APN Token");
                }
            }
        }
        try {
            String SQL_STRING = "UPDATE " +
                    "computers SET " +
                    "computer_name=?, " +
                    "platform=?, " +
                    "mac_address=?, " +
                    "alt_mac_address=?, " +
                    "asset_tag=?, " +
                    "last_ip=?, " +
                    "last_reported_ip=?, " +
                    "bar_code_1=?, " +
                    "bar_code_2=?, " +
                    "default_distribution_point_id=?, " +
                    "default_netboot_server_id=?, " +
                    "default_software_update_server_id=?, " +
                    "jamf_version=?, " +
                    "udid=?, " +
                    "mdm_access_rights=?, " +
                    "user_removed_mdm_profile=?, " +
                    "device_certificate=?, " +
                    "mdm_certificate=?, " +
                    "management_username=?, " +
                    "management_password_encrypted=?, " +
                    "default_distribution_server_id=?, " +
                    "push_magic=?, " +
                    "apn_token=?, " +
                    "file_vault_2_eligibility_message=?, " +
                    "mdm_cert_dirty=?, " +
                    "requires_token_update=?, " +
                    "logged_in_user = ?, " +
                    "delay_user_mdm = ?, " +
                    "ble_capable = ?, " +
                    "itunes_store_account_is_active = ?, " +
                    "itunes_store_account_hash = ? WHERE computer_id=?";

            // Parameter numbers follow the SET list in order; inserting a column means renumbering
            // everything after it.
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setString(1, computer.getName());
            ps.setString(2, computer.getPlatform().toString());
            // MAC addresses are normalized by formatMACAddress before storing, and the MAC lookups
            // format their input the same way before comparing.
            ps.setString(3, com.pelreren.jss.utils.StringUtils.formatMACAddress(computer.getMacAddress()));
            ps.setString(4, com.pelreren.jss.utils.StringUtils.formatMACAddress(computer.getAltMacAddress()));
            ps.setString(5, computer.getAssetTag());
            ps.setString(6, computer.getIpAddress());
            ps.setString(7, computer.getReportedIpAddress());
            ps.setString(8, computer.getBarCode1());
            ps.setString(9, computer.getBarCode2());
            ps.setInt(10, computer.getDefaultDistributionPointID());
            ps.setInt(11, computer.getDefaultNetBootServerID());
            ps.setInt(12, computer.getDefaultSoftwareUpdateServerID());
            ps.setString(13, computer.getJamfBinaryVersion());
            ps.setString(14, computer.getUdid());
            ps.setInt(15, computer.getMdmAccessRights());
            ps.setInt(16, computer.getUserRemovedMDMProfile() ? 1 : 0);
            X509Certificate deviceCertificate = computer.getDeviceCertificate();
            // Certificates are stored as DER bytes from getEncoded, or as SQL NULL when absent.
            ps.setBytes(17, deviceCertificate != null ? deviceCertificate.getEncoded() : null);
            X509Certificate mdmCertificate = computer.getMDMCertificate();
            ps.setBytes(18, mdmCertificate != null ? mdmCertificate.getEncoded() : null);
            ps.setString(19, computer.getManagementUsername());
            // Only the encrypted form of the management password is stored.
            ps.setString(20, PasswordService.encrypt(computer.getManagementPassword()));
            ps.setInt(21, computer.getDefaultDistributionServerID());
            ps.setString(22, computer.getPushMagic());
            // The apn_token column receives getPushToken().
            ps.setString(23, computer.getPushToken());
            ps.setString(24, computer.getFileVault2EligibilityMessage());
            ps.setInt(25, computer.isMdmCertDirty() ? 1 : 0);
            ps.setInt(26, computer.isRequiresTokenUpdate() ? 1 : 0);
            ps.setString(27, computer.getLoggedInUsername());
            ps.setInt(28, computer.isDelayedUserMdm() ? 1 : 0);
            ps.setInt(29, computer.isBleCapable() ? 1 : 0);
            ps.setInt(30, computer.isiTunesStoreAccountActive() ? 1 : 0);
            ps.setString(31, computer.getiTunesStoreAccountHash());
            ps.setInt(32, computer.getID());
            // log the statement without its bound values (password, push magic, APN token)
            jamfLog.debug(SQL_STRING);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error updating computer " + computer.getName(), t);
            output = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Returns the stored APN token, or null when there is no row or the query fails.
     */
    private static String getAPNTokenForComputer(Computer computer) {
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        String retAPNToken = null;
        String CHECK_STRING = "SELECT apn_token FROM computers WHERE computer_id = ?";

        try{
            ps2 = DataSource.prepareStatementForExecuteQuery(CHECK_STRING);
            ps2.setInt(1,computer.getID());
            rs = DataSource.executeQuery(ps2);
            if (rs.next()){
                retAPNToken = rs.getString("apn_token");
            }
        }
        catch (SQLException e) {
            jamfLog.error("Failed to check apn_token for " + computer.toString(), e);
        }finally {
            DataSource.closeResultSet(ps2, rs);
        }
        return retAPNToken;
    }

    /**
     * Updates every summary column from the in-memory computer and reports whether exactly one row
     * matched; writeDenormalizedRecord uses a false result to rebuild the row. Dates are written
     * through getTime, so contact, report, backup, enrollment, patch and purchasing dates must be
     * non-null, as must the location's department and building; a null throws, is caught, and
     * returns false.
     */
    private static boolean updateDenormalizedRecord(Computer c) {
        PreparedStatement ps = null;
        try {
            String UPDATE_ROW = "UPDATE computers_denormalized SET " +
                    "computer_name=?, " +
                    "udid=?, " +
                    "last_report_id=?, " +
                    "asset_tag=?, " +
                    "platform=?, " +
                    "bar_code_1=?, " +
                    "bar_code_2=?, " +
                    "last_contact_time_epoch=?, " +
                    "last_report_date_epoch=?, " +
                    "last_cloud_backup_date_epoch=?, " +
                    "last_enrolled_date_epoch=?, " +
                    "last_patch_update_date_epoch=?, " +
                    "is_managed=?, " +
                    "management_username=?, " +
                    "jamf_binary_version=?, " +
                    "last_ip=?, " +
                    "last_reported_ip=?, " +
                    "last_location_id=?, " +
                    "username=?, " +
                    "realname=?, " +
                    "email=?, " +
                    "department_id=?, " +
                    "building_id=?, " +
                    "department_name=?, " + // denormalization
                    "building_name=?, " + // denormalization
                    "room=?, " +
                    "phone=?, " +
                    "position=?, " +
                    "make=?, " +
                    "model=?, " +
                    "model_identifier=?, " +
                    "mac_address=?, " +
                    "alt_mac_address=?, " +
                    "nic_speed=?, " +
                    "optical_drive=?, " +
                    "boot_rom=?, " +
                    "bus_speed_mhz=?, " +
                    "serial_number=?, " +
                    "processor_speed_mhz=?, " +
                    "processor_count=?, " +
                    "core_count=?, " +
                    "processor_type=?, " +
                    "processor_architecture=?, " +
                    "total_ram_mb=?, " +
                    "open_ram_slots=?, " +
                    "smc_version=?, " +
                    "battery_capacity=?, " +
                    "file_vault_1_status=?, " +
                    "file_vault_1_status_percent=?, " +
                    "file_vault_2_status=?, " +
                    "lvm_managed_boot_partition=?, " +
                    "file_vault_2_recovery_key_type=?, " +
                    "file_vault_2_recovery_key_valid = ?, " +
                    "file_vault_2_institutional_key_present = ?, " +
                    "file_vault_2_eligibility_message = ?, " +
                    "disk_encryption_configuration=?, " +
                    "hard_drive_size_mb=?, " +
                    "smart_status=?, " +
                    "boot_drive_percent_full=?, " +
                    "boot_drive_available_mb=?, " +
                    "operating_system_name=?, " +
                    "operating_system_version=?, " +
                    "operating_system_build=?, " +
                    "operating_system_comparable=?, " +
                    "service_pack=?, " +
                    "master_password_set=?, " +
                    "active_directory_status=?, " +
                    "number_of_available_updates=?, " +
                    "applecare_id=?, " +
                    "po_number=?, " +
                    "vendor=?, " +
                    "leased=?, " +
                    "purchased=?, " +
                    "lease_date_epoch=?, " +
                    "po_date_epoch=?, " +
                    "warranty_date_epoch=?, " +
                    "purchase_price=?, " +
                    "life_expectancy=?, " +
                    "purchasing_account=?, " +
                    "purchasing_contact=?, " +
                    "ble_capable = ?, " +
                    "mdm_capability = ?," +
                    "itunes_store_account_is_active = ?, " +
                    "itunes_store_account_hash = ?, " +
                    "device_certificate_expiration=?, " +
                    "mdm_certificate_expiration=? WHERE computer_id=?";

            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            // The running index keeps the placeholders in SET-list order; the computer ID is bound
            // last without incrementing.
            int i = 1;
            ps.setString(i++, c.getName());
            ps.setString(i++, c.getUdid());
            ps.setInt(i++, c.getReportID());
            ps.setString(i++, c.getAssetTag());
            ps.setString(i++, c.getPlatform().toString());
            ps.setString(i++, c.getBarCode1());
            ps.setString(i++, c.getBarCode2());
            ps.setLong(i++, c.getLastContactTime().getTime().getTime());
            ps.setLong(i++, c.getLastReportDate().getTime().getTime());
            ps.setLong(i++, c.getLastCloudBackupDate().getTime().getTime());
            ps.setLong(i++, c.getLastEnrolledDate().getTime().getTime());
            ps.setLong(i++, c.getLastPatchUpdate().getTime().getTime());
            ps.setInt(i++, c.isManaged() ? 1 : 0);
            ps.setString(i++, c.getManagementUsername());
            ps.setString(i++, c.getJamfBinaryVersion());
            ps.setString(i++, c.getIpAddress());
            ps.setString(i++, c.getReportedIpAddress());
            ps.setInt(i++, c.getLocationID());
            ps.setString(i++, c.getLocationInformation().getUsername());
            ps.setString(i++, c.getLocationInformation().getRealname());
            ps.setString(i++, c.getLocationInformation().getEmail());

            ps.setInt(i++, c.getLocationInformation().getDepartment().getID());
            ps.setInt(i++, c.getLocationInformation().getBuilding().getID());
            ps.setString(i++, c.getLocationInformation().getDepartment().getName());
            ps.setString(i++, c.getLocationInformation().getBuilding().getName());

            ps.setString(i++, c.getLocationInformation().getRoom());
            ps.setString(i++, c.getLocationInformation().getPhone());
            ps.setString(i++, c.getLocationInformation().getPosition());
            ps.setString(i++, c.getMake());
            ps.setString(i++, c.getModel());
            ps.setString(i++, c.getModelIdentifier());
            ps.setString(i++, com.pelreren.jss.utils.StringUtils.formatMACAddress(c.getMacAddress()));
            ps.setString(i++, com.pelreren.jss.utils.StringUtils.formatMACAddress(c.getAltMacAddress()));
            ps.setString(i++, c.getNicSpeed());
            ps.setString(i++, c.getOpticalDrive());
            ps.setString(i++, c.getBootRom());
            ps.setLong(i++, c.getBusSpeedMHZ());
            ps.setString(i++, c.getSerialNumber());
            ps.setLong(i++, c.getProcessorSpeedMHZ());
            ps.setInt(i++, c.getProcessorCount());
            ps.setInt(i++, c.getTotalCoreCount());
            ps.setString(i++, c.getProcessorType());
            ps.setString(i++, c.getProcessorArchitecture());
            ps.setLong(i++, c.getTotalRamMB());
            ps.setInt(i++, c.getOpenRamSlots());
            ps.setString(i++, c.getSmcVersion());
            ps.setInt(i++, c.getBatteryCapacity());
            ps.setString(i++, c.getFileVault1Status());
            ps.setInt(i++, c.getFileVault1StatusPercent());
            // A null FileVault 2 status or key type is stored as an empty string.
            ps.setString(i++, c.getFileVault2Status() == null ? "" : c.getFileVault2Status().getName());
            ps.setInt(i++, c.isLvmManagedBootPartition() ? 1 : 0);
            ps.setString(i++, c.getFileVault2KeyType() == null ? "" : c.getFileVault2KeyType().getName());
            ps.setInt(i++, c.getFileVault2Verified().getId());
            ps.setInt(i++, c.isFileVault2InstitutionalKeyPresent() ? 1 : 0);
            ps.setString(i++, c.getFileVault2EligibilityMessage() == null ? "" : c.getFileVault2EligibilityMessage());
            ps.setString(i++, c.getDiskEncryptionConfiguration());
            ps.setLong(i++, c.getHardDriveSizeMB());
            ps.setString(i++, c.getSmartStatus());
            ps.setInt(i++, c.getBootDrivePercentFull());
            ps.setLong(i++, c.getBootDriveAvailableMB());
            ps.setString(i++, c.getOperatingSystemName());
            ps.setString(i++, c.getOperatingSystemVersion());
            ps.setString(i++, c.getOperatingSystemBuild());
            // operating_system_comparable is 0 when the version text is empty or the computer is
            // not a Mac; otherwise VersionFormatUtils.toNumber turns the version text into a
            // single long.
            if (c.getOperatingSystemVersion().isEmpty()) {
                ps.setLong(i++, 0L);
            } else {
                ps.setLong(i++, c.isMac() ? VersionFormatUtils.toNumber(c.getOperatingSystemVersion()) : 0L);
            }
            ps.setString(i++, c.getServicePack());
            ps.setInt(i++, c.isMasterPasswordSet() ? 1 : 0);
            ps.setString(i++, c.getActiveDirectoryStatus());
            ps.setInt(i++, c.getNumberOfAvailbleUpdates());
            ps.setString(i++, c.getPurchasingInformation().getAppleCareID());
            ps.setString(i++, c.getPurchasingInformation().getPoNumber());
            ps.setString(i++, c.getPurchasingInformation().getVendor());
            ps.setInt(i++, c.getPurchasingInformation().isLeased() ? 1 : 0);
            ps.setInt(i++, c.getPurchasingInformation().isPurchased() ? 1 : 0);
            ps.setLong(i++, c.getPurchasingInformation().getLeaseDate().getTime().getTime());
            ps.setLong(i++, c.getPurchasingInformation().getPoDate().getTime().getTime());
            ps.setLong(i++, c.getPurchasingInformation().getWarrantyDate().getTime().getTime());
            ps.setString(i++, c.getPurchasingInformation().getPurchasePrice());
            ps.setInt(i++, c.getPurchasingInformation().getLifeExpectancy());
            ps.setString(i++, c.getPurchasingInformation().getPurchasingAccount());
            ps.setString(i++, c.getPurchasingInformation().getPurchasingContact());
            ps.setInt(i++, c.isBleCapable() ? 1 : 0);
            ps.setInt(i++, c.isMDMCapable() ? 1 : 0);
            ps.setInt(i++, c.isiTunesStoreAccountActive() ? 1 : 0);
            // A null account hash is stored as an empty string.
            ps.setString(i++, ObjectUtils.ifNull(c.getiTunesStoreAccountHash(), ""));
            ps.setLong(i++, c.getDeviceCertificateExpiration());
            ps.setLong(i++, c.getMdmCertificateExpiration());

            ps.setInt(i, c.getID());
            // DataSource.execute returns the matched row count; 0 means the computer has no
            // summary row yet.
            int matches = DataSource.execute(ps);
            return matches == 1;

        } catch (Exception e) {
            jamfLog.error("Error updating denormalized record - " + e.toString(), e);
            jamfLog.debug("Exception", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Loads extension attribute values for many computers at once through their current report IDs
     * in batched IN queries, routing each row to its computer through a report-ID map. Computers
     * sharing a report ID collapse in that map, so only the last one receives values.
     */
    public static void lookupExtensionAttributesForComputers(List<Computer> computers) {
        final Map<Integer, Computer> computersByReportID = getComputersByReportID(computers);

        DataSource.batchSelect("SELECT * FROM extension_attribute_values WHERE report_id IN %batch%", getReportIDs(computers),
                new DataSource.BatchSelector<Void>() {
                    @Override
                    public Void process(ResultSet rs) throws SQLException {
                        int id = rs.getInt("report_id");
                        if (computersByReportID.containsKey(id)) {
                            computersByReportID.get(id).setExtensionAttributeValueOnClient(rs);
                        }
                        return null;
                    }
                });
    }

    /**
     * Loads the summary-row overview and adds extension attribute values for its current report.
     */
    public static Computer lookupComputerForReport(int id) {

        Computer computer = lookupComputerOverview(id);
        List<Computer> tmp = new ArrayList<Computer>();
        tmp.add(computer);

        lookupExtensionAttributesForComputers(tmp);

        return computer;
    }

    /**
     * Builds the select statement joining computers with computers_denormalized.
     *
     * @return The joined query without a WHERE clause
     */
    private static String getComputerJoinedQuery() {
        // The LEFT JOIN keeps computers that have no summary row, with NULL summary columns;
        // lookups that filter on computers_denormalized columns therefore never return such
        // computers.
        String sqlQuery = "SELECT computers.computer_id AS computer_id, computers.push_magic AS push_magic, computers.apn_token AS apn_token, computers.platform AS platform, computers.udid AS udid, computers.device_certificate AS device_certificate, computers.mdm_certificate as mdm_certificate,computers.mac_address AS mac_address, computers.alt_mac_address AS alt_mac_address, computers.computer_name AS computer_name, computers.asset_tag AS asset_tag, computers.last_ip AS last_ip, computers.last_reported_ip AS last_reported_ip, computers.bar_code_1 AS bar_code_1, computers.bar_code_2 AS bar_code_2, computers.default_distribution_point_id AS default_distribution_point_id, computers.default_netboot_server_id AS default_netboot_server_id, computers.default_software_update_server_id AS default_software_update_server_id, computers.jamf_version AS jamf_version, computers.initial_entry_date_epoch AS initial_entry_date_epoch, computers.management_username AS management_username, computers.management_password_encrypted AS management_password_encrypted, computers.mdm_access_rights AS mdm_access_rights, computers.user_removed_mdm_profile AS user_removed_mdm_profile, computers.default_distribution_server_id AS default_distribution_server_id, computers.mdm_cert_dirty AS mdm_cert_dirty, computers.requires_token_update AS requires_token_update, computers.logged_in_user AS logged_in_user, computers.delay_user_mdm AS delay_user_mdm, computers.ble_capable AS ble_capable, computers_denormalized.computer_id, computers_denormalized.last_contact_time_epoch AS last_contact_time_epoch, computers_denormalized.last_report_date_epoch AS last_report_date_epoch, computers_denormalized.last_cloud_backup_date_epoch AS last_cloud_backup_date_epoch, computers_denormalized.last_report_id AS last_report_id, computers_denormalized.last_enrolled_date_epoch AS last_enrolled_date_epoch, computers_denormalized.last_patch_update_date_epoch AS last_patch_update_date_epoch, computers_denormalized.is_managed AS is_managed, computers_denormalized.jamf_binary_version AS jamf_binary_version, computers_denormalized.last_location_id AS last_location_id, computers_denormalized.username AS username, computers_denormalized.realname AS realname, computers_denormalized.email AS email, computers_denormalized.department_id AS department_id, computers_denormalized.building_id AS building_id, computers_denormalized.department_name AS department_name, computers_denormalized.building_name AS building_name, computers_denormalized.room AS room, computers_denormalized.phone AS phone, computers_denormalized.position AS position, computers_denormalized.make AS make, computers_denormalized.model AS model, computers_denormalized.model_identifier AS model_identifier, computers_denormalized.nic_speed AS nic_speed, computers_denormalized.optical_drive AS optical_drive, computers_denormalized.boot_rom AS boot_rom, computers_denormalized.total_ram_mb AS total_ram_mb, computers_denormalized.open_ram_slots AS open_ram_slots, computers_denormalized.bus_speed_mhz AS bus_speed_mhz, computers_denormalized.serial_number AS serial_number, computers_denormalized.processor_speed_mhz AS processor_speed_mhz, computers_denormalized.processor_count AS processor_count, computers_denormalized.core_count AS core_count, computers_denormalized.mdm_capability AS mdm_capability, computers_denormalized.processor_type AS processor_type, computers_denormalized.processor_architecture AS processor_architecture, computers_denormalized.smc_version AS smc_version, computers_denormalized.battery_capacity AS battery_capacity, computers_denormalized.file_vault_1_status AS file_vault_1_status, computers_denormalized.file_vault_1_status_percent AS file_vault_1_status_percent, computers_denormalized.file_vault_2_status AS file_vault_2_status, computers_denormalized.lvm_managed_boot_partition AS lvm_managed_boot_partition, computers_denormalized.file_vault_2_recovery_key_type AS file_vault_2_recovery_key_type, computers_denormalized.file_vault_2_recovery_key_valid AS file_vault_2_recovery_key_valid, computers_denormalized.file_vault_2_institutional_key_present AS file_vault_2_institutional_key_present, computers_denormalized.file_vault_2_eligibility_message AS file_vault_2_eligibility_message, computers_denormalized.disk_encryption_configuration AS disk_encryption_configuration, computers_denormalized.hard_drive_size_mb AS hard_drive_size_mb, computers_denormalized.smart_status AS smart_status, computers_denormalized.boot_drive_percent_full AS boot_drive_percent_full, computers_denormalized.boot_drive_available_mb AS boot_drive_available_mb, computers_denormalized.operating_system_name AS operating_system_name, computers_denormalized.operating_system_version AS operating_system_version, computers_denormalized.operating_system_build AS operating_system_build, computers_denormalized.operating_system_comparable AS operating_system_comparable, computers_denormalized.service_pack AS service_pack, computers_denormalized.master_password_set AS master_password_set, computers_denormalized.active_directory_status AS active_directory_status, computers_denormalized.number_of_available_updates AS number_of_available_updates, computers_denormalized.applecare_id AS applecare_id, computers_denormalized.po_number AS po_number, computers_denormalized.vendor AS vendor, computers_denormalized.leased AS leased, computers_denormalized.purchased AS purchased, computers_denormalized.bus_speed_mhz AS bus_speed_mhz, computers_denormalized.purchased AS purchased, computers_denormalized.lease_date_epoch AS lease_date_epoch, computers_denormalized.po_date_epoch AS po_date_epoch, computers_denormalized.warranty_date_epoch AS warranty_date_epoch, computers_denormalized.purchase_price AS purchase_price, computers_denormalized.life_expectancy AS life_expectancy, computers_denormalized.purchasing_account AS purchasing_account, computers_denormalized.purchasing_contact AS purchasing_contact, computers_denormalized.itunes_store_account_is_active AS itunes_store_account_is_active, computers_denormalized.itunes_store_account_hash AS itunes_store_account_hash FROM computers LEFT JOIN computers_denormalized ON computers.computer_id = computers_denormalized.computer_id";
        return sqlQuery;
    }

    /**
     * Loads computer shells with their details for the given ids.
     *
     * @param ids
     * @return The computer shells found
     */
    public static List<ComputerShell> getComputers(Collection<Integer> ids) {
        // Filters on computers_denormalized.computer_id, so computers without a summary row are
        // not returned.
        return DataSource.batchSelect(getComputerJoinedQuery() + " WHERE computers_denormalized.computer_id IN %batch%", ids, new BatchSelector<ComputerShell>() {

            @Override
            public ComputerShell process(ResultSet rs) throws SQLException {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                return shell;
            }
        });
    }

    /**
     * Searches the application usage logs, restricted to the current site if one is given
     *
     * @param currentSite
     * @param searchTerms
     * @param searchVersions
     * @return The matching applications with their usage per computer
     */
    public static List<SearchResultCategory> getComputersByApplicationUsage(Site currentSite, List<String> searchTerms, List<String> searchVersions) {
        // Finds usage logs with foreground time whose application name matches the search terms,
        // optionally narrowed by versions, and sums foreground minutes per application name and
        // version and per computer. Terms starting with '-' mark exclusions; '*' becomes the SQL
        // '%' wildcard when bound. With no terms the result is empty. Categories come back in
        // hash-map order.
        List<SearchResultCategory> results = new ArrayList<SearchResultCategory>();

        if (searchTerms.isEmpty()) {
            return results;
        }

        StringBuffer sql = new StringBuffer("SELECT computer_id, application_name, application_version, minutes_foreground FROM application_usage_logs WHERE minutes_foreground>0 AND ");

        if (currentSite != null) {
            // The site's computer IDs are placed directly into the SQL text rather than bound.
            sql.append("computer_id IN " + currentSite.getComputerIDsForInStatement() + " AND ");
        }

        sql.append("(");
        // groupStart marks where the term group opens so an exclusion can wrap everything built so
        // far. Example with terms A, B and -C: after A and B the group holds (A) OR (B); the
        // exclusion inserts a parenthesis at groupStart and closes it, then appends AND (C),
        // giving (((A) OR (B)) AND (C)) after the final closing parenthesis.
        int groupStart = sql.length();
        boolean firstTerm = true;
        for (String s : searchTerms) {
            boolean negative = s.startsWith("-");
            if (!firstTerm) {
                if (negative) {
                    sql.insert(groupStart, "(").append(")");
                }
                sql.append(negative ? " AND " : " OR ");
            }
            sql.append("(");
            sql.append(SQLUtils.getSearchPredicate("application_name", s));

            // Version predicates are attached only to positive terms, joined with OR for positive
            // versions and with AND before a '-' version.
            if (!searchVersions.isEmpty() && !negative) {
                sql.append(" AND ");
                sql.append("(");
                boolean firstVersion = true;
                for (String v : searchVersions) {
                    boolean negativeVersion = v.startsWith("-");
                    if (!firstVersion) {
                        sql.append(negativeVersion ? " AND " : " OR ");
                    }
                    sql.append(SQLUtils.getSearchPredicate("application_version", v));
                    firstVersion = false;
                }
                sql.append(")");
            }

            sql.append(")");
            firstTerm = false;
        }
        sql.append(")");
        
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

            // Binding must visit terms and versions in the same order the SQL was built: one value
            // per term, then one per version for positive terms only, so each predicate from
            // SQLUtils is expected to hold exactly one placeholder. Example: terms A and -B with
            // versions 1 and 2 bind A, 1, 2, B.
            int index = 1;
            for (String s : searchTerms) {
                boolean negative = s.startsWith("-");
                if (negative) {
                    // The leading '-' is stripped before binding; the exclusion itself lives in
                    // the predicate SQLUtils built for that term.
                    s = s.substring(1);
                }
                ps.setString(index++, s.replace('*','%'));
                if (!negative) {
                    for (String v : searchVersions) {
                        if (v.startsWith("-")) {
                            v = v.substring(1);
                        }
                        ps.setString(index++, v.replace('*','%'));
                    }
                }
            }

            Map<String, SearchResultCategory> appsWithComputerIDs = new HashMap<String, SearchResultCategory>();
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                SearchResultCategory category = new SearchResultCategory();
                final int computerID = rs.getInt("computer_id");
                final int minutes = rs.getInt("minutes_foreground");
                category.setName(rs.getString("application_name"));
                category.setVersion(rs.getString("application_version"));

                // Rows are merged by full name, giving one category per application name and
                // version.
                if (appsWithComputerIDs.containsKey(category.getFullName())) {
                    category = appsWithComputerIDs.get(category.getFullName());
                } else {
                    appsWithComputerIDs.put(category.getFullName(), category);
                }

                // addMinutes keeps the category total, while the map below keeps each computer's
                // share.
                category.addMinutes(rs.getInt("minutes_foreground"));
                if (category.getMinutesByComputerID().containsKey(computerID)) {
                    // A computer with several rows for the same application accumulates its
                    // minutes instead of being listed twice.
                    category.getMinutesByComputerID().put(computerID, minutes + category.getMinutesByComputerID().get(computerID));
                } else {
                    category.getComputerIDs().add(computerID);
                    category.getMinutesByComputerID().put(computerID, minutes);
                }

            }
            DataSource.closeResultSet(ps, rs);

            for (String appName : appsWithComputerIDs.keySet()) {
                SearchResultCategory category = appsWithComputerIDs.get(appName);
                results.add(category);
                jamfLog.debug(category.getFullName() + ":" + category.getMinutesByComputerID().toString());
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return results;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;
    }

    /**
     * Sums foreground minutes for the licensed software's own computers, matching each definition
     * by exact application name and, when it has a version, by exact version or by version prefix
     * for the LIKE compare type. The computer IDs fill %batch% in chunks, and prepare binds the
     * same name and version values for every chunk.
     */
    public static List<SearchResultCategory> getComputersByLicensedSoftwareUsage(final LicensedSoftware licensedSoftware) {
        List<SearchResultCategory> results = new ArrayList<SearchResultCategory>();

        if (licensedSoftware.getApplications().isEmpty()) {
            return results;
        }

        StringBuffer sql = new StringBuffer("SELECT computer_id, application_name, application_version, minutes_foreground FROM application_usage_logs WHERE minutes_foreground>0 AND ");

        sql.append("computer_id IN %batch% AND ");

        sql.append("(");
        boolean firstTerm = true;
        for (LicensedSoftwareDefinition application : licensedSoftware.getApplications()) {
            if (!firstTerm) {
                sql.append(" OR ");
            }
            sql.append("(");
            sql.append("application_name=?");

            // An empty version means any version of the application matches, and no version
            // placeholder is added.
            if (!application.getVersion().equals("")) {
                if (application.getCompareType().equals(LicensedSoftwareCompareType.LIKE)) {
                    sql.append(" AND application_version LIKE ?");
                } else {
                    sql.append(" AND application_version = ?");
                }
            }

            sql.append(")");
            firstTerm = false;
        }
        sql.append(")");
        
        try {

            final Map<String, SearchResultCategory> appsWithComputerIDs = new HashMap<String, SearchResultCategory>();
            DataSource.batchSelect(sql.toString(), licensedSoftware.getComputerIDs(), new BatchSelector<Void>() {

                // prepare must bind in the same order and count as the SQL loop above: a name for
                // each definition, plus a version when the definition has one.
                public void prepare(PreparedStatement ps) throws SQLException {
                    int index = 1;
                    for (LicensedSoftwareDefinition application : licensedSoftware.getApplications()) {
                        ps.setString(index++, application.getName());
                        if (!application.getVersion().equals("")) {
                            if (application.getCompareType().equals(LicensedSoftwareCompareType.LIKE)) {
                                // The version's own LIKE wildcards are escaped by
                                // EncodingUtils.encodeSqlLikeWildcards and a trailing '%' turns it
                                // into a prefix match: definition version 12.1 matches stored
                                // versions that start with 12.1, such as 12.1.3.
                                ps.setString(index++, EncodingUtils.encodeSqlLikeWildcards(application.getVersion()) + '%');
                            } else {
                                ps.setString(index++, application.getVersion());
                            }
                        }
                    }
                }

                public Void process(ResultSet rs) throws SQLException {
                    SearchResultCategory category = new SearchResultCategory();
                    final int computerID = rs.getInt("computer_id");
                    final int minutes = rs.getInt("minutes_foreground");
                    category.setName(rs.getString("application_name"));
                    category.setVersion(rs.getString("application_version"));

                    if (appsWithComputerIDs.containsKey(category.getFullName())) {
                        category = appsWithComputerIDs.get(category.getFullName());
                    } else {
                        appsWithComputerIDs.put(category.getFullName(), category);
                    }

                    category.addMinutes(rs.getInt("minutes_foreground"));
                    if (category.getMinutesByComputerID().containsKey(computerID)) {
                        category.getMinutesByComputerID().put(computerID, minutes + category.getMinutesByComputerID().get(computerID));
                    } else {
                        category.getComputerIDs().add(computerID);
                        category.getMinutesByComputerID().put(computerID, minutes);
                    }
                    return null;
                }
            });

            for (String appName : appsWithComputerIDs.keySet()) {
                SearchResultCategory category = appsWithComputerIDs.get(appName);
                results.add(category);
                jamfLog.debug(category.getFullName() + ":" + category.getMinutesByComputerID().toString());
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        }

        return results;
    }

	/**
	 * Searches one asset type and returns categories of matching names with the computers that
	 * have them. Applications, fonts and plug-ins live in report-keyed tables, so the search
	 * covers each computer's latest report and maps report IDs back to computers; package
	 * receipts, software updates, local accounts, printers and services are keyed by computer ID
	 * and searched directly. Term syntax matches getComputersByApplicationUsage. Results are
	 * sorted by name.
	 */
	public static List<ComputerHTMLResponse.SearchResultCategory> getComputersByAssetSearch(Site currentSite, String assetType, List<String> searchTerms, List<String> searchVersions, String version)
	{
		final List<ComputerHTMLResponse.SearchResultCategory> results = new ArrayList<ComputerHTMLResponse.SearchResultCategory>();
		if (searchTerms.isEmpty())
		{
			return results;
		}
		
		if (assetType.equals("Applications") || assetType.equals("Fonts") || assetType.equals("Plug-ins"))
		{
			final String table;
			final String nameField;
			final String versionField;
			
			if (assetType.equals("Applications"))
			{
				table = "applications";
				nameField = "application_name";
				versionField = "application_version";
			}
			else if (assetType.equals("Fonts"))
			{
				table = "fonts";
				nameField = "font_name";
				versionField = "font_version";
			}
			else if (assetType.equals("Plug-ins"))
			{
				table = "plugins";
				nameField = "plugin_name";
				versionField = "plugin_version";
			}
			else
			{
				// This branch cannot run because the enclosing test admits only the three types;
				// it exists so the final locals are definitely assigned for the anonymous class.
				table = "";
				nameField = "";
				versionField = "";
			}
			
			List<Integer> reportIDs = new ArrayList<Integer>();
			
			// Get computers last report IDs
			String SQL_STRING = "SELECT last_report_id FROM computers_denormalized ";
			if (currentSite != null)
			{
				SQL_STRING += "WHERE computer_id IN " + currentSite.getComputerIDsForInStatement();
			}
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				rs = DataSource.executeQuery(ps);
				
				while (rs.next())
				{
					reportIDs.add(rs.getInt("last_report_id"));
				}
				DataSource.closeResultSet(ps, rs);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
			
			final Map<String, SearchResultCategory> appsWithReportIDs = new HashMap<String, SearchResultCategory>();
			
			// With no report IDs the search is skipped and this branch returns no categories.
			if (!reportIDs.isEmpty())
			{
				// Build SQL statement
				StringBuffer sql = new StringBuffer("SELECT report_id, " + nameField + ", " + versionField + " FROM " + table + " WHERE report_id IN %batch% AND ");
				
				sql.append("(");
				// Same parenthesis-wrapping scheme for '-' terms as in
				// getComputersByApplicationUsage, applied to the chosen table's name column.
				int groupStart = sql.length();
				boolean firstTerm = true;
				
				for (String s : searchTerms)
				{
					boolean negative = s.startsWith("-");
					
					if (!firstTerm)
					{
						if (negative)
						{
							sql.insert(groupStart, "(").append(")");
						}
						sql.append(negative ? " AND " : " OR ");
					}
					sql.append("(");
					sql.append(SQLUtils.getSearchPredicate(nameField, s));
					if (!searchVersions.isEmpty() && !negative)
					{
						sql.append(" AND ");
						sql.append("(");
						boolean firstVersion = true;
						for (String v : searchVersions)
						{
							boolean negativeVersion = v.startsWith("-");
							if (!firstVersion)
							{
								sql.append(negativeVersion ? " AND " : " OR ");
							}
							sql.append(SQLUtils.getSearchPredicate(versionField, v));
							firstVersion = false;
						}
						sql.append(")");
					}						
					
					sql.append(")");
					
					firstTerm = false;
				}
				sql.append(")");				
				
				// Find the matching reports
				try
				{
					DataSource.batchSelect(sql.toString(), reportIDs, new DataSource.BatchSelector<Void>()
					{
						@Override
						public void prepare(PreparedStatement ps) throws SQLException
						{
							// Binding mirrors the SQL construction order exactly, including the
							// per-version values for positive terms.
							int index = 1;
							for (String s : searchTerms)
							{
								boolean negative = s.startsWith("-");
								if (negative)
								{
									s = s.substring(1);
								}
								ps.setString(index++, s.replace('*', '%'));
								
								if (!negative)
								{
									for (String v : searchVersions)
									{
										if (v.startsWith("-"))
										{
												v = v.substring(1);
										}
										ps.setString(index++, v.replace('*', '%'));
									}	
								}
							}
						}
						
						@Override
						public Void process(ResultSet rs) throws SQLException
						{
							SearchResultCategory category = new SearchResultCategory();
							category.setName(rs.getString(nameField));
							category.setVersion(rs.getString(versionField));
							
							if (appsWithReportIDs.containsKey(category.getFullName()))
							{
								category = appsWithReportIDs.get(category.getFullName());
							}
							else
							{
								appsWithReportIDs.put(category.getFullName(), category);
							}
							// Report-keyed categories collect report IDs here; computer IDs are
							// resolved after all batches finish.
							category.getReportIDs().add(rs.getInt("report_id"));
							return null;
						}
					});
				}
				catch (Exception e)
				{
					jamfLog.error(e, e);
				}
				finally
				{
					DataSource.closeResultSet(ps, rs);
				}
			}
			
			for (String appName : appsWithReportIDs.keySet())
			{
				SearchResultCategory category = appsWithReportIDs.get(appName);
				// lookupComputerIDsFromReportIDs maps the report IDs back through last_report_id.
				category.getComputerIDs().addAll(ComputerHelper.lookupComputerIDsFromReportIDs(category.getReportIDs()));
				results.add(category);
			}
		}
		else {
			// Handle all assets NOT in report
			String table = "";
			String primaryField = "";
			// A null secondaryField means the asset has only a name column; when set, each term is
			// tested against both columns and the secondary value is shown as the category
			// version.
			String secondaryField = null;
			
			if (assetType.equals("Package Receipts"))
			{
				table = "package_receipts";
				primaryField = "package_name";
			}
			else if (assetType.equals("Software Updates"))
			{
				table = "available_software_updates";
				primaryField = "display_name";
				secondaryField = "version";
			}
			else if (assetType.equals("Local User Accounts"))
			{
				table = "user_receipts";
				primaryField = "username";
				secondaryField = "realname";
			}
			else if (assetType.equals("Printers"))
			{
				table = "installed_printers";
				primaryField = "printer_name";
			}
			else if (assetType.equals("Services"))
			{
				table = "running_services";
				primaryField = "service_name";
			}
			
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT computer_id, " + primaryField);
			
			if (secondaryField != null)
			{
				sql.append(", " + secondaryField);
			}
			
			sql.append(" FROM " + table);
			
			if (currentSite != null)
			{
				// The site's computer IDs are written into the SQL text, as in the other searches.
				sql.append(" WHERE computer_id IN " + currentSite.getComputerIDsForInStatement() + " AND (");
			}
			else
			{
				sql.append(" WHERE (");
			}
			
			int groupStart = sql.length();
			boolean firstTerm = true;
			for (String s : searchTerms)
			{
				boolean negative = s.startsWith("-");
				
				if (!firstTerm)
				{
					if (negative)
					{
						sql.insert(groupStart, "(").append(")");
					}
					sql.append(negative ? " AND " : " OR ");
				}
				sql.append("("); 
				sql.append(SQLUtils.getSearchPredicate(primaryField, s));
				if (secondaryField != null)
				{
					// A positive term is satisfied by either column through OR; for a '-' term the
					// two column predicates are joined with AND.
					sql.append(negative ? " AND " : " OR ");
					sql.append(SQLUtils.getSearchPredicate(secondaryField, s));
				}
				sql.append(")");
				
				firstTerm = false;
			}
			sql.append(")");
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			final Map<String, SearchResultCategory> assetsWithComputertIDs = new HashMap<String, SearchResultCategory>();
			
			try {
				ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
				int index = 1;
				for (String s : searchTerms)
				{
					if (s.startsWith("-"))
					{
						s = s.substring(1);
					}
					// Each term is bound once for every column it is tested against, in the same
					// order as the SQL.
					ps.setString(index++, s.replace('*', '%'));
					if (secondaryField != null)
					{
						ps.setString(index++, s.replace('*', '%'));
					}
				}
				rs = DataSource.executeQuery(ps);
				
				
				while (rs.next())
				{
					SearchResultCategory category = new SearchResultCategory();
					category.setName(rs.getString(primaryField));
					if (secondaryField != null) {
						category.setVersion(rs.getString(secondaryField));
					}
					if (assetsWithComputertIDs.containsKey(category.getFullName()))
					{
						category = assetsWithComputertIDs.get(category.getFullName());
					}
					else
					{
						assetsWithComputertIDs.put(category.getFullName(), category);
					}
					
					// Computer IDs come straight from the table's computer_id column.
					category.getComputerIDs().add(rs.getInt("computer_id"));
				}
				DataSource.closeResultSet(ps, rs);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
						
			
			// Convert the whole thing into a list; the computer IDs were collected directly from
			// computer_id, so no report-ID lookup is needed here.
			results.addAll(assetsWithComputertIDs.values());
		}
				
		
		
		return SearchResultCategory.sortByName(results);
	}

	/**
	 * Distinct IDs of computers that have any usage rows; errors return what was read so far.
	 */
	public static List<Integer> getComputerIDsWithUsageLogs()
	{
		List<Integer> computerIDs = new ArrayList<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = "SELECT DISTINCT(computer_id) FROM application_usage_logs";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			rs = DataSource.executeQuery(ps);
			
			while (rs.next())
			{
				computerIDs.add(rs.getInt(1));
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer ids for usage logs: ", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return computerIDs;
	}

	/**
	 * With no terms, returns every summary row, limited to the site when one is given, ordered by
	 * name. Otherwise SQLUtils.appendWhereClause builds a clause over 18 summary columns and each
	 * term is bound once per column, in column order. Results are full overview Computers built
	 * from the summary rows.
	 */
	public static List<Computer> getComputersBySimpleSearch(Site currentSite, List<String> searchTerms)
	{
		List<Computer> matchingComputers = new ArrayList<Computer>();
		
		if (searchTerms.isEmpty())
		{
			String SQL_STRING = "SELECT * FROM computers_denormalized ";
			if (currentSite != null)
			{
				SQL_STRING += "WHERE computer_id IN " + currentSite.getComputerIDsForInStatement();
			}
			SQL_STRING += "ORDER BY computer_name";
					
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				rs = DataSource.executeQuery(ps);
				
				while (rs.next())
				{
					matchingComputers.add(createComputerFromDenormalizedRecord(rs));
				}
				DataSource.closeResultSet(ps, rs);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
		}
		else 
		{
			List<String> simpleSearchColumns = new ArrayList<String>();
			simpleSearchColumns.add("computer_name");
			simpleSearchColumns.add("udid");
			simpleSearchColumns.add("serial_number");
			simpleSearchColumns.add("mac_address");
			simpleSearchColumns.add("alt_mac_address");
			simpleSearchColumns.add("asset_tag");
			simpleSearchColumns.add("bar_code_1");
			simpleSearchColumns.add("bar_code_2");
			simpleSearchColumns.add("username");
			simpleSearchColumns.add("realname");
			simpleSearchColumns.add("email");
			simpleSearchColumns.add("room");
			simpleSearchColumns.add("position");
			simpleSearchColumns.add("building_name");
			simpleSearchColumns.add("department_name");
			simpleSearchColumns.add("phone");
			simpleSearchColumns.add("last_reported_ip");
			simpleSearchColumns.add("last_ip");
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM computers_denormalized WHERE ");
				
				if(currentSite != null){
					sql.append("computer_id IN " + currentSite.getComputerIDsForInStatement() + " AND ");
				}
				
				SQLUtils.appendWhereClause(sql, simpleSearchColumns, searchTerms);
				
				ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
				int index = 1;
				for (String searchTerm : searchTerms)
				{
					if (searchTerm.contains("*"))
					{
						// A term containing '*' has its existing LIKE wildcards escaped and '*'
						// turned into '%'; the '-' prefix is stripped after that, so exclusion is
						// carried by the clause SQLUtils built.
						searchTerm = EncodingUtils.encodeSqlLikeWildcards(searchTerm).replace('*', '%');
					}
					boolean negative = searchTerm.startsWith("-");
					if (negative)
					{
						searchTerm = searchTerm.substring(1);
					}
					for (String column : simpleSearchColumns)
					{
						if (column.contains("mac_address"))
						{
							// MAC columns get the term with dots turned into colons and
							// upper-cased, so a1.b2.c3 is bound as A1:B2:C3 for those two columns
							// only.
							ps.setString(index++, searchTerm.replace('.', ':').toUpperCase());
						}
						else
						{
							ps.setString(index++, searchTerm);
						}
						
					}
				}
				rs = DataSource.executeQuery(ps);
				
				while (rs.next())
				{
					matchingComputers.add(createComputerFromDenormalizedRecord(rs));
				}
				DataSource.closeResultSet(ps, rs);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
		}
		
		return matchingComputers;
	}

	/**
	 * First row of the joined query for the ID with shell details added, or null when none exists
	 * or the query fails.
	 */
	public static ComputerShell getComputerByID(int id)
	{	
		ComputerShell shell = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() + " WHERE computers.computer_id = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			
			if (rs.next())
			{
				shell = new ComputerShell(rs);			
				shell.addDetails(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by id \"" + id + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return shell;
	}

	/**
	 * An unparsable ID falls back to -1, which is then looked up like any other ID.
	 */
	public static ComputerShell getComputerByID(String StringID)
	{
		int id = -1;
		
		try
		{
			id = Integer.parseInt(StringID);
		}
		catch (NumberFormatException e)
		{
			// not a number: look up with id -1
		}
		
		return getComputerByID(id);
	}

	/**
	 * A null UDID returns null without a query.
	 */
	public static ComputerShell getComputerByUDID(String udid)
	{	
		if (udid == null)
		{
			return null;
		}
		
		ComputerShell shell = null;
							
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() + " WHERE computers.udid = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setString(1, udid);
			rs = DataSource.executeQuery(ps);
			
			// Check for multiple records, and record a warning if so.
			if (rs.next())
			{
				shell = new ComputerShell(rs);
				shell.addDetails(rs);
			}
			// A second row means duplicates: previous() moves back to the first row and the loop
			// re-reads from row two onward, adding shells without details next to the first one
			// for the warning. The returned shell is still the first row. This needs a result set
			// that supports previous().
			if (rs.next())
			{
				rs.previous();
				List<ComputerShell> computers = new ArrayList<ComputerShell>();
				computers.add(shell);
				while (rs.next())
				{
					computers.add(new ComputerShell(rs));
				}
				StringBuilder message = new StringBuilder();
				message.append("Found multiple computers with the same UDID: ").append(udid);
				for (ComputerShell computer : computers)
				{
					message.append("\r\n\t");
					message.append(computer.getName()).append(" (id=" + computer.getID() + ")");
				}
				jamfLog.warn(message.toString());
			}			
		} 
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by udid \"" + udid + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return shell;
	}

	/**
	 * A null name returns null without a query; the first exact match wins.
	 */
	public static ComputerShell getComputerByName(String name)
	{	
		if (name == null)
		{
			return null;
		}

		ComputerShell shell = null;
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() + " WHERE computers.computer_name = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setString(1, name);
			
			rs = DataSource.executeQuery(ps);
		
			if (rs.next())
			{
				shell = new ComputerShell(rs);
				shell.addDetails(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by name \"" + name + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}	
			
		return shell;
	}

	/**
	 * Matches the serial number held in the summary table, so computers without a summary row are
	 * never found.
	 */
	public static ComputerShell getComputerBySerialNumber(String serialNumber)
	{	
		if (serialNumber == null)
		{
			return null;
		}
		
		ComputerShell shell = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() + " WHERE computers_denormalized.serial_number = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setString(1, serialNumber);
			rs = DataSource.executeQuery(ps);
		
			if (rs.next())
			{
				shell = new ComputerShell(rs);
				shell.addDetails(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by serial number \"" + serialNumber + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return shell;
	}

	/**
	 * Serial numbers are SQL-encoded and written straight into an IN clause rather than bound.
	 * Rows are keyed by serial number, so when two computers share one, the later row replaces the
	 * earlier. Null or empty input returns an empty map.
	 */
	public static Map<String,ComputerShell> getComputersBySerialNumber(Collection<String> serialNumbers)
	{
		Map<String,ComputerShell> output = new HashMap<String,ComputerShell>();
		
		Collection<String> encodedSerialNumbers = SQLUtils.encodeSql(serialNumbers);
		if (encodedSerialNumbers == null || encodedSerialNumbers.isEmpty())
		{
			return output;
		}	
		
		PreparedStatement ps = null;
		ResultSet rs = null;
						
		try
		{
			String sqlQuery = getComputerJoinedQuery() + " WHERE serial_number IN " + SQLUtils.generateInClause(encodedSerialNumbers);
							
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			rs = DataSource.executeQuery(ps);
							
			while (rs.next())
			{
				ComputerShell shell = new ComputerShell(rs);
				shell.addDetails(rs);
				
				output.put(shell.getSerialNumber(), shell);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up ids by serial numbers", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
												
		return output;
	}

	/**
	 * Invalid MAC addresses return null without a query; valid ones are formatted and matched
	 * against either the primary or alternate column, returning the first hit.
	 */
	public static ComputerShell getComputerByMACAddress(String macAddress)
	{
		if (StringUtils.isValidMACAddress(macAddress))
		{
			String formattedMacAddress = StringUtils.formatMACAddress(macAddress);
			
			ComputerShell shell = null;
							
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				String sqlQuery = getComputerJoinedQuery() + " WHERE computers.mac_address = ? OR computers.alt_mac_address = ?";
				
				ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
				ps.setString(1, formattedMacAddress);
				ps.setString(2, formattedMacAddress);
				rs = DataSource.executeQuery(ps);
				
				if (rs.next())
				{
					shell = new ComputerShell(rs);
					shell.addDetails(rs);
				}
			}
			catch (Exception e)
			{
				jamfLog.error("Error looking up computer by mac address \"" + macAddress + "\"", e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
			
			return shell;
		}
		
		return null;
	}

	/**
	 * Matches when either stored column equals either formatted input. An invalid input becomes an
	 * empty string, and the <>'' and NOT NULL guards stop that empty value from matching computers
	 * with blank stored addresses. When both inputs are invalid, null is returned without a query.
	 */
	@Deprecated
	public static ComputerShell getComputerByMACAddress(String macAddress, String altMacAddress)
	{
		String formattedMacAddress = "";
		String formattedAltMacAddress = "";
		
		if (StringUtils.isValidMACAddress(macAddress))
		{
			formattedMacAddress = StringUtils.formatMACAddress(macAddress);
		}
		
		if (StringUtils.isValidMACAddress(altMacAddress))
		{
			formattedAltMacAddress = StringUtils.formatMACAddress(altMacAddress);
		}
		
		// If neither one of these are valid, just return without a computer.
		if (formattedMacAddress.isEmpty() && formattedAltMacAddress.isEmpty())
		{
			return null;
		}	
		
		ComputerShell shell = null;
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() +
					" WHERE ((computers.mac_address = ? OR computers.mac_address = ?) AND computers.mac_address<>'' AND computers.mac_address is not null) " +
					"OR ((computers.alt_mac_address = ? OR computers.alt_mac_address = ?) AND computers.alt_mac_address<>'' AND computers.alt_mac_address is not null)";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setString(1, formattedMacAddress);
			ps.setString(2, formattedAltMacAddress);
			ps.setString(3, formattedMacAddress);
			ps.setString(4, formattedAltMacAddress);
			rs = DataSource.executeQuery(ps);
			
			if (rs.next())
			{
				shell = new ComputerShell(rs);
				shell.addDetails(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by mac address \"" + macAddress + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
				
		return shell;
	}

	/**
	 * Returns -1 when no computer holds the token or the query fails.
	 */
	public static int getComputerIDForAPNSToken(String token)
	{
		int id = -1;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlString = "SELECT computer_id FROM computers WHERE apn_token = ?";
		
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			ps.setString(1, token);
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				id = rs.getInt("computer_id");
			}
		}
		catch(Exception e)
		{
			jamfLog.error("Looking Up Computer Ids: " + e.toString(), e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return id;
	}

    /**
     * Every computer from the joined query, unsorted, including ones without a summary row.
     */
    public static List<ComputerShell> getComputers() {
        List<ComputerShell> shells = new ArrayList<ComputerShell>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up computers", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return shells;
    }

    /**
     * Managed computers among the IDs, sorted by name; computers without a summary row are
     * excluded by the filter.
     */
    public static List<ComputerShell> getManagedComputers(Collection<Integer> ids) {
        List<ComputerShell> shells = DataSource.batchSelect(
                getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1 AND computers_denormalized.computer_id IN %batch%",
                ids, new DataSource.BatchSelector<ComputerShell>() {
                    public ComputerShell process(ResultSet rs) throws SQLException {
                        ComputerShell shell = new ComputerShell(rs);
                        shell.addDetails(rs);
                        return shell;
                    }
                });

        return ManagementShell.sortByName(shells);
    }

    /**
     * Like getManagedComputers but also requires last_report_id above 0, and the result is left
     * unsorted.
     */
    public static List<ComputerShell> getManagedComputersForScope(Collection<Integer> ids) {
        List<ComputerShell> shells = DataSource.batchSelect(
                getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1 AND computers_denormalized.last_report_id > 0 AND computers_denormalized.computer_id IN %batch%",
                ids, new DataSource.BatchSelector<ComputerShell>() {
                    public ComputerShell process(ResultSet rs) throws SQLException {
                        ComputerShell shell = new ComputerShell(rs);
                        shell.addDetails(rs);
                        return shell;
                    }
                });

        return shells;
    }

    /**
     * IDs of managed computers with last_report_id above -1, so a report ID of 0 still counts
     * here, unlike getManagedComputersForScope.
     */
    public static Set<Integer> getManagedComputerIds() {
        Set<Integer> computerIDs = new HashSet<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT computer_id FROM computers_denormalized ";
            sql += "WHERE is_managed = 1 AND last_report_id > -1";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computerIDs.add(rs.getInt("computer_id"));
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computer ids: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return computerIDs;
    }

    /**
     * All managed computers as shells, sorted through Computer.sortByName.
     */
    public static List<ComputerShell> getManagedComputerShells() {
        List<ComputerShell> computers = new ArrayList<ComputerShell>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                computers.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computer shells: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return Computer.sortByName(computers);
    }

    /**
     * EXCLUDE_MDM_INCAPABLE makes getManagedComputers drop computers whose isMDMCapable is false;
     * INCLUDE_ALL keeps every managed computer.
     */
    public static enum ComputerOptions {INCLUDE_ALL, EXCLUDE_MDM_INCAPABLE}

    /**
     * Builds Computer objects straight from the joined rows rather than through the detailed
     * lookup, so only joined columns and addDetails data are present.
     */
    public static List<Computer> getManagedComputers(ExtensionAttrOptions extensionAttrOpts, ComputerOptions computerOpts) {
        List<Computer> computers = new ArrayList<Computer>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                Computer computer = new Computer(rs, extensionAttrOpts);
                computer.addDetails(rs);
                if (computerOpts == ComputerOptions.INCLUDE_ALL ||
                        computer.isMDMCapable()) {
                    computers.add(computer);
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computers: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return Computer.sortByName(computers);
    }

    /**
     * Managed computers whose summary row names the building, sorted by name.
     */
    public static List<ComputerShell> getManagedComputersForBuilding(Building building) {
        List<ComputerShell> shells = new ArrayList<ComputerShell>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1 AND computers_denormalized.building_id=?");
            ps.setInt(1, building.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computers for building: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return ManagementShell.sortByName(shells);
    }

    /**
     * Managed computers whose summary row names the department, sorted by name.
     */
    public static List<ComputerShell> getManagedComputersForDepartment(Department department) {
        List<ComputerShell> shells = new ArrayList<ComputerShell>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1 AND computers_denormalized.department_id=?");
            ps.setInt(1, department.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computers for department: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return ManagementShell.sortByName(shells);
    }

    /**
     * Computers whose summary row has the username, managed or not, sorted by name.
     */
    public static List<ComputerShell> getComputersForUsername(String username) {
        List<ComputerShell> shells = new ArrayList<ComputerShell>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.username=?");
            ps.setString(1, username);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computers for username: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return ManagementShell.sortByName(shells);
    }

    /**
     * True when any computer already has the name. The query does not exclude the computer's own
     * ID, so a saved computer finds its own name.
     */
    public static boolean nameExists(Computer computer) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean foundName = false;

        try {
            String sqlQuery = "SELECT computer_id FROM computers WHERE computers.computer_name = ? LIMIT 1";
            ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
            ps.setString(1, computer.getName());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                foundName = true;
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up computer with name \"" + computer.getName() + "\"", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return foundName;
    }

    /**
     * Counts summary rows with is_managed equal to 1.
     */
    public static int getManagedComputerCount() {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(computer_id) as cnt FROM computers_denormalized WHERE is_managed=1");

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("cnt");
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computer count", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    /**
     * Counts summary rows with is_managed equal to 0; rows with any other value fall in neither
     * count.
     */
    public static int getUnmanagedComputerCount() {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(computer_id) as cnt FROM computers_denormalized WHERE is_managed=0");

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("cnt");
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up unmanaged computer count", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    /**
     * Orders network interfaces: names starting with en first in name order, other named
     * interfaces next in name order, blank names last. Example: blank, bridge0, en1, en0 sorts to
     * en0, en1, bridge0, blank. compareTo is lexical, so en10 sorts before en2.
     */
    public static Comparator<MacAddress> MacAddressComparator = new Comparator<MacAddress>() {
        public int compare(MacAddress element1, MacAddress element2) {
            String bsd1 = element1.getBsdName();
            String bsd2 = element2.getBsdName();

            if (StringUtils.isEmpty(bsd1)) {
                return StringUtils.isEmpty(bsd2) ? 0 : 1;
            } else if (StringUtils.isEmpty(bsd2)) {
                return -1;
            } else {
                if (bsd1.startsWith("en") && bsd2.startsWith("en")) {
                    return bsd1.compareTo(bsd2);
                } else {
                    if (bsd1.startsWith("en")) {
                        return -1;
                    } else if (bsd2.startsWith("en")) {
                        return 1;
                    } else {
                        return bsd1.compareTo(bsd2);
                    }
                }
            }
        }
    };

    /**
     * Report IDs in input order, duplicates kept.
     */
    public static List<Integer> getReportIDs(List<Computer> computers) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Computer o : computers) {
            ids.add(o.getReportID());
        }
        return ids;
    }

    /**
     * Computer IDs in input order.
     */
    public static List<Integer> getIDs(List<? extends ComputerShell> computers) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ComputerShell o : computers) {
            ids.add(o.getID());
        }
        return ids;
    }

    /**
     * Later computers overwrite earlier ones that share a report ID.
     */
    public static Map<Integer, Computer> getComputersByReportID(List<Computer> computers) {
        Map<Integer, Computer> computersByReportID = new HashMap<Integer, Computer>();
        for (Computer c : computers) {
            computersByReportID.put(c.getReportID(), c);
        }
        return computersByReportID;
    }

    /**
     * Later computers overwrite earlier ones that share an ID.
     */
    public static Map<Integer, Computer> getComputersByID(List<Computer> computers) {
        Map<Integer, Computer> computersByID = new HashMap<Integer, Computer>();
        for (Computer c : computers) {
            computersByID.put(c.getID(), c);
        }
        return computersByID;
    }

    /**
     * Parses computer_model elements, mapping each model_name to its display_name; a missing child
     * yields an empty string, and a repeated model name keeps the last display name. The map is
     * assigned before parsing, so after a failure the partly filled map is returned on every later
     * call with no retry.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getModelNamesByCode() {
        if (modelNamesByCode == null) {
            modelNamesByCode = new HashMap<String, String>();
            try {
                File f = new File(ServerUtils.getPathOfFile("WEB-INF/xml/computerModels.xml"));
                SAXBuilder builder = new SAXBuilder();
                // Do not resolve external entities while parsing
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = builder.build(new FileInputStream(f));

                Element defs = doc.getRootElement();
                List<Element> nodes = defs.getChildren("computer_model");
                for (Element def : nodes) {
                    List<Element> nodeDefs = def.getChildren();
                    String modelName = "";
                    String displayName = "";
                    for (Element nodeDef : nodeDefs) {
                        if (nodeDef.getName().equals("model_name")) {
                            modelName = nodeDef.getValue();
                        } else if (nodeDef.getName().equals("display_name")) {
                            displayName = nodeDef.getValue();
                        }
                    }

                    modelNamesByCode.put(modelName, displayName);
                }
            } catch (Exception e) {
                jamfLog.error("Error reading computer models: " + e, e);
                jamfLog.debug("Exception", e);
            }
        }

        return modelNamesByCode;
    }

    /**
     * Queues inventory commands on two channels: certificate and profile lists to the device when
     * it is MDM capable, and, for a logged-in user's push token, the DeviceInfoITunesActive and
     * DeviceInfoAccountHash commands when their version checks against 10.9.0 and 10.10.0 pass,
     * plus a profile list, followed by a check-in push to that token.
     */
    public static void requestMDMInventoryUpdate(Account user, Computer device) {
        if (device.isMDMCapable()) {
            ComputerHelper.requestMDMInventoryUpdate(user, device.getID(), MDMCapableType.Computer);
        }

        UserPushToken token = device.getLoggedInUserPushToken();
        if (token != null) {
            List<MDMCommandRequest> commands = new LinkedList<MDMCommandRequest>();

            if (VersionUtils.isVersionGreaterThanOrEqual("10.9.0", device.getOperatingSystemVersion())) {
                commands.add(new MDMCommandRequest(MDMCommand.DeviceInfoITunesActive));
            }
            if (VersionUtils.isVersionGreaterThanOrEqual("10.10.0", device.getOperatingSystemVersion())) {
                commands.add(new MDMCommandRequest(MDMCommand.DeviceInfoAccountHash));
            }

            // ProfileList is always added for the user channel, so that channel always receives at
            // least one command.
            commands.add(new MDMCommandRequest(MDMCommand.ProfileList));

            if (!commands.isEmpty()) {
                MDMHelper.addToQueue(token, commands.toArray(new MDMCommandRequest[0]));
                MdmApnsConnectionHelper.sendCheckInNotification(token);
            }
        }
    }

    /**
     * Inserts the two commands through CommandFactory on behalf of the account; no push is sent
     * here.
     */
    public static void requestMDMInventoryUpdate(Account user, int id, MDMCapableType type) {
        CommandFactory.insertCommand(CommandFactory.createCommand(type, MDMCommand.CertificateList, id), user);
        CommandFactory.insertCommand(CommandFactory.createCommand(type, MDMCommand.ProfileList, id), user);
    }

    /**
     * Full smart-group evaluation with per-group device recalculation turned on.
     */
    public static void updateGroupMembership(Computer c) {
        updateGroupMembership(c, true, false);
    }

    /**
     * Unmanaged computers lose every group membership, static ones included. For managed ones,
     * each smart group, or only those with patch criteria when updateOnlyPatchGroups, is tested
     * with isMember against the stored membership rows; differences go into a Delta seeded with
     * the smart groups the object already lists, and removals are applied before additions, each
     * with a notification. Static groups are only pruned: a member whose site no longer matches is
     * removed, never added.
     */
    public static void updateGroupMembership(Computer c, boolean recalculateDevice, boolean updateOnlyPatchGroups) {
        if (!c.isManaged()) {
            deleteGroupMembership(c, true);
        } else {
            Set<Integer> groupMemberships = ComputerGroupHelper.getComputerGroupsByComputerID(c.getID());
            boolean isMemberOfGroup = false;

            List<ComputerGroup> smartGroups;
            if (!updateOnlyPatchGroups) {
                smartGroups = ComputerGroupHelper.getSmartComputerGroups();
            } else {
                smartGroups = ComputerGroupHelper.getSmartComputerGroupsWithPatchRecons();
            }


            List<ComputerGroup> groupsWithComputer = c.getComputerGroups();
            List<ComputerGroup> existing = new ArrayList<ComputerGroup>(groupsWithComputer.size());
            for (ComputerGroup cg : groupsWithComputer) {
                if (cg.isSmart()) {
                    existing.add(cg);
                }
            }

            Delta<ComputerGroup> delta = new Delta<ComputerGroup>(existing);
            for (ComputerGroup group : smartGroups) {
                try {
                    // Stored membership from computer_group_memberships is the baseline. Example:
                    // stored in a group but isMember now false means delta.remove; not stored but
                    // isMember true means delta.add; matching states change nothing.
                    isMemberOfGroup = groupMemberships.contains(group.getID());
                    if (isMemberOfGroup && !group.isMember(c)) {
                        delta.remove(group);
                    } else if (!isMemberOfGroup && group.isMember(c)) {
                        delta.add(group);
                    }
                } catch (AdvancedSearchException e) {
                    jamfLog.error(e, e);
                }
            }

            for (ComputerGroup group : delta.getRemoved()) {
                group.removeComputer(c, recalculateDevice);
                group.notifyDeviceRemoved(c);
            }

            for (ComputerGroup group : delta.getAdded()) {
                group.addComputer(c, recalculateDevice);
                group.notifyDeviceAdded(c);
            }

            // Static groups are checked only against the site; static membership is otherwise left
            // to explicit edits.
            for (ComputerGroup group : ComputerGroupHelper.getStaticComputerGroups()) {
                isMemberOfGroup = groupMemberships.contains(group.getID());
                if (isMemberOfGroup && !group.isStaticSiteMatch(c)) {
                    group.removeComputer(c, recalculateDevice);
                    group.notifyDeviceRemoved(c);
                }
            }
        }
    }

    /**
     * Same as the other overload, but a smart group is re-evaluated only when it is time-based or
     * one of its criteria names is in changedCriteria. Example: with changedCriteria holding only
     * a building field, a non-time-based group filtering on department alone is skipped and keeps
     * its membership. There is no patch-only mode here.
     */
    public static void updateGroupMembership(Computer c, Set<String> changedCriteria, boolean recalculateDevice) {
        if (!c.isManaged()) {
            deleteGroupMembership(c, true);
        } else {
            Set<Integer> groupMemberships = ComputerGroupHelper.getComputerGroupsByComputerID(c.getID());

            boolean isMemberOfGroup = false;
            List<ComputerGroup> smartGroups = ComputerGroupHelper.getSmartComputerGroups();

            List<ComputerGroup> groupsWithComputer = c.getComputerGroups();
            List<ComputerGroup> existing = new ArrayList<ComputerGroup>(groupsWithComputer.size());
            for (ComputerGroup cg : groupsWithComputer) {
                if (cg.isSmart()) {
                    existing.add(cg);
                }
            }
            Delta<ComputerGroup> delta = new Delta<ComputerGroup>(existing);
            for (ComputerGroup group : smartGroups) {
                try {
                    // Time-based groups are always re-evaluated, since their result can change
                    // without any field changing.
                    boolean proceed = group.isTimeBased();
                    for (ReconField rf : group.getCriteria()) {
                        if (changedCriteria.contains(rf.getName())) {
                            proceed = true;
                            break;
                        }
                    }

                    if (proceed) {
                        isMemberOfGroup = groupMemberships.contains(group.getID());
                        if (isMemberOfGroup && !group.isMember(c)) {
                            delta.remove(group);
                        } else if (!isMemberOfGroup && group.isMember(c)) {
                            delta.add(group);
                        }
                    }
                } catch (AdvancedSearchException e) {
                    jamfLog.error(e, e);
                }
            }

            for (ComputerGroup group : delta.getRemoved()) {
                group.removeComputer(c, recalculateDevice);
                group.notifyDeviceRemoved(c);
            }

            for (ComputerGroup group : delta.getAdded()) {
                group.addComputer(c, recalculateDevice);
                group.notifyDeviceAdded(c);
            }

            for (ComputerGroup group : ComputerGroupHelper.getStaticComputerGroups()) {
                isMemberOfGroup = groupMemberships.contains(group.getID());
                if (isMemberOfGroup && !group.isStaticSiteMatch(c)) {
                    group.removeComputer(c, recalculateDevice);
                    group.notifyDeviceRemoved(c);
                }
            }
        }
    }

    /**
     * Finds the groups whose object IDs include the computer, smart groups only unless
     * includeStatic, and when any are found deletes all of the computer's rows from
     * computer_group_memberships, then notifies each found group and sends its removal email. With
     * no such groups nothing is deleted.
     */
    public static void deleteGroupMembership(Computer c, boolean includeStatic) {
        List<ComputerGroup> tempGroups = new ArrayList<ComputerGroup>();
        for (ComputerGroup group : ComputerGroupHelper.getComputerGroups()) {
            if (!includeStatic && !group.isSmart()) continue;

            List<Integer> ids = group.getObjectIDs();
            if (ids.contains(c.getID())) {
                tempGroups.add(group);
            }
        }

        PreparedStatement ps = null;
        String sql = "DELETE FROM computer_group_memberships WHERE computer_id=?";
        if (!tempGroups.isEmpty()) {
            try {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, c.getID());
                DataSource.execute(ps);
                for (ComputerGroup group : tempGroups) {
                    group.notifyDeviceRemoved(c);
                    group.sendDeviceRemovedEmailNotification(c);
                }
            } catch (SQLException e) {
                jamfLog.error("Error deleting computer_id=" + c.getID() + " from computer_group_memberships: ", e);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
    }

    /**
     * Recomputes which licensed software the computer counts toward and syncs each definition's
     * computer set: removed where no longer matched, added where newly matched, each change saved
     * together with a snapshot of the old membership. The computer's own list is then replaced
     * with the new result.
     */
    public static void updateLicensedSoftwareMembership(Computer c) {
        List<LicensedSoftware> licensedSoftwareObjects = ComputerHelper.calculateLicensedSoftwareMembership(c);
        for (LicensedSoftware ls : LicensedSoftwareHelper.getLicensedSoftware()) {
            if (ls.getComputerIDs().contains(c.getID()) && !licensedSoftwareObjects.contains(ls)) {
                // The snapshot is taken before the change so updateComptuerMembership receives the
                // previous membership alongside the modified set.
                Set<Integer> oldMembership = new HashSet<Integer>(ls.getComputerIDs());
                ls.removeComputer(c.getID());
                new LicensedSoftwareHelper().updateComptuerMembership(ls, oldMembership);
            } else {
                if (!ls.getComputerIDs().contains(c.getID()) && licensedSoftwareObjects.contains(ls)) {
                    Set<Integer> oldMembership = new HashSet<Integer>(ls.getComputerIDs());
                    ls.addComputer(c.getID());
                    new LicensedSoftwareHelper().updateComptuerMembership(ls, oldMembership);
                }
            }
        }
        c.getLicensedSoftware().clear();
        c.getLicensedSoftware().addAll(licensedSoftwareObjects);
    }

	/**
	 * Removes the computer from every licensed software definition that lists it, saving each
	 * change with its old membership.
	 */
	public static void deleteLicensedSoftwareMembership(Computer c) {
		for (LicensedSoftware ls : LicensedSoftwareHelper.getLicensedSoftware()) {
			if (ls.getComputerIDs().contains(c.getID())) {
				Set<Integer> oldMembership = new HashSet<Integer>(ls.getComputerIDs());
				ls.removeComputer(c.getID());
				new LicensedSoftwareHelper().updateComptuerMembership(ls, oldMembership);
			}
		}
	}

	/**
	 * SWID-based matches come first, followed by file-system-based matches.
	 */
	private static List<LicensedSoftware> calculateLicensedSoftwareMembership(Computer c) {
		List<LicensedSoftware> output = getLicensedSoftwareSWIDMembership(c);
		output.addAll(getLicensedSoftwareFSMembership(c));
		return output;
	}

	/**
	 * Collects file-system-identified definitions whose criteria the computer meets, then removes
	 * competing ones: for each pair still present, when calculateCompetition is true the
	 * superseded one is dropped. Example: A and B compete and A supersedes B, so B is removed, and
	 * later pairs involving B are skipped because it is no longer in the output.
	 */
	private static List<LicensedSoftware> getLicensedSoftwareFSMembership(Computer c) {
		//Ineffecient... try to make this better

		List<LicensedSoftware> output = new LinkedList<LicensedSoftware>();

		//for each defined Licensed software of this type
		for (LicensedSoftware ls : LicensedSoftwareHelper.getLicensedSoftware()) {

			//if the criteria are met, add it to the list
			if (ls.getIdentificationMethod() == LicensedSoftware.IDENTIFY_USING_FILE_SYSTEM_OBJECTS && ls.meetsCriteria(c)) {
				output.add(ls);
			}

		}

		//make a temp list of all here.
		LinkedList<LicensedSoftware> temp = new LinkedList<LicensedSoftware>(output);

		//for each item
		for (LicensedSoftware ls1 : temp) {

			//for each other item
			for (LicensedSoftware ls2 : temp) {

				//skip if its been removed
				if (!output.contains(ls1) || !output.contains(ls2)) {
					continue;
				}

				//if the two items compete
				if (ls1.calculateCompetition(ls2)) {

					//eliminate the superseded item
					if (ls1.supersedes(ls2)) {
						output.remove(ls2);
					} else {
						output.remove(ls1);
					}

				}

			}

		}
		return output;
	}

	/**
	 * Finds licensed software whose SWID definitions match a tag on this computer by unique ID and
	 * creator regid, limited to definitions with no site_objects row of object_type 2 or one for
	 * the computer's site, then keeps those isComputerSWIDMember confirms. Query errors are logged
	 * and yield an empty list.
	 */
	private static List<LicensedSoftware> getLicensedSoftwareSWIDMembership(Computer c) {

		List<LicensedSoftware> temp = new ArrayList<LicensedSoftware>();
		List<LicensedSoftware> output = new ArrayList<LicensedSoftware>();

		String SQL_QUERY = "SELECT DISTINCT lssd.licensed_software_id " +
				"FROM licensed_software_swid_definition lssd " +
				"JOIN software_id_tags sit  on lssd.software_id_unique_id = sit.software_id_unique_id " +
				"AND lssd.software_creator_regid = sit.software_id_tag_creator_regid " +
				"LEFT JOIN site_objects so ON lssd.licensed_software_id = so.object_id " +
				"AND so.object_type = 2 " +
				"WHERE computer_id = ? " +
				"AND (so.site_id = ? " +
				"OR so.site_id IS NULL)";

		// @formatter:off

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_QUERY);

			ps.setInt(1, c.getID());
			// The computer's site ID is bound so site-scoped definitions from other sites are
			// excluded by the OR condition.
			ps.setInt(2, c.getSite().getID());

			rs = DataSource.executeQuery(ps);

			while(rs.next()) {
				// The column is read by its alias-qualified label lssd.licensed_software_id.
				LicensedSoftware ls = LicensedSoftwareHelper.getLicensedSoftwareByID(rs.getInt("lssd.licensed_software_id"));
				if(ls != null)
					temp.add(ls);
			}

		}
		catch(Exception t) {
			jamfLog.error(SQL_QUERY, t);
		}
		finally {
			DataSource.closeResultSet(ps, rs);
		}

		// @formatter:on

		for (LicensedSoftware ls : temp) {
			if (ls.isComputerSWIDMember(c))
				output.add(ls);
		}

		return output;
	}

	/**
	 * Device-level refresh after a change: device profiles, prompt-deployed Mac apps, self-service
	 * notifications with no user, then a queued patch calculation.
	 */
	public static void recalculate(ComputerShell computer) {
		recalculateConfigurationProfiles(computer);
		recalculateMacApps(computer);
		recalculateNotifications(computer, null);
		PatchCalculationQueueHelper.getInstance().addCalculationToQueue(ObjectConstants.TYPE_COMPUTER, computer.getID(), false);
	}

	/**
	 * Device profiles and Mac apps first, then user-level profiles when the user has a non-blank
	 * username, then notifications for that user; no patch calculation is queued.
	 */
	public static void recalculate(ComputerShell computer, User user) {
		recalculateConfigurationProfiles(computer, null);
		recalculateMacApps(computer);
		if (user != null && com.pelreren.jss.utils.StringUtils.isNotBlank(user.getUsername())) {
			recalculateConfigurationProfiles(computer, user.getUsername());
		}
		recalculateNotifications(computer, user);
	}

	/**
	 * Reloads the full computer for the token's device, then recalculates that user's profiles and
	 * notifications; Mac apps are not recalculated here.
	 */
	public static void recalculate(UserPushToken token) {
		Computer computer = lookupDetailedComputer(token.getComputer().getID());
		String username = token.getUserShortName();

		recalculateConfigurationProfiles(computer, username);

		User user = UserHelper.getUserByUsername(username);
		recalculateNotifications(computer, user);
	}

	public static void recalculateConfigurationProfiles(ComputerShell computer) {
		recalculateConfigurationProfiles(computer, null);
	}

	/**
	 * Creates self-service notifications for Mac apps, eBooks and self-service policies that are
	 * enabled for deployment, in scope for the computer and user, and have no notification yet in
	 * any status. Scope errors are logged and nothing is created.
	 */
	private static void recalculateNotifications(ComputerShell computer, User user) {
		List<SelfServiceObject> objects = new ArrayList<SelfServiceObject>();
		objects.addAll(MacAppHelper.getMacApps());
		objects.addAll(EBookHelper.getEBooks());
		objects.addAll(PolicyHelper.getSelfServicePolicies());

		Map<SelfServiceNotification, Date> notifications = SelfServiceNotificationHelper.getNotificationsAndDatesForTarget(new DeployableTarget().setComputer(computer).setUser(user), Arrays.asList(SelfServiceNotificationStatus.values()));
		List<SelfServiceObject> requiredNotifications = new ArrayList<SelfServiceObject>();
		for (SelfServiceObject o : objects) {
			boolean exists = false;
			for (SelfServiceNotification n : notifications.keySet()) {
				// An existing notification matches an object by the object's ID and by getObjectID
				// compared with the notification's object type.
				if (o.getID() == n.getSelfServiceObjectId() && o.getObjectID() == n.getSelfServiceObjectType()) {
					exists = true;
					break;
				}
			}
			if (!exists && o.isEnabledForDeployment()) {
				requiredNotifications.add(o);
			}
		}
		try {
			List<SelfServiceObject> deployable = DeployableObject.getInScope(new DeployableTarget().setComputer(computer).setUser(user), requiredNotifications);
			SelfServiceNotificationHelper.createNotifications(deployable, computer);
			jamfLog.debug("Notifications created for: " + computer);
		} catch (NamingException e) {
			jamfLog.error("Unable to recalculate notifications for computer: " + computer.getID() + " Message: " + e.getMessage());
		}
	}

	/**
	 * Queues installs for in-scope prompt-deployed Mac apps not already installed, judged by
	 * case-insensitive bundle ID. An app is sent only when the assigned user holds an assignment
	 * for it, or the computer is eligible for device assignment and has a license for its serial
	 * number. Installed apps come from the object when it is a full Computer, otherwise from the
	 * current report.
	 */
	private static void recalculateMacApps(ComputerShell computer) {
		// Returns early unless VersionUtils.isVersionGreaterThanOrEqual accepts 10.9.0 against the
		// computer's operating system version.
		if (!VersionUtils.isVersionGreaterThanOrEqual("10.9.0", computer.getOperatingSystemVersion())) {
			return;
		}

		List<MacApp> inScope;
		try {
			inScope = DeployableObject.getInScope(new DeployableTarget().setComputer(computer).setUser(UserHelper.getUserForObject(computer)), MacAppHelper.getMacAppsByDepoymentMethod(SelfServiceObject.DeploymentOptions.PROMPT));
		} catch (NamingException e) {
			jamfLog.error("Unable to recalculate mac apps for computer: " + computer.getID() + " Message: " + e.getMessage());
			return;
		}

		List<MacApp> toAdd = new ArrayList<MacApp>();
		List<ComputerApplication> installedApps;
		if (computer instanceof Computer) {
			installedApps = ((Computer) computer).getApplications();
		} else {
			// A shell carries no application list, so the current report's applications are read
			// from the database.
			installedApps = lookupApplications(computer);
		}

		for (MacApp app : inScope) {
			boolean alreadyInstalled = false;
			for (ComputerApplication installedApp : installedApps) {
				if (app.getBundleID().equalsIgnoreCase(installedApp.getBundleIdentifier())) {
					jamfLog.debug(app.getBundleID() + " : " + installedApp.getBundleIdentifier() + "-" + installedApp.getName() + " : already installed");
					alreadyInstalled = true;
					break;
				}
			}
			if (!alreadyInstalled) {
				boolean hasUserLicense = (VppAssignmentHelper.isUserAssignedItem(UserHelper.getUserForObject(computer), app.getiTunesID()) != null);
				boolean hasDeviceLicense = VppDeviceAssignmentHelper.isEligibleForDeviceBasedAssignment(computer) && VPPLicenseHelper.hasLicenseAssigned(app.getAdamId(), computer.getSerialNumber());
				if (hasUserLicense || hasDeviceLicense) {
					toAdd.add(app);
				} else {
					jamfLog.debug("Not installing " + app + " for " + computer + " because not VPP assigned");
				}
			}
		}
		// Apps that passed the license checks are handed over even when the list is empty, where
		// nothing is queued.
		sendInstallCommands(toAdd, computer);
	}

	/**
	 * Picks the install target: the logged-in user's push token when it has a real ID, otherwise
	 * the computer. For a computer target, nothing is sent while any user push token exists for
	 * the device; otherwise, if apps are waiting, the delayed user MDM flag is cleared and saved
	 * through an empty criteria update. Each app is then queued unless already pending, and one
	 * check-in push goes out when any was queued.
	 */
	public static void sendInstallCommands(List<MacApp> toAdd, ComputerShell computer) {
		AppleMDMCapable target = getInstallApplicationCommandTarget(computer);

		if (target instanceof ComputerShell) {
			if (!UserPushToken.lookupUsernamesForDevice(computer.getID()).isEmpty()) {
				return;
			}

			if (toAdd.size() > 0) {
				//Clear the delayedUserMdm flag
				computer.setDelayedUserMdm(false);
				Computer comp;
				if (computer instanceof Computer) {
					comp = (Computer) computer;
				} else {
					comp = lookupDetailedComputer(computer.getID());
				}
				// Empty criteria saves only the core row and summary row, which is enough to
				// persist the cleared flag.
				new ComputerHelper().update(comp, new CRUDHelper.UpdateCriteria[0]);
			}
		}

		boolean pushNeeded = false;
		for (MacApp app : toAdd) {
			// The OR-assignment keeps pushNeeded true once any app has been queued.
			pushNeeded |= sendInstallCommand(app, target);
		}
		if (pushNeeded) {
			PushNotificationUtility.sendCheckInNotifications(Collections.singleton(target), true);
		}
	}

	/**
	 * Uses the logged-in username; a token ID above 0 marks a stored token, anything else falls
	 * back to the computer. The lookup is expected to return an object, never null, since getID is
	 * called on it directly.
	 */
	private static AppleMDMCapable getInstallApplicationCommandTarget(ComputerShell computer) {
		UserPushToken token = UserPushToken.lookupUserTokensForDeviceAndUsername(computer, computer.getLoggedInUsername());
		return token.getID() > 0 ? token : computer;
	}

	/**
	 * Builds an InstallApplication command with the app ID as profile ID and a fresh random UUID
	 * as profile UDID, and queues it unless the same command is already pending for this app and
	 * target or a deployment is already pending. Returns whether it was queued; errors are logged
	 * and count as not queued.
	 */
	private static boolean sendInstallCommand(MacApp app, AppleMDMCapable target) {
		MobileDeviceManagementCommand deployApp = new MobileDeviceManagementCommand(target.getMDMCapableType());
		deployApp.setCommand(MDMCommand.InstallApplication);
		deployApp.setProfileID(app.getID());
		deployApp.setProfileUDID(UUID.randomUUID().toString());
		boolean pushNeeded = false;
		try {
			boolean statusPending = AppDeployment.isAppDeploymentPending(target, app.getID());
			if (!MDMHelper.commandIsPending(MDMCommand.InstallApplication, app.getID(), target) && !statusPending) {
				MDMHelper.addToQueue(deployApp, Collections.singletonList(target), -1);
				pushNeeded = true;
			}
		} catch (Exception e) {
			jamfLog.error("Exception deploying app: ", e);
		}

		return pushNeeded;
	}

	/**
	 * Reloads the full computer for the token's device and recalculates that user's profiles.
	 */
	public static void recalculateConfigurationProfiles(UserPushToken upt) {
		Computer computer = lookupDetailedComputer(upt.getComputer().getID());
		String username = upt.getUserShortName();

		recalculateConfigurationProfiles(computer, username);
	}

	/**
	 * @param username If null or blank, will be device based
	 */
	private static void recalculateConfigurationProfiles(ComputerShell computer, String username) {
		// Reconciles profiles for the device (blank username) or a user channel: creates
		// self-service notifications for in-scope profiles, chooses the command target, compares
		// installed profile IDs with scope to build install and remove lists, adds user-level
		// profiles saved since installation and SCEP profiles whose certificate nears expiry, then
		// queues commands whose level matches the target. Only device-level runs send a push.
		// Computers that are not MDM capable are skipped.
		if (!computer.isMDMCapable()) {
			return;
		}

		boolean isUsernameBlank = com.pelreren.jss.utils.StringUtils.isBlank(username);

		User user = null;
		if (isUsernameBlank) {
			try {
				List<OSXConfigurationProfile> notifiable = DeployableObject.getInScope(new DeployableTarget().setComputer(computer).setUser(computer.getUser()), OSXConfigurationProfileHelper.getProfiles(true, true));
				SelfServiceNotificationHelper.createNotifications(notifiable, computer);
			} catch (NamingException e) {
				jamfLog.error("Error while creating notifications for computer: " + computer.getID() + ". Message: " + e.getMessage());
			}
		} else {
			user = UserHelper.getUserByUsername(username);
			try {
				List<OSXConfigurationProfile> notifiable = DeployableObject.getInScope(new DeployableTarget().setComputer(computer).setUser(user), OSXConfigurationProfileHelper.getProfiles(false, true));
				SelfServiceNotificationHelper.createNotifications(notifiable, user);
			} catch (NamingException e) {
				jamfLog.error("Error while creating notifications for user: " + user.getID() + ". Message: " + e.getMessage());
			}
		}

		AppleMDMCapable mdmDevice = computer;
		MDMCapableType type = MDMCapableType.Computer;
		if (!isUsernameBlank) {
			// The user token is looked up by the computer's logged-in username, not by the
			// username argument; without a stored token the method stops before any command is
			// built.
			UserPushToken token = UserPushToken.lookupUserTokensForDeviceAndUsername(computer, computer.getLoggedInUsername());
			//token should not be null at this stage
			if (token == null || token.getID() == -1) {
				return;
			}
			mdmDevice = token;
			type = MDMCapableType.User;
		}

		List<OSXConfigurationProfile> allProfiles = OSXConfigurationProfileHelper.getProfiles();
		List<OSXConfigurationProfile> deletedProfiles = OSXConfigurationProfileHelper.getDeletedProfiles(isUsernameBlank);
		List<OSXConfigurationProfile> toAdd = new ArrayList<OSXConfigurationProfile>();
		List<OSXConfigurationProfile> toRemove = new ArrayList<OSXConfigurationProfile>();

		List<OSXInstalledConfigurationProfile> installedProfiles;
		Set<Integer> installedProfileId = new HashSet<Integer>();
		List<ComputerInstalledCertificate> installedCertificates;

		// A full Computer supplies installed profiles and certificates from memory; a shell reads
		// them from the database.
		if (computer instanceof Computer) {
			if (isUsernameBlank) {
				installedProfiles = ((Computer) computer).getInstalledConfigurationProfiles();
			} else {
				installedProfiles = ((Computer) computer).getInstalledConfigurationProfiles(computer.getLoggedInUsername());
			}
			installedCertificates = ((Computer) computer).getCertificates();
		} else {
			if (isUsernameBlank) {
				installedProfiles = lookupOSXInstalledConfigurationProfiles(computer);
			} else {
				installedProfiles = lookupOSXInstalledConfigurationProfiles(computer, computer.getLoggedInUsername());
			}
			installedCertificates = lookupInstalledCertificates(computer);
		}

		for (OSXInstalledConfigurationProfile cp : installedProfiles) {
			// Only positive IDs count, so installed entries that map to no profile are never
			// matched.
			if (cp.getId() > 0) {
				installedProfileId.add(cp.getId());
			}
		}

		try {
			List<OSXConfigurationProfile> scopedProfiles = OSXConfigurationProfileHelper.getInScopeProfiles(computer, username);
			for (OSXConfigurationProfile profile : allProfiles) {
				boolean hasProfile = installedProfileId.contains(profile.getID());
				// Three outcomes: in scope but not installed and set to deploy automatically means
				// install; installed but out of scope means remove; in scope and installed means
				// nothing.
				if (scopedProfiles.contains(profile)) {
					if (!hasProfile && profile.getDeploymentMethod() == ConfigurationProfile.DEPLOY_AUTOMATICALLY) {
						toAdd.add(profile);
					}
				} else if (hasProfile) {
					toRemove.add(profile);
				}
			}
			// Deleted profiles that are still installed are removed unless an in-scope profile
			// shares their payload identifier, compared ignoring case.
			for (OSXConfigurationProfile profile : deletedProfiles) {
				boolean hasProfile = installedProfileId.contains(profile.getID());
				if (hasProfile) {
					boolean isInScope = false;
					for (OSXConfigurationProfile scopedProfile : scopedProfiles) {
						if (scopedProfile.getPayloads().getPayloadIdentifier().equalsIgnoreCase(profile.getPayloads().getPayloadIdentifier())) {
							isInScope = true;
							break;
						}
					}
					if (!isInScope) {
						toRemove.add(profile);
					}
				}
			}
		} catch (NamingException e) {
			jamfLog.error("Error while recalculating profiles in scope for computer: " + computer.getID() + ". Message: " + e.getMessage());
		}

		//Update user level profiles that have been updated since installation
		if (type == MDMCapableType.User) {
			List<OSXConfigurationProfile> profiles = new ArrayList<OSXConfigurationProfile>();
			for (OSXInstalledConfigurationProfile installedProfile : installedProfiles) {
				OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(installedProfile.getId());
				if (profile != null && "user".equals(profile.getLevel())) {
					// A user-level profile saved after its last install is queued again, provided
					// DeployableObject.getInScope still places it in scope for this computer and
					// user.
					if (profile.getLastSavedEpoch() > installedProfile.getLastInstallEpoch()) {
						profiles.add(profile);
					}
				}
			}
			try {
				toAdd.addAll(DeployableObject.getInScope(computer, username, profiles));
			} catch (NamingException e) {
				jamfLog.error("Error while recalculating profiles in scope for computer: " + computer.getID() + ". Message: " + e.getMessage());
			}
		}

		//add profiles that need to be refreshed for SCEP to toAdd
		for (OSXInstalledConfigurationProfile cp : installedProfiles) {
			OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(cp.getId());
			// Only profiles that allow SCEP refresh and contain a SCEP payload are considered, and
			// only when they are not already queued.
			if (profile != null && profile.isSCEPRefreshAvailable() && OSXConfigurationProfileHelper.contains(profile, SCEP.class)) {
				//we only care if the scep certificate is expired or expiring since it will not redeploy otherwise, we do not need to worry about the other contained certificates
				if (!toAdd.contains(profile)) {
					InstalledCertificate scepCertificate = null;
					for (InstalledCertificate certificate : installedCertificates) {
						//find the scep certificate
						if (certificate != null && certificate.getCertificate() != null) {
							String subject = certificate.getCertificate().getSubjectX500Principal().toString();
							// A certificate counts when its subject contains the profile's payload
							// identifier; the last such certificate in the list is used.
							if (subject.contains(profile.getPayloads().getPayloadIdentifier())) {
								scepCertificate = certificate;
							}
						}
					}
					if (scepCertificate != null) {
						Calendar refreshDate = Calendar.getInstance();
						refreshDate.setTime(scepCertificate.getCertificateExpirationDate());
						// Example: a certificate expiring in 10 days with a 14-day redeploy
						// setting gives a refresh point 4 days ago, so the profile is queued; with
						// 30 days left it is not.
						refreshDate.add(Calendar.DATE, -profile.getRedeployProfileBeforeCertificateExpiresInDays());
						//if the scep certificate is expired or expiring we want to deploy this scep payload again
						if (refreshDate.before(Calendar.getInstance())) {
							toAdd.add(profile);
						}
					}
				}
			}
		}

		List<AppleMDMCapable> changeList = new ArrayList<AppleMDMCapable>();
		changeList.add(mdmDevice);
		boolean pushNeeded = false;
		for (OSXConfigurationProfile profile : toAdd) {
			// A command goes out only when the profile level matches the target: computer level
			// for the device, user level for a user token; other profiles in the lists are
			// dropped.
			if ((type == MDMCapableType.Computer && "computer".equals(profile.getLevel())) || (type == MDMCapableType.User && "user".equals(profile.getLevel()))) {
				MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(type);
				deployProfile.setCommand(MDMCommand.InstallProfile);
				deployProfile.setProfileID(profile.getID());
				deployProfile.setProfileUDID(profile.getPayloads().getPayloadUUID());
				try {
					// The pending check stops a second identical install from being queued while
					// one is waiting.
					if (!MDMHelper.commandIsPending(MDMCommand.InstallProfile, profile.getID(), mdmDevice)) {
						MDMHelper.addToQueue(deployProfile, changeList, -1);
						pushNeeded = true;
					}
				} catch (Exception e) {
					jamfLog.error("Exception deploying profile: ", e);
				}
			}
		}
		for (OSXConfigurationProfile profile : toRemove) {
			if ((type == MDMCapableType.Computer && "computer".equals(profile.getLevel())) || (type == MDMCapableType.User && "user".equals(profile.getLevel()))) {
				MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(type);
				removeProfile.setCommand(MDMCommand.RemoveProfile);
				removeProfile.setProfileID(profile.getID());
				removeProfile.setProfileUDID(profile.getPayloads().getPayloadUUID());
				try {
					// Removal commands are likewise skipped when one is already pending for the
					// same profile and target.
					if (!MDMHelper.commandIsPending(MDMCommand.RemoveProfile, profile.getID(), mdmDevice)) {
						MDMHelper.addToQueue(removeProfile, changeList, -1);
						pushNeeded = true;
					}
				} catch (Exception e) {
					jamfLog.error("Exception removing profile: ", e);
				}
			}
		}
		// User-channel commands are queued without a push here.
		if (pushNeeded && isUsernameBlank) {
			PushNotificationUtility.sendCheckInNotifications(changeList, true);
		}
	}

    /**
     * Builds a ComputerShell from check-in data: the UDID from the UUID, and after sorting with
     * MacAddressComparator the first address becomes the primary MAC and the second, if any, the
     * alternate. The list returned by getMacAddress is sorted in place.
     */
    public static ComputerShell createComputerShell(DeviceInformation deviceInfo) {
        ComputerShell c = new ComputerShell();
        c.setUdid(deviceInfo.getUuid());
        List<MacAddress> addresses = deviceInfo.getMacAddresses().getMacAddress();
        Collections.sort(addresses, MacAddressComparator);
        if (!deviceInfo.getMacAddresses().getMacAddress().isEmpty()) {
            c.setMacAddress(addresses.get(0).getValue());
        }
        if (deviceInfo.getMacAddresses().getMacAddress().size() > 1) {
            c.setAltMacAddress(addresses.get(1).getValue());
        }
        return c;
    }

    /**
     * Drops shells with a negative report ID, such as the -1 used when a computer has no report.
     */
    public static void removeInvalidReportIDs(List<ComputerShell> matchingComputers) {
        CollectionUtils.remove(matchingComputers, new Selector<ComputerShell>() {
            @Override
            public boolean matches(ComputerShell o) {
                return o.getReportID() < 0;
            }
        });
    }

    public static List<ComputerExtensionAttribute> getExtensionAttributeValues(ComputerShell computer) {
        return getExtensionAttributeValues(computer, -1);
    }

    /**
     * A type of -1 means every attribute type. Values stored for the computer's current report are
     * set on the matching attribute objects; attributes with no stored row are returned without a
     * value being set here.
     */
    public static List<ComputerExtensionAttribute> getExtensionAttributeValues(ComputerShell computer, int type) {
        List<ComputerExtensionAttribute> attributes;
        if (type == -1) {
            //get all extension attributes
            attributes = new ArrayList<>(ComputerExtensionAttributeHelper.getComputerExtensionAttributes());
        } else {
            //get requested types
            attributes = new ArrayList<>(ComputerExtensionAttributeHelper.getComputerExtensionAttributes(type));
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM extension_attribute_values WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, computer.getReportID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                int attributeID = rs.getInt("extension_attribute_id");

                for (ComputerExtensionAttribute attribute : attributes) {
                    if (attribute.getID() == attributeID) {
                        attribute.setValueOnClient(rs.getString("value_on_client"));
                    }
                }
            }

        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return attributes;
    }

    /**
     * Puts the computer object into an "unmanaged" state.
     *
     * @param comp The computer
     */
    public static void deleteManagementAccountInformation(Computer comp) {
        // Only clears fields in memory; nothing is saved until the caller updates the computer.
        comp.setManagementUsername("");
        comp.setManagementPassword("");
        comp.setManaged(false);
    }

    /**
     * Defaults to saving the computer as part of the cleanup.
     */
    public static boolean deleteManagementInformation(Computer comp, boolean userUnmanaged) {
        return deleteManagementInformation(comp, userUnmanaged, true);
    }

    /**
     * Clears MDM state: records the user-removal flag for MDM-capable computers, blanks the APN
     * token and push magic, empties installed profiles and clears delayed user MDM, optionally
     * saves with INSTALLED_PROFILES and RECALCULATE, deletes pending commands and user push
     * tokens, and notifies push-capability listeners. Returns false if the save or the token
     * delete fails; pending-command deletion does not affect the result.
     */
    public static boolean deleteManagementInformation(Computer comp, boolean userUnmanaged, boolean updateComputer) {
        boolean success = true;

        if (comp.isMDMCapable()) {
            comp.setUserRemovedMDMProfile(userUnmanaged);
        }

        comp.setApnToken("");
        comp.setPushMagic("");
        comp.getInstalledConfigurationProfiles().clear();
        comp.setDelayedUserMdm(false);

        if (updateComputer) {
            success &= comp.update(null, UpdateCriteria.INSTALLED_PROFILES, UpdateCriteria.RECALCULATE);
        }

        MDMHelper.deletePendingForDevice(comp);

        success &= deleteMDMUsers(comp);
        // If ComputerPushCapabilityChanged is registered
        if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.ComputerPushCapabilityChanged)) {
            // Create an event with the updated Computer object
            JAMFEventNotificationCenter.getInstance().eventOccurred(new ComputerPushCapabilityChanged(comp.getEventObject(), false));
        }
        return success;
    }

    /**
     * Deletes every user push token row for the computer; returns false after logging on error.
     */
    public static boolean deleteMDMUsers(Computer comp) {
        boolean output = true;
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "DELETE FROM computer_user_pushtokens WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, comp.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting computer_user_pushtokens for device " + comp.getName(), t);
            output = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Sets in-memory FileVault 2 state: boot partitions become PENDING, and the key type is BOTH,
     * INDIVIDUAL, INSTITUTIONAL or null depending on whether a non-empty individual key and a
     * positive certificate ID are present; the disk encryption name is recorded, or an empty
     * string. Nothing is saved here; a null computer returns at once, but fv2CompKey must not be
     * null.
     */
    public static void updateFileVault2Info(Computer computer, FileVault2ComputerKey fv2CompKey, DiskEncryption de) {
        if (computer == null) {
            return;
        }

        // Update FileVault2Status on computer
        for (HardDrive disk : computer.getDisks()) {
            for (HardDrivePartition partition : disk.getPartitions()) {
                if (partition.getPartitionType().equals(PartitionType.BOOT.value())) {
                    partition.setFileVault2Status(String.valueOf(Computer.FileVault2Status.PENDING));
                }
            }
        }

        // Update FileVault2KeyType on computer
        boolean hasIndividual = fv2CompKey.getIndividualKey() != null && !fv2CompKey.getIndividualKey().isEmpty();
        boolean hasInstitutional = fv2CompKey.getFileVault2CertificateId() > 0;
        // Example: an individual key with certificate ID 3 gives BOTH; no key and ID 0 gives null.
        if (hasIndividual && hasInstitutional) {
            computer.setFileVault2KeyType(Computer.FileVault2KeyType.BOTH);
        } else if (hasIndividual) {
            computer.setFileVault2KeyType(Computer.FileVault2KeyType.INDIVIDUAL);
        } else if (hasInstitutional) {
            computer.setFileVault2KeyType(Computer.FileVault2KeyType.INSTITUTIONAL);
        } else {
            computer.setFileVault2KeyType(null);
        }

        computer.setDiskEncryptionConfiguration(de == null ? "" : de.getName());
    }

    /**
     * Writes only the encrypted management password; no other column or summary field changes.
     */
    public static void updateManagementAccountPassword(ComputerShell shell) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute("UPDATE computers SET management_password_encrypted = ? WHERE computer_id = ?");
            ps.setString(1, PasswordService.encrypt(shell.getManagementPassword()));
            ps.setInt(2, shell.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Locates a computer for a legacy request with the given HttpServletRequest.
     *
     * @param request The HttpServletRequest
     * @return The computer found, or null if none could be found
     */
    public static ComputerShell lookupComputerForLegacyRequest(HttpServletRequest request) {
        // Parameters are read with fallbacks: mac then macAddress, altMac then altMacAddress. A
        // non-blank udid is tried first; when it finds nothing, the deprecated two-address lookup
        // runs, which returns null if neither address is valid.
        ComputerShell computerShell = null;

        String mac = "";
        String altMac = "";
        String udid = "";

        if (request.getParameter("mac") != null) {
            mac = request.getParameter("mac");
        } else if (request.getParameter("macAddress") != null) {
            mac = request.getParameter("macAddress");
        }
        if (request.getParameter("altMac") != null) {
            altMac = request.getParameter("altMac");
        } else if (request.getParameter("altMacAddress") != null) {
            altMac = request.getParameter("altMacAddress");
        }

        if (request.getParameter("udid") != null) {
            udid = request.getParameter("udid");
        }

        if (StringUtils.isNotBlank(udid)) {
            computerShell = getComputerByUDID(udid);
        }

        if (computerShell == null) {
            computerShell = getComputerByMACAddress(mac, altMac);
        }
        return computerShell;
    }

    /**
     * Empty criteria saves the core and summary rows only, with no recalculation.
     */
    public static void updateMinimalInformationWithoutRecalculate(Computer c) {
        new ComputerHelper().update(c, new CRUDHelper.UpdateCriteria[0]);
    }

    /**
     * Enters a changed location, saves the core and summary rows, then runs the full membership
     * and deployment recalculation; inventory sections are not written.
     */
    public static void updateMinimalInformation(Computer c) {
        //update the locationID if applicable
        if (c.getLocationInformation().isChanged()) {
            LocationInformationHelper.enterLocation(c.getLocationInformation(), c);
            c.setLocationID(c.getLocationInformation().getID());
        }
        updateRecord(c);
        writeDenormalizedRecord(c);
        recalculateMemberships(c);
    }

    public static void updateMinimalInformation(Computer c, Set<String> changedCriteria) {
        // Delegates with no user, so only device-level recalculation follows.
        updateMinimalInformation(c, null, changedCriteria);
    }

    /**
     * Same as the minimal update, but group re-evaluation is narrowed to changedCriteria and the
     * downstream refresh includes the given user.
     */
    public static void updateMinimalInformation(Computer c, User user, Set<String> changedCriteria) {
        //update the locationID if applicable
        if (c.getLocationInformation().isChanged()) {
            LocationInformationHelper.enterLocation(c.getLocationInformation(), c);
            c.setLocationID(c.getLocationInformation().getID());
        }
        updateRecord(c);
        writeDenormalizedRecord(c);
        recalculateMemberships(c, user, changedCriteria);
    }

    /**
     * Gets a list of objects which depends on a dependency object.
     *
     * @param dependency The object which is being depended on.
     * @return A List of objects which depend on the class.
     */
    @Override
    public List<Computer> getDependsOn(CRUDObject dependency) {
        // For a User dependency, the dependants are the user's own computers; anything else uses
        // CRUDHelper's default.
        if (dependency instanceof User) {
            return ((User) dependency).getComputers();
        }
        return super.getDependsOn(dependency);
    }

    /**
     * Two metric lists, managed and unmanaged, each counting summary rows per operating system
     * version with a label of operating system name plus version.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Managed,
                "SELECT COUNT(*) AS cnt,CONCAT(operating_system_name, ' ', operating_system_version) AS metricType FROM computers_denormalized WHERE is_managed = 1 GROUP BY operating_system_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Unmanaged,
                "SELECT COUNT(*) AS cnt,CONCAT(operating_system_name, ' ', operating_system_version) AS metricType FROM computers_denormalized WHERE is_managed = 0 GROUP BY operating_system_version"));


        return metrics;
    }

    /**
     * Sets only the mdm_cert_dirty flag, stored as 1 or 0.
     */
    public static void updateMdmCertDirty(boolean isDirty, int id) {
        jamfLog.debug("Setting isDirty " + isDirty + " for computer " + id);
        PreparedStatement ps = null;
        try {
            String UPDATE_ROW = "UPDATE computers SET mdm_cert_dirty = ? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            ps.setInt(1, isDirty ? 1 : 0);
            ps.setInt(2, id);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Sets only the requires_token_update flag, stored as 1 or 0.
     */
    public static void updateRequiresTokenUpdate(boolean requiresTokenUpdate, int id) {
        PreparedStatement ps = null;
        try {
            String UPDATE_ROW = "UPDATE computers SET requires_token_update = ? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            ps.setInt(1, requiresTokenUpdate ? 1 : 0);
            ps.setInt(2, id);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Every ID in the computers table, including computers without a summary row; errors return
     * what was read so far.
     */
    public static Set<Integer> getAllComputerIds() {
        Set<Integer> results = new HashSet<Integer>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT computer_id FROM computers";

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                results.add(rs.getInt("computer_id"));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;
    }

    /**
     * Applications for the computer's current report sorted by name; a computer without a report,
     * or an error, gives an empty or partial list.
     */
    public static List<ComputerApplication> lookupApplications(ComputerShell computer) {
        List<ComputerApplication> applications = new ArrayList<ComputerApplication>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String SQL_STRING = "SELECT * FROM applications WHERE report_id=? ORDER BY application_name";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getReportID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                applications.add(new ComputerApplication(rs));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return applications;
    }

    /**
     * Device-channel InstallApplication commands whose status is neither Acknowledged nor Error;
     * commands sent through user push tokens are not included. The profile ID column holds the app
     * ID for these commands, as sendInstallCommand stores it.
     */
    public static List<MobileDeviceManagementCommand> lookupPendingComputerInstallApplicationCommands(int id) {
        List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status<>? AND apns_result_status<>? AND command=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            ps.setString(2, "Acknowledged");
            ps.setString(3, "Error");
            ps.setString(4, MDMCommand.InstallApplication.getCommandName());

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                MobileDeviceManagementCommand command = new MobileDeviceManagementCommand(rs);
                command.setProfileID(rs.getInt("computer_profile_id"));
                commands.add(command);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return commands;
    }

    /**
     * Failed InstallApplication commands from both channels: device commands first, then
     * user-token commands, each with its token attached when it resolves.
     */
    public static List<MobileDeviceManagementCommand> lookupFailedInstallApplicationCommands(int id) {
        List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_id = ? AND apns_result_status=? AND command=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            ps.setString(2, "Error");
            ps.setString(3, MDMCommand.InstallApplication.getCommandName());

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.Computer);

                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));
                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_english_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_localized_description"));
                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // User-channel commands are found through the computer's push tokens because they
            // carry a token ID rather than the computer ID.
            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE computer_user_pushtoken_id IN (SELECT computer_user_pushtoken_id FROM computer_user_pushtokens WHERE computer_id = ?) AND apns_result_status=?  AND command=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);

            ps.setInt(1, id);
            ps.setString(2, "Error");
            ps.setString(3, MDMCommand.InstallApplication.getCommandName());

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.User);
                mdmc.setID(rs.getInt("mobile_device_management_command_id"));
                mdmc.setCommand(rs.getString("command"));
                mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
                mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
                mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
                mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
                mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
                mdmc.setProfileID(rs.getInt("computer_profile_id"));
                mdmc.setProfileUDID(rs.getString("profile_udid"));
                mdmc.setErrorCode(rs.getInt("error_code"));
                mdmc.setErrorDomain(rs.getString("error_domain"));
                mdmc.setErrorEnglishDescription(rs.getString("error_english_description"));
                mdmc.setErrorLocalizedDescription(rs.getString("error_localized_description"));
                mdmc.setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));

                UserPushToken token = UserPushToken.lookupUserTokensForID(mdmc.getComputerUserPushTokenID());
                if (token != null) {
                    mdmc.getUsers().add(token);
                }

                commands.add(mdmc);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return commands;
    }

    /**
     * Applies beacon proximity data to each shell in turn.
     */
    public static void loadIBeaconProximities(Collection<ComputerShell> matchingComputers) {
        for (ComputerShell computer : matchingComputers) {
            IBeaconHelper.applyIBeaconDeviceProximities(computer);
        }
    }

    /**
     * Splits the computer's policy history: entries whose policy exists and was not created by
     * ClientApp get the policy name and go to the policy log list; the rest, including entries
     * whose policy no longer exists, go to the remote log list. Each entry has its log loaded
     * first.
     */
    public static void lookupPolicyRemoteLogs(Computer computer) {
        List<PolicyHistory> policyLogs = PolicyHistoryHelper.getHistoryByComputerID(computer.getID());
        for (PolicyHistory ph : policyLogs) {
            ph.setLog(LogHelper.getLogByLogID(ph.getLogId(), false));
            Policy p = PolicyHelper.getPolicyById(ph.getSelfServiceObjectId());
            if (p != null && p.getCreatedBy() != Policy.PolicyCreatedByType.ClientApp) {
                ph.setName(p.getName());
                computer.getPolicyLogs().add(ph);
            } else {
                computer.getCasperRemoteLogs().add(ph);
            }
        }
    }

}
