/*
 * Loads a stored file's row from downloadable_files and streams the file's bytes to an
 * OutputStream, checking them against the stored MD5 hash. Static methods delete files, their
 * chunk rows and orphaned chunk rows, list file metadata and update streaming progress. The
 * constructor reads the name, hash, type and owning object, then sets up an MD5 digest and a
 * DatabaseProducer for the same id. load(OutputStream) runs the producer on a pool thread, which
 * hashes each chunk and passes it through a two-slot queue to the calling thread; that thread
 * writes each chunk through a StreamConsumer and reports progress. load(OutputStream,
 * FileReadNotifiable) runs the same load on the pool and reports the outcome to the notifier, and
 * since done, the queue and the digest are never reset, each instance serves one load.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.downloadablefiles.DatabaseReadException;
import com.pelreren.jss.exceptions.downloadablefiles.InvalidFileID;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Writes the bytes of a file stored in the database out to a given OutputStream,
 * checking them against the stored MD5 hash.
 */
public class DownloadableFile
{

    private static Logger jamfLog = Logger.getLogger(DownloadableFile.class);
    /**
     * Capacity of the hand-off queue: once two chunks are waiting to be written, the reading
     * thread blocks in put, which bounds how much file data sits in memory.
     */
    private static int MAX_POOLED = 2;
    private String name;
    private byte[] md5Hash;
    /**
     * Set by the producing thread when produce returns null or throws, and by the drain loop when
     * it fails; the drain loop ends only once this is set and the queue is empty.
     */
    private boolean done;
    private DistributionServerFileType type;
    private int objectID;
    private LinkedBlockingQueue<byte[]> queue;
    /**
     * Null when MD5 is unavailable, in which case load can never return true.
     */
    private MessageDigest digest;
    /**
     * Holds the first exception from either thread and drops any later ones; load rethrows it only
     * after closing the producer and the consumer.
     */
    private Exception threadException;
    private DatabaseProducer producer;
    private StreamConsumer consumer;
    /**
     * Set from the constructor argument and changeable through setId, but getLength and
     * setPercentStreamed key their queries on fileId, so setId does not change which rows they
     * touch.
     */
    private int id;

    public DownloadableFile(int fileID) throws InvalidFileID, DatabaseReadException
    {
        final String SQL_STRING = "SELECT * FROM downloadable_files WHERE downloadable_file_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        fileId = fileID;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, fileID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                name = rs.getString("name");
                md5Hash = rs.getBytes("md5_hash");
                this.id = fileID;
                int fileType = rs.getInt("type");
                // If the stored type value is not known to DistributionServerFileType, a warning
                // is logged, type stays null and objectID stays 0, and construction still
                // succeeds.
                try {
                    type = DistributionServerFileType.getTypeForValue(fileType);
                    objectID = rs.getInt("file_id");
                } catch (Exception t) {
                    jamfLog.warn("Unknown file type of " + fileType, t);
                }
            }
            else {
                DataSource.closeResultSet(ps, rs);
                throw new InvalidFileID(fileID);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception t) {
            DataSource.closeStatement(ps);
            throw new DatabaseReadException(t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // The digest, queue and producer are created only after the row has been read, so an id
        // with no row never gets a producer.
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            jamfLog.warn("Unable to create MD5 hash", e);
            digest = null;
        }

        done = false;
        queue = new LinkedBlockingQueue<byte[]>(MAX_POOLED);
        producer = new DatabaseProducer(fileID);
    }

    public void load(OutputStream os, FileReadNotifiable notifyMe)
    {
        callback = notifyMe;
        ThreadPool.submit(new ThreadedReader(os, this, notifyMe));
    }

