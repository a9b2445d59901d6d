package com.pelreren.flatpackage;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A file or directory of a package. Its contents are given as bytes, read from a file on disk,
 * or made from an archive when the package is written.
 */
public class PackageFile extends PackageItem
{
    private final boolean directory;
    private byte[] contents;
    private File source;
    private Archive archive;
    private int mode;

    /**
     * A file with the given contents.
     */
    public PackageFile(String name, byte[] contents)
    {
        super(name);
        this.directory = false;
        this.contents = contents;
        this.mode = MODE_FILE;
    }

    /**
     * An empty directory, or an empty file.
     */
    public PackageFile(String name, boolean directory)
    {
        super(name);
        this.directory = directory;
        this.mode = directory ? MODE_EXECUTABLE : MODE_FILE;
    }

    /**
     * An entry with the given children; it is a directory when it has any.
     */
    public PackageFile(String name, PackageItem[] children)
    {
        // The flag stays false; isDirectory turns true once a child is added, and an empty array
        // gives an empty file.
        super(name);
        this.directory = false;
        for (PackageItem child : children)
        {
            add(child);
        }
        this.mode = MODE_FILE;
    }

    /**
     * A directory holding the given items.
     */
    public PackageFile(String name, List<PackageItem> children)
    {
        super(name);
        this.directory = true;
        for (PackageItem child : children)
        {
            add(child);
        }
        this.mode = MODE_EXECUTABLE;
    }

    /**
     * A file or directory on disk, under its own name. A directory's children are not read; an
     * executable file keeps its executable bits.
     */
    public PackageFile(File file)
    {
        super(file.getName());
        this.directory = file.isDirectory();
        // Only a file keeps its source; it is read again on every toByteArray, so disk changes
        // made until then are included.
        this.source = directory ? null : file;
        // canExecute reflects this process's access; a file it can execute becomes 0755, anything
        // else 0644.
        this.mode = directory || file.canExecute() ? MODE_EXECUTABLE : MODE_FILE;
    }

    /**
     * The archive as one file under the archive's name. Its bytes are made when the package is
     * written, so items added to the archive until then are included.
     */
    public PackageFile(Archive archive)
    {
        super(archive.getName());
        this.directory = false;
        this.archive = archive;
        this.mode = MODE_FILE;
    }

    /**
     * A copy of another entry; the children are shared.
     */
    public PackageFile(PackageFile other)
    {
        super(other.getName());
        this.directory = other.directory;
        this.contents = other.contents;
        this.source = other.source;
        this.archive = other.archive;
        this.mode = other.mode;
        // The copy holds the same child objects, not copies of them.
        for (PackageItem child : other.getChildren())
        {
            add(child);
        }
    }

    @Override
    public boolean isDirectory()
    {
        // Any child makes the entry a directory, whatever the flag says.
        return directory || !getChildren().isEmpty();
    }

    @Override
    public int getMode()
    {
        // Directories are always 0755; the stored mode applies only to files.
        return isDirectory() ? MODE_EXECUTABLE : mode;
    }

    /**
     * True when the contents are an archive that is compressed already.
     */
    public boolean isCompressed()
    {
        return archive != null && archive.isCompressed();
    }

    public void setContents(byte[] contents)
    {
        this.contents = contents;
    }

    @Override
    public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        // Contents are tried in a fixed order: archive, file on disk, then given bytes;
        // setContents has no effect on an entry built from an archive or a file.
        if (isDirectory())
        {
            return new byte[0];
        }
        if (archive != null)
        {
            return archive.toByteArray();
        }
        if (source != null)
        {
            return FileUtils.readFileToByteArray(source);
        }
        return contents == null ? new byte[0] : contents;
    }
}
