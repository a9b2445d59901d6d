/*
 * Wraps an already open request stream with a byte count supplied by the caller; it never reports
 * the data as in memory, and cleanupQuietly does nothing.
 */
package com.pelreren.jss.objects.downloadablefile;

import java.io.IOException;
import java.io.InputStream;

public class RequestStreamFileSource implements UploadableFileSource
{

    private final InputStream inputStream;
    private final long byteCount;

    public RequestStreamFileSource( InputStream inputStream, long byteCount )
    {
        this.inputStream = inputStream;
        this.byteCount = byteCount;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return inputStream;
    }

    @Override
    public boolean isInMemory()
    {
        return false;
    }

    @Override
    public long getByteCount()
    {
        return byteCount;
    }

    @Override
    public void cleanupQuietly()
    {

    }
}
