/*
 * Adapts FileSavedNotifiable to a CountDownLatch: each fileSaved or fileSaveFailed call releases
 * one count, so upload tasks can await a save however it ends. Byte progress is ignored.
 */
package com.pelreren.jss.objects.downloadablefile;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

class ProgressMonitor implements FileSavedNotifiable
{
    private static final Logger jamfLog = Logger.getLogger( FileSavedNotifiable.class );
    private CountDownLatch countDownLatch;

    public ProgressMonitor( CountDownLatch latch )
    {
        countDownLatch = latch;
    }

    @Override
    public synchronized void bytesSaved( long numberOfBytes )
    {
    }

    @Override
    public void fileSaved( SaveableFile sf )
    {
        countDownLatch.countDown();
    }

    @Override
    public void fileSaveFailed( Throwable t, SaveableFile sf )
    {
        jamfLog.error( "Error uploading file to the JSS", t );
        countDownLatch.countDown();

        // A failed save also deletes its downloadable file record when the SaveableFile is known.
        if ( sf != null )
        {
            DownloadableFile.deleteFile( sf.getFileID() );
        }
    }
}
