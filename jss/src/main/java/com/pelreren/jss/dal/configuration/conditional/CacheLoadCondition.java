/*
 * Decides, while Spring parses configuration classes, whether a cache-specific configuration
 * applies, by reading the classpath resource dal/cache.properties and comparing its cache type
 * with the value a subclass returns from getCacheType. The plain cache.type key is used first;
 * when it is absent or blank the DBAPPLIED_cache.type key is read instead.
 */
package com.pelreren.jss.dal.configuration.conditional;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.io.IOUtils;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

public abstract class CacheLoadCondition implements ConfigurationCondition {

    private final static Logger logger = Logger.getLogger(MemcachedLoadCondition.class);

    @Override
    public ConfigurationPhase getConfigurationPhase() {
        // Evaluating at parse time means a non-matching condition keeps the whole annotated
        // configuration class from being processed, not just single beans.
        return ConfigurationPhase.PARSE_CONFIGURATION;
    }

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Properties properties = new Properties();
        String propertyFileLocation = "dal/cache.properties";
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(propertyFileLocation);
        try {
            // getResourceAsStream signals a missing resource with null, so it is turned into an
            // IOException to share the warning-and-false path below.
            if (inputStream == null) {
                throw new IOException(propertyFileLocation);
            }
            properties.load(inputStream);
            // stripToEmpty turns a missing key into "" and trims spaces, so " memcached " matches
            // "Memcached" through the case-insensitive comparison below.
            String cacheType = StringUtils.stripToEmpty(properties.getProperty("cache.type"));
            if (StringUtils.isBlank(cacheType)) {
                cacheType = properties.getProperty("DBAPPLIED_cache.type");
                cacheType = StringUtils.stripToEmpty(cacheType);
            }
            // A type that is still empty here matches no subclass, so no cache condition passes.
            return StringUtils.equalsIgnoreCase(cacheType, getCacheType());
        } catch (IOException e) {
            logger.warn(String.format("Property file %s was not found. No caching will be used.", propertyFileLocation));
            return false;
        } finally {
            // Runs on every path, including the early returns, so the stream is closed whatever
            // the outcome.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Grabs type of cache configured in the cache.properties file
     *
     * @return the type of cache used by the JSS
     */
    protected abstract String getCacheType();
}
