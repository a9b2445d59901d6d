/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package com.pelreren.jss.utils.exceptions;

public class InvalidIssuerException extends RuntimeException
{
    public InvalidIssuerException(String message)
    {
        super(message);
    }
}
