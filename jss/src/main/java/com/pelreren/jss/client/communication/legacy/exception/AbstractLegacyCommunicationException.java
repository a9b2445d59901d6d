package com.pelreren.jss.client.communication.legacy.exception;

/**
 * This exception encompasses all exceptions thrown for legacy HTTP communications
 * via a {@link com.pelreren.jss.client.communication.legacy.remote.Action}.
 *
 */
public abstract class AbstractLegacyCommunicationException extends Exception
{
	/**
	 * Checked base type, so callers must handle or declare every legacy communication failure.
	 */
	public AbstractLegacyCommunicationException(String message)
	{
		super(message);
	}

	public AbstractLegacyCommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public AbstractLegacyCommunicationException(Throwable cause)
	{
		super(cause);
	}

}
