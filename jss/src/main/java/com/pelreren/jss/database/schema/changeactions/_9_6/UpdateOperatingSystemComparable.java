/*
 * Version 9.6 upgrade step that fills operating_system_comparable for Mac rows in
 * computers_denormalized. It reads each distinct OS version string and converts the purely numeric
 * ones with VersionFormatUtils.toNumber into a map. It then writes each number back to all rows
 * with that version in one batch. Versions that are blank, contain other characters or fail
 * conversion are skipped and keep their current value.
 */
package com.pelreren.jss.database.schema.changeactions._9_6;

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

@VersionChange(version = "9.6")
public class UpdateOperatingSystemComparable extends DatabaseVersionAction {
	private static final Logger logger = Logger.getLogger(UpdateOperatingSystemComparable.class);

	@Override
	public boolean process() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			Map<String, Long> versions = new HashMap<String, Long>();

			ps = DataSource.prepareStatementForExecuteQuery("SELECT DISTINCT operating_system_version FROM computers_denormalized WHERE platform = 'Mac'");
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				String version = rs.getString(1);
				// Only digits and dots pass, so "10.9.5" is converted while "10.9 beta" is
				// skipped.
				if (StringUtils.isNotBlank(version) && version.matches("[0-9.]+")) {
					try {
						versions.put(version, VersionFormatUtils.toNumber(version));
					} catch(Throwable t) {
						// A conversion failure is logged and drops only that version; the loop
						// goes on with the next row.
						logger.fatal(t, t);
					}
				}
			}
			// The query is closed here because ps is reassigned next, and the finally block only
			// sees the last values of ps and rs.
			DataSource.closeResultSet(ps, rs);

			ps = DataSource.prepareStatementForExecute("UPDATE computers_denormalized SET operating_system_comparable = ? WHERE operating_system_version = ? AND platform = 'Mac'");
			for (String key : versions.keySet()) {
				ps.setLong(1, versions.get(key));
				ps.setString(2, key);
				ps.addBatch();
			}
			// All queued updates are sent together; if this throws, process logs it and returns
			// false.
			DataSource.executeBatch(ps);
		} catch(Throwable t) {
			logger.fatal(t, t);
			return false;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		return true;
	}
}
