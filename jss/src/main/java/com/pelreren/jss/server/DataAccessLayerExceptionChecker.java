/*
 * Reports whether a DataAccessLayerException of exactly that class appears anywhere in a runtime
 * exception's cause chain, the exception itself included.
 */
package com.pelreren.jss.server;

import com.pelreren.jss.dal.exception.DataAccessLayerException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DataAccessLayerExceptionChecker {

	private DataAccessLayerExceptionChecker() {
	}

	public static boolean isDataAccessLayerProblem(RuntimeException e) {
		return (ExceptionUtils.indexOfThrowable(e, DataAccessLayerException.class) > -1);
	}

}
