/*
 * Database access for the single inventory collection preferences row, plus a static copy of it.
 * read builds the object from the first row, falling back to defaults. update replaces the table
 * contents by truncating it and inserting one row. refresh reloads the static copy that both
 * static getters return; they return null until refresh has run. Create and delete always return
 * false.
 */
package com.pelreren.jss.objects.mobiledeviceinventorycollection;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class MobileDeviceInventoryCollectionHelper extends CRUDHelper<MobileDeviceInventoryCollection> {

	private static Logger jamfLog = Logger.getLogger(MobileDeviceInventoryCollectionHelper.class);
	/**
	 * Shared by all instances and assigned only in refresh.
	 */
	private static MobileDeviceInventoryCollection inventoryCollection = null;

	public MobileDeviceInventoryCollectionHelper() {
		super(new MobileDeviceInventoryCollection());
	}

	@Override
	protected boolean create(MobileDeviceInventoryCollection object) {
		return false;
	}

	@Override
	protected MobileDeviceInventoryCollection read(int id) {
		// Starting from defaults means read never returns null: an empty table or a failed query
		// yields default settings.
		MobileDeviceInventoryCollection inventoryCollection = new MobileDeviceInventoryCollection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The id argument is not used; the first row of the table is taken whatever the row
			// count.
			final String STATEMENT_SELECT = ("SELECT * FROM " + "mobile_device_management_inventory_collection_preferences");
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				inventoryCollection = new MobileDeviceInventoryCollection(rs);
			}
			DataSource.closeResultSet(ps, rs);

		} catch (Exception e) {
			jamfLog.error(e, e);
			return inventoryCollection;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return inventoryCollection;
	}

	@Override
	protected boolean update(MobileDeviceInventoryCollection object) {
		PreparedStatement ps = null;
		try {
			// Truncating before the insert leaves exactly one row. If the insert then throws,
			// false is returned and the table stays empty.
			final String STATEMENT_TRUNCATE = ("TRUNCATE " + "mobile_device_management_inventory_collection_preferences");
			ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
			DataSource.execute(ps);

			final String STATEMENT_INSERT = ("INSERT INTO " + "mobile_device_management_inventory_collection_preferences"
				+ "("
				+ "inventory_frequency" + ", "
				+ "collect_unmanaged_apps" + ", "
				+ "accept_unused_redemption_codes_from_mdm" + ", "
				+ "update_ldap_info_on_mobile_device_inventory_submissions" + ", "
				+ "monitor_beacons"
				+ ")"
				+ "VALUES("
				+ "?, ?, ?, ?, ?"
				+ ")");
			ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
			ps.setString(1, object.getFrequency());
			// Flags are stored as 1 or 0, matching the "== 1" test in the
			// MobileDeviceInventoryCollection row constructor.
			ps.setInt(2, object.isCollectUnmanagedApps() ? 1 : 0);
			ps.setInt(3, object.isAcceptUnusedRedemptionCodesFromMdm() ? 1 : 0);
			ps.setInt(4, object.isUpdateLDAPInfoOnMobileDeviceInventorySubmissions() ? 1 : 0);
			ps.setInt(5, object.isMonitorBeacons() ? 1 : 0);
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
	protected boolean delete(MobileDeviceInventoryCollection object) {
		return false;
	}

	@Override
	public void refresh() {
		// The static copy is replaced before the parent refresh runs.
		inventoryCollection = new MobileDeviceInventoryCollectionHelper().read(0);
		super.refresh();
	}

	public static MobileDeviceInventoryCollection getInventoryCollection() {
		return inventoryCollection;
	}

	public static MobileDeviceInventoryCollection getMobileDeviceInventoryCollection() {
		return inventoryCollection;
	}

	/**
	 * Options are day, week and month, in that order. They are the same strings stored in
	 * inventory_frequency and read back by getFrequency.
	 */
	public static InputField.SelectOptions getFrequencyOptions() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(MobileDeviceInventoryCollection.FREQUENCY_ONCE_PER_DAY);
		options.addOption(MobileDeviceInventoryCollection.FREQUENCY_ONCE_PER_WEEK);
		options.addOption(MobileDeviceInventoryCollection.FREQUENCY_ONCE_PER_MONTH);

		return options;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		return null;
	}
}
