/*
 * Extends the commons-fileupload DiskFileItem so that the bytes written into an item are reported
 * to a listener. Every call to getOutputStream calls start and wraps the real stream. Each
 * successful write then reports its byte count, a failed write reports the exception message and
 * rethrows, and close reports done.
 */
package com.pelreren.jss.fileupload;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * A file item that tells a listener how many bytes are written into it.
 */
public class MonitoredDiskFileItem extends DiskFileItem
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because DiskFileItem is serializable; after deserialization this field is null.
	 */
	private final transient OutputStreamListener listener;

	public MonitoredDiskFileItem( String fieldName, String contentType, boolean isFormField, String fileName, int sizeThreshold, File repository, OutputStreamListener listener )
	{
		super( fieldName, contentType, isFormField, fileName, sizeThreshold, repository );
		this.listener = listener;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		// Called on every call to this method, not once per item.
		listener.start();
		return new MonitoredOutputStream( super.getOutputStream(), listener );
	}

	/**
	 * The file the content was written to, or null while it is held in memory.
	 */
	public File getBackingFile()
	{
		return getStoreLocation();
	}

	private static class MonitoredOutputStream extends FilterOutputStream
	{
		private final OutputStreamListener listener;

		MonitoredOutputStream( OutputStream target, OutputStreamListener listener )
		{
			super( target );
			this.listener = listener;
		}

		@Override
		public void write( byte[] b, int off, int len ) throws IOException
		{
			try
			{
				// The bytes are counted only after the write succeeds; write(b, 0, 4096) reports
				// 4096.
				out.write( b, off, len );
			}
			catch ( IOException e )
			{
				listener.error( e.getMessage() );
				throw e;
			}
			listener.bytesRead( len );
		}

		@Override
		public void write( int b ) throws IOException
		{
			try
			{
				out.write( b );
			}
			catch ( IOException e )
			{
				listener.error( e.getMessage() );
				throw e;
			}
			listener.bytesRead( 1 );
		}

		@Override
		public void close() throws IOException
		{
			// Done is reported only after the underlying close succeeds; if close throws, done is
			// not called.
			super.close();
			listener.done();
		}
	}
}