    /**
     * Streams the whole file and returns true only when the MD5 of everything produced equals the
     * stored md5Hash.
     */
    public boolean load(OutputStream os) throws Exception
    {
        consumer = new StreamConsumer(os);

        ThreadPool.submit(new PriorityRunnable()
        {

            @Override
            public void run()
            {
                try {
                    // Each chunk is hashed before it is queued, so the digest covers exactly the
                    // bytes the drain loop writes, in the same order. A null chunk marks the end
                    // of the data, and a false shouldContinue also ends the loop with done set.
                    while (!done && ThreadPool.shouldContinue()) {
                        byte[] output = producer.produce();
                        if (output != null) {
                            if (digest != null) {
                                digest.update(output);
                            }
                            // put blocks while MAX_POOLED chunks are queued, which pauses the
                            // database reads until the writer catches up.
                            queue.put(output);
                        } else {
                            done = true;
                        }
                    }
                    done = true;
                } catch (Exception t) {
                    done = true;
                    if (threadException == null) {
                        threadException = t;
                    }
                }
            }
        });

        //ok at this point we have stuff being shoved into the queue
        //lets drain it!
        try {
            // Runs until the producer is done and every queued chunk has been written. The 500 ms
            // poll timeout lets the loop see done even when no chunk arrives. For example, if the
            // producer queues its last chunk and sets done, the loop still writes that chunk, then
            // finds done with an empty queue and exits.
            while (!done || !queue.isEmpty()) {
                byte output[] = queue.poll(500L, TimeUnit.MILLISECONDS);
                if (output != null) {

                    consumer.consume(output);
                    // Running total of bytes written in this load. Each progress task reads the
                    // field when it runs on the pool, so it reports the total at that moment.
                    bytesSent += output.length;
                    if (callback != null) {
                        // Progress goes out on a separate pool task so that a slow notifier does
                        // not hold up writing.
                        ThreadPool.submit(new PriorityRunnable()
                        {

                            @Override
                            public void run()
                            {
                                callback.bytesRead(bytesSent);
                            }
                        });
                    }
                }
            }
        } catch (Exception t) {
            done = true;
            // Clearing the queue frees space, so a producer blocked in put can return, see done
            // and stop.
            queue.clear();
            if (threadException == null) {
                threadException = t;
            }
        }

        // Both are closed on success and on failure alike, because the catch above does not
        // rethrow; the saved exception is thrown only after this.
        producer.close();
        consumer.close();

        //everything has been read from the DB and written to the
        //OutputStream. is the file there or not?
        if (threadException != null) {
            throw threadException;
        }

        // Compares the computed MD5 with the stored bytes; a null md5Hash read from the row never
        // matches.
        if (digest != null) {
            byte outputDigest[] = digest.digest();
            return Arrays.equals(outputDigest, md5Hash);
        }

        return false;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getMd5Hash()
    {
        return md5Hash;
    }
    private FileReadNotifiable callback = null;
    private long bytesSent = 0;

    public long getBytesSent()
    {
        return bytesSent;
    }

    /**
     * Pool task behind the notifier form of load. It calls df.load, then reports fileRead with the
     * hash result, or fileReadFailed with any exception thrown.
     */
    private class ThreadedReader extends PriorityRunnable
    {

        private DownloadableFile df;
        private FileReadNotifiable frn;
        private OutputStream os;

        public ThreadedReader(OutputStream os, DownloadableFile df, FileReadNotifiable frn)
        {
            this.df = df;
            this.frn = frn;
            this.os = os;
        }

        @Override
        public void run()
        {
            try {
                boolean valid = df.load(os);
                frn.fileRead(df, valid);
            } catch (Exception e) {
                frn.fileReadFailed(e, df);
            }
        }
    }

    public long getLength()
    {
        // The length is the sum of the chunk metadata lengths. With no chunk rows, SUM yields SQL
        // NULL, which getLong reads as 0, while an error returns -1.
        final String SQL_STRING = "SELECT SUM(length) FROM downloadable_file_chunk_metadata WHERE downloadable_file_id=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        long length = -1;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, fileId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                length = rs.getLong(1);
                DataSource.closeResultSet(ps, rs);
            }
        } catch (Exception e) {
            jamfLog.error("Error selecting file length", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return length;
    }

    /**
     * Deletes every downloadable_files row with this name and ANDs each deleteFile(int) result, so
     * one failed deletion among several makes the result false. A query error is logged and
     * returns the result gathered so far.
     */
    public static boolean deleteFile(String filename)
    {
        String sql = "SELECT downloadable_file_id FROM downloadable_files WHERE name=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean success = true;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, filename);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int id = rs.getInt("downloadable_file_id");
                success &= deleteFile(id);
            }
        } catch (Exception e) {
            jamfLog.error("Could not delete file " + filename + " - " + e.toString(), e);
            return success;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return success;
    }

