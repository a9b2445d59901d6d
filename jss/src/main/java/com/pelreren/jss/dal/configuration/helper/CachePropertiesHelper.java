/*
 * Reads and rewrites the cache settings files dal/cache.properties, dal/ehcache.properties and
 * dal/memcached.properties, resolving each classpath resource to a file-system path so that it can
 * be written back in place. Each of the three getters loads its file on first call, keeps it in a
 * field and returns that same object afterwards. getConfigurationValue reads one key and rejects a
 * key that occurs more than once, counting its DBAPPLIED_ twin. The public
 * markPropertiesAsSavedToDatabase asks JssCacheConfigurationService which cache is active, renames
 * that cache's keys and then cache.type with the DBAPPLIED_ prefix, and rewrites a file only when
 * a key changed. The configurations held in the fields are not reloaded after such a rewrite.
 */
package com.pelreren.jss.dal.configuration.helper;

import com.google.common.collect.Sets;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationService;
import com.pelreren.jss.dal.exception.CacheConfigurationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CachePropertiesHelper {

    @Autowired
    private JssCacheConfigurationService jssCacheConfigurationService;

    private final static Logger logger = Logger.getLogger(CachePropertiesHelper.class);

    /**
     * Resolves the resource names to URLs, used both for reading and for finding the file to
     * overwrite.
     */
    private ClassLoader classLoader = CachePropertiesHelper.class.getClassLoader();

    /**
     * Stays null until getEhcacheProperties first succeeds, then keeps that configuration for the
     * bean's lifetime.
     */
    private PropertiesConfiguration ehcachePropertiesConfiguration;

    private PropertiesConfiguration memcachedPropertiesConfiguration;

    private PropertiesConfiguration cachePropertiesConfiguration;

    /**
     * Marks all properties from the DB stored cache settings as saved to the
     * database.  The marker for this is to prepend the property name with
     * <code>DBAPPLIED_</code>.
     */
    public void markPropertiesAsSavedToDatabase() {
        // With neither Ehcache nor Memcached active, propertyNames stays null and only the
        // cache.type key is marked below.
        String fileLocation = "";
        Set<String> propertyNames = null;

        if (jssCacheConfigurationService.isEhcache()) {
            fileLocation = "dal/ehcache.properties";
            propertyNames = jssCacheConfigurationService.getAllEhcachePropertyNames();
        } else if (jssCacheConfigurationService.isMemcached()) {
            fileLocation = "dal/memcached.properties";
            propertyNames = jssCacheConfigurationService.getAllMemcachedPropertyNames();
        }

        if (propertyNames != null) {
            logMarkingProperties(fileLocation);
            markPropertiesAsSavedToDatabase(fileLocation, propertyNames);
        }

        // Runs whichever cache is active, so cache.type is renamed even when no cache-specific
        // file was touched.
        markCacheTypePropertyAsSavedToDatabase();
    }

    /**
     * Gets the current cached <code>cache.properties</code> file with entries
     * for cache configuration settings and sets the layout information.
     *
     * @return the cache properties
     */
    public PropertiesConfiguration getCacheProperties() {
        // A failed load throws before the field is set, so the next call tries to read the file
        // again.
        if (this.cachePropertiesConfiguration == null) {
            cachePropertiesConfiguration = getProperties("dal/cache.properties");
        }

        return this.cachePropertiesConfiguration;
    }

    /**
     * Gets the current cached <code>ehcache.properties</code> file with entries
     * for Ehcache configuration settings and sets the layout information.
     *
     * @return the ehcache properties
     */
    public PropertiesConfiguration getEhcacheProperties() {
        if (this.ehcachePropertiesConfiguration == null) {
            this.ehcachePropertiesConfiguration = getProperties("dal/ehcache.properties");
        }

        return this.ehcachePropertiesConfiguration;
    }

    /**
     * Gets the current cached <code>memcached.properties</code> file with entries
     * for Memcached configuration settings and sets the layout information.
     *
     * @return the memcached properties
     */
    public PropertiesConfiguration getMemcachedProperties() {
        if (this.memcachedPropertiesConfiguration == null) {
            this.memcachedPropertiesConfiguration = getProperties("dal/memcached.properties");
        }

        return this.memcachedPropertiesConfiguration;
    }

    /**
     * Gets the configuration value for a property key in the passed in <code>config</code>,
     * determining if an incorrectly inserted duplicate property key exists.
     *
     * @param config the Properties configuration
     * @param key    the key of the property used to determine the value
     * @return the String value of the property name
     */
    public String getConfigurationValue(PropertiesConfiguration config, String key) {

        // Example: with cache.type once and DBAPPLIED_cache.type once the total is 2 and this
        // throws; with only DBAPPLIED_cache.type present the total is 1 and null is returned,
        // because the lookup below uses the unprefixed key.
        String[] values = config.getStringArray(key);
        String[] dbAppliedValues = config.getStringArray("DBAPPLIED_" + key);

        int valuesLength = values != null ? values.length : 0;
        int dbAppliedValuesLength = dbAppliedValues != null ? dbAppliedValues.length : 0;
        int totalValues = valuesLength + dbAppliedValuesLength;

        if (totalValues > 1) {
            throw new CacheConfigurationException(String.format(
                    "Duplicate property keys are not allowed. Duplicate key is %s.", key));
        }

        // The null default makes a missing key yield null instead of an exception.
        return config.getString(key, null);
    }

    /**
     * Wraps any read or path failure in CacheConfigurationException, which needs no throws clause
     * and so reaches callers unchecked.
     */
    private PropertiesConfiguration getProperties(String propertiesFileLocation) {
        InputStreamReader inputStreamReader = null;

        try {
            PropertiesConfiguration config = new PropertiesConfiguration();
            inputStreamReader = getInputStreamReader(propertiesFileLocation);
            config.read(inputStreamReader);

            return config;
        } catch (ConfigurationException | IOException | URISyntaxException e) {
            String errorMessage = String.format("There was a problem reading the %s file. Verify it exists.",
                    propertiesFileLocation);
            throw new CacheConfigurationException(errorMessage, e);
        } finally {
            IOUtils.closeQuietly(inputStreamReader);
        }
    }

    private void markCacheTypePropertyAsSavedToDatabase() {
        String cachePropertiesFileLocation = "dal/cache.properties";
        logMarkingProperties(cachePropertiesFileLocation);

        // Used as a prefix below, so any key that starts with cache.type is renamed too.
        Set<String> propertyNames = Sets.newHashSet("cache.type");
        markPropertiesAsSavedToDatabase(cachePropertiesFileLocation, propertyNames);
    }

    private void logMarkingProperties(String cachePropertyFileLocation) {
        logDebug("Marking properties in %s as saved to the database.", cachePropertyFileLocation);
    }

    /**
     * Copies the file key by key, in its layout order and with each key's comment and preceding
     * blank lines, into a fresh configuration, prefixing the keys that need it. Values go through
     * getConfigurationValue, so a file that already holds both x and DBAPPLIED_x throws before
     * anything is written.
     */
    private void markPropertiesAsSavedToDatabase(String propertyFileLocation, Set<String> propertyNamesToChange) {
        try {
            String dbAppliedPrefix = "DBAPPLIED_";
            String[] propNamesToChangeArray = propertyNamesToChange.toArray(new String[propertyNamesToChange.size()]);
            PropertiesConfiguration existingConfig = getConfig(propertyFileLocation);
            PropertiesConfigurationLayout existingLayout = existingConfig.getLayout();

            PropertiesConfiguration newConfig = new PropertiesConfiguration();
            PropertiesConfigurationLayout newLayout = new PropertiesConfigurationLayout();
            newConfig.setLayout(newLayout);

            boolean shouldSave = false;

            for (String key : existingLayout.getKeys()) {
                String value = getConfigurationValue(existingConfig, key);
                String comment = existingLayout.getComment(key);
                int blankLines = existingLayout.getBlancLinesBefore(key);

                // Names are matched as prefixes. For example, a name memcached.endpoint also
                // renames a key memcached.endpoint.1.
                boolean updatablePropertyName = StringUtils.startsWithAny(key, propNamesToChangeArray);
                // Keys that already carry the prefix are copied unchanged, so repeated runs do not
                // stack prefixes.
                boolean hasNotBeenUpdated = !StringUtils.startsWith(key, dbAppliedPrefix);

                if (updatablePropertyName && hasNotBeenUpdated) {
                    key = dbAppliedPrefix + key;
                    shouldSave = true;
                }

                newConfig.addProperty(key, value);
                newLayout.setComment(key, comment);
                newLayout.setBlancLinesBefore(key, blankLines);
            }

            // When nothing was renamed, for instance on a second run, the file and its header stay
            // untouched.
            if (shouldSave) {
                String headerWithDateStamp = getHeaderWithDateStamp(existingLayout);
                String footerComment = existingLayout.getFooterComment();
                saveConfig(newConfig, headerWithDateStamp, footerComment, propertyFileLocation);
            }
        } catch (ConfigurationException | IOException | URISyntaxException e) {
            String errorMessage = "There was a problem updating the %s file.";
            errorMessage = String.format(errorMessage, propertyFileLocation);
            logDebug(errorMessage, e);
            // The original exception is kept as the cause of the unchecked wrapper.
            throw new CacheConfigurationException(errorMessage, e);
        }
    }

    /**
     * Puts a stamp line built from an update marker and the current time (month abbreviation, day,
     * year, 12-hour clock with AM/PM, in the default locale and time zone) first in the header.
     * Example: a header "Cache settings" becomes the stamp line followed by "Cache settings". On a
     * later run the first line already holds the marker, so it is replaced rather than another
     * line being added.
     */
    private String getHeaderWithDateStamp(PropertiesConfigurationLayout layout) {
        String existingHeader = StringUtils.defaultString(layout.getHeaderComment(), "");
        String updatedByText = "Updated by JSS from DB sync";
        String dateStampFormat = updatedByText + " on %s.";
        String updatedDate = new SimpleDateFormat("MMM dd, yyyy - hh:mm:ss a").format(new Date());
        String updatedDateStamp = String.format(dateStampFormat, updatedDate);
        List<String> parsedHeader = new ArrayList<>();

        if (StringUtils.isNotBlank(existingHeader)) {
            Scanner scanner = new Scanner(existingHeader);

            while (scanner.hasNextLine()) {
                parsedHeader.add(scanner.nextLine());
            }
        }

        if (parsedHeader.isEmpty() || !parsedHeader.get(0).contains(updatedByText)) {
            parsedHeader.add(0, updatedDateStamp);
        } else {
            parsedHeader.set(0, updatedDateStamp);
        }

        // Lines are rejoined with the platform's line separator, whatever separator the file used
        // before.
        return StringUtils.join(parsedHeader, System.lineSeparator());
    }

    /**
     * Unlike getProperties, this loads through an explicit layout so that comments, blank lines,
     * header and footer are available for copying.
     */
    private PropertiesConfiguration getConfig(String fileLocation) throws
            FileNotFoundException, ConfigurationException, URISyntaxException {
        logDebug("Reading property file at %s", fileLocation);

        InputStreamReader inputStreamReader = getInputStreamReader(fileLocation);
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();

        try {
            // A FileNotFoundException from opening the reader happens before this try, when there
            // is nothing yet to close.
            layout.load(config, inputStreamReader);
            config.setLayout(layout);
            return config;
        } finally {
            IOUtils.closeQuietly(inputStreamReader);
        }
    }

    private void saveConfig(PropertiesConfiguration config, String headerComment, String footerComment, String fileLocation)
            throws IOException, ConfigurationException, URISyntaxException {
        logDebug("Saving property file at %s", fileLocation);
        // FileOutputStream truncates the existing file as soon as it is opened, so from here on
        // the file's content depends only on config.
        OutputStreamWriter outputStreamWriter = getOutputStreamWriter(fileLocation);
        PropertiesConfigurationLayout layout = config.getLayout();
        layout.setHeaderComment(headerComment);
        layout.setFooterComment(footerComment);

        try {
            layout.save(config, outputStreamWriter);
        } finally {
            IOUtils.closeQuietly(outputStreamWriter);
        }
    }

    /**
     * A decoder from newDecoder reports malformed input, so invalid UTF-8 fails the read instead
     * of being replaced.
     */
    private InputStreamReader getInputStreamReader(String propertyFileLocation) throws FileNotFoundException, URISyntaxException {
        String filePath = getResourcePath(propertyFileLocation);

        return new InputStreamReader(
                new FileInputStream(filePath),
                Charset.forName("UTF-8").newDecoder());
    }

    private OutputStreamWriter getOutputStreamWriter(String propertyFileLocation) throws IOException, URISyntaxException {
        String filePath = getResourcePath(propertyFileLocation);

        // The encoder likewise fails on characters it cannot encode rather than substituting them.
        return new OutputStreamWriter(
                new FileOutputStream(filePath),
                Charset.forName("UTF-8").newEncoder());
    }

    /**
     * Only a resource that resolves to a plain file URL gives a usable path; toURI decodes escapes
     * such as %20 so paths with spaces open correctly.
     */
    private String getResourcePath(String propertyFileLocation) throws FileNotFoundException, URISyntaxException {
        URL url = classLoader.getResource(propertyFileLocation);

        if (url == null) {
            String errorMessage = String.format("%s file cannot be found.", propertyFileLocation);
            throw new FileNotFoundException(errorMessage);
        }

        return url.toURI().getPath();
    }

    private void logDebug(String format, Object... args) {
        // Formatting is skipped entirely when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(format, args));
        }
    }
}
