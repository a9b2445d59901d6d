package com.pelreren.communication.exceptions;

/**
 * Thrown when the library lacks what it needs to work: a marshaller, its settings or the status
 * code texts.
 */
public class JAMFCommunicationInitializationException extends JAMFCommunicationException
{
    private static final long serialVersionUID = 1L;

    /**
     * As a subclass, it is caught by any handler for JAMFCommunicationException.
     */
    public JAMFCommunicationInitializationException(String message)
    {
        super(message);
    }

    public JAMFCommunicationInitializationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
