package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.objects.CRUDObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Bounded cache: a set ordered by request time drives eviction of the least recent entry, and
 * optional hash maps give direct lookup by selector key.
 */
public class ObjectManager<T extends CRUDObject>
{
	private static Logger jamfLog = Logger.getLogger(ObjectManager.class);
	private int maxSize;
	private AtomicInteger currentSize;
	private ConcurrentSkipListSet<CRUDObjectWrapper<T>> objectList = new ConcurrentSkipListSet<>();
	private List<CRUDConcurrentHashMap<T, CRUDObjectWrapper<T>>> hashMaps;

	/**
	 * A negative maximum disables the size limit; the first criteria map also serves membership
	 * checks.
	 */
	public ObjectManager(int maxStoreObject, List<CRUDObjectHashCriteria<T>> maps)
	{
		this.maxSize = maxStoreObject;
		this.hashMaps = new ArrayList<>(maps == null ? 0 : maps.size());
		if (maps != null)
			for (CRUDObjectHashCriteria<T> map : maps)
				this.hashMaps.add(new CRUDConcurrentHashMap<T, CRUDObjectWrapper<T>>(map, maxSize));

		this.currentSize = new AtomicInteger(0);
	}

	public T getItem(CRUDObjectSelector<T> selector, CRUDObjectRequest<T> request)
	{
		CRUDObjectWrapper<T> wrapper = getObjectForSelector(selector);

		if (wrapper != null)
			updateLastRequestTime(wrapper);

		if (wrapper == null && request != null)
		{
			T object = request.requestObject();
			if (object != null)
			{
				wrapper = CRUDObjectWrapper.get(object);
				offer(wrapper);
			}
		}

		return (wrapper == null) ? null : wrapper.getCRUDObject();
	}

	public List<T> getItems(CRUDObjectsSelector<T> s, CRUDObjectsRequest<T> crudObjectsRequest)
	{
		// Get current objects from cache based on selector
		List<CRUDObjectWrapper<T>> objects = getObjectsForSelector(s);

		// Ask the request for what should be returned and add those objects to
		// the cache (evicting if necessary)
		List<T> outputList = (crudObjectsRequest == null) ? null : crudObjectsRequest.requestObjects(getNaturalList(objects));

		// Dump the output to a list if the output list isn't null
		if (outputList == null)
		{
			outputList = new ArrayList<>();
		}
		else
		{
			// Sorting before stamping makes the comparator's order the cache's recency order.
			if (crudObjectsRequest.getComparator() != null)
				Collections.sort(outputList, crudObjectsRequest.getComparator());

			// Update the access time of objects since they are added so we can
			// maintain the order
			long currentTime = System.currentTimeMillis();
			CRUDObjectWrapper<T> wrapper;
			for (T crudObject : outputList)
			{
				wrapper = CRUDObjectWrapper.get(crudObject, false);
				wrapper.setLastObjectRequest(currentTime++);
				// A cached copy makes way, so the object returned is stored with its new time
				evict(getWrapperForObject(crudObject), true);
				offer(wrapper);
			}
		}
		return outputList;
	}

	public synchronized void setMaxSize(int size)
	{
		this.maxSize = size;

		// Shrinking evicts the oldest entries down to the new limit.
		if (size < currentSize.intValue())
			makeRoom(currentSize.intValue() - size);
	}

	public void deleteItems(CRUDObjectsSelector<T> s)
	{
		for (CRUDObjectWrapper<T> object : getObjectsForSelector(s))
			evict(object, true);
	}

	public void deleteItem(CRUDObjectSelector<T> s)
	{
		evict(getObjectForSelector(s), true);
	}

	public void deleteItem(T s)
	{
		evict(getWrapperForObject(s), true);
	}

	public void updateItem(T object)
	{
		findAndUpdate(object, true);
	}

	public void readItem(T object)
	{
		findAndUpdate(object, false);
	}

	public void createItem(T object)
	{
		offer(CRUDObjectWrapper.get(object));
	}

	public int getCurrentSize()
	{
		return currentSize.get();
	}

	private void findAndUpdate(T object, boolean replaceBackingObject)
	{
		CRUDObjectWrapper<T> oldObject = getWrapperForObject(object);

		if (oldObject == null)
		{
			offer(CRUDObjectWrapper.get(object));
		}
		else
		{
			if (replaceBackingObject)
				oldObject.setCRUDObject(object);

			updateLastRequestTime(oldObject);
		}
	}

	private void updateLastRequestTime(CRUDObjectWrapper<T> object)
	{
		// The set is sorted by request time, so the wrapper must leave before its key changes or
		// it can no longer be found and removed.
		objectList.remove(object); // Remove here so the compareTo method will
									// place it at the end when re-added
		object.updateLastObjectRequest();
		objectList.add(object);
	}

	private synchronized void offer(CRUDObjectWrapper<T> object)
	{
		if (object == null)
			return;

		boolean shouldAdd = (!cacheContainsObject(object));
		// makeRoom only runs when the cache is already full and the object is new.
		shouldAdd = shouldAdd && (isCacheFull() ? makeRoom(1) : true);

		if (shouldAdd)
		{
			try
			{
				// add returns false when an equal wrapper is already in the set; that is a
				// refresh, so its time is updated.
				if (!add(object))
				{
					updateLastRequestTime(object);
				}
			}
			catch (MaximumCacheLimitExceeded e)
			{
				// This should never happen because we call makeRoom(1) above if
				// necessary, however if it does we don't add the object to the
				// cache, but still want to log the error
				jamfLog.error("Max cache limit reached", e);
			}
		}
	}

