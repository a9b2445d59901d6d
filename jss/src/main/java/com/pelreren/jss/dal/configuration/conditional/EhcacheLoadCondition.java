package com.pelreren.jss.dal.configuration.conditional;

/**
 * Condition that determines whether Ehcache should be loaded or not.
 */
public class EhcacheLoadCondition extends CacheLoadCondition {

    @Override
    public String getCacheType() {
        // Matched against cache.type without regard to case.
        return "Ehcache";
    }
}
