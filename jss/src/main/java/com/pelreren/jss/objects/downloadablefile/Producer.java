package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.exceptions.downloadablefiles.DownloadableFileException;

/**
 * Supplies items one at a time, and null means there is nothing more to produce.
 */
public interface Producer<T>
{
    /**
     * @return One object, null when complete
     * @throws DownloadableFileException
     */
    public T produce() throws DownloadableFileException;

    /**
     * Releases whatever the producer holds once reading ends.
     */
    public void close();

}