	private List<CRUDObjectWrapper<T>> getObjectsForSelector(CRUDObjectsSelector<T> s)
	{
		List<CRUDObjectWrapper<T>> objects = new ArrayList<CRUDObjectWrapper<T>>();

		// Newest first, so the result lists recently requested objects first.
		Set<CRUDObjectWrapper<T>> set = objectList.descendingSet(); // Iterating through backwards

		for (CRUDObjectWrapper<T> temp : set)
		{
			if (temp != null)
			{
				CRUDObjectWrapper<T> wrapper = temp;
				if (wrapper != null)
				{
					if (s.matches(wrapper.getCRUDObject()))
					{
						objects.add(wrapper);
					}
				}
			}
		}

		return objects;
	}

	private CRUDObjectWrapper<T> getObjectForSelector(CRUDObjectSelector<T> s)
	{
		CRUDObjectWrapper<T> wrapper = null;

		// Try to get via a hash map first
		for (CRUDConcurrentHashMap<T, CRUDObjectWrapper<T>> map : hashMaps)
		{
			if (map.matchesSelector(s))
			{
				// Only the first map whose criteria fit the selector is consulted; a miss there
				// falls through to the scan.
				wrapper = map.get(s.getHashKey());
				break;
			}
		}

		// Then try a linear search
		if (wrapper == null)
		{
			Set<CRUDObjectWrapper<T>> set = objectList.descendingSet(); // Iterating through backwards

			// The scan does not stop at a match, so the last match in newest-first order, the
			// oldest, wins.
			for (CRUDObjectWrapper<T> temp : set)
			{
				if (temp != null)
				{
					CRUDObjectWrapper<T> _wrapper = temp;
					if (_wrapper != null)
					{
						if (s.matches(_wrapper.getCRUDObject()))
						{
							wrapper = _wrapper;
						}
					}
				}
			}
		}
		return wrapper;
	}

	private boolean cacheContainsObject(CRUDObjectWrapper<T> object)
	{
		// With maps present, membership is checked in the first map, not the ordered set.
		return (hashMaps.size() > 0 ? hashMaps.get(0).containsCRUDObject(object) : objectList.contains(object));
	}

	private CRUDObjectWrapper<T> getWrapperForObject(T object)
	{
		CRUDObjectWrapper<T> cow = (hashMaps.size() > 0 ? hashMaps.get(0).getCRUDObject(object) : null);

		if (cow == null)
		{
			final T finalObject = object;
			cow = getObjectForSelector(new CRUDObjectSelector<T>()
			{
				@Override
				public boolean matches(T o)
				{
					return finalObject.equals(o);
				}
			});
		}

		return cow;
	}

	/**
	 * Rechecks fullness under the lock, because offer's check and makeRoom can race with other
	 * callers.
	 */
	private synchronized boolean add(CRUDObjectWrapper<T> object) throws MaximumCacheLimitExceeded
	{
		if (!isCacheFull())
		{
			boolean objectWasAdded = objectList.add(object);

			for (CRUDConcurrentHashMap<T, CRUDObjectWrapper<T>> map : hashMaps)
				map.put(object);

			// Don't increment if the object was already in the list
			if (objectWasAdded)
				currentSize.incrementAndGet();

			return objectWasAdded;
		}
		else
		{
			throw new MaximumCacheLimitExceeded();
		}
	}

	private boolean isCacheFull()
	{
		// For example, with maxSize 10 and 10 entries, the cache is full.
		return ((maxSize < 0) ? false : currentSize.get() >= maxSize);
	}

	private synchronized boolean makeRoom(int spacesToEvict)
	{
		// Refuses when asked to evict more than is cached, so offer then skips the add.
		if (getCurrentSize() - spacesToEvict < 0)
			return false;

		for (int i = 0; i < spacesToEvict; i++)
		{
			// pollFirst both removes and returns the oldest entry, so evict is told not to remove
			// it again.
			CRUDObjectWrapper<T> objectToEvict = objectList.pollFirst();

			evict(objectToEvict, false);
		}

		return true;
	}

	private synchronized void evict(CRUDObjectWrapper<T> object, boolean shouldRemoveFromObjectList)
	{
		if (object == null)
			return;

		// An object already polled from objectList is known to be cached
		if (shouldRemoveFromObjectList && !cacheContainsObject(object))
			return;

		if (shouldRemoveFromObjectList)
			objectList.remove(object);

		for (CRUDConcurrentHashMap<T, CRUDObjectWrapper<T>> map : hashMaps)
			map.remove(object);

		currentSize.decrementAndGet();
	}

	private List<T> getNaturalList(Collection<CRUDObjectWrapper<T>> wrappers)
	{
		List<T> output = new ArrayList<>(wrappers.size());

		int i = 0;
		// Keeps the newest-first order from the selector scan.
		for (CRUDObjectWrapper<T> wrapper : wrappers)
			output.add(i++, wrapper.getCRUDObject());

		return output;
	}
}
