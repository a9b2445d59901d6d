/*
 * Unchecked exception that wraps another exception as its cause, so callers need not declare it.
 */
package com.pelreren.jss.objects.system.sso;

public class KeystoreCreationException extends RuntimeException
{
    public KeystoreCreationException(Exception e)
    {
        super(e);
    }
}