    public static boolean deleteFile(int crudID, DistributionServerFileType type)
    {
        // The ids are collected first and deleted only after the result set closes, so the lookup
        // statement is not held open while the delete statements run.
        List<Integer> ids = new LinkedList<Integer>();

        //look up if it has a database backing
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT downloadable_file_id FROM downloadable_files WHERE file_id = ? AND type = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, crudID);
            ps.setInt(2, type.getValue());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ids.add(rs.getInt("downloadable_file_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Unable to delete downloadable_files", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        boolean success = true;
        for (Integer i : ids) {
            success &= deleteFile(i);
        }
        return success;
    }

    /**
     * Removes chunk metadata rows and chunk data rows whose downloadable_file_id has no
     * downloadable_files row. The two deletes are independent: a failure in the first is logged
     * and the second still runs.
     */
    public static void deleteOrphans()
    {
        PreparedStatement ps = null;
        String sql = "DELETE FROM downloadable_file_chunk_metadata WHERE downloadable_file_id NOT IN (SELECT downloadable_file_id FROM downloadable_files)";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting orphaned downloadable_file_chunk_metadata", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        sql = "DELETE FROM downloadable_file_chunk_data WHERE downloadable_file_id NOT IN (SELECT downloadable_file_id FROM downloadable_files)";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting orphaned downloadable_file_chunk_data", t);
        } finally {
            DataSource.closeStatement(ps);
        }

    }

    /**
     * Removes the chunk data, then the chunk metadata, then the file row itself. Each step runs
     * even if an earlier one failed, and any failure makes the result false.
     */
    public static boolean deleteFile(int fileId)
    {
        boolean success = true;
        jamfLog.debug("Starting to delete downloadble_files data for file ID " + fileId);

        //delete the data
        String sql = "DELETE FROM downloadable_file_chunk_data WHERE downloadable_file_id = ?";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, fileId);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting from downloadable_file_chunk_data", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Gives other threads a chance to run between the separate deletes.
        Thread.yield();

        //then the metadata rows
        sql = "DELETE FROM downloadable_file_chunk_metadata WHERE downloadable_file_id = ?";
        ps = DataSource.prepareStatementForExecuteQuery(sql);
        try {
            ps.setInt(1, fileId);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting from downloadable_file_chunk_metadata", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        Thread.yield();

        //and finally the downloadable file row
        sql = "DELETE FROM downloadable_files WHERE downloadable_file_id = ?";
        ps = DataSource.prepareStatementForExecuteQuery(sql);
        try {
            ps.setInt(1, fileId);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting from downloadable_files", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        jamfLog.debug("Finished deleting downloadble_files data for file ID " + fileId);
        return success;
    }

    public DistributionServerFileType getType()
    {
        return type;
    }

    public int getObjectID()
    {
        return objectID;
    }

    /**
     * One downloadable_files row held as plain public fields, filled without building a
     * DownloadableFile or its producer.
     */
    public static class DownloadableFileInfo
    {

        public int fileId;
        public String name;
        public byte[] md5Hash;
        public DistributionServerFileType type;
        public int objectId;
    }

    /*
     * Returns a list of meta-data info objects
     */
    public static List<DownloadableFileInfo> getDownloadableFileMetaData()
    {
        List<DownloadableFileInfo> result = new ArrayList<DownloadableFileInfo>();
        final String SQL_STRING = "SELECT * FROM downloadable_files";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                DownloadableFileInfo info = new DownloadableFileInfo();
                info.fileId = rs.getInt("downloadable_file_id");
                info.name = rs.getString("name");
                info.md5Hash = rs.getBytes("md5_hash");
                // An unknown type is logged and leaves type null and objectId 0, but the row is
                // still added.
                int fileTypeID = rs.getInt("type");
                try {
                    DistributionServerFileType fileType = DistributionServerFileType.getTypeForValue(fileTypeID);
                    info.type = fileType;
                    info.objectId = rs.getInt("file_id");
                } catch (Exception t) {
                    jamfLog.warn("Unknown file type of " + fileTypeID, t);
                }

                result.add(info);

            }
        } catch (Exception e) {
            // On a query error, the rows read so far are returned.
            jamfLog.error("", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    /**
     * Writes i to percent_streamed for the row keyed by fileId. Errors are logged, not thrown, and
     * the value is not range-checked.
     */
    public void setPercentStreamed(int i)
    {
        String sql = "UPDATE downloadable_files SET percent_streamed=? WHERE downloadable_file_id=?";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, i);
            ps.setInt(2, fileId);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
    private int fileId;
}
