/*
 * Streams an uploaded file to the cloud distribution point and records its MD5 once the upload
 * succeeds. doUpload picks a source stream, wraps it in a HashingInputStream when an MD5 digest
 * can be created, and passes it to uploadFileAsync with this object as the callback. The upload
 * then reports back through fileSaved or fileSaveFailed. The his field is the state that links
 * starting the upload to the success callback, where the hash is read.
 */
package com.pelreren.jss.objects.distributiontechnology;

import com.pelreren.jss.fileupload.MonitoredDiskFileItem;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.downloadablefile.SaveableFile;
import com.pelreren.jss.utils.HashingInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

public class CloudUploader extends GenericFileUploader
{
    private static final Logger jamfLog = Logger.getLogger(CloudUploader.class);
    private Uploadable targetObject;
    /**
     * Stays null when no MD5 digest could be created, and fileSaved then skips writing a hash.
     */
    private HashingInputStream his = null;

    public CloudUploader(DistributionTechnologyFileUploader uploader)
    {
        super(uploader);
        this.targetObject = uploader.getTargetObject();
    }


    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // My Abstract methods
    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void fileSaved(SaveableFile sf)
    {
        if (his != null) {
            // The hash is read only in the success callback, after the stream has been handed to
            // the upload, and the object is saved with update called on a null account.
            targetObject.setMD5(his.getHash());
            targetObject.update(null);
        }
        super.finishedUpload();
    }

    @Override
    public void fileSaveFailed(Throwable t, SaveableFile sf)
    {
        super.finishedUpload();
        DistributionTechnologyFileUploader.sendFailureEmail(targetObject.getFileName(), t.getLocalizedMessage());
    }

    @Override
    public void bytesSaved(long numberOfBytes)
    {
    }

    @Override
    public void doUpload()
    {
        FileItem fi = targetObject.getFileUploadHolder().getFileItem();
        InputStream is;
        // In-memory items and plain FileItems are read through getInputStream, while only a
        // disk-backed MonitoredDiskFileItem is opened directly from its backing file.
        try {
            // Get the input stream
            if (fi.isInMemory() || !(fi instanceof MonitoredDiskFileItem)) {
                is = fi.getInputStream();
            } else {
                MonitoredDiskFileItem mdfi = (MonitoredDiskFileItem) fi;
                is = new FileInputStream(mdfi.getBackingFile());
            }

            // Use the hashing input stream and log the hash to the DB later
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                his = new HashingInputStream(is, md);
                is = his;
            } catch (NoSuchAlgorithmException e) {
                jamfLog.error("Unable to create MessageDigest. File's MD5 will be blank", e);
            }

            // Fire off the upload
            CloudDistributionPointHelper.getCloudDistributionPoint()
                .uploadFileAsync(fi.getName(), fi.getSize(), is, targetObject, this);
        } catch (IOException e) {
            // No SaveableFile exists on this path, so null is passed on, and the failure still
            // finishes the upload and sends the failure email.
            fileSaveFailed(e, null);
        }
    }
}
