package com.pelreren.jss.server.initialization;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Utility class to load default log4j configuration settings for any configurations not found in the log4j.properties file.
 */
public class InitializeDefaultLog4j {

	private static final Logger logger = Logger.getLogger(InitializeDefaultLog4j.class);

	private static final String DEFAULT_LOG4J_FILE_LOCATION = "/log4j-default.properties";

	private static final String LOG4J_FILE_LOCATION = "/log4j.properties";

	/**
	 * Private constructors to prevent instantiation.
	 */
	private InitializeDefaultLog4j() {
	}

	/**
	 * Initialize any log4j configuration settings that have not been defined in the log4j.properties file
	 */
	public static void initialize() {
		InputStream defaultLog4jStream = InitializeDefaultLog4j.class.getResourceAsStream(InitializeDefaultLog4j.DEFAULT_LOG4J_FILE_LOCATION);
		InputStream log4jStream = InitializeDefaultLog4j.class.getResourceAsStream(InitializeDefaultLog4j.LOG4J_FILE_LOCATION);

		try {
			// Defaults are applied only when both files exist; with either missing, nothing is
			// configured.
			if (defaultLog4jStream == null || log4jStream == null) {
				InitializeDefaultLog4j.logger.warn("One of the Log4j files was not found. Skipping default log4j configuration.");
			} else {
				Properties log4jProperties = loadProperties(log4jStream);

				Properties defaultLog4jProperties = loadProperties(defaultLog4jStream);

				findPropertyDifferencesAndConfigure(defaultLog4jProperties, log4jProperties);
			}
		} finally {
			closeStream(defaultLog4jStream);

			closeStream(log4jStream);
		}
	}

	/**
	 * Compare the two provided properties objects and configure any properties configured in the first, and not the second
	 */
	private static void findPropertyDifferencesAndConfigure(Properties defaultLog4jProperties, Properties log4jProperties) {
		// Maps.difference is given the real file on the left and defaults on the right, so
		// entriesOnlyOnRight yields keys defined only in the defaults; keys present in both keep
		// the log4j.properties value even if they differ.
		MapDifference difference = Maps.difference(log4jProperties, defaultLog4jProperties);

		@SuppressWarnings("rawtypes")
		Map propertiesOnlyInDefaultPropertiesFile = difference.entriesOnlyOnRight();

		configureProperties(propertiesOnlyInDefaultPropertiesFile);
	}

	/**
	 * Configure any properties in the provided Map
	 */
	@SuppressWarnings("rawtypes")
	private static void configureProperties(Map propsToConfigure) {
		// With no missing keys, PropertyConfigurator is never called, so the existing
		// configuration stays untouched.
		if (!propsToConfigure.isEmpty()) {
			Properties propertiesToConfigure = new Properties();

			propertiesToConfigure.putAll(propsToConfigure);

			// Only the missing entries are passed, e.g. a default appender definition absent from
			// log4j.properties is added alongside the current setup.
			PropertyConfigurator.configure(propertiesToConfigure);
		}
	}

	/**
	 * Close the provided input stream
	 * 
	 * @param inputStream
	 *            The input stream to be closed.
	 */
	private static void closeStream(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				InitializeDefaultLog4j.logger.warn("Unable to close input stream.", e);
			}
		}
	}

	/**
	 * Get a properties object populated from the provided input stream. If there is a problem loading the input stream, then an empty properties object will be returned.
	 * 
	 * @param inputStream
	 *            The input stream to load.
	 * @return A {@link Properties} object based on the provided input stream.
	 */
	private static Properties loadProperties(InputStream inputStream) {
		Properties properties = new Properties();

		if (inputStream != null) {
			try {
				properties.load(inputStream);
			} catch (Exception e) {
				InitializeDefaultLog4j.logger.warn("There was an problem loading the log4j properties.", e);
			}
		}

		return properties;
	}
}
