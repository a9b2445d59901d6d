/*
 * One file entry in a host's inventory, holding the object it belongs to, its type, name, MD5,
 * size, modification time and status. It builds a link to the object's read page and sorts entries
 * by type, then by file name.
 */
package com.pelreren.jss.objects.distributiontechnology;

import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.FileStatus;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;

public class DistributionTechnologyInventoryFile implements Comparable<DistributionTechnologyInventoryFile>
{
    /**
     * Unset numbers default to -1, strings to empty, the type to NONE and the status to READY, so
     * these fields are never null until a setter stores null.
     */
    private int inventoryId = -1;
    private DistributionServerFileType type = DistributionServerFileType.NONE;
    private int fileObjectId = -1;
    private String filename = "";
    private String md5 = "";
    private long lastModified = -1;
    private long size = -1;
    private FileStatus status = FileStatus.READY;

    public DistributionTechnologyInventoryFile()
    {
    }

    public DistributionTechnologyInventoryFile(int fileObjectId, DistributionServerFileType type)
    {
        this.type = type;
        this.fileObjectId = fileObjectId;
    }

    public int getInventoryId()
    {
        return inventoryId;
    }

    public void setInventoryId(int inventoryId)
    {
        this.inventoryId = inventoryId;
    }

    public DistributionServerFileType getType()
    {
        return type;
    }

    public void setType(DistributionServerFileType type)
    {
        this.type = type;
    }

    public int getFileObjectId()
    {
        return fileObjectId;
    }

    public void setFileObjectId(int fileId)
    {
        this.fileObjectId = fileId;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getMd5()
    {
        return md5;
    }

    public void setMd5(String md5)
    {
        this.md5 = md5;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public FileStatus getStatus()
    {
        return status;
    }

    public void setStatus(FileStatus status)
    {
        this.status = status;
    }

    public String getObjectLinkURL()
    {
        // The link uses the page for the type plus the object ID and o=r: a PACKAGE with ID 7
        // gives "packages.html?id=7&o=r", and any other type, including NONE, gives an empty
        // string.
        if (type == DistributionServerFileType.PACKAGE) {
            return "packages.html?id=" + getFileObjectId() + "&o=r";
        } else if (type == DistributionServerFileType.EBOOK) {
            return "eBooks.html?id=" + getFileObjectId() + "&o=r";
        } else if (type == DistributionServerFileType.MOBILE_DEVICE_APP) {
            return "mobileDeviceApps.html?id=" + getFileObjectId() + "&o=r";
        } else if (type == DistributionServerFileType.SCRIPT) {
            return "scripts.html?id=" + getFileObjectId() + "&o=r";
        }
        return "";
    }

    @Override
    public int compareTo(DistributionTechnologyInventoryFile o)
    {
        // Types are compared by enum declaration order, and within one type file names compare
        // case-sensitively, so "B.pkg" sorts before "a.pkg".
        if (getType() == o.getType()) {
            return getFilename().compareTo(o.getFilename());
        }
        return getType().compareTo(o.getType());
    }
}
