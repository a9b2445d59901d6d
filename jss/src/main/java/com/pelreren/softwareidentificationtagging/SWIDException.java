package com.pelreren.softwareidentificationtagging;

/**
 * A software identification tag that could not be read.
 */
public class SWIDException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the JAXB or XML stream failure as the cause, for logging.
     */
    public SWIDException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
