package com.pelreren.flatpackage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of an installer package: a file, a directory with its children, a script, or a whole
 * archive.
 */
public abstract class PackageItem
{
    /** rwxr-xr-x */
    protected static final int MODE_EXECUTABLE = 0755;
    /** rw-r--r-- */
    protected static final int MODE_FILE = 0644;

    private final String name;
    /**
     * May hold null, since add does not check; getChild and Archive skip null entries.
     */
    private final List<PackageItem> children = new ArrayList<PackageItem>();

    protected PackageItem(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void add(PackageItem child)
    {
        children.add(child);
    }

    public List<PackageItem> getChildren()
    {
        // The live list: adding to it adds children.
        return children;
    }

    /**
     * The first child of that name, or null.
     */
    public PackageItem getChild(String childName)
    {
        for (PackageItem child : getChildren())
        {
            // childName itself must not be null, or equals throws NullPointerException.
            if (child != null && childName.equals(child.getName()))
            {
                return child;
            }
        }
        return null;
    }

    public boolean isDirectory()
    {
        return false;
    }

    /**
     * Permission bits of the entry.
     */
    public int getMode()
    {
        // Subclasses that override isDirectory get 0755 for directories from this default.
        return isDirectory() ? MODE_EXECUTABLE : MODE_FILE;
    }

    /**
     * The contents of the entry; empty for a directory.
     */
    public abstract byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException;

    public void writeToStream(OutputStream out) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        out.write(toByteArray());
    }
}
