/*
 * Checked exception for failed service calls. It carries a flag telling callers whether the
 * failure, such as a network error, might succeed if the request is repeated.
 */
package com.pelreren.jss.objects.vppservice;

public class VppServiceException extends Exception
{
	private static final long serialVersionUID = -8663186483331241596L;
	/**
	 * Stays false unless one of the two constructors that take a boolean sets it.
	 */
	private boolean possibleRetry = false;

	public VppServiceException()
	{
		super();
	}

	public VppServiceException(String message)
	{
		super(message);
	}

	public VppServiceException(Throwable throwable)
	{
		super(throwable);
	}

	public VppServiceException(String message, Throwable throwable)
	{
		super(message, throwable);
	}

	public VppServiceException(String message, boolean possibleRetry) {
		super(message);
		this.possibleRetry = possibleRetry;
	}

	public VppServiceException(String message, Throwable throwable, boolean possibleRetry) {
		super(message, throwable);
		this.possibleRetry = possibleRetry;
	}

	public boolean isRetryPossible() {
		return possibleRetry;
	}
}
