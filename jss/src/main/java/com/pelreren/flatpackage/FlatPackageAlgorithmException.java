package com.pelreren.flatpackage;

/**
 * A package that could not be built because a digest or signature algorithm failed.
 */
public class FlatPackageAlgorithmException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause may be null, as for a signature of the wrong length.
     */
    public FlatPackageAlgorithmException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
