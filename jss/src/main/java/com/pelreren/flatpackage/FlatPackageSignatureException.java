package com.pelreren.flatpackage;

/**
 * A signing key or certificate that could not be obtained.
 */
public class FlatPackageSignatureException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying failure to obtain the key or certificate as the cause.
     */
    public FlatPackageSignatureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
