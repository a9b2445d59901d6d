package com.pelreren.jss.objects.computer;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.certs.ComputerInstalledCertificate;
import com.pelreren.jss.objects.computer.harddrive.HardDriveHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartitionHelper;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralHelper;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.filesystem.installed.ComputerFont;
import com.pelreren.jss.objects.filesystem.installed.ComputerPlugin;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.report.FontReport;
import com.pelreren.jss.objects.report.HardwareReport;
import com.pelreren.jss.objects.report.PluginReport;
import com.pelreren.jss.objects.report.SoftwareReport;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

/**
 * Static loaders that fill a Computer's inventory, logs and report history from the database.
 * Every method logs its own failures and never rethrows, so callers get whatever was read before
 * an error rather than an exception.
 */
public class ComputerHelper extends CRUDHelper<Computer> {
    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);


    /**
     * Lookup the installed certificates of a device from the database
     * @param computer - the computer to lookup the certs for
     * @return the list of installed certs when query completes
     */
    protected static List<ComputerInstalledCertificate> lookupInstalledCertificates(ComputerShell computer) {
        // A set rather than a list, so rows whose certificates compare equal collapse into one
        // entry. The returned list therefore can be shorter than the row count, and its order does
        // not follow the query.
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
                // The limit only triggers a single warning, on the 1001st row. Reading continues
                // past it, so no rows are dropped. pastLimit also turns on the duplicate summary
                // below.
                if (counter > limit && !pastLimit) {
                    jamfLog.warn("Loading more than: " + limit + " certificates for device: " + computer.toString());
                    pastLimit = true;
                }
            }
            // The finally block closes the statement and result set again, so both must be closed
            // even when the loop ends early with an SQLException.
            DataSource.closeResultSet(ps, rs);
        } catch (SQLException t) {
            jamfLog.error("Error looking up computer_installed_certificates", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Rows read before a failure are kept, so an error yields a partial list, not an empty
        // one.
        List<ComputerInstalledCertificate> installedCerts = new ArrayList<>(certs);
        if (pastLimit) {
            int s = installedCerts.size();
            // Rows read minus distinct entries. For example, 1200 rows that reduce to 1150
            // certificates report 50 duplicates.
            int duplicates = counter-s;
            jamfLog.warn("Loaded certs: " + counter + " resulted size: " + s + " duplicates: " + duplicates);
        }
        return installedCerts;
    }


    /**
     * Looks up Computer's peripherals.
     */
    public static List<Peripheral> lookupPeripherals(int locationID) {

        List<Peripheral> peripherals = new ArrayList<Peripheral>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            List<Integer> peripheralIDs = new ArrayList<Integer>();

            // DISTINCT fetches each peripheral once, even when it appears in several history rows
            // for the same location.
            final String SQL_STRING = "SELECT DISTINCT(peripherals.peripheral_id) FROM peripherals, location_history WHERE peripherals.peripheral_id = location_history.peripheral_id AND location_history.location_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, locationID);

            rs = ps.executeQuery();
            while (rs.next()) {
                // The label is table-qualified to match the selected column. A bare name could
                // fail to resolve depending on the driver.
                peripheralIDs.add(rs.getInt("peripherals.peripheral_id"));
            }
            // The IDs are collected and the result set is closed first. Only then are the per-ID
            // lookups run, so no cursor stays open while they execute.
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
     * Appends to the computer's existing usage list without clearing it. Calling it twice
     * duplicates the entries.
     */
    public static void lookupApplicationUsageLogs(Computer computer, GregorianCalendar startDate, GregorianCalendar endDate) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Both bounds are inclusive epoch milliseconds. Rows with zero foreground minutes are
            // excluded. Results are ordered newest day first, and the busiest application first
            // within a day.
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
     * Appends to the computer's existing list, newest event first.
     */
    public static void lookupComputerUsageLogs(Computer computer) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Rows with an empty action or the 'policy' action are left out of computer usage.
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
 * Loads the logs of type "vnc". The three log loaders below differ only in the type value and the
 * target list.
 */
public static void lookupScreenSharingLogs(Computer computer) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // No ORDER BY, so the order of the logs is whatever the database returns.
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
     * Loads hardware reports in the date range, newest report_id first. Each report is then given
     * its disks, partitions and operating system before they are appended and diffed.
     */
    public static void lookupHardwareReports(Computer computer, GregorianCalendar startDate, GregorianCalendar endDate) {
        List<HardwareReport> hardwareReports = new ArrayList<HardwareReport>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The diff below runs over reports in descending report_id order. Changing this
            // ordering changes what each report is compared against.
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
        // Each report costs three further lookups: disks, partitions and operating system. A wide
        // date range multiplies the queries.
        for (HardwareReport hardwareReport : hardwareReports) {
            hardwareReport.addHardDrives(hardDriveHelper.getDisksByReportId(hardwareReport.getReportId()));
            HardDrivePartitionHelper hardDrivePartitionHelper = SpringBridge.beans().getHardDrivePartitionHelper();
            hardwareReport.addPartitions(hardDrivePartitionHelper.getHardDrivePartitionsByReportId(hardwareReport.getReportId()));
            try {
                // ps and rs are reused here, and the earlier result set was closed in its own
                // finally block before this loop starts.
                ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM operating_systems WHERE report_id=?");
                ps.setInt(1, hardwareReport.getReportId());

                rs = DataSource.executeQuery(ps);
                // If a report has several operating system rows, the last row read wins.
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

        // Reports are appended to any already on the computer, and the diff covers that whole
        // list, not just the new ones.
        computer.getHardwareReports().addAll(hardwareReports);
        HardwareReport.calculateDiff(computer.getHardwareReports());
    }

    /**
     * Builds one SoftwareReport per report_id from the joined rows. For example, report 7 with
     * three application rows becomes one report holding three applications.
     */
    public static void lookupSoftwareReports(Computer computer, GregorianCalendar startDate, GregorianCalendar endDate) {
        Map<Integer, SoftwareReport> softwareReports = new HashMap<Integer, SoftwareReport>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // No ORDER BY, so reports are added to the computer in the order their first row
            // arrives.
            final String SQL_STRING = "SELECT * FROM reports INNER JOIN applications USING(report_id) WHERE reports.computer_id=? AND date_entered_epoch>=? AND date_entered_epoch<=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            ps.setLong(2, startDate.getTimeInMillis());
            ps.setLong(3, endDate.getTimeInMillis());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // The report header is taken from the first row seen for each report_id. Every
                // row, including that first one, contributes one application.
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

        // The diff still runs after a query error, over the reports collected so far.
        SoftwareReport.calculateDiff(computer.getSoftwareReports());
    }

    /**
     * Same grouping as the software reports, with fonts. Each joined row adds one font to the
     * report for its report_id.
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
     * Same grouping as the software reports, with plugins. Each joined row adds one plugin to the
     * report for its report_id.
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
     * Keys the history by the date each location was assigned.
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
                // Two rows with the same date_assigned_epoch map to the same key, so the later row
                // replaces the earlier one.
                computer.getLocationHistory().put(DateUtils.getGCFromEpoch(rs.getLong("date_assigned_epoch")), new LocationInformation(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Location History: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }
}
