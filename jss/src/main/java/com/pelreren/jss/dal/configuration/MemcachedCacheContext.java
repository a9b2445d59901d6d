/*
 * Sets up Spring caching backed by Memcached through simple-spring-memcached when
 * MemcachedLoadCondition allows it, and imports that library's XML context for its aspects.
 * cacheFactory builds a client factory from the enabled endpoints and client mode supplied by
 * JssCacheConfigurationService, and also hands the parsed addresses to MemcachedConnectionHelper.
 * defaultCache obtains the cache from that factory. cacheManager wraps the cache in a
 * UniqueIDSSMCache with the configured time to live and id modifier, then registers it as the only
 * cache of an SSMCacheManager.
 */
package com.pelreren.jss.dal.configuration;

import com.google.code.ssm.Cache;
import com.google.code.ssm.CacheFactory;
import com.google.code.ssm.config.DefaultAddressProvider;
import com.google.code.ssm.providers.CacheConfiguration;
import com.google.code.ssm.providers.elasticache.ElastiCacheConfiguration;
import com.google.code.ssm.providers.elasticache.MemcacheClientFactoryImpl;
import com.google.code.ssm.spring.SSMCache;
import com.google.code.ssm.spring.SSMCacheManager;
import com.pelreren.jss.dal.cache.UniqueIdModifier;
import com.pelreren.jss.dal.cache.memcached.UniqueIDSSMCache;
import com.pelreren.jss.dal.configuration.conditional.MemcachedLoadCondition;
import com.pelreren.jss.dal.configuration.helper.MemcachedConnectionHelper;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationService;
import com.pelreren.jss.dal.exception.MemcachedConfigurationException;

import java.util.HashSet;
import java.util.Set;

import net.spy.memcached.ClientMode;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.ImportResource;

@Configuration
@EnableCaching
@EnableAspectJAutoProxy
@ImportResource("classpath:simplesm-context.xml")
@Conditional(MemcachedLoadCondition.class)
public class MemcachedCacheContext extends CachingConfigurerSupport {

    private static Logger logger = Logger.getLogger(MemcachedCacheContext.class);

    @Autowired
    private JssCacheConfigurationService jssCacheConfigurationService;

    @Autowired
    private MemcachedConnectionHelper memcachedConnectionHelper;

    @Bean
    public CacheManager cacheManager() {
        logger.info("Creating CacheManager for Memcached.");
        // Routes the Memcached client library's logging to Log4J; the property is set before any
        // client is created through defaultCache below.
        System.setProperty("net.spy.log.LoggerImpl", "net.spy.memcached.compat.log.Log4JLogger");
        // A null time to live and any other failure, including errors from building the cache in
        // defaultCache, are rethrown as MemcachedConfigurationException.
        try {
            Integer timeToLiveSeconds = jssCacheConfigurationService.getMemcachedTimeToLiveSeconds();

            verifyNotNull(timeToLiveSeconds, "Time to live cannot be null.");

            UniqueIdModifier memcachedUniqueIdPrepender = jssCacheConfigurationService.getMemcachedUniqueIdPrepender();
            // Through the configuration proxy, defaultCache returns the singleton Cache bean, so
            // the manager wraps the same client that Spring shuts down when the context closes.
            UniqueIDSSMCache ssmCache = new UniqueIDSSMCache(defaultCache(), timeToLiveSeconds, memcachedUniqueIdPrepender);
            Set<SSMCache> ssmCacheSet = new HashSet<>();
            ssmCacheSet.add(ssmCache);

            SSMCacheManager ssmCacheManager = new SSMCacheManager();
            ssmCacheManager.setCaches(ssmCacheSet);

            return ssmCacheManager;
        } catch (Exception e) {
            throw new MemcachedConfigurationException("A Memcached cache configuration error has occurred.", e);
        }
    }

    private void verifyNotNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    @Bean(destroyMethod = "shutdown")
    public Cache defaultCache() throws Exception {
        return cacheFactory().getObject();
    }

    @Bean(destroyMethod = "destroy")
    @DependsOn("cacheBase")
    public CacheFactory cacheFactory() {
        CacheFactory cacheFactory = new CacheFactory();
        cacheFactory.setCacheName("JSSCache");
        cacheFactory.setCacheClientFactory(new MemcacheClientFactoryImpl());
        String endpoints = jssCacheConfigurationService.getEnabledMemcachedEndpointsCommaSeparated();
        DefaultAddressProvider memcachedEndpoints = new DefaultAddressProvider(endpoints);
        // The helper receives the same address list the factory connects to, parsed once from the
        // comma-separated endpoints string.
        memcachedConnectionHelper.setEndpointList(memcachedEndpoints.getAddresses());
        cacheFactory.setAddressProvider(memcachedEndpoints);
        cacheFactory.setConfiguration(cacheConfiguration(jssCacheConfigurationService.getMemcachedClientMode()));
        return cacheFactory;
    }

    private CacheConfiguration cacheConfiguration(ClientMode clientMode) {
        ElastiCacheConfiguration cacheConfiguration = new ElastiCacheConfiguration();
        cacheConfiguration.setClientMode(clientMode);
        // Consistent hashing keeps most keys on the same node when a server is added or removed,
        // and the client is set to speak the binary protocol.
        cacheConfiguration.setConsistentHashing(true);
        cacheConfiguration.setUseBinaryProtocol(true);
        return cacheConfiguration;
    }

}
