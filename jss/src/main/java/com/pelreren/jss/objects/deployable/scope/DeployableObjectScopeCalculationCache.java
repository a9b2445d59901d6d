/*
 * Memoizes scope lookups for managed computers and mobile devices, each in its own partition. A
 * partition keeps two maps for its lifetime: device objects keyed by ID, and, per type ID, the
 * membership IDs of each object ID. Each lookup serves hits from these maps and passes only the
 * missing IDs to a callback, then stores what comes back.
 */
package com.pelreren.jss.objects.deployable.scope;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.utils.CRUDObjectUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.MapUtils;
import com.pelreren.jss.utils.ObjectUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class DeployableObjectScopeCalculationCache {
	/**
	 * Computer misses are resolved through ComputerHelper.getManagedComputersForScope.
	 */
	private DeployableObjectScopeCalculationCachePartition<ComputerShell> computerParition = new DeployableObjectScopeCalculationCachePartition<ComputerShell>(
			new ObjectUtils.ProcessorCallback<Collection<Integer>, Collection<ComputerShell>>() {
				@Override
				public Collection<ComputerShell> callback(Collection<Integer> ids) {
					return ComputerHelper.getManagedComputersForScope(ids);
				}
			});
	private DeployableObjectScopeCalculationCachePartition<MobileDeviceShell> mobileDeviceParition = new DeployableObjectScopeCalculationCachePartition<MobileDeviceShell>(
			new ObjectUtils.ProcessorCallback<Collection<Integer>, Collection<MobileDeviceShell>>() {
				@Override
				public Collection<MobileDeviceShell> callback(Collection<Integer> ids) {
					return MobileDeviceHelper.getDefaultInstance().getManagedMobileDevicesForScope(ids);
				}
			});

	public DeployableObjectScopeCalculationCachePartition<ComputerShell> forComputers() {
		return computerParition;
	}

	public DeployableObjectScopeCalculationCachePartition<MobileDeviceShell> forMobileDevices() {
		return mobileDeviceParition;
	}

	/**
	 * Non-static inner class, so each partition is tied to the enclosing cache instance.
	 */
	public class DeployableObjectScopeCalculationCachePartition<T extends ManagementShell> {

		private Map<Integer, T> devices;
		/**
		 * Outer key is the type ID, inner key the object ID, value that object's membership IDs.
		 */
		private Map<Integer, Map<Integer, Collection<Integer>>> memberships;

		/**
		 * Used only by getDevices; getMembershipsForObjects takes its own callback per call.
		 */
		ObjectUtils.ProcessorCallback<Collection<Integer>, Collection<T>> callback;

		protected DeployableObjectScopeCalculationCachePartition(ObjectUtils.ProcessorCallback<Collection<Integer>, Collection<T>> callback) {
			this.devices = MapUtils.newHashMap();
			this.memberships = MapUtils.newHashMap();
			this.callback = callback;
		}

		public Collection<T> getDevices(Collection<Integer> ids) {
			return get(devices, ids, callback);
		}

		public Collection<Integer> getMembershipsForObjects(int typeId, Collection<Integer> objectIDs,
				ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>> callback) {
			// Null or empty input returns a fresh empty list without creating a type map or
			// calling the callback.
			if (objectIDs == null || objectIDs.isEmpty()) {
				return CollectionUtils.newArrayList();
			}

			// Get the hashmap of memberships by object id
			Map<Integer, Collection<Integer>> cache = memberships.get(typeId);
			if (cache == null) {
				memberships.put(typeId, cache = MapUtils.newHashMap());
			}

			// Calculate any ID's that are not cached yet
			Collection<Integer> lookupIDs = new HashSet<Integer>(objectIDs);
			// Example: objectIDs [1, 2, 2, 3] with 2 already cached gives lookupIDs {1, 3}; the
			// set also drops duplicates.
			lookupIDs.removeAll(cache.keySet());

			// Compute the results of memberships for them not in the cache
			if (lookupIDs.size() > 0) {
				Map<Integer, Collection<Integer>> toAdd = callback.callback(lookupIDs);
				// Only IDs present in the callback's map get cached, so an ID it returns nothing
				// for is looked up again on every call.
				cache.putAll(toAdd);
			}

			// Return associated membership values for each requested object id
			Collection<Integer> result = CollectionUtils.newHashSet();
			for (Collection<Integer> collection : MapUtils.getAll(cache, objectIDs)) {
				result.addAll(collection);
			}
			return result;
		}

		/**
		 * Bounded by CRUDObject so fetched objects can be keyed by getID.
		 */
		private <C extends CRUDObject> Collection<C> get(Map<Integer, C> cache, Collection<Integer> ids, ObjectUtils.ProcessorCallback<Collection<Integer>, Collection<C>> callback) {
			if (ids == null || ids.isEmpty()) {
				return CollectionUtils.newArrayList();
			}

			// Create the cache if it doesn't exist
			if (cache == null) {
				cache = MapUtils.newHashMap();
			}

			// Get what's in the cached collection
			Collection<C> result = MapUtils.getAll(cache, ids);
			if (result.size() == ids.size()) {
				// Every requested ID was a hit, so the callback is skipped.
				return result;
			}

			// We have cache misses, so get the ids we need to look up
			Collection<Integer> lookupIDs = new HashSet<Integer>(ids);
			// Example: ids {4, 7, 9} with 7 cached leaves {4, 9} to fetch.
			lookupIDs.removeAll(CRUDObjectUtils.getIDs(result));

			// Process the ones that need looking up and cache the resposnes and id's
			Collection<C> toAdd = callback.callback(lookupIDs);
			for (C object : toAdd) {
				// Keyed by each object's own ID, so an ID the callback returns no object for stays
				// uncached and is fetched again next time.
				cache.put(object.getID(), object);
			}
			// The returned collection holds the cached hits followed by the fetched objects.
			result.addAll(toAdd);
			return result;
		}
	}
}
