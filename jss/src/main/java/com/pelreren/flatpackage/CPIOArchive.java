/*
 * Builds a gzip-compressed cpio archive in memory from the items added to it. toByteArray wraps a
 * byte buffer in a gzip stream and drives a private Writer: it writes a root directory entry
 * first, then walks each child depth-first with a header, name and data per entry, and writes the
 * trailer last. writeToStream sends only these bytes, because the members are already inside them.
 */
package com.pelreren.flatpackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * A gzip-compressed cpio archive in the portable ASCII ("odc") format, as the Payload and the
 * Scripts of a package are. Entries are named from the archive's root ("." then "./usr",
 * "./usr/local", ...) and belong to root:wheel.
 */
public class CPIOArchive extends Archive
{
    private static final String MAGIC = "070707";
    private static final String TRAILER = "TRAILER!!!";
    /**
     * File-type bits written in octal; each entry's mode ORs one of them with the item's
     * permission bits.
     */
    private static final int TYPE_DIRECTORY = 0040000;
    private static final int TYPE_FILE = 0100000;

    public CPIOArchive(String name)
    {
        super(name, true);
    }

    @Override
    public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        // Seconds since the epoch, taken once, so every entry except the trailer shares one mtime.
        Writer writer = new Writer(out, System.currentTimeMillis() / 1000);

        writer.entry(".", TYPE_DIRECTORY | MODE_EXECUTABLE, 2, new byte[0]);
        for (PackageItem child : getChildren())
        {
            writer.item("./" + child.getName(), child);
        }
        writer.entry(TRAILER, 0, 1, new byte[0]);

        // Closing the gzip stream writes its final block and trailer; reading the buffer before
        // this would give a truncated gzip stream.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * The members are inside the archive's own bytes.
     */
    @Override
    public void writeToStream(OutputStream out) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        out.write(toByteArray());
    }

    private static class Writer
    {
        private final OutputStream out;
        private final long mtime;
        /**
         * A new Writer for each toByteArray call restarts the count at 1, so '.' takes inode 1,
         * the first child takes 2, and the trailer takes none.
         */
        private int inode = 1;

        Writer(OutputStream out, long mtime)
        {
            this.out = out;
            this.mtime = mtime;
        }

        void item(String path, PackageItem item) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
        {
            if (item.isDirectory())
            {
                entry(path, TYPE_DIRECTORY | item.getMode(), 2, new byte[0]);
                for (PackageItem child : item.getChildren())
                {
                    // Each child path is its parent path plus '/' and its name, such as './usr'
                    // then './usr/local'; the recursion is depth-first, so a directory always
                    // precedes its contents.
                    item(path + "/" + child.getName(), child);
                }
            }
            else
            {
                entry(path, TYPE_FILE | item.getMode(), 1, item.toByteArray());
            }
        }

        void entry(String name, int mode, int links, byte[] data) throws IOException
        {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            boolean trailer = TRAILER.equals(name);
            // The header is 76 ASCII characters: the 6-character magic, eight 6-character fields
            // and two 11-character fields.
            StringBuilder header = new StringBuilder(76);
            header.append(MAGIC);
            header.append(octal(0, 6));                          // dev
            header.append(octal(trailer ? 0 : inode++, 6));      // ino
            header.append(octal(mode, 6));
            header.append(octal(0, 6));                          // uid root
            header.append(octal(0, 6));                          // gid wheel
            header.append(octal(links, 6));
            header.append(octal(0, 6));                          // rdev
            header.append(octal(trailer ? 0 : mtime, 11));
            // The name size counts the NUL byte written after the name: 'TRAILER!!!' is 10 bytes,
            // so this field reads 000013 in octal.
            header.append(octal(nameBytes.length + 1, 6));
            header.append(octal(data.length, 11));
            out.write(header.toString().getBytes(StandardCharsets.UTF_8));
            out.write(nameBytes);
            out.write(0);
            out.write(data);
        }

        private static String octal(long value, int width)
        {
            // Pads with leading zeros, so 8 at width 6 gives '000010'; a value needing more digits
            // throws instead of being cut, so width 6 caps values at 262143.
            String s = Long.toOctalString(value);
            if (s.length() > width)
            {
                throw new IllegalArgumentException("Value " + value + " does not fit a cpio header field");
            }
            StringBuilder padded = new StringBuilder(width);
            for (int i = s.length(); i < width; i++)
            {
                padded.append('0');
            }
            return padded.append(s).toString();
        }
    }
}
