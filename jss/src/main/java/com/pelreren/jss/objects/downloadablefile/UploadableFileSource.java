package com.pelreren.jss.objects.downloadablefile;

import java.io.IOException;
import java.io.InputStream;

/** Identifies an input InputStream and its length 
 */
public interface UploadableFileSource {

	/** Retrieve the upload file input stream
	 */
	public InputStream getInputStream() throws IOException;
	
	/** Indicates this file is kept in memory
	 */
	public boolean isInMemory();
	
	/** Return the size of the content in bytes
	 */
	public long getByteCount();

	/** Clean up any managed resources, such as deleting temporary files.
	 */
	public void cleanupQuietly();
}
