/*
 * Fills os_version_comparable in mobile_devices_denormalized with a numeric form of each device's
 * os_version. It first reads the distinct versions and converts each purely numeric one through
 * VersionFormatUtils.toNumber into a map keyed by the version string. It then batches one UPDATE
 * per map entry, matching rows by exact os_version. Versions that are blank, contain anything
 * other than digits and dots, or fail conversion are left out, so their rows keep their current
 * comparable value.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.VersionFormatUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Updates iOS Operating System versions in mobile_devices_denormalized to be comparable.
 */
@VersionChange(version = "9.93")
public class MobileUpdateOperatingSystemComparable extends DatabaseVersionAction {

    private static final Logger logger = Logger.getLogger(MobileUpdateOperatingSystemComparable.class);

    @Override
    public boolean process() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Map<String, Long> versions = new HashMap<String, Long>();
            ps = DataSource.prepareStatementForExecuteQuery("SELECT DISTINCT os_version FROM mobile_devices_denormalized");
            rs = DataSource.executeQuery(ps);
            // The loop reads the first row before it tests, so an empty result leaves the map
            // empty and nothing is added to the batch below.
            for (boolean next = rs.next(); next; next = rs.next()) {

                String version = rs.getString(1);
                if (StringUtils.isNotBlank(version)
                        && version.matches("[0-9.]+")) {
                    // A conversion failure is logged and skips only this version instead of
                    // aborting the whole step.
                    try {
                        long comparable = VersionFormatUtils.toNumber(version);
                        versions.put(version, comparable);
                    } catch (Throwable t) {
                        logger.fatal(t, t);
                    }
                }

            }

            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForExecute("UPDATE mobile_devices_denormalized SET os_version_comparable = ? WHERE os_version = ?");
            for (String version : versions.keySet()) {
                long comparableVersion = versions.get(version);
                ps.setLong(1, comparableVersion);
                ps.setString(2, version);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);

        } catch (Throwable t) {
            logger.fatal(t, t);
            return false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return true;
    }
}
