/*
 * Base class for uploaders that receive file-saved notifications: a subclass performs its transfer
 * in doUpload, then calls finishedUpload to report completion to the uploader given at
 * construction.
 */
package com.pelreren.jss.objects.distributiontechnology;

import com.pelreren.jss.objects.downloadablefile.FileSavedNotifiable;

abstract public class GenericFileUploader implements FileSavedNotifiable
{
    protected DistributionTechnologyFileUploader uploader;

    public GenericFileUploader(DistributionTechnologyFileUploader uploader)
    {
        this.uploader = uploader;
    }

    abstract public void doUpload();

    protected void finishedUpload()
    {
        uploader.uploadComplete();
    }
}
