/*
 * Holds the usage figures that getDataUsage reads for a bucket: an endpoint id plus upload and
 * download counts and sizes, filled by Jackson and printed by toString.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Data Transfer Object to describe endpoint data usage
 */
@JsonSerialize
public class DataUsageDTO {

    @JsonInclude
    private String endpointId;

    /**
     * The figures are primitive longs, so any value the response leaves out reads as 0, while a
     * missing endpointId stays null.
     */
    @JsonInclude
    private long uploadCount;

    @JsonInclude
    private long uploadSize;

    @JsonInclude
    private long downloadCount;

    @JsonInclude
    private long downloadSize;

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public long getUploadCount() {
        return uploadCount;
    }

    public void setUploadCount(long uploadCount) {
        this.uploadCount = uploadCount;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    public long getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    @Override
    public String toString() {
        // Prints each field in order, for example [DataUsageDTO endpointId:e1 uploadCount:2
        // uploadSize:10 downloadCount:0 downloadSize:0]; a null id prints as null.
        return "[DataUsageDTO"
                + " endpointId:"
                + this.getEndpointId()
                + " uploadCount:"
                + this.getUploadCount()
                + " uploadSize:"
                + this.getUploadSize()
                + " downloadCount:"
                + this.getDownloadCount()
                + " downloadSize:"
                + this.getDownloadSize()
                + "]";
    }
}
