/*
 * Builds the application's Ehcache setup when EhcacheLoadCondition allows it. ehcacheCacheManager
 * reads a heap size, idle and live times and a manager name from JssCacheConfigurationService,
 * then creates a native Ehcache manager that holds one cache named JSSCache. cacheManager wraps
 * that manager so Spring's caching annotations can use it. The same native manager and the MBean
 * server from mBeanServerFactory are injected into managementService, which publishes them over
 * JMX. When the context closes, Spring shuts down the native manager and disposes of the
 * management service.
 */
package com.pelreren.jss.dal.configuration;

import com.pelreren.jss.dal.configuration.conditional.EhcacheLoadCondition;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationService;
import com.pelreren.jss.dal.exception.EhcacheConfigurationException;

import javax.management.MBeanServer;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.jmx.support.MBeanServerFactoryBean;

/**
 *
 * Main configuration for Ehcache caching. Configuration sets the time to live and tie to an expiration policy.
 *
 */
@Configuration
@EnableCaching
@Conditional(EhcacheLoadCondition.class)
public class EhcacheCacheContext extends CachingConfigurerSupport {

    private static Logger logger = Logger.getLogger(EhcacheCacheContext.class);
    private static final String CACHE_MANAGER_NAME = "JSSCacheManager";

    @Autowired
    private JssCacheConfigurationService jssCacheConfigurationService;

    @Bean
    public CacheManager cacheManager() {
        logger.info("Creating CacheManager for Ehcache.");
        // Calling ehcacheCacheManager here goes through the configuration class proxy, so Spring's
        // wrapper and managementService share the single native manager bean instead of getting
        // two instances.
        return new EhCacheCacheManager(ehcacheCacheManager());
    }

    @Bean(destroyMethod = "shutdown")
    public net.sf.ehcache.CacheManager ehcacheCacheManager() {
        // Any failure, including the null checks below, is rethrown as
        // EhcacheConfigurationException with the cause attached.
        try {
            String cacheManagerName = jssCacheConfigurationService.getEhacheManagerNameAppended(CACHE_MANAGER_NAME);
            String ehcacheMaxBytesLocalHeap = jssCacheConfigurationService.getEhcacheMaxBytesLocalHeap();
            Integer timeToIdleSeconds = jssCacheConfigurationService.getEhcacheTimeToIdleSeconds();
            Integer timeToLiveSeconds = jssCacheConfigurationService.getEhcacheTimeToLiveSeconds();

            // The idle and live times are Integer values that get unboxed when passed to
            // timeToIdleSeconds and timeToLiveSeconds, so a null has to be rejected before that
            // point.
            verifyNotNull(timeToLiveSeconds, "Time to live cannot be null.");
            verifyNotNull(timeToIdleSeconds, "Time to idle cannot be null.");

            //These are just defaults for the generic caching.
            CacheConfiguration cacheConfiguration = new CacheConfiguration();
            cacheConfiguration.setName("JSSCache");
            cacheConfiguration.setMaxBytesLocalHeap(ehcacheMaxBytesLocalHeap);
            // Because the cache is not eternal, an entry expires after idling for
            // timeToIdleSeconds or once timeToLiveSeconds have passed since creation, whichever
            // comes first; with idle 300 and live 3600, an entry nobody reads is dropped after
            // five minutes.
            cacheConfiguration.eternal(false);
            cacheConfiguration.timeToIdleSeconds(timeToIdleSeconds);
            cacheConfiguration.timeToLiveSeconds(timeToLiveSeconds);
            cacheConfiguration.overflowToOffHeap(false);
            cacheConfiguration.memoryStoreEvictionPolicy("LRU");
            // Statistics are enabled so that the statistics MBeans registered by managementService
            // have data to report.
            cacheConfiguration.statistics(true);

            DiskStoreConfiguration diskStoreConfiguration = new DiskStoreConfiguration();
            // Ehcache treats the literal java.io.tmpdir as a token and replaces it with the JVM's
            // temporary directory.
            diskStoreConfiguration.setPath("java.io.tmpdir");

            net.sf.ehcache.config.Configuration configuration = new net.sf.ehcache.config.Configuration();
            // The same heap limit string is applied to the manager as a whole and to the JSSCache
            // cache.
            configuration.setMaxBytesLocalHeap(ehcacheMaxBytesLocalHeap);
            configuration.addDiskStore(diskStoreConfiguration);
            configuration.setUpdateCheck(false);
            configuration.setName(cacheManagerName);
            configuration.addCache(cacheConfiguration);
            return net.sf.ehcache.CacheManager.newInstance(configuration);
        } catch (Exception e) {
            throw new EhcacheConfigurationException("An Ehcache cache configuration error has occurred.", e);
        }
    }

    private void verifyNotNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    @Bean(destroyMethod = "destroy")
    public MBeanServerFactoryBean mBeanServerFactory() {
        MBeanServerFactoryBean mBeanServerFactory = new MBeanServerFactoryBean();
        // Reuses an MBean server that is already running in the JVM before it creates a new one.
        mBeanServerFactory.setLocateExistingServerIfPossible(true);
        return mBeanServerFactory;
    }

    @Bean(initMethod = "init", destroyMethod = "dispose")
    public ManagementService managementService(net.sf.ehcache.CacheManager cacheManager, MBeanServer mBeanServer) {
        try {
            // The four flags register the manager, its caches, their configurations and their
            // statistics as MBeans.
            return new ManagementService(cacheManager, mBeanServer, true, true, true, true);
        } catch (Exception e) {
            throw new EhcacheConfigurationException("There was a problem initializing the Management Service.", e);
        }
    }
}
