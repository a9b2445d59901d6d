package com.pelreren.jss.objects.deployable.caching;

import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.managementextensions.DeployableObjectDataCacheMBean;
import com.pelreren.jss.utils.ObjectUtils;

import java.lang.ref.Reference;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Cache holding a single value for cache control
 * operations. This cache takes an {@link ObjectUtils.ResultCallback} on
 * construction to provide automatic value retrieval when the cache
 * <strong>value</strong> has expired.
 * 
 * @param <T> type of the cached value
 */
public abstract class DeployableObjectDataCache<T> {
	private static final Logger logger = Logger.getLogger(DeployableObjectDataCache.class);

	private static final int DEFAULT_INTERVAL = 10;
	private static final TimeUnit DEFAULT_UNIT = TimeUnit.SECONDS;
	private static final DeployableObjectDataCacheMBean counts = DeployableObjectDataCacheMBean.getInstance();

	private final ObjectUtils.ResultCallback<T> callback;
	private final int interval;
	private final TimeUnit unit;

	private Reference<T> reference;
	private boolean persist;
	private boolean expired;
	private long validUntil;
	
	private long lastFetch;

	// Locks
	private final Object lock = new Object();

	/**
	 * Callback constructor with default values for refresh interval.
	 * 
	 * @param callback
	 *            {@link ObjectUtils.ResultCallback} for refresh value support
	 */
	protected DeployableObjectDataCache(ObjectUtils.ResultCallback<T> callback) {
		this(callback, Knobs.getIntegerValue(SettingsKeys.Cache_Max_Inactive_Seconds, DEFAULT_INTERVAL), DEFAULT_UNIT);
	}

	/**
	 * Callback constructor with provided values for refresh interval.
	 * 
	 * @param callback
	 *            {@link ObjectUtils.ResultCallback} for refresh value support
	 * @param interval
	 *            expiration interval value
	 * @param unit
	 *            expiration interval unit
	 */
	protected DeployableObjectDataCache(ObjectUtils.ResultCallback<T> callback, int interval, TimeUnit unit) {
		this.callback = callback;
		this.interval = interval;
		this.unit = unit;
		lastFetch = 0;
		// Cache is not persistent
		persist = false;

		// Cache is intiailly expired because value is empty
		expired = true;
		
		validUntil = 0;
		
		counts.incrementTotalCacheCreatedCount();
	}

	/**
	 * Create a new {@link Reference} for value storage.
	 * 
	 * @param referent
	 *            value to be wrapped in the generated
	 *            {@link Reference}
	 * @return the generated {@link Reference}
	 */
	protected abstract Reference<T> newReference(T referent);

	/**
	 * Provide retrieval access to the cached value. If the cached has expired,
	 * the new value will be acquired from the {@link #callback} provided with
	 * {@link #DeployableObjectDataCache(ObjectUtils.ResultCallback, int, TimeUnit)}.
	 * 
	 * @return user provided value
	 */
	public T get() {
		logger.debug("The value of this cache has been queried");
		// The referent is read before taking the lock, so if a fetch fails this earlier value is
		// what gets served.
		T value = reference == null ? null : reference.get();
		synchronized (lock) {
			// A cache that has never fetched is expired; a fetched one turns stale once validUntil
			// passes. An explicitly set value is neither.
			if (isExpired() || shouldExpire()) {
				try {
					logger.debug("Cache has expired: Retrieving new value...");
					// A null result from the callback is still wrapped and marks the cache fresh,
					// so null is cached like any other value.
					reference = newReference(callback.callback());
					expired = false;
					lastFetch = System.currentTimeMillis();
					// Registration moves this cache to the end of the manager's queue and ties
					// expiry to reclamation of the new referent.
					DeployableObjectDataCacheManager.getInstance().register(this);
					value = reference.get();
					counts.incrementCacheDataFetchCount();
					
					// Content length statistics are only recorded for byte array values
					if(value instanceof byte[]){
						byte[] bytes = (byte[])value;
						counts.updateAverageContentLengthBytes(bytes.length);
						counts.updateMaximumContentLengthBytes(bytes.length);
					}
					
				} catch (Exception e) {
					// Do nothing but server cached value...
					logger.error(e, e);
					counts.incrementCacheDataFetchFaultCount();
				}
			} else {
				counts.incrementCacheServicedRequestCount();
			}
		}
		// Every read, hit or miss, pushes expiry forward, so the interval measures inactivity.
		// With the default 10 seconds, a read at t=5000 ms makes it valid until 15000 ms.
		validUntil = System.currentTimeMillis() + this.unit.toMillis(interval);
		logger.debug("Cache will expire at " + validUntil);

		return value;
	}

	/**
	 * Method provides direct access to cached value without fetching new value.
	 * 
	 * @return cached value
	 */
	protected T getLocal() {
		// Returns null once the soft referent is reclaimed, and throws before the first set or
		// fetch.
		return reference.get();
	}

	/**
	 * Set the cached value explicitly. This will cause the cached value to never expire.
	 * 
	 * @param value
	 *            value to cache
	 */
	public void set(T value) {
		logger.debug("Cache value has been explicitly set. This value will not expire automatically.");
		reference = newReference(value);
		// Persistence makes isExpired and shouldExpire both false, so get never calls the callback
		// until expire clears the flag.
		persist = true;
	}

	/**
	 * Removes value from cache triggering the next call to {@link #get()} to
	 * fetch the new value.
	 */
	public void expire() {
		logger.debug("Cache is expiring...");
		// Clearing drops the referent at once; get will refetch on its next call because expired
		// is set.
		if (reference != null) {
			reference.clear();
		}
		persist = false;
		expired = true;
		DeployableObjectDataCacheManager.getInstance().remove(this);
		
		// A lastFetch of zero means no value was ever fetched, so the cache counts as unused
		// rather than adding a lifespan sample.
		if(lastFetch == 0){
			counts.incrementUnusedCacheCount();
		}else{
			counts.updateAverageLifespanMs(System.currentTimeMillis()-lastFetch);
			counts.updateMaximumLifespanMs(System.currentTimeMillis()-lastFetch);
		}
	}

	/**
	 * Access for the expiration value for the {@link DeployableObjectDataCache}
	 * 
	 * @return {@link #validUntil}
	 */
	public long getValidUntil() {
		return validUntil;
	}

	/**
	 * Flag if this cache has expired.
	 * 
	 * @return {@link #expired} possibly ammended with {@link #persist}
	 */
	public boolean isExpired() {
		return expired && !persist;
	}

	/**
	 * Kept distinct from isExpired so the manager's sweep only expires caches that hold a fetched,
	 * non-persistent value past its deadline.
	 */
	protected boolean shouldExpire() {
		return !isExpired() && !persist && System.currentTimeMillis() > validUntil;
	}
}
