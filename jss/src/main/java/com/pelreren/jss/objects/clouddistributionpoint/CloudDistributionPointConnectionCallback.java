package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient.IFilesTransferCallback;

/**
 * Narrows the transfer callback so that every cloud connection reports upload progress in the same
 * way.
 */
public interface CloudDistributionPointConnectionCallback extends IFilesTransferCallback {
    /**
     * An upload progress callback that gives a progress update on the current upload.
     *
     * @param bytetransferred - The number bytes transferred so far.
     */
    @Override
    void progress(long bytetransferred);
}
