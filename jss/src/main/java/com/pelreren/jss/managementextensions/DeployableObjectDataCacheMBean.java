/*
 * Collects JMX statistics about the deployable object data cache. These are event counters,
 * running averages and maximums of cache lifespan and content length, and a live size read from
 * DeployableObjectDataCacheManager. Callers push values through the increment and update methods
 * and read them back through the getters. Every statistic except the live size sits in a static
 * field, so all instances report the same numbers. getSummary freezes the current readings into an
 * immutable snapshot, and getDelta compares two such snapshots.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.managementextensions.mbeantypes.CacheMBean;
import com.pelreren.jss.managementextensions.util.Average;
import com.pelreren.jss.managementextensions.util.Counter;
import com.pelreren.jss.managementextensions.util.Maximum;
import com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCacheManager;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public class DeployableObjectDataCacheMBean extends StandardMBean implements CacheMBean {
	// logger
    private static final Logger logger = Logger.getLogger(DeployableObjectDataCacheMBean.class);

    // the singleton instance
    private static DeployableObjectDataCacheMBean instance = null;

    // reference to the cache manager
    private final DeployableObjectDataCacheManager manager = DeployableObjectDataCacheManager.getInstance();

    // counters
    private static Counter totalCacheCreatedCounter = new Counter();
    /**
     * Each figure has its own static Counter, Average or Maximum, created at class load and shared
     * by every instance.
     */
    private static Counter unusedCacheCounter = new Counter();
    private static Counter cacheServicedRequestCounter = new Counter();
    private static Counter cacheDataFetchCounter = new Counter();
    private static Counter cacheDataFetchFaultCount = new Counter();

    // averages / maximums
    private static Average averageLifespanMs = new Average();
    private static Maximum maximumLifespanMs = new Maximum();
    private static Average averageContentLengthBytes = new Average();
    private static Maximum maximumContentLengthBytes = new Maximum();

    // constructor
    public DeployableObjectDataCacheMBean() throws NotCompliantMBeanException {
        super(CacheMBean.class);
        // The constructor records itself as the singleton. The most recently built instance is
        // therefore the one getInstance returns, whether it was built there or elsewhere.
        instance = this;
    }

    @Override
    public long getTotalCacheCreatedCount() {
        return totalCacheCreatedCounter.getCount();
    }

    public void incrementTotalCacheCreatedCount() {
        totalCacheCreatedCounter.incrementAndGet();
    }

    @Override
    public long getLiveCacheCount() {
        // Unlike the other figures, this is not counted here. It reflects the cache manager's size
        // at the moment of the call.
        return manager.size();
    }

    @Override
    public long getUnusedCacheCount() {
        return unusedCacheCounter.getCount();
    }

    public void incrementUnusedCacheCount() {
        unusedCacheCounter.incrementAndGet();
    }

    @Override
    public long getCacheServicedRequestCount() {
        return cacheServicedRequestCounter.getCount();
    }

    public void incrementCacheServicedRequestCount() {
        cacheServicedRequestCounter.incrementAndGet();
    }

    @Override
    public long getCacheDataFetchCount() {
        return cacheDataFetchCounter.getCount();
    }

    public void incrementCacheDataFetchCount() {
        cacheDataFetchCounter.incrementAndGet();
    }

    @Override
    public long getCacheDataFetchFaultCount() {
        return cacheDataFetchFaultCount.getCount();
    }

    public void incrementCacheDataFetchFaultCount() {
        cacheDataFetchFaultCount.incrementAndGet();
    }

    @Override
    public long getAverageLifespanMs() {
        // The cast to long drops any fractional part, so an average of 2.7 is reported as 2.
        return (long) averageLifespanMs.getAverage();
    }

    public void updateAverageLifespanMs(long value) {
        averageLifespanMs.submit(value);
    }

    @Override
    public long getMaximumLifespanMs() {
        // The same cast applies to the maximum.
        return (long) maximumLifespanMs.getMaximum();
    }

    /**
     * Lifespan average and maximum are fed by separate calls. A caller must submit each lifespan
     * to both for the two figures to describe the same samples.
     */
    public void updateMaximumLifespanMs(long value) {
        maximumLifespanMs.submit(value);
    }

    @Override
    public long getAverageContentLengthBytes() {
        return (long) averageContentLengthBytes.getAverage();
    }

    public void updateAverageContentLengthBytes(long value) {
        averageContentLengthBytes.submit(value);
    }

    @Override
    public long getMaximumContentLengthBytes() {
        return (long) maximumContentLengthBytes.getMaximum();
    }

    public void updateMaximumContentLengthBytes(long value) {
        maximumContentLengthBytes.submit(value);
    }

    /**
     * Creates the instance lazily when none exists yet. If StandardMBean rejects the interface,
     * the error is logged and null is returned, and a later call tries again.
     */
    public static DeployableObjectDataCacheMBean getInstance() {
        if (instance == null) {
            try {
                instance = new DeployableObjectDataCacheMBean();
            }
            catch (NotCompliantMBeanException e) {
                logger.error(e, e);
            }
        }
        return instance;
    }
    
    /**
     * Reads the ten getters one after another without a lock. Updates arriving in between can land
     * in some values and not others.
     */
    public static DeployableObjectDataCacheSummary getSummary() {
    	DeployableObjectDataCacheMBean instance = getInstance();
    	return new DeployableObjectDataCacheSummary(
    			instance.getTotalCacheCreatedCount(), instance.getLiveCacheCount(), 
    			instance.getUnusedCacheCount(), instance.getCacheServicedRequestCount(), 
    			instance.getCacheDataFetchCount(), instance.getCacheDataFetchFaultCount(), 
    			instance.getAverageLifespanMs(), instance.getMaximumLifespanMs(), 
    			instance.getAverageContentLengthBytes(), instance.getMaximumContentLengthBytes());    			
    }
    
    /**
     * Immutable snapshot of the ten cache figures; every field is final and set only by the
     * constructor.
     */
    public static final class DeployableObjectDataCacheSummary {
    	private final long totalCacheCreatedCount;
    	private final long liveCacheCount;
    	private final long unusedCacheCount;
    	private final long cacheServicedRequestCount;
    	private final long cacheDataFetchCount;
    	private final long cacheDataFetchFaultCount;
    	private final long averageLifespanMs;
    	private final long maximumLifespanMs;
    	private final long averageContentLengthBytes;
    	private final long maximumContentLengthBytes;

    	/**
    	 * The ten longs are passed by position in field order, so swapping two arguments still
    	 * compiles.
    	 */
    	public DeployableObjectDataCacheSummary(
    			long totalCacheCreatedCount, long liveCacheCount, long unusedCacheCount,
    			long cacheServicedRequestCount, long cacheDataFetchCount, long cacheDataFetchFaultCount,
    			long averageLifespanMs, long maximumLifespanMs,	
    			long averageContentLengthBytes, long maximumContentLengthBytes) {

    		this.totalCacheCreatedCount = totalCacheCreatedCount;
    		this.liveCacheCount = liveCacheCount;
    		this.unusedCacheCount = unusedCacheCount;
    		this.cacheServicedRequestCount = cacheServicedRequestCount;
    		this.cacheDataFetchCount = cacheDataFetchCount;
    		this.cacheDataFetchFaultCount = cacheDataFetchFaultCount;
    		this.averageLifespanMs = averageLifespanMs;
    		this.maximumLifespanMs = maximumLifespanMs;
    		this.averageContentLengthBytes = averageContentLengthBytes;
    		this.maximumContentLengthBytes = maximumContentLengthBytes;
    	}

		public long getTotalCacheCreatedCount() {
			return totalCacheCreatedCount;
		}

		public long getLiveCacheCount() {
			return liveCacheCount;
		}

		public long getUnusedCacheCount() {
			return unusedCacheCount;
		}

		public long getCacheServicedRequestCount() {
			return cacheServicedRequestCount;
		}

		public long getCacheDataFetchCount() {
			return cacheDataFetchCount;
		}

		public long getCacheDataFetchFaultCount() {
			return cacheDataFetchFaultCount;
		}

		public long getAverageLifespanMs() {
			return averageLifespanMs;
		}

		public long getMaximumLifespanMs() {
			return maximumLifespanMs;
		}

		public long getAverageContentLengthBytes() {
			return averageContentLengthBytes;
		}

		public long getMaximumContentLengthBytes() {
			return maximumContentLengthBytes;
		}
		
		/**
		 * Returns the argument minus this snapshot, field by field, so call it on the earlier
		 * snapshot and pass the later one. For example, an earlier created count of 10 and a later
		 * one of 15 give created 5. Averages and maximums are subtracted as well, which yields the
		 * change in those figures rather than an average or maximum over the interval. The live
		 * count difference can be negative when fewer caches are live than before.
		 */
		public DeployableObjectDataCacheSummary getDelta(DeployableObjectDataCacheSummary summary) {
			return new DeployableObjectDataCacheSummary(
	    			summary.getTotalCacheCreatedCount() - getTotalCacheCreatedCount(),
	    			summary.getLiveCacheCount() - getLiveCacheCount(),
	    			summary.getUnusedCacheCount() - getUnusedCacheCount(),
	    			summary.getCacheServicedRequestCount() - getCacheServicedRequestCount(),
	    			summary.getCacheDataFetchCount() - getCacheDataFetchCount(),
	    			summary.getCacheDataFetchFaultCount() - getCacheDataFetchFaultCount(),
	    			summary.getAverageLifespanMs() - getAverageLifespanMs(),
	    			summary.getMaximumLifespanMs() - getMaximumLifespanMs(),
	    			summary.getAverageContentLengthBytes() - getAverageContentLengthBytes(),
	    			summary.getMaximumContentLengthBytes() - getMaximumContentLengthBytes());
    	}
		
		@Override
		public String toString() {
			// Labels are abbreviated: hits is the serviced-request count, fetches and fetchFaults
			// are the data fetch counts, and avgLen and maxLen are content lengths in bytes.
			return String.format("{ created:%d, live:%d, unused:%d, hits:%d, fetches:%d, fetchFaults:%d, avgLife:%d, maxLife:%d, avgLen:%d, maxLen:%d }",
					getTotalCacheCreatedCount(), getLiveCacheCount(), getUnusedCacheCount(),
					getCacheServicedRequestCount(), getCacheDataFetchCount(), getCacheDataFetchFaultCount(),
					getAverageLifespanMs(), getMaximumLifespanMs(), 
					getAverageContentLengthBytes(), getMaximumContentLengthBytes());
		}
    }
}
