/*
 * Unchecked exception that carries a message together with the underlying cause exception.
 */
package com.pelreren.jss.utils.exceptions;

public class CertificateWriteException extends RuntimeException
{
    public CertificateWriteException(String message, Exception exception)
    {
        super(message, exception);
    }
}
