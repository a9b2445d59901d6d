package com.pelreren.jss.objects.distributionserver;

import com.pelreren.jss.exceptions.downloadablefiles.FileReadException;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.objects.downloadablefile.FileReadNotifiable;

import java.io.IOException;

/**
 * Follows one file streamed to a distribution server: records the streamed percentage on the file
 * and wakes the waiting request once the file has been read or has failed. Waiters synchronize on
 * this object.
 */
public class DownloadCallback implements FileReadNotifiable
{
    private final DownloadableFile file;
    private final long length;
    private int lastPercent = 0;
    private boolean done = false;
    private Exception error = null;

    public DownloadCallback(DownloadableFile file)
    {
        this.file = file;
        // Read once, so every percentage is measured against the length the file had when this
        // callback was made.
        this.length = file.getLength();
    }

    @Override
    public synchronized void fileRead(DownloadableFile file, boolean valid)
    {
        if (!valid)
        {
            error = new FileReadException(new IOException("The MD5 of the file streamed does not match the stored MD5"));
        }
        else
        {
            // Only a valid read reaches 100; a mismatch leaves the last stored percentage as it
            // was.
            file.setPercentStreamed(100);
        }
        done = true;
        // Wakes every thread waiting on this object, not just one.
        notifyAll();
    }

    @Override
    public synchronized void fileReadFailed(Exception e, DownloadableFile file)
    {
        error = e;
        done = true;
        notifyAll();
    }

    /**
     * Stores the new percentage only when it has changed, so the file row is not written for every
     * chunk.
     */
    @Override
    public void bytesRead(long bytesSent)
    {
        if (length <= 0)
        {
            return;
        }
        // Multiplying before dividing keeps the fraction, e.g. 512 of 2048 bytes gives 25 rather
        // than 0.
        int percent = (int) (bytesSent * 100 / length);
        synchronized (this)
        {
            if (percent == lastPercent)
            {
                return;
            }
            lastPercent = percent;
        }
        // Called outside the lock, so fileRead and fileReadFailed are not held up by this write.
        file.setPercentStreamed(percent);
    }

    public synchronized boolean isDone()
    {
        return done;
    }

    /**
     * @return Why the file could not be streamed, or null when it was.
     */
    public synchronized Exception getError()
    {
        return error;
    }
}
