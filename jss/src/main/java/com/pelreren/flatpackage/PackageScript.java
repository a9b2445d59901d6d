package com.pelreren.flatpackage;

/**
 * An installer script of a package, such as "preinstall" or "postinstall". Scripts go into the
 * package's Scripts archive and are executable.
 */
public class PackageScript extends PackageFile
{
    public PackageScript(String name, byte[] contents)
    {
        super(name, contents);
    }

    @Override
    public int getMode()
    {
        // Always 0755 so the installer can run the script, whatever mode PackageFile would give
        // it.
        return MODE_EXECUTABLE;
    }
}
