package com.pelreren.flatpackage;

/**
 * A package whose XML (table of contents or PackageInfo) could not be written.
 */
public class FlatPackageXMLException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the parser or transformer failure as the cause.
     */
    public FlatPackageXMLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
