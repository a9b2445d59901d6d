/*
 * Records one usage event for a computer in usage_logs, stamped with the current time and the
 * computer's IP address, and on success sets the computer's last contact time to that same
 * instant.
 */
package com.pelreren.jss.objects.logs;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class UsageLogHelper {

    private static final Logger jamfLog = Logger.getLogger(UsageLogHelper.class);

    public static void insertUsageLog (ComputerShell computer, String action, String person) {

        String sql = "INSERT INTO usage_logs (computer_id, date_entered_epoch, ip_address, action, person) " +
                "VALUES (?, ?, ?, ?, ?)";

        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            // One timestamp serves both the stored row and the computer's last contact time, so
            // the two always match.
            long now = DateUtils.now();
            ps.setInt(1, computer.getID());
            ps.setLong(2, now);
            ps.setString(3, computer.getIpAddress());
            ps.setString(4, action);
            ps.setString(5, person);
            DataSource.execute(ps);
            // Reached only after the insert returns, so a failed insert leaves the contact time
            // unchanged.
            computer.setLastContactTime(now);
        } catch (Exception e) {
            	// Errors are logged and not rethrown, so callers are not told that the insert
            	// failed.
            	jamfLog.error(e, e);
		} finally{
			DataSource.closeStatement(ps);
		}
	}
}
