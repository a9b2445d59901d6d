package com.pelreren.jss.objects.deployable.caching;

import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.deployable.caching.cache.SoftDeployableObjectDataCache;
import com.pelreren.jss.reference.PhantomReferenceQueue;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.ObjectUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * {@link DeployableObjectDataCacheManager} provides common caching framework for cache control operations. This class 
 * will store and manage the various {@link DeployableObjectDataCache} throughout their lifecycle. The singleton
 * instance is created when the class is initialized.
 * See {@link #newCache(ObjectUtils.ResultCallback)} for more information.
 * 
 * As a manager for {@link DeployableObjectDataCache} instances, this class submits registered caches to the
 * {@link PhantomReferenceQueue} so that they are expired once their cached value has been reclaimed.
 * See {@link #register(DeployableObjectDataCache)} for more information.
 * 
 */
public class DeployableObjectDataCacheManager {
	private static final Logger logger = Logger.getLogger(DeployableObjectDataCacheManager.class);

	/* Default Values */
	protected static final int DEFAULT_INTERVAL 		= 60;
	protected static final TimeUnit DEFAULT_UNIT 		= TimeUnit.SECONDS;

	/* Initialize Singleton Instance */
	private static final DeployableObjectDataCacheManager instance = new DeployableObjectDataCacheManager();
	
	/* Queue of registered caches */
	private final Queue<DeployableObjectDataCache<?>> caches;

	/* Manager Future */

	private final Future<?> future;

	/**
	 * Private singleton constructor for {@link DeployableObjectDataCache} management.
	 * For responsibility of the caching manager, see {@link DeployableObjectDataCacheManager}.
	 * This constructor schedules a {@link PriorityRunnable} on the {@link ThreadPool}
	 * that expires caches of {@link #caches} which should expire.  
	 */
	private DeployableObjectDataCacheManager() {
		// The sweep runs every this many seconds, after an equal initial delay; default 60.
		final long interval = Knobs.getLongValue(SettingsKeys.Cache_Expiration_Interval, DEFAULT_INTERVAL);
		caches = new ConcurrentLinkedQueue<DeployableObjectDataCache<?>>();

		future = ThreadPool.submitScheduleWithFixedDelay(new PriorityRunnable() {
			@Override
			public void run() {
				logger.debug("Checking for expired caches...");
				// The concurrent queue's iterator tolerates expire removing entries during the
				// loop.
				for (DeployableObjectDataCache<?> cache : caches) {
					if (cache.shouldExpire()) {
						cache.expire();
					}
				}
			}
		}, interval, interval, DEFAULT_UNIT);
	}

	/**
	 * Enqueue a newly registered {@link DeployableObjectDataCache} to the cache manager.
	 * This method places the provided cache on the end of {@link #caches} for lazy evaluation
	 * by the future task started on construction. Additionally, the cached value is submitted to the
	 * {@link PhantomReferenceQueue} so that the cache is expired when the value has been garbage collected. 
	 * Since this method is called each time a {@link DeployableObjectDataCache} fetches a new value, the entry
	 * is moved to the end of the queue.
	 * 
	 * @param cache
	 *            newly registered {@link DeployableObjectDataCache}
	 *            
	 * @param <T> the return type contained in the {@link DeployableObjectDataCache}        
	 */
	protected <T> void register(final DeployableObjectDataCache<T> cache) {
		debug("Register", cache);
		// Removing first keeps a cache at most once in the queue and places it at the end on each
		// refetch.
		caches.remove(cache);
		caches.add(cache);
		
		// Expires the cache once its value has been reclaimed
		ObjectUtils.ObjectCallback<DeployableObjectDataCache<T>> callback = new ObjectUtils.ObjectCallback<DeployableObjectDataCache<T>>() {
			@Override
			public void callback(DeployableObjectDataCache<T> cache) throws Exception {
					// The guard avoids a second expire and lifespan sample when the cache was
					// already expired by other means.
					if(!cache.isExpired()){
						cache.expire();
					}
			}
		};
		
		// Called after the cache fetched, so getLocal returns the just-fetched referent unless it
		// has already been reclaimed.
		PhantomReferenceQueue.getInstance().submit(cache.getLocal(), cache, callback);
		
	}
	
	

	/**
	 * Removes provided {@link DeployableObjectDataCache} when it has been expired.
	 * 
	 * @param cache
	 *            {@link DeployableObjectDataCache} to be removed
	 */
	protected void remove(DeployableObjectDataCache<?> cache) {
		caches.remove(cache);
	}

	/**
	 * Shut down this cache manager explicitly ending future tasks and expiring
	 * each registered cache.
	 */
	private void shutdownInternal() {
		debug("Lifecycle", "Shutting down...");
		// Passing false lets a sweep already running finish rather than being interrupted.
		future.cancel(false);
		for (DeployableObjectDataCache<?> cache : caches) {
			cache.expire();
		}
		// Expire already removes each cache; clearing also drops any registered during shutdown.
		caches.clear();
		debug("Lifecycle", "Shut down finished");
	}

	/**
	 * Creates a new {@link SoftDeployableObjectDataCache} with the default
	 * expiration interval of {@link DeployableObjectDataCache}.
	 * 
	 * @param callback
	 *            {@link ObjectUtils.ResultCallback} with given type which can also support
	 *            value refresh
	 *            
	 * @param <T> the return type contained in the {@link DeployableObjectDataCache}          
	 * 
	 * @return a newly provisioned {@link DeployableObjectDataCache} with the
	 *         provided default values
	 */
	public static <T> DeployableObjectDataCache<T> newCache(ObjectUtils.ResultCallback<T> callback) {
		return new SoftDeployableObjectDataCache<T>(callback);
	}


	/**
	 * Shutdown this instance with {@link DeployableObjectDataCacheManager#shutdownInternal()}.
	 */
	public static void shutdown() {
		getInstance().shutdownInternal();
	}

	/**
	 * Access for the size of the managed caches.
	 * 
	 * @return {@link #caches} queue {@link Queue#size() size}
	 */
	public int size() {
		return caches.size();
	}

	/**
	 * Accessor for the singleton instance.
	 * 
	 * @return singleton instance for utilization and modification from other classes
	 */
	public static DeployableObjectDataCacheManager getInstance() {
		return instance;
	}

	/**
	 * Debug call forwards.
	 * 
	 * @param type
	 *            system formatted type
	 * @param message
	 *            message to debug log
	 */
	private static void debug(String type, Object message) {
		logger.debug(String.format("[%-12s] %s", type, message));	
	}
}
