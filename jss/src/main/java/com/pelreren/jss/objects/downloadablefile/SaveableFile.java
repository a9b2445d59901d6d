/*
 * Stores an uploaded file in the database as a downloadable_files row plus chunks passed to a
 * DatabaseConsumer bound to the new row's ID. Construction checks the name and the table engine,
 * then inserts the row. A save reads the stream through a StreamProducer, trims each chunk, feeds
 * it to an MD5 digest and the consumer, and at the end writes the hash into md5_hash.
 * saveSynchronous reads and writes on the calling thread, while saveAsync(InputStream) reads on a
 * pool thread and hands chunks through a bounded queue to the calling thread. On error the row is
 * deleted and the first exception rethrown.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.downloadablefiles.DatabaseWriteException;
import com.pelreren.jss.exceptions.downloadablefiles.FileNameUsedException;
import com.pelreren.jss.exceptions.downloadablefiles.InvalidFileName;
import com.pelreren.jss.exceptions.downloadablefiles.InvalidTableEngine;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SaveableFile
{

    private static Logger jamfLog = Logger.getLogger( SaveableFile.class );
    /**
     * Queue capacity: the reader can be at most two chunks ahead of the writer before put blocks.
     */
    private static int MAX_POOLED = 2;
    // the file id in the DB
    private int fileID;
    // used for hashing the byte stream
    private MessageDigest digest;
    private LinkedBlockingQueue<FileChunk> queue;
    /**
     * Volatile because in saveAsync the pool thread sets it and the calling thread reads it to end
     * its polling loop; init is the only place it is set false.
     */
    private volatile boolean done;
    private StreamProducer producer;
    private DatabaseConsumer consumer;
    // if an exception is thrown in the thread
    private Exception threadException;
    private int objectID;
    private DistributionServerFileType type;
    private String fileName;
    /**
     * Stays null until a save finishes without error while a digest is available.
     */
    private byte[] digestBytes = null;
    /**
     * Set by the notifying save methods; when non-null, each consumed chunk triggers a progress
     * task.
     */
    private FileSavedNotifiable callback = null;
    /**
     * Running total of bytes handed to the consumer; for example, chunks of 100 and 50 bytes leave
     * 150.
     */
    private long bytesSaved = 0;

    /*
     * Called with an FileType and an object ID to be bound to
	 */
    public SaveableFile( DistributionServerFileType ft, int objectID, String fileName ) throws DatabaseWriteException,
            FileNameUsedException, InvalidTableEngine
    {
        init( ft, objectID, fileName );
    }

    /*
     * Called with just a filename. DistributionServerFileHelper is used
     * to get a legacy filetype and object ID
	 */
    public SaveableFile( String fileName ) throws DatabaseWriteException,
            InvalidFileName, FileNameUsedException, FileNotFoundException,
            InvalidTableEngine
    {
        DistributionServerFileHelper fileHelper = new DistributionServerFileHelper( fileName );

        init( fileHelper.getFileType(), fileHelper.getID(), fileName );
    }

    /**
     * Any existing row with the same name counts as used; if the query fails, the error is logged
     * and the name is treated as free.
     */
    private static boolean isNameUsed( String filename )
    {
        String SQL_STRING = "SELECT * FROM downloadable_files "
                + "WHERE name=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean found = false;

        try
        {
            ps = DataSource.prepareStatementForExecute( SQL_STRING );
            ps.setString( 1, filename );
            rs = DataSource.executeQuery( ps );

            if ( rs.next() )
            {
                found = true;
            }
        }
        catch ( Exception e )
        {
            jamfLog.error( "Could not lookup file " + filename + " - "
                    + e.toString(), e );
        }
        finally
        {
            DataSource.closeResultSet( ps, rs );
        }

        return found;
    }

    private void init( DistributionServerFileType ft, int objectID,
                       String fileName ) throws DatabaseWriteException, FileNameUsedException, InvalidTableEngine
    {
        // Both checks run before the insert, so a used name or a wrong engine leaves no row
        // behind.
        if ( isNameUsed( fileName ) )
        {
            throw new FileNameUsedException( fileName );
        }
        if ( !isTableSuitableForWrites() )
        {
            throw new InvalidTableEngine( "Unable to save file to database. MyISAM is required." );
        }

        String SQL_STRING = "INSERT INTO downloadable_files(name, type, file_id)"
                + " VALUES(?, ?, ?)";

        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForAutoID( SQL_STRING );
            ps.setString( 1, fileName );
            ps.setInt( 2, ft.getValue() );
            ps.setInt( 3, objectID );
            this.type = ft;
            this.objectID = objectID;
            this.fileName = fileName;
            // The generated key becomes fileID, which the consumer, the hash update and deleteFile
            // all use.
            fileID = DataSource.executeInsertAndReturnAutoID( ps );
        }
        catch ( Exception e )
        {
            DataSource.closeStatement( ps );

            throw new DatabaseWriteException( e );
        }
        finally
        {
            DataSource.closeStatement( ps );
        }

        // create the queue for buffering filebytes
        queue = new LinkedBlockingQueue<FileChunk>( MAX_POOLED );
        done = false;
        // Created only after the insert because the consumer is bound to the new fileID.
        consumer = new DatabaseConsumer( fileID );

        try
        {
            // Without MD5 a save still works: digest stays null, the hash update is skipped and
            // md5_hash is never written.
            digest = MessageDigest.getInstance( "MD5" );
        }
        catch ( NoSuchAlgorithmException e )
        {
            jamfLog.warn( "Unable to create MD5 hash", e );
            digest = null;
        }
    }

    /*
     * Saves a file asynchronously with notification
     */
    public void saveAsync( InputStream is, FileSavedNotifiable notifyMe )
    {
        // Returns at once; the pool task runs saveAsync(is) and reports through notifyMe, with
        // fileSaved on success or fileSaveFailed with the exception.
        callback = notifyMe;

        ThreadPool.submit( new ThreadedSaver( is, this, notifyMe ) );
    }

    /*
     * Saves a file synchronously with notification. This will block the calling thread until the saves is complete.
     */
    public void saveSynchronous( InputStream is, FileSavedNotifiable notifyMe )
    {
        // Same reporting as the async variant but on the calling thread; exceptions from the save
        // reach notifyMe, not the caller.
        callback = notifyMe;
        try
        {
            saveSynchronous( is );
            notifyMe.fileSaved( this );
        }
        catch ( Exception e )
        {
            notifyMe.fileSaveFailed( e, this );
        }
    }

    /*
     * reads an InputStream into the DB. This method returns once the save is
     * complete.
     */
    public void saveAsync( InputStream is ) throws Exception
    {
        // Assigned before the reader task is submitted, since that task reads this field.
        producer = new StreamProducer( is );

        ThreadPool.submit( new com.pelreren.jss.threading.PriorityRunnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The reader stops at end of stream, when produce returns null, or when
                    // ThreadPool.shouldContinue turns false.
                    while ( !done && ThreadPool.shouldContinue() )
                    {
                        FileChunk produce = producer.produce();

                        if ( produce != null )
                        {
                            // trim the buffer to the chunk length
                            byte[] buf = produce.getData();

                            // When the data length differs from the buffer size, the bytes are
                            // copied into an exact-size array; for example, an 8192-byte buffer
                            // holding 100 bytes becomes a 100-byte array, so the digest and the
                            // consumer see only real data.
                            if ( produce.getLength() != buf.length )
                            {
                                buf = new byte[produce.getLength()];

                                for ( int i = 0; i < produce.getLength(); ++i )
                                {
                                    buf[i] = produce.getData()[i];
                                }
                            }

                            produce = new FileChunk( buf, produce.getOffset(),
                                    produce.getLength() );

                            if ( digest != null )
                            {
                                digest.update( produce.getData() );
                            }

                            // Blocks while MAX_POOLED chunks are waiting, so the reader can never
                            // run more than two chunks ahead of the writer.
                            queue.put( produce );
                        }
                        else
                        {
                            done = true;
                        }
                    }

                    // Leaving the loop with done still false means the pool asked to stop
                    // mid-stream; recording an exception makes the save fail instead of keeping a
                    // truncated file.
                    if ( !done )
                    {
                        if ( threadException == null )
                        {
                            threadException = new Exception( "Save stopped before the stream was fully read" );
                        }
                        done = true;
                    }
                }
                catch ( Exception t )
                {
                    // Only the first error is kept, whichever thread hits it.
                    if ( threadException == null )
                    {
                        threadException = t;
                        jamfLog.error( "Unable to save file to database", threadException );
                    }
                    done = true;
                }
            }
        } );

        try
        {
            // Keeps draining after done until the queue is empty, so chunks queued just before end
            // of stream are still written; the 500 ms poll timeout lets it recheck done when
            // nothing arrives.
            while ( !done || !queue.isEmpty() )
            {
                FileChunk produce = queue.poll( 500, TimeUnit.MILLISECONDS );

                if ( produce != null )
                {
                    consumer.consume( produce );
                    bytesSaved += produce.getLength();
                    // The progress task reads bytesSaved when it runs, not when it is submitted,
                    // so it may report a later total than this chunk's.
                    if ( callback != null )
                    {
                        //run an async task to inform the callback of how many bytes have been saved
                        ThreadPool.submit( new PriorityRunnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.bytesSaved( bytesSaved );
                            }
                        } );
                    }
                }
            }
        }
        catch ( Exception t )
        {
            done = true;
            // Clearing the queue frees a reader blocked in put, so it can reach its done check and
            // stop.
            queue.clear();
            if ( threadException == null )
            {
                threadException = t;
                jamfLog.error( "Unable to save file to database", threadException );
            }
        }

        // Both are closed on success and on failure, before orphan records are trimmed or the hash
        // is written.
        producer.close();
        consumer.close();

        // trim the file records
        DownloadableFile.deleteOrphans();

        // A failed save removes its own row and then rethrows the first recorded exception.
        if ( threadException != null )
        {
            DownloadableFile.deleteFile( fileID );

            throw threadException;
        }
        else if ( digest != null )
        {
            PreparedStatement ps = null;

            try
            {
                // An error while storing the hash is only logged; the save still counts as
                // successful.
                digestBytes = digest.digest();
                jamfLog.debug( "uploaded file with md5 : "
                        + EncodingUtils.hexEncode( digestBytes ) );

                String SQL_STRING = "UPDATE downloadable_files SET md5_hash = ? "
                        + "WHERE downloadable_file_id = ?";
                ps = DataSource.prepareStatementForExecute( SQL_STRING );
                ps.setBytes( 1, digestBytes );
                ps.setInt( 2, fileID );
                DataSource.execute( ps );

                jamfLog.debug( "MD5: " + EncodingUtils.hexEncode( digestBytes ) );
            }
            catch ( Exception t )
            {
                jamfLog.error( "Error inserting md5", t );
            }
            finally
            {
                DataSource.closeStatement( ps );
            }
        }
    }

    /**
     * Reads and writes each chunk on the calling thread with no queue, producing, trimming,
     * hashing and consuming it until produce returns null.
     */
    public void saveSynchronous( InputStream is ) throws Exception
    {
        producer = new StreamProducer( is );
        try
        {
            while ( !done )
            {
                FileChunk produce = producer.produce();

                if ( produce != null )
                {
                    // trim the buffer to the chunk length
                    byte[] buf = produce.getData();

                    if ( produce.getLength() != buf.length )
                    {
                        buf = new byte[produce.getLength()];

                        for ( int i = 0; i < produce.getLength(); ++i )
                        {
                            buf[i] = produce.getData()[i];
                        }
                    }

                    produce = new FileChunk( buf, produce.getOffset(),
                            produce.getLength() );

                    if ( digest != null )
                    {
                        digest.update( produce.getData() );
                    }
                }
                else
                {
                    done = true;
                }

                if ( produce != null )
                {
                    consumer.consume( produce );
                    bytesSaved += produce.getLength();
                    if ( callback != null )
                    {
                        //run an async task to inform the callback of how many bytes have been saved
                        ThreadPool.submit( new PriorityRunnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.bytesSaved( bytesSaved );
                            }
                        } );
                    }
                }
            }
        }
        catch ( Exception t )
        {
            // A failure ends the loop; the cleanup and rethrow below work the same as in
            // saveAsync.
            done = true;
            if ( threadException == null )
            {
                threadException = t;
                jamfLog.error( "Unable to save file to database", threadException );
            }
        }

        producer.close();
        consumer.close();

        // trim the file records
        DownloadableFile.deleteOrphans();

        if ( threadException != null )
        {
            DownloadableFile.deleteFile( fileID );

            throw threadException;
        }
        else if ( digest != null )
        {
            PreparedStatement ps = null;

            try
            {
                digestBytes = digest.digest();
                jamfLog.debug( "uploaded file with md5 : "
                        + EncodingUtils.hexEncode( digestBytes ) );

                String SQL_STRING = "UPDATE downloadable_files SET md5_hash = ? "
                        + "WHERE downloadable_file_id = ?";
                ps = DataSource.prepareStatementForExecute( SQL_STRING );
                ps.setBytes( 1, digestBytes );
                ps.setInt( 2, fileID );
                DataSource.execute( ps );

                jamfLog.debug( "MD5: " + EncodingUtils.hexEncode( digestBytes ) );
            }
            catch ( Exception t )
            {
                jamfLog.error( "Error inserting md5", t );
            }
            finally
            {
                DataSource.closeStatement( ps );
            }
        }
    }

    public int getFileID()
    {
        return fileID;
    }

    public int getObjectID()
    {
        return objectID;
    }

    public DistributionServerFileType getType()
    {
        return type;
    }

    public long getBytesSaved()
    {
        return bytesSaved;
    }

    /**
     * Pool task behind saveAsync(InputStream, FileSavedNotifiable): it runs the blocking save and
     * turns its outcome into a fileSaved or fileSaveFailed call.
     */
    private class ThreadedSaver extends com.pelreren.jss.threading.PriorityRunnable
    {
        private SaveableFile sf;
        private FileSavedNotifiable fsn;
        private InputStream is;

        public ThreadedSaver( InputStream is, SaveableFile sf,
                              FileSavedNotifiable fsn )
        {
            this.sf = sf;
            this.fsn = fsn;
            this.is = is;
        }

        @Override
        public void run()
        {
            try
            {
                sf.saveAsync( is );
                fsn.fileSaved( sf );
            }
            catch ( Exception e )
            {
                fsn.fileSaveFailed( e, sf );
            }
        }
    }

    protected String getFileName()
    {
        return fileName;
    }

    public byte[] getDigestBytes()
    {
        return digestBytes;
    }

    /**
     * Check if downloadable_file_chunk_data uses the MyISAM engine
     */
    private static boolean isTableSuitableForWrites()
    {
        // Returns true only for MyISAM; any other engine is logged and rejected.
        SQLUtils.Engine e = SQLUtils.getEngineForTable( "downloadable_file_chunk_data" );

        if ( e != SQLUtils.Engine.MYISAM )
        {
            jamfLog.error( "Table engine for downloadable_file_chunk_data is " + e );
        }

        return e == SQLUtils.Engine.MYISAM;
    }
}
