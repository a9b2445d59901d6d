package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.downloadablefiles.DownloadableFileException;
import com.pelreren.jss.exceptions.downloadablefiles.FileReadException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Used to get chunks of a file from an input stream
 * 
 */
public class StreamProducer implements Producer<FileChunk> {

	private static Logger jamfLog = Logger.getLogger(StreamProducer.class);

	// Upper limit for the buffer size
	private static int MAX_BUFFER_LENGTH = 16777216;

	// Lower limit for the buffer size
	private static int MIN_BUFFER_LENGTH = 4096;

	/**
	 * Since we're setting the BLOB length based on the max allowed packet size
	 * of the MySQL server, we can't make that value be exactly the max, since
	 * we're using part of that space for bookkeeping SQL. Let's set aside a
	 * small number of bytes so our queries don't fail to execute
	 */
	private static int ROOM_FOR_QUERY = 200;

	/**
	 * Since we can't run into the max allowed packet, set the blob buffer length to a certain percentage
	 * of the max allowed packet size.
	 */
	private static double PERCENT_OF_MAX_PACKET = .5d;

	private int maxPacketSize = -1;

	private int blobBufferSize = -1;

	private InputStream is;

	private long offset;
	private boolean doneReading;

	public StreamProducer(InputStream is) {
		this.is = is;
		this.doneReading = false;
	}

	public FileChunk produce() throws DownloadableFileException {
		if (!doneReading) {
			try {
				return read();
			} catch (IOException e) {
				throw new FileReadException(e);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Reads until the buffer is full or the stream ends, so every chunk but the last is exactly
	 * bufferSize bytes. The first chunk starts at offset 0 and each later one starts where the
	 * previous one ended.
	 */
	private synchronized FileChunk read() throws IOException {
		int bufferSize = getBufferSize();
		byte[] buffer = new byte[bufferSize];
		
		//In an ideal world, the call to read would fill up the entire buffer with 1 call.
		//If it doesn't, we keep reading until the buffer is full or the stream ends
		int bytesRead = is.read(buffer, 0, bufferSize);
		int off = bytesRead;
		// An empty stream gives -1 on the first read. That sets done, and the loop below is
		// skipped entirely.
		boolean done = bytesRead == -1;
		
		//keep trying as long as we haven't hit the end of the file
		//and we haven't created a full size buffer yet	
		while  ( bytesRead != -1 && off < bufferSize) {
			bytesRead = is.read(buffer, off, bufferSize-off);
			if (bytesRead == -1) {
				done = true;
			} else {
				off += bytesRead;
			}
		}		
	
		FileChunk output = null;
		// When the stream ends on an exact buffer boundary, the final call reads nothing and
		// returns null instead of an empty chunk. Callers must treat a null chunk as the end of
		// the stream.
		if (off > 0) {
			output = new FileChunk(buffer, offset, off);
			offset += off;
		}
		// The last data chunk and the end of the stream can arrive in the same call. The chunk is
		// still returned, and only the next produce() sees doneReading and returns null.
		if (done) {
			doneReading = true;
		}
		return output;
	}

	public void close() {
		try {
			is.close();
		} catch (IOException e) {
			jamfLog.warn("Unable to close file output stream", e);
		}
	}
	
	/**
	 * We should try to match the buffer size to the SQL
	 * server's max packet size to optimize transfer.  The size is clamped
	 * between the min and max buffer lengths, so if we're unable to query
	 * max packet size, the min buffer length is used.
	 * 
	 * This number is cached for future use.
	 */
	private int getBufferSize() {
		// A negative value means the size has not been computed yet. It is worked out once per
		// producer and then reused.
		if (blobBufferSize < 0) {
			if (maxPacketSize < 0) {
				maxPacketSize = getMaxPacketSize();
			}
			
			// With a 4194304-byte max_allowed_packet this gives 2097152 - 200 = 2096952. If the
			// lookup fails, maxPacketSize is -1, length goes negative, and the clamp below raises
			// it to 4096.
			int length = (int) (maxPacketSize * PERCENT_OF_MAX_PACKET) - ROOM_FOR_QUERY;
			length = Math.min(MAX_BUFFER_LENGTH, length);
			length = Math.max(MIN_BUFFER_LENGTH, length);
			blobBufferSize = length;
		}
		return blobBufferSize;
	}

	private int getMaxPacketSize() {
		String sql = "SHOW VARIABLES LIKE 'max_allowed_packet'";
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays -1 when the query returns no row or throws, which makes getBufferSize fall back to
		// the minimum length.
		int value = -1;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				// SHOW VARIABLES returns Variable_name and Value columns, and only Value holds the
				// size.
				value = rs.getInt("Value");
			}
		} catch (Exception e) {
			jamfLog.error("Error looking up max_allowed_packet", e);
			return value;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return value;
	}

}
