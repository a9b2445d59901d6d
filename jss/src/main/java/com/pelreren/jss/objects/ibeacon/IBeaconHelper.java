/*
 * Stores beacon definitions and records which beacons each device sees. Definitions go through the
 * repository: each CRUD method converts between IBeacon and IBeaconEntity with the two injected
 * transformers, so both must stay in step with the entity's fields. Proximity readings skip the
 * repository and use plain JDBC on ibeacon_device_proximities through DataSource, in static
 * methods that log SQL errors instead of throwing them. The apply methods fill a computer or
 * mobile device shell's proximity list from that table, but only when the matching inventory
 * collection settings enable beacon monitoring and the device reports BLE capability.
 */
package com.pelreren.jss.objects.ibeacon;

import com.pelreren.jss.dal.entity.IBeaconEntity;
import com.pelreren.jss.dal.repository.IBeaconRepository;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollection;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IBeaconHelper extends CRUDHelper<IBeacon> {

	@Autowired
	IBeaconEntityToIBeaconTransformer iBeaconEntityToIBeaconTransformer;

	@Autowired
	IBeaconToIBeaconEntityTransformer iBeaconToIBeaconEntityTransformer;

	@Autowired
	IBeaconRepository iBeaconRepository;

	private static Logger jamfLog = Logger.getLogger(IBeaconHelper.class);

	public static final long beaconMonitoringIsDisabled = -2;


	public IBeaconHelper() {
		super(new IBeacon());
	}

	@Override
	protected boolean create(IBeacon iBeacon) {
		// The transformer turns ID -1 into a null entity id; save then fills in the generated id,
		// which is copied back to the beacon below.
		IBeaconEntity iBeaconEntity = iBeaconToIBeaconEntityTransformer.apply(iBeacon);
		iBeaconRepository.save(iBeaconEntity);

		iBeacon.setID(iBeaconEntity.getId());
		// Saves the entity a second time through update, now with the generated ID set on the
		// beacon.
		update(iBeacon);

		jamfLog.info("IBeacon created " + iBeaconEntity);
		return true;
	}

	@Override
	protected IBeacon read(int id) {
		// findOne yields null when no row has this id, and that null is handed straight to the
		// transformer.
		IBeaconEntity iBeaconEntity = iBeaconRepository.findOne(id);

		return iBeaconEntityToIBeaconTransformer.apply(iBeaconEntity);
	}

	@Override
	protected boolean update(IBeacon beacon) {
		IBeaconEntity iBeaconEntity = iBeaconToIBeaconEntityTransformer.apply(beacon);
		iBeaconRepository.save(iBeaconEntity);

		jamfLog.info("IBeacon updated " + iBeaconEntity);
		return true;
	}

	@Override
	protected boolean delete(IBeacon beacon) {
		// Removes the stored row first, then the beacon's scope entries through DeployableObject;
		// the repository call needs only the ID.
		iBeaconRepository.delete(beacon.getID());
		DeployableObject.deleteObjectFromScope(beacon);

		jamfLog.info("IBeacon deleted " + beacon);
		return true;
	}

	public List<IBeacon> getIBeacons() {
		List<IBeacon> beacons = new ArrayList<>();
		for (IBeaconEntity entity : iBeaconRepository.findAll()) {
			beacons.add(iBeaconEntityToIBeaconTransformer.apply(entity));
		}
		return beacons;
	}

	public CRUDObject getBeaconByID(int id) {
		return iBeaconEntityToIBeaconTransformer.apply(iBeaconRepository.findOne(id));
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		List<FreqWrapper> countOfIBeacons = new ArrayList<>();
		// Reports a single entry: the simple class name IBeacon, an empty second field, and the
		// repository row count narrowed to int.
		countOfIBeacons.add(new FreqWrapper(IBeacon.class.getSimpleName(),"",(int)iBeaconRepository.count()));
		return countOfIBeacons;
	}

	public List<IBeacon> getIBeacons(Collection<Integer> ids) {
		// findAll with an ID collection loads only matching rows; IDs without a row are absent, so
		// the result can be shorter than ids.
		List<IBeaconEntity> entities = iBeaconRepository.findAll(ids);

		List<IBeacon> beacons = new ArrayList<>();
		for (IBeaconEntity e : entities) {
			beacons.add(iBeaconEntityToIBeaconTransformer.apply(e));
		}

		return beacons;
	}

	public IBeacon getIBeaconById(int id) {
		return iBeaconEntityToIBeaconTransformer.apply(iBeaconRepository.findOne(id));
	}

	/**
	 * Removes every row for one beacon/device pair, matched on beacon id, object id and object
	 * type; the reading's proximity and timestamp play no part in the match.
	 */
	private static void deleteIBeaconProximity(IBeaconDeviceProximity iBeaconProximity) {

		@SuppressWarnings("UnusedAssignment")
		PreparedStatement ps = null;
		try {

			String STATEMENT_DELETE =
					"DELETE FROM ibeacon_device_proximities WHERE ibeacon_id = ? AND object_id = ? AND object_type = ?";

			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, iBeaconProximity.getiBeaconId());
			ps.setInt(2, iBeaconProximity.getObjectId());
			ps.setInt(3, iBeaconProximity.getObjectType());
			DataSource.execute(ps);
		} catch (Exception e) {
			// Any failure is logged and swallowed, so callers cannot tell whether the delete ran.
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Loads every stored reading for one device, identified by object id plus object type,
	 * building one IBeaconDeviceProximity from each result row.
	 */
	private static List<IBeaconDeviceProximity> getIBeaconProximities(int objectId, int objectType) {

		@SuppressWarnings("UnusedAssignment")
		PreparedStatement ps = null;
		ResultSet rs = null;

		List<IBeaconDeviceProximity> iBeaconProximities = new ArrayList<>();
		try {
			// get all current proximities for the device
			String STATEMENT_SELECT =
					"SELECT * FROM ibeacon_device_proximities WHERE object_id = ? AND object_type = ?";

			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			ps.setInt(1, objectId);
			ps.setInt(2, objectType);

			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				iBeaconProximities.add(new IBeaconDeviceProximity(rs));
			}
		} catch (Exception e) {
			// On error the readings collected so far are returned, possibly none; the method
			// returns a list in every case, never null.
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}

		return iBeaconProximities;
	}

	/**
	 * Stores the proximity as its enum string, for example NEAR, and the timestamp as an epoch
	 * long; the column order differs from the delete statement, so the bind indexes differ too.
	 */
	private static void insertIBeaconProximity(IBeaconDeviceProximity iBeaconProximity) {
		jamfLog.debug("updating iBeacon proximity: " + iBeaconProximity);
		final String sql =
				"INSERT INTO ibeacon_device_proximities (ibeacon_id, object_type, object_id, proximity, "
				+ "timestamp_epoch)"
				+ " VALUES (?, ?, ?, ?, ?)";
		@SuppressWarnings("UnusedAssignment")
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, iBeaconProximity.getiBeaconId());
			ps.setInt(2, iBeaconProximity.getObjectType());
			ps.setInt(3, iBeaconProximity.getObjectId());
			ps.setString(4, iBeaconProximity.getProximity().getValue());
			ps.setLong(5, iBeaconProximity.getTimestamp());
			DataSource.execute(ps);
		} catch (SQLException e) {
			// Only SQLException is caught here, so a reading with a null proximity throws
			// NullPointerException out of this method.
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Writes readings in list order; a later entry for the same beacon/device pair replaces an
	 * earlier one, because each write deletes before inserting.
	 */
	public static void writeIBeaconProximities(List<IBeaconDeviceProximity> iBeaconProximities) {
		for (IBeaconDeviceProximity iBeaconProximity : iBeaconProximities) {
			writeIBeaconProximity(iBeaconProximity);
		}
	}

	/**
	 * Delete then insert replaces the stored rows for this beacon, object id and object type with
	 * this reading; each step logs its own errors, so the insert still runs if the delete failed.
	 */
	public static void writeIBeaconProximity(IBeaconDeviceProximity iBeaconProximity) {
		deleteIBeaconProximity(iBeaconProximity);
		insertIBeaconProximity(iBeaconProximity);
	}

	/**
	 * Each reading is persisted and then recorded on the shell before the next one is handled.
	 */
	public static void processIBeaconUpdates(ManagementShell managementShell,
		List<IBeaconDeviceProximity> iBeaconProximities) {
		for (IBeaconDeviceProximity iBeaconProximity : iBeaconProximities) {
			writeIBeaconProximity(iBeaconProximity);
			processIBeaconUpdate(managementShell, iBeaconProximity);
		}
	}

	public static void processIBeaconUpdate(ManagementShell managementShell,
		IBeaconDeviceProximity iBeaconProximity) {

		int targetIBeaconId = iBeaconProximity.getiBeaconId();

		// The shell's list is matched by beacon id alone: if it already holds any reading for this
		// beacon, that entry stays and the new reading is not added, even though the new one was
		// just written to the table.
		if (!findExistingProximity(managementShell.getIBeaconDeviceProximities(), targetIBeaconId)) {
			managementShell.getIBeaconDeviceProximities().add(iBeaconProximity);
		}
	}

	/**
	 * Linear scan that stops at the first reading whose beacon id matches; an empty list gives
	 * false.
	 */
	private static boolean findExistingProximity(List<IBeaconDeviceProximity> iBeaconDeviceProximities,
		int targetIBeaconId) {
		boolean existingProximity = false;

		for (IBeaconDeviceProximity iBeaconDeviceProximity : iBeaconDeviceProximities) {
			if (iBeaconDeviceProximity.getiBeaconId() == targetIBeaconId) {
				existingProximity = true;
				break;
			}
		}

		return existingProximity;
	}

	public static void applyIBeaconDeviceProximities(ComputerShell computerShell) {
		ComputerInventoryCollection cic = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
		// The inventory collection settings are loaded on demand, refreshed once here when not yet
		// present.
		if (cic == null) { // re-read inventory collection if the object is missing
			new ComputerInventoryCollectionHelper().refresh();
			cic = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
		}
		if (cic.isMonitorBeacons() && computerShell.isBleCapable()) { //check beacon monitoring is enabled and actually gathering beacon data
			// Queries with the shell's ID as object_id and its getObjectID() value as object_type,
			// matching the two parameters of getIBeaconProximities.
			computerShell.setIBeaconDeviceProximities(getIBeaconProximities(computerShell.getID(), computerShell
				.getObjectID()));
		} else { // no beacon monitoring OR device not BLE capable so its not going to return anything
			// A fresh empty list rather than null, so callers can iterate or add to it without
			// checks.
			computerShell.setIBeaconDeviceProximities(new ArrayList<>());
		}
	}

	/**
	 * Same steps as the computer overload, but reads the mobile device inventory collection
	 * settings.
	 */
	public static void applyIBeaconDeviceProximities(MobileDeviceShell mobileDevice) {
		MobileDeviceInventoryCollection mdic = MobileDeviceInventoryCollectionHelper.getInventoryCollection();
		if (mdic == null) { //re-read inventory collection if the obj is missing
			new MobileDeviceInventoryCollectionHelper().refresh();
			mdic = MobileDeviceInventoryCollectionHelper.getInventoryCollection();
		}
		if (mdic.isMonitorBeacons() && mobileDevice.isBleCapable()) { // check beacon monitoring is enabled and actually gathering beacon data
			mobileDevice.setIBeaconDeviceProximities(getIBeaconProximities(mobileDevice.getID(), mobileDevice
				.getObjectID()));
		} else { // no beacon monitoring OR device not BLE capable so its not going to return anything
			mobileDevice.setIBeaconDeviceProximities(new ArrayList<>());
		}
	}

	public IBeacon getIBeaconByID(String idAsString) {
		// A null string becomes -1 for the lookup; a non-numeric string makes Integer.parseInt
		// throw NumberFormatException, which the resource avoids by checking isNumeric first.
		return (IBeacon) getBeaconByID(idAsString != null ? Integer.parseInt(idAsString) : -1);
	}

	public IBeacon getIBeaconByName(String name) {
		// Exact-name lookup; the resource uses it both to fetch by name and to detect duplicate
		// names.
		return iBeaconEntityToIBeaconTransformer.apply(iBeaconRepository.findByName(name));
	}

}
