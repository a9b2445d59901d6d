/*
 * Builds pool tasks that upload a deployable file to the cloud distribution point, to database
 * storage for the distribution server, or to both, and getUploadTask picks one by destination.
 * Each task is a normal-priority PriorityRunnable that streams the source when run and blocks on a
 * CountDownLatch, which a ProgressMonitor releases. Each task calls cleanupQuietly on the source
 * in its finally block. The database and both paths then queue an ADDFILE command for the root
 * distribution server, if one exists, and ask that server to check in. The tasks log the
 * exceptions they catch instead of rethrowing them.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.exceptions.downloadablefiles.DatabaseWriteException;
import com.pelreren.jss.exceptions.downloadablefiles.FileNameUsedException;
import com.pelreren.jss.exceptions.downloadablefiles.InvalidTableEngine;
import com.pelreren.jss.exceptions.operations.DistributionTechnologyFileUploadException;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandQueue;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandType;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerManagementCommand;
import com.pelreren.jss.objects.packages.PackageStatusUpdateRunnable;
import com.pelreren.jss.threading.Priority;
import com.pelreren.jss.threading.PriorityRunnable;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class FileUploadTaskFactory
{

    private static final Logger jamfLog = Logger.getLogger( FileUploadTaskFactory.class );

    /**
     * For JDS and Both, the SaveableFile is built here, before the task runs, so the name check
     * and the new downloadable_files row happen at this call. A used name or database error
     * therefore surfaces at once as DistributionTechnologyFileUploadException. The Cloud path
     * ignores fileType, id and fileName. A null destination makes the switch throw
     * NullPointerException.
     */
    public PriorityRunnable getUploadTask( FileDestination fileDestination, UploadableFileSource uploadSource, DeployableFile file, DistributionServerFileType fileType, int id, String fileName )
            throws DistributionTechnologyFileUploadException
    {
        switch ( fileDestination )
        {
            case Cloud:
                // A cloud upload needs an Uploadable file and an enabled cloud distribution point;
                // otherwise no task is built and the caller gets the exception below.
                if ( file instanceof Uploadable && CloudDistributionPointHelper.isCloudDistributionPointEnabled() )
                {
                    return prepareUploadForCloud( file, uploadSource );
                }
                else
                {
                    throw new DistributionTechnologyFileUploadException( "Not possible to upload to cloud" );
                }
            case JDS:
                return prepareUploadForDistributionServer( uploadSource, getSaveableFile( fileType, id, fileName ), file );
            case Both:
                return prepareUploadToBoth( uploadSource, getSaveableFile( fileType, id, fileName ), file );
            // Reached only for a destination value without a case above.
            default:
                throw new IllegalStateException( "Must upload to Cloud, JDS, or Both" );
        }
    }

    /**
     * Wraps the three checked exceptions of the SaveableFile constructor into the single exception
     * type getUploadTask declares, keeping each as the cause.
     */
    private SaveableFile getSaveableFile( DistributionServerFileType fileType, int id, String fileName )
            throws DistributionTechnologyFileUploadException
    {
        try
        {
            return new SaveableFile( fileType, id, fileName );
        }
        catch ( DatabaseWriteException e )
        {
            throw new DistributionTechnologyFileUploadException( "Error writing to database.", e );
        }
        catch ( FileNameUsedException e )
        {
            throw new DistributionTechnologyFileUploadException( "File name in use.", e );
        }
        catch ( InvalidTableEngine e )
        {
            throw new DistributionTechnologyFileUploadException( "Invalid database table engine", e );
        }
    }

    private PriorityRunnable prepareUploadForCloud( final DeployableFile object, final UploadableFileSource dfus )
    {
        PriorityRunnable pr = new PriorityRunnable( Priority.NORMAL )
        {
            public void run()
            {
                try
                {
                    // Checked again inside the task, so a non-Uploadable object is skipped with a
                    // debug log instead of failing the cast.
                    if ( object instanceof Uploadable )
                    {
                        Uploadable uploadObject = (Uploadable) object;
                        // One count for the single upload; only the monitor's callbacks, invoked
                        // by the upload it is passed to, count it down, and run waits for that
                        // below.
                        CountDownLatch countDown = new CountDownLatch( 1 );
                        ProgressMonitor monitor = new ProgressMonitor( countDown );
                        CloudDistributionPointHelper.getCloudDistributionPoint().uploadFileSynchronous( uploadObject.getFileName(), dfus.getByteCount(), dfus.getInputStream(), uploadObject, monitor );

                        // The package status runnable is started before waiting on the latch, and
                        // only when the cloud point is master with direct upload.
                        if ( CloudDistributionPointHelper.isCloudDistributionPointMasterAndDirectUpload() )
                        {
                            PackageStatusUpdateRunnable.start();
                        }
                        countDown.await();
                    }
                    else
                    {
                        jamfLog.debug( "Upload attempted on non-Uploadable type, skipping." );
                    }

                }
                catch ( IOException e )
                {
                    jamfLog.error( "Error uploading to the cloud", e );
                }
                catch ( InterruptedException e )
                {
                    jamfLog.error( "Error uploading to the cloud", e );
                }
                finally
                {
                    // Runs whether the upload succeeded or an exception escaped, so the source's
                    // resources are released once the task ends.
                    dfus.cleanupQuietly();
                }
            }
        };

        return pr;
    }

    private PriorityRunnable prepareUploadForDistributionServer( final UploadableFileSource dfus, final SaveableFile sf, final DeployableFile file )
    {
        PriorityRunnable pr = new PriorityRunnable( Priority.NORMAL )
        {
            public void run()
            {
                try
                {
                    // saveSynchronous calls the monitor on both success and failure, so this await
                    // returns once the save has returned instead of hanging on an error.
                    CountDownLatch countDown = new CountDownLatch( 1 );
                    ProgressMonitor monitor = new ProgressMonitor( countDown );
                    sf.saveSynchronous( dfus.getInputStream(), monitor);
                    countDown.await();

                    // With no root distribution server, the task ends after the database save
                    // without queuing a command.
                    DistributionServer masterDS = DistributionServerHelper.getRootDistributionServer();

                    if ( masterDS != null )
                    {
                        //Command to give out
                        DistributionServerManagementCommand command = new DistributionServerManagementCommand( -1, DistributionServerCommandType.ADDFILE,
                                file.getID(), null, file.getDeployableFileName(), DistributionServerFileType.getDSTypeForFileType( file.getDeployableFileType() ),
                                DistributionServerManagementCommand.DSCommandStatus.PENDING, masterDS.getID() );

                        // The command is queued before requestCheckin so it is already in the
                        // queue when the check-in is requested.
                        DistributionServerCommandQueue.addCommandToQueue( command );
                        masterDS.requestCheckin();
                    }
                }
                catch ( Exception e )
                {
                    jamfLog.error( "Error uploading to the distribution server", e );
                }
                finally
                {
                    dfus.cleanupQuietly();
                }
            }
        };
        return pr;
    }

    private PriorityRunnable prepareUploadToBoth( final UploadableFileSource dfus, final SaveableFile sf, final DeployableFile file )
    {
        PriorityRunnable pr = new PriorityRunnable( Priority.NORMAL )
        {
            public void run()
            {
                try
                {
                    boolean isUploadableType = (file instanceof Uploadable);

                    // Two counts: one is released by the database save's monitor callback and one
                    // by the cloud side, through the same monitor or through the explicit
                    // countDown in the skip branch.
                    CountDownLatch countDown = new CountDownLatch( 2 );
                    ProgressMonitor monitor = new ProgressMonitor( countDown );
                    // The database save finishes before the cloud upload starts, and both read
                    // from dfus.getInputStream().
                    sf.saveSynchronous( dfus.getInputStream(), monitor);

                    // Unlike the Cloud case in getUploadTask, a disabled cloud point or
                    // non-Uploadable file here is not an error; only the database copy is made.
                    if ( isUploadableType && CloudDistributionPointHelper.isCloudDistributionPointEnabled() )
                    {
                        Uploadable uploadObject = (Uploadable) file;
                        CloudDistributionPointHelper.getCloudDistributionPoint().uploadFileSynchronous( uploadObject.getFileName(), dfus.getByteCount(), dfus.getInputStream(), uploadObject, monitor );
                    }
                    else
                    {
                        jamfLog.debug( "Cloud upload was skipped (Is uploadable type=" + isUploadableType + ", is cloud enabled=" + CloudDistributionPointHelper.isCloudDistributionPointEnabled() + ")" );
                        // no cloud upload will count down, so release its share of the latch
                        countDown.countDown();
                    }

                    countDown.await();

                    DistributionServer masterDS = DistributionServerHelper.getRootDistributionServer();

                    if ( masterDS != null )
                    {
                        //Command to give out
                        DistributionServerManagementCommand command = new DistributionServerManagementCommand( -1, DistributionServerCommandType.ADDFILE,
                                file.getID(), null, file.getDeployableFileName(), DistributionServerFileType.getDSTypeForFileType( file.getDeployableFileType() ),
                                DistributionServerManagementCommand.DSCommandStatus.PENDING, masterDS.getID() );

                        DistributionServerCommandQueue.addCommandToQueue( command );
                        masterDS.requestCheckin();
                    }

                }
                catch ( Exception e )
                {
                    jamfLog.error( "Error saving file to DB", e );
                }
                finally
                {
                    dfus.cleanupQuietly();
                }
            }
        };

        return pr;
    }
}
