/*
 * Writes each byte array it receives to the wrapped OutputStream and turns write IOExceptions into
 * FileWriteException. Null arrays are ignored, and close only logs a failure to close.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.exceptions.downloadablefiles.DownloadableFileException;
import com.pelreren.jss.exceptions.downloadablefiles.FileWriteException;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class StreamConsumer implements Consumer<byte[]>
{
    private static Logger jamfLog = Logger.getLogger( StreamConsumer.class );
    private OutputStream os;

    public StreamConsumer( OutputStream os )
    {
        this.os = os;
    }

    @Override
    public void consume( byte[] t ) throws DownloadableFileException
    {
        if ( t != null )
        {
            try
            {
                writeToStream( t );
            }
            catch ( IOException e )
            {
                throw new FileWriteException( e );
            }
        }
    }

    /**
     * Synchronized on the consumer, so concurrent consume calls write whole arrays one after
     * another instead of overlapping.
     */
    private synchronized void writeToStream( byte[] t ) throws IOException
    {
        os.write( t );
    }

    @Override
    public void close()
    {
        try
        {
            os.close();
        }
        catch ( IOException e )
        {
            jamfLog.warn( "Unable to close file output stream", e );
        }
    }
}
