/*
 * Stores removable MAC addresses in the removable_mac_addresses table and keeps three static
 * snapshots of it: a list sorted by address, a map by id and a map by lower-cased address. refresh
 * rebuilds these snapshots from the database. The static lookups, the duplicate check and
 * isARemovableMacAddress read only the snapshots, so they reflect the last successful refresh and
 * not the table itself. Each database method logs any exception and reports failure through its
 * return value instead of throwing.
 */
package com.pelreren.jss.objects.computermanagementframework.removablemacaddress;

import com.pelreren.communication.beans.MacAddress;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RemovableMACAddressHelper extends CRUDHelper<RemovableMACAddress> {

	private static final Logger jamfLog = Logger.getLogger(RemovableMACAddressHelper.class);

	public RemovableMACAddressHelper() {
		super(new RemovableMACAddress());
	}

	/**
	 * refresh replaces this as a whole and never changes it in place, so a reader holding an old
	 * reference keeps a consistent snapshot.
	 */
	private static List<RemovableMACAddress> removableMACAddresses = null;

	private static Map<Integer, RemovableMACAddress> removableMACAddressesByID = null;
	/**
	 * Keys are lower-cased addresses, which makes lookups by name case-insensitive.
	 */
	private static Map<String, RemovableMACAddress> removableMACAddressesByName = null;

	@Override
	protected boolean create(RemovableMACAddress rma) {
		PreparedStatement ps = null;

		try {
			// An empty row is inserted first to get the generated id, and the address is then
			// written by update. Errors are logged and false is returned.
			String STATEMENT_INSERT = "INSERT INTO removable_mac_addresses () VALUES ()";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			rma.setID(DataSource.executeInsertAndReturnAutoID(ps));

			// Writes the address into the new row; if this step fails, create reports false.
			if (!update(rma)) {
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
	protected RemovableMACAddress read(int id) {
		RemovableMACAddress rma = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM removable_mac_addresses WHERE removable_mac_address_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);

			rs = DataSource.executeQuery(ps);

			// rma stays null when no row matches; if an exception occurs, the method returns
			// whatever was read up to that point.
			while (rs.next()) {
				rma = new RemovableMACAddress(rs);
			}
		} catch (Exception e) {
			jamfLog.error(e, e);
			return rma;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		return rma;
	}

	@Override
	protected boolean update(RemovableMACAddress rma) {
		PreparedStatement ps = null;
		boolean output = false;

		try {
			String STATEMENT_UPDATE = "UPDATE removable_mac_addresses " + " SET removable_mac_address=? " + "WHERE removable_mac_address_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			ps.setString(1, rma.getName());
			ps.setInt(2, rma.getID());
			DataSource.execute(ps);
			output = true;
		} catch (Exception e) {
			jamfLog.error(e, e);
			return output;
		} finally {
			DataSource.closeStatement(ps);
		}

		return output;
	}

	@Override
	protected boolean delete(RemovableMACAddress rma) {
		PreparedStatement ps = null;
		boolean output = false;

		try {
			String STATEMENT_DELETE = "DELETE FROM removable_mac_addresses WHERE removable_mac_address_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, rma.getID());
			DataSource.execute(ps);
			output = true;
		} catch (Exception e) {
			jamfLog.error(e, e);
			return output;
		} finally {
			DataSource.closeStatement(ps);
		}

		return output;
	}

	@Override
	public void refresh() {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			List<RemovableMACAddress> removableMACAddressesTmp = new ArrayList<RemovableMACAddress>();

			Map<Integer, RemovableMACAddress> removableMACAddressesByIDTmp = new HashMap<Integer, RemovableMACAddress>();
			Map<String, RemovableMACAddress> removableMACAddressesByNameTmp = new HashMap<String, RemovableMACAddress>();

			// Rows come back sorted by address, so the list order is also the order the HTML list
			// view shows.
			String STATEMENT_SELECT_ALL = "SELECT * FROM removable_mac_addresses ORDER BY removable_mac_address";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
			rs = DataSource.executeQuery(ps);

			while (rs.next()) {
				RemovableMACAddress rma = new RemovableMACAddress(rs);
				removableMACAddressesTmp.add(rma);
				removableMACAddressesByIDTmp.put(rma.getID(), rma);
				// Two addresses that differ only in case share a key here, and the one later in
				// sort order wins.
				removableMACAddressesByNameTmp.put(rma.getName().toLowerCase(), rma);
			}

			// The fields are swapped only after every row has been read, so a failure part way
			// through keeps the previous snapshots and skips super.refresh().
			removableMACAddresses = removableMACAddressesTmp;
			removableMACAddressesByID = removableMACAddressesByIDTmp;
			removableMACAddressesByName = removableMACAddressesByNameTmp;

			super.refresh();
		} catch (Exception e) {
			jamfLog.error(e, e);
			return;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
	}

	/**
	 * Returns the cached list itself, so callers see the snapshot from the last refresh.
	 */
	public static synchronized List<RemovableMACAddress> getRemovableMACAddresses() {
		return removableMACAddresses;
	}

	private static Map<Integer, RemovableMACAddress> getRemovableMACAddressesByID() {
		return removableMACAddressesByID;
	}

	private static Map<String, RemovableMACAddress> getRemovableMACAddressesByName() {
		return removableMACAddressesByName;
	}

	public static RemovableMACAddress getRemovableMACAddressByID(int id) {
		return getRemovableMACAddressesByID().get(id);
	}

	/**
	 * A string that is not an int falls back to -1, which is then looked up like any other id.
	 */
	public static RemovableMACAddress getRemovableMACAddressByID(String StringID) {
		int id = -1;
		try {
			id = Integer.parseInt(StringID);
		} catch (NumberFormatException e) {
			;
		}

		return getRemovableMACAddressesByID().get(id);
	}

	public static RemovableMACAddress getRemovableMACAddressByName(String name) {
		return getRemovableMACAddressesByName().get(name.toLowerCase());
	}

	/**
	 * True only when a record with a different id already holds the same address, ignoring case.
	 * For example, saving record 5 under its own address finds record 5 and returns false.
	 */
	public static boolean nameExists(RemovableMACAddress rma) {
		RemovableMACAddress existing = getRemovableMACAddressByName(rma.getName().toLowerCase());

		return (existing != null) && (existing.getID() != rma.getID());
	}

	public static boolean isARemovableMacAddress(MacAddress macAddress) {
		return isARemovableMacAddress(macAddress.getValue());
	}

	/**
	 * Formats the input with the same utility the HTML form uses on stored addresses, then scans
	 * the list ignoring case. Blank input returns false, and any exception thrown while formatting
	 * or scanning is swallowed and reported as false.
	 */
	public static boolean isARemovableMacAddress(String macAddress) {
		try {
			if (StringUtils.isNotBlank(macAddress)) {
				String formattedMacAddress = com.pelreren.jss.utils.StringUtils.formatMACAddress(macAddress);
				for (RemovableMACAddress rAdd : removableMACAddresses) {
					if (rAdd.getName().equalsIgnoreCase(formattedMacAddress)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {

		// Yields a single total row count with an empty metric type.
		return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM removable_mac_addresses");
	}
}
