/*
 * Callbacks for an asynchronous file read: progress in bytes, the final hash result, or the
 * failure.
 */
package com.pelreren.jss.objects.downloadablefile;

public interface FileReadNotifiable
{

	public void fileRead(DownloadableFile file, boolean valid);

	public void fileReadFailed(Exception e, DownloadableFile file);

	public void bytesRead(long bytesSent);
}
