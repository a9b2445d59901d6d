package com.pelreren.jss.objects.computer;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.computer.harddrive.HardDrive;
import com.pelreren.jss.objects.computer.harddrive.HardDriveHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartitionHelper;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceipt;
import com.pelreren.jss.objects.computer.runningservice.RunningServiceHelper;
import com.pelreren.jss.objects.computer.softwareupdate.SoftwareUpdate;
import com.pelreren.jss.objects.filesystem.installed.ComputerFont;
import com.pelreren.jss.objects.filesystem.installed.ComputerPlugin;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareHelper;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.packages.Package;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Tuple;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import org.apache.log4j.Logger;

public class ComputerHelper extends CRUDHelper<Computer> {

    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);

    /**
     * When set, the detailed computer lookup skips its more expensive parts
     * (extension attributes, applications, fonts, plugins and the like).
     */
    public static boolean UPGRADE_TO_90_DISABLE_FULL_LOOKUPS = false;

    public enum ExtensionAttrOptions {
        INCLUDE, EXCLUDE
    }

    /**
     * Builds a fully populated Computer from the joined base query plus many follow-up queries.
     * Returns null when the identifier is null or no base row matches. Each later section has its
     * own try block, so a failure in one logs the error and leaves those fields at their defaults
     * instead of aborting the whole lookup.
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
            // The identifier supplies both the WHERE clause and its single bound parameter, which
            // is bound at position 1.
            String SQL_STRING = ComputerHelper.getComputerJoinedQuery() + identifier.getWhereClause();
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            identifier.setPreparedStatementParameter(ps, 1);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                computer = new Computer(rs, ExtensionAttrOptions.INCLUDE);
            }
            // Closed here and again in finally; the same ps and rs variables are reused by every
            // section below, so each section must close them before reassigning.
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error looking up detailed computer - " + e.toString());
            jamfLog.debug(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Stop here when the base row was not found or the base query threw; every step below
        // needs the computer's ID.
        if (computer == null) {
            return null;
        }
        // Purchasing information is optional; when no row exists the computer keeps whatever
        // default the constructor set.
        try {
            String SQL_STRING = "SELECT * FROM purchasing_information WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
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
        // The location is read from the denormalized table first because it is cheaper than
        // aggregating location_history.
        try {
            String SQL_STRING = "SELECT last_location_id FROM computers_denormalized WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                computer.setLocationID(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);
            // The denormalized row may be missing or hold 0, so any non-positive ID falls back to
            // the highest location_id in location_history; if that also finds nothing, MAX returns
            // NULL, getInt reads it as 0 and the locations query below simply matches no row.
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
        // Runs after the location block, so peripherals follow the location ID resolved above,
        // which can be 0 or negative when no location was found.
        computer.setPeripherals(lookupPeripherals(computer.getLocationID()));
        try {
            String SQL_STRING = "SELECT username FROM file_vault_2_users WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computer.getFileVault2Users().add(rs.getString("username"));
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up detailed computer - " + e.toString(), e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        try {
            // The same denormalized-then-history fallback as for location, applied to the last
            // report ID.
            String SQL_STRING = "SELECT last_report_id FROM computers_denormalized WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                computer.setReportID(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);
            if (computer.getReportID() <= 0) { //not found from the denormalized table
                SQL_STRING = "SELECT MAX(report_id) FROM reports WHERE computer_id = ?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    computer.setReportID(rs.getInt(1));
                    // MAX over no rows yields one row holding NULL, which getInt reads as 0;
                    // resetting to -1 keeps the "no report" marker consistent so the report-scoped
                    // block below is skipped.
                    if (rs.wasNull()) { // found it null from the database, so set the ID back to the correct -1
                        computer.setReportID(-1);
                    }
                }
                DataSource.closeResultSet(ps, rs);
            }
            // Everything tied to a report (hardware, OS, disks, extension attributes, fonts,
            // plugins and the rest) is loaded only when a report exists; a computer that has never
            // reported keeps its defaults for all of these.
            if (computer.getReportID() > 0) { //found the report ID
                //get last report information
                SQL_STRING = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getReportID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    // The epoch value is passed unchanged to DateUtils; the last report date stays
                    // unset if the report row is gone.
                    computer.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch")));
                }
                DataSource.closeResultSet(ps, rs);
                //get last contact time
                SQL_STRING = "SELECT MAX(date_entered_epoch) FROM usage_logs WHERE computer_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    computer.setLastContactTime(DateUtils.getGCFromEpoch(rs.getLong(1)));
                }
                DataSource.closeResultSet(ps, rs);
                //get hardware information for the last report
                SQL_STRING = "SELECT * FROM hardware_reports WHERE report_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, computer.getReportID());
                rs = DataSource.executeQuery(ps);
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
                    // Stored as an integer flag; only 1 counts as set, any other value means not
                    // set.
                    computer.setMasterPasswordSet(rs.getInt("master_password") == 1);
                    computer.setActiveDirectoryStatus(rs.getString("active_directory"));
                }
                DataSource.closeResultSet(ps, rs);
                //get disks and partitions for the last report
                HardDriveHelper hardDriveHelper = SpringBridge.beans().getHardDriveHelper();
                List<HardDrive> drives = hardDriveHelper.getDisksByReportId(computer.getReportID());
                computer.addAllDisks(drives);

                HardDrivePartitionHelper hardDrivePartitionHelper = SpringBridge.beans().getHardDrivePartitionHelper();
                computer.addPartitions(hardDrivePartitionHelper.getHardDrivePartitionsByReportId(computer.getReportID()));

                List<SoftwareUpdate> softwareUpdatesFromDB = SpringBridge.beans().getSoftwareUpdateHelper().getSoftwareUpdatesByComputerIdOrderByName(computer.getID());
                computer.addSoftwareUpdates(softwareUpdatesFromDB);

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
                    jamfLog.debug("setExtensionAttributeValueOnClient:");
                    SQL_STRING = "SELECT * FROM extension_attribute_values WHERE report_id=?";
                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, computer.getReportID());
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        computer.setExtensionAttributeValueOnClient(rs);
                    }
                    DataSource.closeResultSet(ps, rs);

                    // Cleared before refilling so a repeated call on the same object does not
                    // duplicate applications.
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
                        // Usage rows whose licensed software no longer resolves are dropped rather
                        // than added as null.
                        LicensedSoftware ls = LicensedSoftwareHelper.getLicensedSoftwareByID(rs.getInt("licensed_software_id"));
                        if (ls != null) {
                            computer.getLicensedSoftware().add(ls);
                        }
                    }
                    DataSource.closeResultSet(ps, rs);
                    // Sorting happens after all rows are collected, because the query itself has
                    // no ORDER BY.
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
                        Package p = PackageHelper.getPackageByName(rs.getString("package_file_name"));
                        // A cached package whose name no longer matches a package record is still
                        // listed, as a bare Package holding only its file name.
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
                    for (AttachmentAssignment attachmentAssignment : attachmentAssignments) {
                        FileAttachment fileAttachment =
                                SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
                        computer.getAttachments().add(fileAttachment);
                    }
                    computer.setComputerGroups(lookupComputerGroupMemberships(computer.getID()));
                    computer.getSoftwareIdentificationTags().addAll(SoftwareIdentificationTagHelper.getSoftwareIDTagsForComputer(computer.getID()));
                }
            }

            //iBeacon proximities
            IBeaconHelper.applyIBeaconDeviceProximities(computer);

            //pending and failed Mac apps
            List<String> pendingAndFailed = new LinkedList<>();
            pendingAndFailed.addAll(MDMConstants.PendingAppStatuses);
            pendingAndFailed.addAll(MDMConstants.FailedAppStatuses);
            String inClause = SQLUtils.generateInClause(pendingAndFailed);
            // generateInClause yields "(null)" when the status list is empty, and running "IN
            // (null)" would match nothing, so the query is skipped entirely in that case.
            if(!inClause.equals("(null)")) {
                // Rows are collected first and the result set is closed before the per-app
                // lookups, so those lookups never run while this statement is still open on the
                // shared ps and rs variables.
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
                for(Tuple<String, Integer> stateAndID : stateAndIDs) {
                    InstalledApplication p = MacAppHelper.getApplicationInformationForID(stateAndID.y, computer.getID());
                    if(p != null) {
                        p.setStatus(stateAndID.x);
                        // Statuses in the failed set, or any status that is a substring of
                        // "UserRejected" (contains is called on the literal), are reported as
                        // failed; every other pending status goes to the pending list.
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

        computer.setEnrollmentObject(EnrollmentAssociationHelper.readAssociation(computer));
        User u = UserHelper.getUserForObject(computer);
        // The computer always ends up with a User; when none is assigned an empty User is set
        // instead of null.
        computer.setUser(u == null ? new User() : u);

        return computer;
    }

    /**
     * Standalone form of the licensed software section of the detailed lookup; unresolved IDs are
     * skipped and the result is sorted by name. On a database error the error is logged and the
     * entries gathered so far are returned.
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
     * Printers for one computer, ordered by printer name; on error returns whatever rows were read
     * before the failure.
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
     * Same rule as the detailed lookup: packages missing from the package table still appear with
     * only their file name set.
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
     * Attachments are resolved one assignment at a time, so this issues one extra lookup per
     * assignment.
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
     * Clears first so that reloading replaces the certificate list instead of appending to it.
     */
    private static void loadInstalledCertificates(Computer computer) {
        computer.getCertificates().clear();
        computer.getCertificates().addAll(lookupInstalledCertificates(computer));
    }

}
