/*
 * Interface for a sink that takes items one at a time and is then closed.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.exceptions.downloadablefiles.DownloadableFileException;

public interface Consumer<T> {

    public void consume(T item) throws DownloadableFileException;

    public void close();

}
