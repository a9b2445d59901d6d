package com.pelreren.jss.appmaintenance.inhouseappvalidator;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.utils.VersionFormatUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Instant;

public class IOSInhouseAppValidatorSettingsHelper {

	private static Logger jamfLog = Logger.getLogger(IOSInhouseAppValidatorSettingsHelper.class);
	public static final String dbTable = "mobile_device_inhouse_app_validator_settings";

	public boolean create(IOSInhouseAppValidatorSettings object) {
		return false;
	}

	/**
	 * The id is ignored, and only the first row of the table is read. If the query finds no row or
	 * fails, the default object is returned, so validation reads as disabled.
	 */
	public IOSInhouseAppValidatorSettings read(int id) {
		IOSInhouseAppValidatorSettings settings = new IOSInhouseAppValidatorSettings();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String STATEMENT_SELECT = "SELECT * FROM " + dbTable;
			ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT );
			rs = DataSource.executeQuery( ps );
			if ( rs.next()) {
				settings = new IOSInhouseAppValidatorSettings(rs );
			}
			DataSource.closeResultSet( ps, rs);

		} catch (Exception e) {
			jamfLog.error( e, e );
		}  finally {
			DataSource.closeResultSet( ps, rs);
		}
		return settings;

	}

	/**
	 * The table is cleared before the insert so that it keeps exactly one row. If the insert fails
	 * after the truncate, the table is left empty and false is returned.
	 */
	public boolean update(IOSInhouseAppValidatorSettings object) {
		PreparedStatement ps = null;
		try {
			String STATEMENT_TRUNCATE = "TRUNCATE " + dbTable;
			ps = DataSource.prepareStatementForExecute( STATEMENT_TRUNCATE );
			DataSource.execute( ps );

			String	STATEMENT_INSERT	 =	"INSERT INTO "+dbTable+"(is_enabled, frequency, last_validation_epoch_time, next_validation_epoch_time) " +
											"VALUES (?, ?, ? ,?)";
			ps = DataSource.prepareStatementForExecute( STATEMENT_INSERT );
			ps.setInt( 1, object.isScheduleValidation() ? 1 : 0);
			ps.setInt( 2, object.getWeeklyFrequency() );
			ps.setLong( 3, object.getLastRanEpochTime() );
			ps.setLong( 4, object.getNextRunEpochTime() );
			DataSource.execute( ps );
		} catch (Exception e) {
			jamfLog.error( e, e );
			return false;
		} finally {
			DataSource.closeStatement( ps );
		}
		return true;
	}


	public boolean delete(IOSInhouseAppValidatorSettings object) {
		return false;
	}

	/**
	 * Determines what the time should be for the next time the InhouseAppValidatorMonitor will run the job.
	 * @param frequency number of weeks inbetween scheduled runs
	 * @param lastRunEpochTime last time job completed
	 * @return time to run based on frequency. Note: an Instant can be constructed from this.
	 */
	public long getNextRunEpochTime(int frequency, long lastRunEpochTime) {
		DateTime lastRunDateTime;
		// The last run counts as the base only if it is set and is no more than frequency weeks in
		// the past. Otherwise the next run is counted from now. For example, with frequency 2 and
		// a last run 3 weeks ago, the next run is two weeks from today instead of a week ago.
		if(lastRunEpochTime != 0 && !new DateTime(lastRunEpochTime).isBefore(new DateTime().minusWeeks(frequency))) {
			lastRunDateTime = new DateTime(lastRunEpochTime);
		} else {
			lastRunDateTime = new DateTime();
		}
		return lastRunDateTime.plusWeeks(frequency).getMillis();
	}

	/**
	 * Sets next_validation_epoch_time in the sql table
	 * @param nextRunEpochTime next time that settings will be ran again
	 */
	private void updateNextRunEpochTime(long nextRunEpochTime) {
		PreparedStatement ps = null;
		// No WHERE clause is used, since the table holds one row.
		String sql = "UPDATE " +dbTable+" set next_validation_epoch_time = ?";
		try{
			ps = DataSource.prepareStatementForExecute( sql );
			ps.setLong(1, nextRunEpochTime);
			// A failure is logged only at debug level and is not rethrown, so the caller keeps
			// going.
			ps.execute();
		} catch ( SQLException e )
		{
			jamfLog.debug("Error updating next_validation_epoch_time",  e );
		} finally {
			DataSource.closeStatement( ps );
		}
	}

	/**
	 * Use to set last_validation_epoch_time in the sql table
	 * @param lastRunEpochTime - time to set
	 */
	private void updateLastRunEpochTime(long lastRunEpochTime) {
		PreparedStatement ps = null;
		String sql = "UPDATE " +dbTable+" set last_validation_epoch_time = ?";
		try{
			ps = DataSource.prepareStatementForExecute( sql );
			ps.setLong(1, lastRunEpochTime);
			ps.execute();
		} catch ( SQLException e )
		{
			jamfLog.debug("Error updating last_validation_epoch_time",  e );
		} finally {
			DataSource.closeStatement( ps );
		}
	}

	/**
	 * Called by InhouseAppValidatorMonitor in a Thread pool schedule, business logic for all validation
	 * @param settings current settings used to track last run, next run, and if it is enabled
	 */
	public void validateAllApps(IOSInhouseAppValidatorSettings settings) {
		// A ValidateApplications command is queued for each device that has a matching in-house
		// app. An empty set still records the run time.
		Set<Integer> mobileDeviceIDs = getDeviceIdsWithInHouseAppsInstalled();

		for (int id : mobileDeviceIDs) {
			AbstractCommand validateApps = CommandFactory.createCommand(MDMCapableType.iPhone,
					MDMCommand.ValidateApplications, id, -1);
			CommandFactory.insertCommand(validateApps, null);
		}

		// The next run below is worked out from settings.getLastRanEpochTime(), which is the value
		// read before this run, not the time stored here.
		updateLastRunEpochTime(Instant.now().getMillis());

		if(settings.isScheduleValidation()) {
			// Only scheduled settings get a new next run time. If it is not moved forward, the
			// monitor runs the job again on its next daily check.
			updateNextRunEpochTime(getNextRunEpochTime(settings.getWeeklyFrequency(), settings.getLastRanEpochTime()));
		}
	}

	/**
	 * Creates a Set of mobile device ids that have in-house apps that were installed and iOS version is 9.3 or greater
	 * Called by validateAllApps()
	 * @return Set of mobile device ids
	 */
	private Set<Integer> getDeviceIdsWithInHouseAppsInstalled() {
		// The app rows must match the installed bundle id and current version. An empty iTunes id
		// and deleted = 0 limit the results to in-house apps that are not deleted.
		Long ios93Comparable = VersionFormatUtils.toNumber("9.3");
		String sql = "select distinct device.mobile_device_id from mobile_device_apps app" +
			" join mobile_device_installed_applications installed_app " +
			"    on app.bundle_id = installed_app.identifier " +
			"    and app.current_version = installed_app.application_version" +
			" join mobile_devices_denormalized device " +
			"    on installed_app.report_id = device.last_report_id " +
			"where app.itunes_id = ''" +
			" and app.deleted = 0" +
			" and device.os_version_comparable >= ?";

		return DataSource.selectIntoSet(sql, jamfLog, new RsFunction<Integer>() {
			@Override
			public Integer apply(ResultSet rs) throws SQLException {
				return rs.getInt("mobile_device_id");
			}
		}, ios93Comparable);
	}

	public IOSInhouseAppValidatorSettings getSettings() {
		return read(0);
	}

}
