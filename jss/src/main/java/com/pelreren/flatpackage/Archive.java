package com.pelreren.flatpackage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An item made of other items. An archive streams its own bytes and then those of its members;
 * formats that pack their members into their own bytes (cpio, xar) stream only those.
 */
public abstract class Archive extends PackageItem
{
    private final boolean compressed;

    /**
     * @param name       name of the archive as an entry of another archive
     * @param compressed true when the archive's bytes are already compressed, so an archive that
     *                   holds it stores them as they are
     */
    protected Archive(String name, boolean compressed)
    {
        super(name);
        this.compressed = compressed;
    }

    public boolean isCompressed()
    {
        return compressed;
    }

    @Override
    public void writeToStream(OutputStream out) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        // Own bytes first, then each member in list order, so a reader sees the container before
        // its contents.
        out.write(toByteArray());
        for (PackageItem child : getChildren())
        {
            // The list can hold null, since PackageItem.add does not reject it; such entries are
            // skipped.
            if (child != null)
            {
                child.writeToStream(out);
            }
        }
    }
}
