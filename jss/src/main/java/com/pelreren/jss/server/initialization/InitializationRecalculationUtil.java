package com.pelreren.jss.server.initialization;

import com.pelreren.jss.utils.ServerUtils;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Utility class to make adding groups to the list of smart groups to recalculate simple.
 * 
 */
public class InitializationRecalculationUtil {
	private static final String COMPUTER_GROUP_IDS_TO_RECALCULATE_ON_STARTUP = "COMPUTER_GROUP_IDS_TO_RECALCULATE_ON_STARTUP";

	private static final String MOBILE_DEVICE_GROUP_IDS_TO_RECALCULATE_ON_STARTUP = "MOBILE_DEVICE_GROUP_IDS_TO_RECALCULATE_ON_STARTUP";

	public static void requestComputerGroupRecalculationOnStartup(int id) {
		addValueToCollectionOnContext(COMPUTER_GROUP_IDS_TO_RECALCULATE_ON_STARTUP, id);
	}

	/**
	 * Gets the list of computer group IDs that should automatically be recalculated on next system restart
	 * @return <code>null</code> if no such list has been published yet
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Integer> getComputerGroupIdsToRecalcOnStartup() {
		Collection<Integer> c = getCollectionFromContext(COMPUTER_GROUP_IDS_TO_RECALCULATE_ON_STARTUP);
		return c;
	}

	/**
	 * Removes the publication of computer IDs that should automatically be recalculated on next system startup
	 */
	public static void clearComputerGroupIdList() {
		ServerUtils.getContext().removeAttribute(COMPUTER_GROUP_IDS_TO_RECALCULATE_ON_STARTUP);
	}

	public static void requestMobileDeviceGroupRecalculationOnStartup(int id) {
		addValueToCollectionOnContext(MOBILE_DEVICE_GROUP_IDS_TO_RECALCULATE_ON_STARTUP, id);
	}

	/**
	 * Gets the list of mobile device group IDs that should automatically be recalculated on next system startup
	 * @return <code>null</code> if no such list has been published yet
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Integer> getMobileDeviceGroupIdsToRecalcOnStartup() {
		Collection<Integer> c = getCollectionFromContext(MOBILE_DEVICE_GROUP_IDS_TO_RECALCULATE_ON_STARTUP);
		return c;
	}

	/**
	 * Removes the publication of mobile device group IDs that should automatically be recalculated on next system startup
	 */
	public static void clearMobileDeviceGroupIdList() {
		ServerUtils.getContext().removeAttribute(MOBILE_DEVICE_GROUP_IDS_TO_RECALCULATE_ON_STARTUP);
	}

	@SuppressWarnings("unchecked")
	private static void addValueToCollectionOnContext(String collection, int id) {
		// The same collection instance is updated and stored back, so the list keeps insertion
		// order with no duplicate IDs, e.g. requests 5, 3, 5 leave [5, 3].
		Collection<Integer> c = getCollectionFromContext(collection);
		if (c == null) {
			c = new LinkedList<Integer>();
		}
		if (!c.contains(id)) {
			c.add(id);
		}

		// Storing the attribute again publishes a newly created list on the first request.
		ServerUtils.getContext().setAttribute(collection, c);
	}

	@SuppressWarnings("unchecked")
	private static Collection<Integer> getCollectionFromContext(String collection) {
		Object o = ServerUtils.getContext().getAttribute(collection);
		Collection<Integer> c = null;
		if (o != null) {
			try {
				// Because of erasure this cast only checks for Collection, so a collection holding
				// non-Integer values passes here and fails later when read.
				c = (Collection<Integer>) o;
			} catch (ClassCastException e) {
				// not a collection; leave it null
			}

		}
		return c;
	}

}
