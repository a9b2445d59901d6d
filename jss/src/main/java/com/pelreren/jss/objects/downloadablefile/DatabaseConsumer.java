/*
 * Stores each FileChunk for one downloadable file as two rows: first the chunk bytes in
 * downloadable_file_chunk_data, then a metadata row that links the generated data id to the file
 * with the chunk's offset and length. close has nothing to release.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.downloadablefiles.DatabaseWriteException;
import com.pelreren.jss.exceptions.downloadablefiles.DownloadableFileException;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;

public class DatabaseConsumer implements Consumer<FileChunk> {

	/**
	 * Downloadable file id written into both rows of every chunk.
	 */
	private int id;
	
	public DatabaseConsumer(int fileID) {
		this.id = fileID;
	}
	
	@Override
    public void consume(FileChunk chunk) throws DownloadableFileException {
		
		// Stays -1 until the data insert returns its generated key; the data row must be inserted
		// first because the metadata row refers to that key.
		int dataId = -1;
		
		String SQL_STRING = "INSERT INTO downloadable_file_chunk_data(data, downloadable_file_id) VALUES(?, ?)";
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForAutoID(SQL_STRING);
			// Only getLength bytes of the array are streamed into the blob, so a chunk whose
			// buffer is larger than its content stores just the filled part.
			ps.setBlob(1, new ByteArrayInputStream(chunk.getData()), chunk.getLength());
			ps.setInt(2, id);
			dataId = DataSource.executeInsertAndReturnAutoID(ps);
		} catch (Exception e){
			DataSource.closeStatement(ps);
			throw new DatabaseWriteException(e);
		} finally {
			DataSource.closeStatement(ps);
		}
		
		SQL_STRING = "INSERT INTO downloadable_file_chunk_metadata(downloadable_file_id, downloadable_file_chunk_data_id, offset, length) VALUES(?, ?, ?, ?)";
		ps = DataSource.prepareStatementForExecute(SQL_STRING);
		try {
			ps.setInt(1, id);
			ps.setInt(2, dataId);
			// This offset is what DatabaseProducer sorts on to read the chunks back in order.
			ps.setLong(3, chunk.getOffset());
			ps.setInt(4, chunk.getLength());
			DataSource.execute(ps);
		} catch (Exception e){
			DataSource.closeStatement(ps);
			throw new DatabaseWriteException(e);
		} finally {
			DataSource.closeStatement(ps);
		}
		
	}

	@Override
    public void close() {
		//nothing
	}

}
