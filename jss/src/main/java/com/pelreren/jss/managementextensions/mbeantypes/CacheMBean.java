/*
 * Read-only JMX view of cache statistics: counts of caches and their use, plus average and maximum
 * lifespans in milliseconds and content lengths in bytes.
 */
package com.pelreren.jss.managementextensions.mbeantypes;

public interface CacheMBean extends JamfMBean {

    // getter methods
    long getTotalCacheCreatedCount();
    long getLiveCacheCount();
    long getUnusedCacheCount();
    long getCacheServicedRequestCount();
    long getCacheDataFetchCount();
    long getCacheDataFetchFaultCount();
    long getAverageLifespanMs();
    long getMaximumLifespanMs();
    long getAverageContentLengthBytes();
    long getMaximumContentLengthBytes();

}
