/*
 * Buffers uploaded bytes in memory up to a threshold and spills them to the given temp file beyond
 * it, then reads them back from whichever place holds them.
 */
package com.pelreren.jss.objects.downloadablefile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.output.DeferredFileOutputStream;

public class DeferredFileUploadStream extends DeferredFileOutputStream implements UploadableFileSource {

	public DeferredFileUploadStream(int threshold, File outputFile) {
		super(threshold, outputFile);
	}

	@Override
    public InputStream getInputStream() throws IOException {
		if (!isInMemory()) {
			return new FileInputStream(getFile());
		} else {
			return new ByteArrayInputStream(getData());
		}
	}

	@Override
    public void cleanupQuietly() {
		try {
	        cleanup();
        } catch (IOException e) {
	        // Dont care
        }
	}

    /**
     * Closes the stream, deletes the spill file if one was created, and closes the in-memory
     * buffer when nothing spilled; cleanupQuietly runs the same steps and ignores IOException.
     */
    public void cleanup() throws IOException {
		super.close();
		if (this.getFile().exists()) {
			this.getFile().delete();
		}
		if (this.isInMemory()) {
			this.getStream().close();
		}
	}

}
