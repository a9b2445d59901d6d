/*
 * Loads and saves the single iOS app update settings row through DataSource. getSettings calls
 * read, which takes the table's first row, or returns default settings if the table is empty or
 * the query fails. update replaces the table's contents with one row. create and delete do nothing
 * and return false.
 */
package com.pelreren.jss.appmaintenance.updater.settings.ios;

import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings;
import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettingsHelper;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class IOSAppUpdateSettingsHelper implements AppUpdateSettingsHelper {
	private static Logger jamfLog = Logger.getLogger(IOSAppUpdateSettingsHelper.class);


	public String getDbTable() {
		return "mobile_device_management_ios_app_settings";
	}

	public boolean create(IOSAppUpdateSettings object) {
		return false;
	}

	/**
	 * The id argument is ignored; every call selects the whole table and uses only its first row.
	 */
	public IOSAppUpdateSettings read(int id) {

		IOSAppUpdateSettings settings = new IOSAppUpdateSettings();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			final String STATEMENT_SELECT = "SELECT * FROM " + this.getDbTable();
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			rs = DataSource.executeQuery(ps);

			if (rs.next()) {
				settings = new IOSAppUpdateSettings(rs);
			}

			DataSource.closeResultSet(ps, rs);

		} catch (Exception e) {
			// Errors are logged and swallowed, so a caller cannot tell a failed read from an empty
			// table.
			jamfLog.error(e, e);
		}

		finally {
			DataSource.closeResultSet(ps, rs);
		}

		return settings;
	}

	public boolean update(IOSAppUpdateSettings object) {
		// Truncate followed by insert keeps at most one row; the statements run separately, so if
		// the insert fails the table is left empty and false is returned.
		final String STATEMENT_TRUNCATE = "TRUNCATE " + getDbTable();
		final String STATEMENT_INSERT = "INSERT INTO " + getDbTable()
				+ "(keep_all_apps_desc_icon_up_to_date, itunes_sync_time, itunes_default_region) "
				+ "VALUES (?, ?, ?)";

		PreparedStatement ps = null;

		try {
			ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
			DataSource.execute(ps);

			ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
			// The boolean is written as 1 or 0, matching the == 1 test in the ResultSet
			// constructor.
			ps.setInt(1, object.keepAllAppsDescIconUpToDate() ? 1 : 0);
			ps.setInt(2, object.getITunesSyncTime());
			ps.setString(3, object.getITunesDefaultRegion());
			DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error(e, e);
			return false;
		} finally {
			DataSource.closeStatement(ps);
		}

		return true;
	}

	public boolean delete(IOSAppUpdateSettings object) {
		return false;
	}

	public List<FreqWrapper> getFrequencyDistributionMetric() {
		return null;
	}

	@Override
	public AppUpdateSettings getSettings() {
		return read(0);
	}
}
