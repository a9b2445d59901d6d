package com.pelreren.flatpackage;

/**
 * Supplies the bill of materials ("Bom" file) of a package.
 */
public abstract class BOMProvider
{
    /**
     * The Bom file, or null when there is none; the package is then built without one.
     */
    protected abstract byte[] getBytes();
}
