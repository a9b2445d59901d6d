/*
 * Reads a downloadable file's chunks back from the database in offset order, one byte array per
 * produce call. The constructor loads the ordered list of chunk data ids up front. Each produce
 * call takes the next id from that queue and fetches its blob, returning null once the queue is
 * empty. A file with no chunk rows is rejected at construction with InvalidFileID.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.downloadablefiles.DatabaseReadException;
import com.pelreren.jss.exceptions.downloadablefiles.DownloadableFileException;
import com.pelreren.jss.exceptions.downloadablefiles.InvalidFileID;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

public class DatabaseProducer implements Producer<byte[]> {

	private static Logger jamfLog = Logger.getLogger(DatabaseProducer.class);
	
	/**
	 * Chunk data ids in ascending offset order, drained one at a time by getNextDataID.
	 */
	private Queue<Integer> fileDataIDs;

	public DatabaseProducer(int fileID) throws DatabaseReadException,
	        InvalidFileID {

		ResultSet rs = null;
		LinkedList<Integer> tempList = new LinkedList<Integer>();

		String SQL_STRING = "SELECT downloadable_file_chunk_data_id FROM downloadable_file_chunk_metadata " + 
							"WHERE downloadable_file_id = ? " +
							"ORDER BY offset ASC";
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, fileID);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				tempList.add(rs.getInt("downloadable_file_chunk_data_id"));
			}
			DataSource.closeResultSet(ps, rs);
		} catch (Exception e) {
			DataSource.closeResultSet(ps, rs);
			throw new DatabaseReadException(e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		if (tempList.isEmpty()) {
			jamfLog.warn("Unable to find any data for file id " + fileID);
			throw new InvalidFileID(fileID);
		}

		fileDataIDs = tempList;

	}

	@Override
    public byte[] produce() throws DownloadableFileException {
		
		// Example: offsets 0, 1024 and 2048 stored with data ids 7, 3 and 9 give the queue 7, 3,
		// 9, so successive calls return the bytes of 7, 3 and 9 and then null.
		int nextID = getNextDataID();
		byte[] output = null;

		if (nextID != -1) {

			String SQL_STRING = "SELECT data FROM downloadable_file_chunk_data WHERE downloadable_file_chunk_data_id = ?";
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, nextID);
				rs = DataSource.executeQuery(ps);
				boolean found = false;
				while (rs.next()) {
					found = true;
					output = rs.getBytes("data");
				}
				// A queued id with no data row is reported as a DatabaseReadException wrapping an
				// IOException. Returning null here would look the same as reaching the end of the
				// file.
				if (!found) {
					throw new IOException("Unable to read downloadable_file_chunk_data_id " + nextID + " from downloadable_file_chunk_data");
				}
				DataSource.closeResultSet(ps, rs);
			} catch (Exception e) {
				DataSource.closeResultSet(ps, rs);
				throw new DatabaseReadException(e);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}

		}

		return output;
	}

	/**
	 * Synchronized so that peek and poll act as one step and concurrent produce calls never get
	 * the same id; -1 means the queue is exhausted.
	 */
	private synchronized int getNextDataID() {

		if (fileDataIDs.peek() != null) {
			return fileDataIDs.poll();
		} else {
			return -1;
		}

	}

	@Override
    public void close() {
	 //nothing
	
    }
}
