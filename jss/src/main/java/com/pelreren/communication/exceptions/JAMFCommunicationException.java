package com.pelreren.communication.exceptions;

/**
 * Thrown when a message cannot be read from or written to a stream.
 */
public class JAMFCommunicationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JAMFCommunicationException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays in the stack trace.
     */
    public JAMFCommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
