/*
 * Marks a mobile device as supervised when its latest report with a positive total_seconds lists
 * an installed profile with the configurator chaperone payload identifier. All device ids are read
 * first. Each device then takes two queries and, on a match, one update; devices without a match
 * are left unchanged. The first exception stops the loop and returns false.
 */
package com.pelreren.jss.database.schema.changeactions._9_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MigrateMobileDevices extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateMobileDevices.class);

    @Override
    public boolean process() {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            List<Integer> ids = new ArrayList<>();
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM mobile_devices");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ids.add(rs.getInt("mobile_device_id"));
            }
            DataSource.closeResultSet(ps, rs);

            final String chaperonePayloadIdentifier = "com.apple.configurator.chaperoneprofile";

            int reportId = 0;

            for (int deviceId : ids) {
                // MAX without GROUP BY returns a single row. For a device with no qualifying
                // report that value is NULL, getInt turns it into 0, and the profile lookup then
                // runs for report id 0.
                ps = DataSource.prepareStatementForExecuteQuery("SELECT MAX(report_id) FROM reports WHERE mobile_device_id = ? AND total_seconds > 0");
                ps.setInt(1, deviceId);
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    reportId = rs.getInt(1);
                }
                DataSource.closeResultSet(ps, rs);

                // The payload identifier is a fixed constant joined into the SQL text; only the
                // report id is a bound parameter.
                ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM mobile_device_installed_profiles WHERE report_id = ? AND payload_identifier = '" + chaperonePayloadIdentifier + "'");
                ps.setInt(1, reportId);
                rs = DataSource.executeQuery(ps);
                // If chaperone payload is installed, mark the device as supervised
                if (rs.next()) {
                    // The lookup's statement and result set are closed before ps is reassigned to
                    // the update.
                    DataSource.closeResultSet(ps, rs);
                    ps = DataSource.prepareStatementForExecute("UPDATE mobile_devices SET is_supervised = 1 WHERE mobile_device_id = ?");
                    ps.setInt(1, deviceId);
                    DataSource.execute(ps);
                }
                DataSource.closeResultSet(ps, rs);
            }

        } catch (Throwable e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return true;
    }

}
