/*
 * Wraps an input stream and reports its reading to a listener. The first read of either kind calls
 * start once. Each positive byte count is reported, the first end of stream calls done once, and
 * an IOException is reported through error before being rethrown.
 */
package com.pelreren.jss.fileupload;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that tells a listener how many bytes are read from it, and when the end is
 * reached or reading fails.
 */
public class MonitoredInputStream extends FilterInputStream
{
	private final InputStreamListener listener;
	/**
	 * These flags keep start and done to a single call each, however many reads follow.
	 */
	private boolean started = false;
	private boolean finished = false;

	public MonitoredInputStream( InputStream in, InputStreamListener listener )
	{
		super( in );
		this.listener = listener;
	}

	@Override
	public int read() throws IOException
	{
		beforeRead();
		int b;
		try
		{
			b = in.read();
		}
		catch ( IOException e )
		{
			listener.error( e.getMessage() );
			throw e;
		}
		// A single-byte read returns the byte or -1, so it is mapped to a count of 1 or to end of
		// stream.
		afterRead( b == -1 ? -1 : 1 );
		return b;
	}

	@Override
	public int read( byte[] b, int off, int len ) throws IOException
	{
		beforeRead();
		int count;
		try
		{
			count = in.read( b, off, len );
		}
		catch ( IOException e )
		{
			listener.error( e.getMessage() );
			throw e;
		}
		afterRead( count );
		return count;
	}

	private void beforeRead()
	{
		if ( !started )
		{
			started = true;
			listener.start();
		}
	}

	private void afterRead( int count )
	{
		// A count of 0 reports nothing.
		if ( count == -1 )
		{
			if ( !finished )
			{
				finished = true;
				listener.done();
			}
		}
		else if ( count > 0 )
		{
			listener.bytesRead( count );
		}
	}
}
