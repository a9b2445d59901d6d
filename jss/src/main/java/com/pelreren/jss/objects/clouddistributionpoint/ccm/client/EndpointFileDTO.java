/*
 * Describes one file in a bucket by its name, size, MD5, last-modified time and FileStatus. These
 * are mutable fields that Jackson serializes through the accessors, and @JsonInclude at its
 * default writes each one even when it is null.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.DateTime;

/**
 * Data Transfer Object to describe a file stored in a CCM bucket.
 */
@JsonSerialize
public class EndpointFileDTO {

    @JsonInclude
    private String filename;

    /**
     * A primitive long, so a DTO whose size was never set carries 0 rather than null, and a zero
     * size looks the same as an unset one.
     */
    @JsonInclude
    private long size;

    /**
     * Kept as whatever text the service sends, because nothing here checks its length or format.
     */
    @JsonInclude
    private String md5;

    @JsonInclude
    private DateTime lastModified;

    @JsonInclude
    private FileStatus status;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public void setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
    }

    public FileStatus getStatus() {
        return status;
    }

    public void setStatus(FileStatus status) {
        this.status = status;
    }
}
