package com.pelreren.jss.objects.downloadablefile;

/**
 * A piece of a file on its way to storage: the bytes, where they start in the file, and how many
 * of the bytes in the array are part of the file (the array can be longer).
 */
public class FileChunk
{
    private final byte[] data;
    private final long offset;
    private final int length;

    /**
     * The array is kept as passed, not copied, and length is not checked against it; the save
     * loops copy data[0..length) and fail if length exceeds the array.
     */
    public FileChunk(byte[] data, long offset, int length)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getData()
    {
        return data;
    }

    public long getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }
}
