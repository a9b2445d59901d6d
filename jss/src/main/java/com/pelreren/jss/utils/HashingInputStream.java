package com.pelreren.jss.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Passes a stream through while feeding every byte read into a digest, so the hash of the content
 * is known once the stream has been read to the end.
 */
public class HashingInputStream extends FilterInputStream
{
    /**
     * The digest is shared with the caller, not copied; its state builds up across reads until
     * getHash is called.
     */
    private final MessageDigest digest;

    public HashingInputStream(InputStream in, MessageDigest digest)
    {
        super(in);
        this.digest = digest;
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        if (b != -1)
        {
            digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int count = super.read(b, off, len);
        if (count > 0)
        {
            // Only the bytes actually filled in are hashed, so a read that returns -1 or 0 adds
            // nothing.
            digest.update(b, off, count);
        }
        return count;
    }

    /**
     * Skipped bytes must be hashed too, so they are read rather than skipped.
     */
    @Override
    public long skip(long n) throws IOException
    {
        byte[] buffer = new byte[8192];
        long skipped = 0;
        while (skipped < n)
        {
            // Goes through this class's read, so skipped bytes reach the digest. Stops at end of
            // stream, so fewer than n may be returned; n <= 0 returns 0.
            int count = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (count < 0)
            {
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    @Override
    public boolean markSupported()
    {
        // mark and reset would re-read bytes and hash them twice.
        return false;
    }

    /**
     * The hex digest of everything read so far; the digest is reset afterwards.
     */
    public String getHash()
    {
        // Lower-case hex, two characters per digest byte; for example, SHA-256 gives 64
        // characters.
        return org.apache.commons.codec.binary.Hex.encodeHexString(digest.digest());
    }
}
