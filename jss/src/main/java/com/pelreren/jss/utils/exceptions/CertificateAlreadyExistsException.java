/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package com.pelreren.jss.utils.exceptions;

public class CertificateAlreadyExistsException extends RuntimeException
{
    public CertificateAlreadyExistsException(String message)
    {
        super(message);
    }
}
