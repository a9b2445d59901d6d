package com.pelreren.jss.objects.deployable.scope;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.MapUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeployableObjectScopeHelper {
	private static final Logger logger = Logger.getLogger(DeployableObjectScopeHelper.class);

	/**
	 * Managed devices are those flagged managed that have submitted at least one report; mobile
	 * devices must also not be personal.
	 */
	private static final String computerConditions = " is_managed=1 AND last_report_id > 0 ";
	private static final String mobileDeviceConditions = " is_managed=1 AND last_report_id > 0 AND is_personal=0 ";

	/**
	 * returns a map of key=param, value=computer ids for that param, includes all managed computers with the given argument.
	 */
	public static Map<Integer, Collection<Integer>> getManagedComputerIDsForBuildingIDs(Collection<Integer> ids) {
		return getManagedComputerIDsWhereIn("building_id", ids);
	}

	/**
	 * returns a map of key=param, value=computer ids for that param, includes all members of the given computer groups
	 */
	public static Map<Integer, Collection<Integer>> getManagedComputerIDsForComputerGroupIDs(Collection<Integer> ids) {
		// Group memberships are not filtered by the managed conditions, unlike the building and
		// department lookups.
		return getIDsWhereIn("computer_group_id", ids, "SELECT %s, computer_id FROM computer_group_memberships WHERE %s IN %s");
	}

	/**
	 * returns a map of key=param, value=computer ids for that param, includes all managed computers with the given argument.
	 */
	public static Map<Integer, Collection<Integer>> getManagedComputerIDsForDepartmentIDs(Collection<Integer> ids) {
		return getManagedComputerIDsWhereIn("department_id", ids);
	}

	/**
	 * Get the set of all managed computer IDs
	 */
	public static Collection<Integer> getManagedComputerIDs() {
		return getIDs("SELECT computer_id FROM computers_denormalized WHERE " + computerConditions);
	}

	/**
	 * returns a map of key=param, value=computer ids for that param, includes all members of the given criteria.
	 */
	private static Map<Integer, Collection<Integer>> getManagedComputerIDsWhereIn(String columnName, Collection<Integer> ids) {
		// The format receives the column name twice, once for the selected key and once for the IN
		// filter.
		return getIDsWhereIn(columnName, ids, "SELECT %s, computer_id FROM computers_denormalized WHERE " + computerConditions + " AND %s IN %s");
	}

	/**
	 * returns a map of key=param, value=mobile device ids for that param, includes all managed mobile devices with the given argument.
	 */
	public static Map<Integer, Collection<Integer>> getManagedMobileDeviceIDsForBuildingIDs(Collection<Integer> ids) {
		return getManagedMobileDeviceIDsWhereIn("building_id", ids);
	}

	/**
	 * returns a map of key=param, value=mobile device ids for that param, includes all members of the given mobile device groups.
	 */
	public static Map<Integer, Collection<Integer>> getManagedMobileDeviceIDsForMobileDeviceGroupIDs(Collection<Integer> ids) {
		return getIDsWhereIn("mobile_device_group_id", ids, "SELECT %s, mobile_device_id FROM mobile_device_group_memberships WHERE %s IN %s");
	}

	/**
	 * returns a map of key=param, value=mobile device ids for that param, includes all managed mobile devices with the given argument.
	 */
	public static Map<Integer, Collection<Integer>> getManagedMobileDeviceIDsForDepartmentIDs(Collection<Integer> ids) {
		return getManagedMobileDeviceIDsWhereIn("department_id", ids);
	}

	/**
	 * Get the set of all managed mobile device IDs
	 */
	public static Collection<Integer> getManagedMobileDeviceIDs() {
		return getIDs("SELECT mobile_device_id FROM mobile_devices_denormalized WHERE " + mobileDeviceConditions);
	}

	private static Map<Integer, Collection<Integer>> getManagedMobileDeviceIDsWhereIn(String columnName, Collection<Integer> ids) {
		return getIDsWhereIn(columnName, ids, "SELECT %s, mobile_device_id FROM mobile_devices_denormalized WHERE " + mobileDeviceConditions + " AND %s IN %s");
	}

	private static Collection<Integer> getIDs(String query) {
		Collection<Integer> result = new LinkedList<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(query);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		} catch (Exception e) {
			// Errors are logged and whatever IDs were read so far are returned.
			logger.error("Error looking up managed device IDs: " + e, e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return result;
	}

	private static Map<Integer, Collection<Integer>> getIDsWhereIn(String columnName, Collection<Integer> ids, String query) {
		// An empty input returns an immutable empty map, which callers must not add to.
		if (ids == null || ids.isEmpty())
			return Collections.emptyMap();
		try {
			// The IN clause is built into the SQL text rather than bound as parameters.
			return getIDsForObjects(String.format(query, columnName, columnName, SQLUtils.generateInClause(ids)));
		} catch (Exception e) {
			logger.error(String.format("Error looking up managed devices by %s: %s", columnName, e), e);
		}
		// On failure callers get an empty mutable map, so affected IDs look as if they had no
		// members.
		return MapUtils.newHashMap();
	}

	private static Map<Integer, Collection<Integer>> getIDsForObjects(String query) throws SQLException {
		Map<Integer, Collection<Integer>> result = MapUtils.newHashMap();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = DataSource.prepareStatementForExecuteQuery(query);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				int objectId = rs.getInt(1);
				int resultId = rs.getInt(2);
				// Rows are grouped by the first column; the value lists keep result order and may
				// hold duplicates.
				if (!result.containsKey(objectId))
					result.put(objectId, new ArrayList<Integer>());
				result.get(objectId).add(resultId);
			}
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return result;
	}
}
