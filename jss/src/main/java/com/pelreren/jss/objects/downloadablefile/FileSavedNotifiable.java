/*
 * Callbacks for a file save: completion, failure with its cause, and progress in bytes.
 */
package com.pelreren.jss.objects.downloadablefile;

public interface FileSavedNotifiable
{

	public void fileSaved(SaveableFile file);

	public void fileSaveFailed(Throwable cognitoError, SaveableFile file);

	public void bytesSaved(long bytesSaved);
}
