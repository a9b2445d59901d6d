/*
 * Sorts a Spring BeanCreationException by what lies in its cause chain. A match is stored in the
 * servlet context under a fixed attribute name for later display, and then logged. The checks run
 * in order, database first and the generic cache case last, and only the first match is handled.
 * An exception that matches none of them is rethrown unchanged.
 */
package com.pelreren.jss.server;

import com.pelreren.jss.dal.exception.CacheConfigurationException;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanCreationException;

/**
 * Checks for BeanCreationExceptions and handles displaying special messages to the user in appropriate cases.
 */
public class ContextExceptionChecker {
	private static ContextExceptionChecker instance = new ContextExceptionChecker();

	public static ContextExceptionChecker getInstance() {
		return instance;
	}

	protected Logger logger = Logger.getLogger(ContextExceptionChecker.class);

	private ContextExceptionChecker() {
	}

	public void verify(ServletContext sc, BeanCreationException e) {
		CacheConfigurationException cce;
		Throwable rootCause;
		String rootCauseMessage;
		String errorMessageToDisplay;

		if (DatabaseConnectionExceptionChecker.isConnectionProblem(e)) {
			// Stores the root cause but logs only the most specific cause, unlike the other
			// branches, which log the whole exception.
			sc.setAttribute(InitializeServerThread.DATABASE_ERROR, e.getRootCause());
			logger.error("Database Error.", e.getMostSpecificCause());
		} else if (CacheConfigurationExceptionChecker.isMemcachedConfigurationProblem(e)) {
			sc.setAttribute("mcdError", e.getRootCause());
			logger.error("Memcached Error.", e);
		} else if (CacheConfigurationExceptionChecker.isEhcacheConfigurationProblem(e)) {
			sc.setAttribute("ecError", e.getRootCause());
			logger.error("Ehcache Error.", e);
		} else if (CacheConfigurationExceptionChecker.isCacheConfigurationProblem(e)) {
			// indexOfType also accepts subclasses, but the exact-class check in the condition
			// guarantees a match, so index is never -1 here.
			int index = ExceptionUtils.indexOfType(e, CacheConfigurationException.class);
			cce = (CacheConfigurationException) ExceptionUtils.getThrowableList(e).get(index);
			// Check for RootCause
			errorMessageToDisplay = cce.getMessage();
			// The message shown is the cache exception's own text, followed by " Caused by: " and
			// ExceptionUtils' root-cause message for e when a root cause is reported for cce.
			rootCause = ExceptionUtils.getRootCause(cce);
			if (rootCause != null) {
				rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
				errorMessageToDisplay += " Caused by: " + rootCauseMessage;
			}
			sc.setAttribute("cacheConfigError", errorMessageToDisplay);
			logger.error("Cache Configuration Error.", e);
		} else {
			// re-throw exception if we don't handle it
			throw e;
		}
	}
}
