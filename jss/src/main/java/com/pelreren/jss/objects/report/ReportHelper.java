/*
 * Persists report rows in the reports table and clears the rows that other tables keep for each
 * report. create inserts an empty row to get a generated key, stores that key on the report, then
 * relies on update to write the columns, so the row exists before its fields are filled. read
 * builds a GeneralReport from the first matching row. The static deleteReports overloads gather
 * report ids, either given directly or looked up by owning computer, mobile device or user. Hard
 * drive and partition tables go to their own helpers, and every other table gets a batched delete
 * by report_id; failures are logged rather than thrown.
 */
package com.pelreren.jss.objects.report;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.harddrive.HardDriveHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartitionHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportHelper extends CRUDHelper<Report> {

    private static final Logger jamfLog = Logger.getLogger(ReportHelper.class);

    public enum ReportType {
        COMPUTER,
        MOBILE_DEVICE,
        USER
    }

    public ReportHelper() {
        super(new GeneralReport());
    }

    protected boolean create(Report report) {
        // Empty column and value lists insert a row of defaults; only the generated report_id is
        // used from it.
        String query = "INSERT INTO reports () VALUES ()";

        PreparedStatement statement = null;
        try {
            statement = DataSource.prepareStatementForAutoID(query);
            int autoID = DataSource.executeInsertAndReturnAutoID(statement);
            // The id has to be set before update runs, because update's WHERE clause matches on
            // report.getID().
            report.setID(autoID);

            // When update fails, false is returned and the inserted default row is left in the
            // table.
            if (!update(report)) {
                return false;
            }
        } catch (Exception t) {
            jamfLog.error("Error creating report", t);
            return false;
        } finally {
            DataSource.closeStatement(statement);
        }
        return true;
    }

    /**
     * Returns null both when no row has this id and when the query throws; only the first row is
     * read.
     */
    public Report read(int id) {
        Report report = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String query = "SELECT * FROM reports WHERE report_id = ?";

        try {

            pstmt = DataSource.prepareStatementForExecuteQuery(query);
            pstmt.setInt(1, id);
            rs = DataSource.executeQuery(pstmt);
            if (rs.next()) {
                report = new GeneralReport(rs);
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up report " + id, t);
        } finally {
            DataSource.closeResultSet(pstmt, rs);
        }
        return report;
    }

    /**
     * Writes the three owner ids and total_seconds from the report, and returns false only when
     * preparing or executing throws.
     */
    public boolean update(Report report) {
        boolean success = true;
        PreparedStatement statement = null;

        try {
            String query = "UPDATE reports SET " +
                "computer_id = ?, " +
                "mobile_device_id = ?, " +
                "user_object_id = ?, " +
                "total_seconds = ?, " +
                "date_entered_epoch = ? " +
                "WHERE report_id = ?";

            statement = DataSource.prepareStatementForExecute(query);
            statement.setInt(1, report.getComputerId());
            statement.setInt(2, report.getMobileDeviceId());
            statement.setInt(3, report.getUserObjectId());
            statement.setInt(4, report.getTotalSeconds());
            // The entry date is not taken from the report: each update stamps the current time, so
            // re-saving a report moves its date forward.
            statement.setLong(5, DateUtils.now());
            statement.setInt(6, report.getID()); //Where report_id = ?

            DataSource.execute(statement);
        } catch (Exception t) {
            jamfLog.error("", t);
            return false;
        } finally {
            DataSource.closeStatement(statement);
        }
        return success;
    }

    /**
     * Deletes the given report from the database
     */
    protected boolean delete(Report report) {
        // Returns false only when preparing or executing the delete throws; rows that reference
        // the report in other tables are not touched here.
        boolean success = true;

        PreparedStatement statement = null;
        try {
            String query = "DELETE FROM reports WHERE report_id = ?";
            statement = DataSource.prepareStatementForExecute(query);
            statement.setInt(1, report.getID());

            DataSource.execute(statement);
        } catch (Exception t) {
            jamfLog.error("Error deleting report " + report.getID(), t);
            return false;
        } finally {
            DataSource.closeStatement(statement);
        }
        return success;
    }

    //deletes old/removed reports from various report objects
    public static void deleteReports(List<String> tables, List<Integer> reportIds) {

        // Hard drive rows are removed through HardDriveHelper one report at a time, and the name
        // is then dropped so the generic loop below skips it. The list is changed in place, so it
        // must be mutable: ["hard_drives", "x"] leaves ["x"] for the caller.
        if (tables.contains("hard_drives")) {
            HardDriveHelper hardDriveHelper = SpringBridge.beans().getHardDriveHelper();
            for (int reportID : reportIds) {
                hardDriveHelper.deleteDisksByReportId(reportID);
            }
            tables.remove("hard_drives");
        }
        // Same handling for partitions, through HardDrivePartitionHelper.
        if (tables.contains("hard_drive_partitions")) {
            HardDrivePartitionHelper hardDrivePartitionHelper = SpringBridge.beans().getHardDrivePartitionHelper();
            for (int reportID : reportIds) {
                hardDrivePartitionHelper.deletePartitionsByReportId(reportID);
            }
            tables.remove("hard_drive_partitions");
        }

        // Each remaining name is used as a table name and gets one batch covering all the ids.
        for (String table : tables) {
            deleteReportValues(table, reportIds);
        }
    }

    public static void deleteReports(String type, int reportId) {
        // The single id is wrapped in a one-element list, and type serves as the table name.
        deleteReportValues(type, CollectionUtils.arrayListWithObjects(reportId));
    }

    /**
     * Picks the owner column from the object's runtime type; any other type logs a warning and
     * deletes nothing.
     */
    public static void deleteReports(List<String> types, CRUDObject object) {
        String column = "";
        if (object instanceof Computer) {
            column = "computer_id";
        } else if (object instanceof MobileDevice) {
            column = "mobile_device_id";
        } else if (object instanceof User) {
            column = "user_object_id";
        } else {
            jamfLog.warn("Object does not have logs to delete " + object);
            return;
        }
        PreparedStatement statement = null;
        ResultSet results = null;
        String query = "SELECT report_id FROM reports WHERE " + column + "= ?";

        List<Integer> reportIds = new ArrayList<>();
        try {
            statement = DataSource.prepareStatementForExecuteQuery(query);
            statement.setInt(1, object.getID());
            results = DataSource.executeQuery(statement);
            while (results.next()) {
                reportIds.add(results.getInt(1));
            }
        } catch (Exception e) {
            // If the lookup fails part way, the ids already collected are still passed on below.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(statement, results);
        }

        // With no matching reports nothing is deleted, and types is left unchanged.
        if (!reportIds.isEmpty()) {
            deleteReports(types, reportIds);
        }
    }

    /**
     * One prepared statement is reused for every id through addBatch, so n ids cost a single
     * executeBatch. An error is only logged, so callers cannot tell whether the rows went.
     */
    public static void deleteReportValues(String tableName, List<Integer> reportIds) {
        PreparedStatement statement = null;
        String query = "DELETE FROM " + tableName + " WHERE report_id=?";
        try {
            statement = DataSource.prepareStatementForExecute(query);
            for (int reportID : reportIds) {
                statement.setInt(1, reportID);
                statement.addBatch();
            }
            DataSource.executeBatch(statement);
        } catch (Exception t) {
            jamfLog.error("Error deleting by report_id for table " + tableName, t);
        } finally {
            DataSource.closeStatement(statement);
        }
    }

    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }
}
