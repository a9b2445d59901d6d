/*
 * Treats a runtime exception as a connection problem when its cause chain, itself included, holds
 * a DatabaseConfigurationException of exactly that class; ContextExceptionChecker runs this test
 * first.
 */
package com.pelreren.jss.server;

import com.pelreren.jss.dal.exception.DatabaseConfigurationException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DatabaseConnectionExceptionChecker {
	
	public static boolean isConnectionProblem(RuntimeException e) {
		int with_CFE = ExceptionUtils.indexOfThrowable(e, DatabaseConfigurationException.class);
		return (with_CFE > -1);
	}
}
