package com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient;

/**
 * Receives the progress of a file transfer to or from the cloud files store.
 */
public interface IFilesTransferCallback  {
    /**
     * @param bytesTransferred The number of bytes transferred so far.
     */
    void progress(long bytesTransferred);
}
