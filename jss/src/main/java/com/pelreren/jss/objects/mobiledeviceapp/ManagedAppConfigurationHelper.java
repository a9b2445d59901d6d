/*
 * Stores managed app configurations in the mobile_device_managed_app_configurations table. It
 * keeps three static caches: a list, a map by row id and a map by app id. Create inserts an empty
 * row to obtain an auto id, then fills it through update, removing the row if that fails. refresh
 * rebuilds all three caches from a full table read and swaps them in, and the static getters call
 * refresh on first use. Lookup by app ID diverts -5 to the Self Service helper.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ManagedAppConfigurationHelper extends CRUDHelper<ManagedAppConfiguration> {
	private static Logger jamfLog = Logger.getLogger(ManagedAppConfigurationHelper.class);
	/**
	 * The three caches are null until the first refresh, and each refresh replaces them rather
	 * than editing them.
	 */
	private static List<ManagedAppConfiguration> managedAppConfigurations = null; 
	private static Map<Integer, ManagedAppConfiguration> managedAppConfigurationsByID = null;
	private static Map<Integer, ManagedAppConfiguration> managedAppConfigurationsByAppID = null;

	public ManagedAppConfigurationHelper() {
		super(new ManagedAppConfiguration());
	}
	
	@Override
	protected boolean create(ManagedAppConfiguration appPref) {
		PreparedStatement ps = null;
		try {
			// The empty column and value lists insert a row of defaults only. The real columns are
			// written by the update that follows.
			final String STATEMENT_INSERT = "INSERT INTO mobile_device_managed_app_configurations () VALUES ()";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			// The generated key becomes this object's id, so the update below targets the new row.
			appPref.setID(DataSource.executeInsertAndReturnAutoID(ps));
			// If filling the row fails, the blank row is deleted. The delete result is ignored,
			// and false is returned either way.
			if (!update(appPref)) {
				delete(appPref);
				return false;
			}
			
		} catch (Exception e) {
			jamfLog.error(e, e);
			return false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return true;
	}

	@Override
	protected boolean update(ManagedAppConfiguration appPref) {
		boolean ok = false;
		PreparedStatement ps = null;
		try {
			final String SQL_STRING = "UPDATE mobile_device_managed_app_configurations SET mobile_device_app_id=?, configuration_plist=? WHERE mobile_device_managed_app_configuration_id=?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			// The index advances with each set: 1 is the app ID, 2 the plist, and 3 the row id for
			// the WHERE clause.
			int i = 1;
					
			ps.setInt(i++, appPref.getMobileDeviceAppID());
			ps.setString(i++, appPref.getConfigurationPlist());
			ps.setInt(i, appPref.getID());
			
			DataSource.execute(ps);
			// Set only after execute returns; any exception leaves it false.
			ok = true;
		}
		catch (Exception t) {
			jamfLog.error(t, t);
			return ok;
		}
		finally {
            DataSource.closeStatement(ps);
        }
		return ok;
	}

	@Override
	protected boolean delete(ManagedAppConfiguration appPref) {
		PreparedStatement ps = null;
		try {
			final String STATEMENT_DELETE = "DELETE FROM mobile_device_managed_app_configurations WHERE mobile_device_managed_app_configuration_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			// Returns false only when an exception is thrown during prepare or execute.
			ps.setInt(1, appPref.getID());
			DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error(e, e);
			return false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return true;
	}

	@Override
	protected ManagedAppConfiguration read(int id) {
		ManagedAppConfiguration appPref = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_managed_app_configurations WHERE mobile_device_managed_app_configuration_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			// Keeps the last matching row. The method returns null when nothing matches or when an
			// error occurs before a row is read.
			while(rs.next()) {
				appPref = new ManagedAppConfiguration(rs);
			}
		} catch (Exception e) {
			jamfLog.error(e, e);
			return appPref;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return appPref;
	}
	
	@Override
	public void refresh() {
		// Rows are gathered into temporaries first, so readers keep seeing the old caches until
		// the swap below.
		List<ManagedAppConfiguration> tmp = new ArrayList<ManagedAppConfiguration>();
		Map<Integer, ManagedAppConfiguration> tmpByID = new HashMap<Integer,ManagedAppConfiguration>();
		Map<Integer, ManagedAppConfiguration> tmpByAppID = new HashMap<Integer,ManagedAppConfiguration>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_managed_app_configurations ";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			rs = DataSource.executeQuery(ps);
			while(rs.next()) {
				ManagedAppConfiguration appPref = new ManagedAppConfiguration(rs);
				tmp.add(appPref);
				tmpByID.put(appPref.getID(),appPref);
				// If two rows share an app ID, the one read later replaces the earlier in this
				// map, while both stay in the list.
				tmpByAppID.put(appPref.getMobileDeviceAppID(),appPref);
			}
		} catch (Exception e) {
			// The exception is only logged. The caches are still replaced with whatever rows were
			// read before it, possibly none.
			jamfLog.error(e, e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		managedAppConfigurations = tmp;
		managedAppConfigurationsByID = tmpByID;
		managedAppConfigurationsByAppID = tmpByAppID;
		// The base refresh runs after the new caches are in place.
		super.refresh();
	}
	
	public static List<ManagedAppConfiguration> getManagedAppConfigurations() {
		// Lazy first load. Each getter checks only its own cache, but refresh fills all three
		// together.
		if(managedAppConfigurations == null) {
			new ManagedAppConfigurationHelper().refresh();
		}
		return managedAppConfigurations;
	}

	public static Map<Integer, ManagedAppConfiguration> getManagedAppConfigurationsByIDMap() {
		if(managedAppConfigurationsByID == null) {
			new ManagedAppConfigurationHelper().refresh();
		}
		return managedAppConfigurationsByID;
	}
	
	public static Map<Integer, ManagedAppConfiguration> getManagedAppConfigurationsByAppIDMap() {
		if(managedAppConfigurationsByAppID == null) {
			new ManagedAppConfigurationHelper().refresh();
		}
		return managedAppConfigurationsByAppID;
	}

	public static ManagedAppConfiguration getManagedAppConfigurationByID(int configurationID) {
		return getManagedAppConfigurationsByIDMap().get(configurationID);
	}
	
	public static ManagedAppConfiguration getManagedAppConfigurationByAppID(int mobileDeviceAppID) {
		// app ID -5 is served by the Self Service helper
		if(mobileDeviceAppID == -5)
			return MobileDeviceSelfServiceHelper.getManagedAppConfiguration();
		
		// Other IDs use the app-ID map, which yields null when the app has no configuration.
		return getManagedAppConfigurationsByAppIDMap().get(mobileDeviceAppID);
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		// Counts all rows under an empty metricType label; the base class turns the query into the
		// list.
		return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM mobile_device_managed_app_configurations");
	}
}
