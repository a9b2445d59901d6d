/*
 * Tells whether a runtime exception's cause chain, the exception itself included, contains a cache
 * configuration exception of a given class. ExceptionUtils.indexOfThrowable matches the exact
 * class only, so a subclass of CacheConfigurationException does not count as a generic cache
 * problem.
 */
package com.pelreren.jss.server;

import com.pelreren.jss.dal.exception.CacheConfigurationException;
import com.pelreren.jss.dal.exception.EhcacheConfigurationException;
import com.pelreren.jss.dal.exception.MemcachedConfigurationException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CacheConfigurationExceptionChecker {

	private CacheConfigurationExceptionChecker() {
	}

	public static boolean isMemcachedConfigurationProblem(RuntimeException e) {
		return ExceptionUtils.indexOfThrowable(e, MemcachedConfigurationException.class) > -1;
	}

	public static boolean isEhcacheConfigurationProblem(RuntimeException e) {
		return ExceptionUtils.indexOfThrowable(e, EhcacheConfigurationException.class) > -1;
	}

	public static boolean isCacheConfigurationProblem(RuntimeException e) {
		return ExceptionUtils.indexOfThrowable(e, CacheConfigurationException.class) > -1;
	}
	
}
