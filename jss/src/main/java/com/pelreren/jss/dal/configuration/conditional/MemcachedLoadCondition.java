package com.pelreren.jss.dal.configuration.conditional;

/**
 * Condition that determines whether Memcached should be loaded or not.
 */
public class MemcachedLoadCondition extends CacheLoadCondition {

    @Override
    protected String getCacheType() {
        // Matched against cache.type without regard to case.
        return "Memcached";
    }
}
