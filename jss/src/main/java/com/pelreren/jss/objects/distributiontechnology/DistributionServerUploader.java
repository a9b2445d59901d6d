/*
 * Saves an uploaded file into local storage and then queues it for the root distribution server.
 * doUpload builds a SaveableFile and saves it asynchronously with this object as the callback. On
 * success, fileSaved stores the MD5 from the file's digest, queues an ADDFILE command and asks the
 * root server to check in. On failure, fileSaveFailed logs and sends the failure email. Both
 * callbacks end by calling finishedUpload on the base class.
 */
package com.pelreren.jss.objects.distributiontechnology;

import com.pelreren.jss.exceptions.downloadablefiles.DownloadableFileException;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandQueue;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerManagementCommand;
import com.pelreren.jss.objects.downloadablefile.SaveableFile;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DistributionServerUploader extends GenericFileUploader
{
    private static Logger jamfLog = Logger.getLogger(DistributionServerUploader.class);
    private Uploadable targetObject;

    public DistributionServerUploader(DistributionTechnologyFileUploader uploader)
    {
        super(uploader);
        this.targetObject = uploader.getTargetObject();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // My Abstract methods
    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void doUpload()
    {
        SaveableFile sf = null;
        // Both exceptions go to fileSaveFailed, and if the SaveableFile constructor threw, sf is
        // still null when it is passed on.
        try {
            sf = new SaveableFile(targetObject.getFileType(), targetObject.getID(), targetObject.getFileName());
            sf.saveAsync(targetObject.getFileUploadHolder().getFileItem().getInputStream(), this);
        } catch (DownloadableFileException e) { // Catch Constructor exception
            fileSaveFailed(e, sf);
        } catch (IOException e) { // Catch getInputStream exception
            fileSaveFailed(e, sf);
        }
    }

    @Override
    public void fileSaved(SaveableFile sf)
    {
        // The digest bytes are hex-encoded so the stored MD5 is a text string, and the object is
        // saved with update called on a null account.
        targetObject.setMD5(EncodingUtils.hexEncode(sf.getDigestBytes()));
        targetObject.update(null);
        DistributionServer master;

        master = DistributionServerHelper.getRootDistributionServer();
        // Without a root server no command is queued and no check-in is requested, but the upload
        // is still marked finished below.
        if (master != null) {

            // The command carries -1 as its own ID, starts as PENDING and is addressed to the root
            // server's ID, naming this object's ID, file name and type.
            DistributionServerManagementCommand command =
                new DistributionServerManagementCommand(-1, DistributionServerCommandType.ADDFILE,
                    targetObject.getID(), null, targetObject.getFileName(), targetObject.getFileType(),
                    DistributionServerManagementCommand.DSCommandStatus.PENDING, master.getID());

            try {
                DistributionServerCommandQueue.addCommandToQueue(command);
            } catch (SQLException e) {
                // A queue failure is only logged, so the check-in request and finishedUpload still
                // run.
                jamfLog.error("Unable to add DS command to queue", e);
            }

            master.requestCheckin();
        }
        super.finishedUpload();
    }

    @Override
    public void fileSaveFailed(Throwable t, SaveableFile sf)
    {
        jamfLog.error("Error uploading file to distribution server", t);
        super.finishedUpload();
        DistributionTechnologyFileUploader.sendFailureEmail(targetObject.getFileName(), t.getLocalizedMessage());
    }

    @Override
    public void bytesSaved(long numberOfBytes)
    {
    }
}
