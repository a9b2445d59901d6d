/*
 * Persists the Mac app update settings in one table through DataSource, serving them through its
 * CRUDHelper base and, via getSettings, to the updater. The constructor hands a blank settings
 * object to CRUDHelper. read returns the table's first row, or defaults if the table is empty or
 * the query fails. update replaces the table's contents with a single row, and create and delete
 * return false.
 */
package com.pelreren.jss.appmaintenance.updater.settings.mac;

import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings;
import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettingsHelper;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class MacAppUpdateSettingsHelper extends CRUDHelper<MacAppUpdateSettings> implements AppUpdateSettingsHelper {
	private static Logger jamfLog = Logger.getLogger(MacAppUpdateSettingsHelper.class);

	public MacAppUpdateSettingsHelper() {
		super(new MacAppUpdateSettings());
	}

	protected boolean create(MacAppUpdateSettings object) {
		return false;
	}

	/**
	 * The id is ignored; the whole table is selected and only its first row is used, so defaults
	 * come back when the table is empty.
	 */
	protected MacAppUpdateSettings read(int id) {

		MacAppUpdateSettings settings = new MacAppUpdateSettings();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			final String STATEMENT_SELECT = "SELECT * FROM " + this.getDbTable();
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			rs = DataSource.executeQuery(ps);

			if (rs.next()) {
				settings = new MacAppUpdateSettings(rs);
			}

			DataSource.closeResultSet(ps, rs);

		} catch (Exception e) {
			// Failures are only logged, so a caller gets default values just as for an empty
			// table.
			jamfLog.error(e, e);
		}

		finally {
			DataSource.closeResultSet(ps, rs);
		}

		return settings;
	}

	protected boolean update(MacAppUpdateSettings object) {
		// Truncating before the insert keeps the table at one row; if the insert then fails, the
		// table stays empty and false is returned.
		final String STATEMENT_TRUNCATE = "TRUNCATE " + getDbTable();
		final String STATEMENT_INSERT = "INSERT INTO " + getDbTable()
				+ "(keep_all_apps_desc_icon_up_to_date, itunes_sync_time, itunes_default_region) "
				+ "VALUES (?, ?, ?)";

		PreparedStatement ps = null;

		try {
			ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
			DataSource.execute(ps);

			ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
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

	protected boolean delete(MacAppUpdateSettings object) {
		return false;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		return null;
	}

	@Override
	public AppUpdateSettings getSettings() {
		return read(0);
	}

	protected String getDbTable() {
		return "app_updater_settings";
	}
}
