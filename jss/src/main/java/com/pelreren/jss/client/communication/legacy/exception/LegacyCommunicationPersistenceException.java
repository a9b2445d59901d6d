/*
 * An exception for persistence failures that can carry the CRUDObject involved. Three constructors
 * mirror the parent and leave object null, and three also store the object. getMessage appends the
 * object's name in brackets when one is present.
 */
package com.pelreren.jss.client.communication.legacy.exception;

import com.pelreren.jss.objects.CRUDObject;

/**
 * This exception is thrown for any persistence error during a legacy transaction.
 *
 */
public class LegacyCommunicationPersistenceException extends AbstractLegacyCommunicationException
{

	private CRUDObject object = null;

	public LegacyCommunicationPersistenceException(String message)
	{
		super(message);
	}

	public LegacyCommunicationPersistenceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public LegacyCommunicationPersistenceException(Throwable cause)
	{
		super(cause);
	}

	public LegacyCommunicationPersistenceException(String message, CRUDObject object)
	{
		super(message);
		this.object = object;
	}

	public LegacyCommunicationPersistenceException(String message, Throwable cause, CRUDObject object)
	{
		super(message, cause);
		this.object = object;
	}

	public LegacyCommunicationPersistenceException(Throwable cause, CRUDObject object)
	{
		super(cause);
		this.object = object;
	}

	@Override
	public String getMessage()
	{
		// For example, message "save failed" with an object named "Lab" gives "save failed [Lab]";
		// without an object the base message is returned unchanged.
		return super.getMessage() + (object == null ? "" : " [" + object.getName() + "]");
	}

}
