/*
 * Inventory report sent by a distribution server: host facts, memory and disk figures, a file list
 * and software updates. JAXB fills the fields directly, and callers read them through getters. The
 * two nested static classes wrap the repeated file and update elements. Primitive fields default
 * to 0 when an element is absent, while object fields stay null.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerInventoryRequest", propOrder = {
    "afpConns", "binaryVersion", "files", "freeRAM", "hostname", "lastSUSSync", "netbootDiskUsage",
    "numOfBranches", "osVersion", "packageDiskUsage", "percentDiskUsed", "platform",
    "primaryDiskSize", "processorArchitecture", "reportedIP", "shadowDiskUsage", "softwareUpdates",
    "susDiskUsage", "totalRAM", "uptimeReport"
})
public class DistributionServerInventoryRequest {

    // Counts and percentages are ints, and sizes and times are longs; no units are fixed anywhere
    // in this class.
    protected int afpConns;

    protected String binaryVersion;

    // Null when the files element is missing; only when it is present does getFiles().getFile()
    // yield the list.
    protected Files files;

    protected long freeRAM;

    protected String hostname;

    protected long lastSUSSync;

    protected long netbootDiskUsage;

    protected int numOfBranches;

    protected String osVersion;

    protected long packageDiskUsage;

    // Read as given, and nothing here checks that it lies between 0 and 100.
    protected int percentDiskUsed;

    protected String platform;

    protected long primaryDiskSize;

    protected String processorArchitecture;

    // Kept as text, and no address format is checked.
    protected String reportedIP;

    protected long shadowDiskUsage;

    protected SoftwareUpdates softwareUpdates;

    protected long susDiskUsage;

    protected long totalRAM;

    protected String uptimeReport;

    public int getAfpConns() {
        return afpConns;
    }

    public String getBinaryVersion() {
        return binaryVersion;
    }

    public Files getFiles() {
        return files;
    }

    public long getFreeRAM() {
        return freeRAM;
    }

    public String getHostname() {
        return hostname;
    }

    public long getLastSUSSync() {
        return lastSUSSync;
    }

    public long getNetbootDiskUsage() {
        return netbootDiskUsage;
    }

    public int getNumOfBranches() {
        return numOfBranches;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public long getPackageDiskUsage() {
        return packageDiskUsage;
    }

    public int getPercentDiskUsed() {
        return percentDiskUsed;
    }

    public String getPlatform() {
        return platform;
    }

    public long getPrimaryDiskSize() {
        return primaryDiskSize;
    }

    public String getProcessorArchitecture() {
        return processorArchitecture;
    }

    public String getReportedIP() {
        return reportedIP;
    }

    public long getShadowDiskUsage() {
        return shadowDiskUsage;
    }

    public SoftwareUpdates getSoftwareUpdates() {
        return softwareUpdates;
    }

    public long getSusDiskUsage() {
        return susDiskUsage;
    }

    public long getTotalRAM() {
        return totalRAM;
    }

    public String getUptimeReport() {
        return uptimeReport;
    }

    // Anonymous XML type, written inline inside the files element and holding repeated file
    // entries.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"file"})
    public static class Files {

        protected List<DistributionServerFile> file;

        // Lazily creates and returns the live list, which is empty when the files element had no
        // file children.
        public List<DistributionServerFile> getFile() {
            if (file == null) {
                file = new ArrayList<DistributionServerFile>();
            }
            return this.file;
        }
    }

    // Anonymous inline type for the softwareUpdates element, listing DistServerUpdate entries.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"update"})
    public static class SoftwareUpdates {

        protected List<DistServerUpdate> update;

        // Uses the same lazy pattern: the list is never null after the call, and additions go
        // straight into this object.
        public List<DistServerUpdate> getUpdate() {
            if (update == null) {
                update = new ArrayList<DistServerUpdate>();
            }
            return this.update;
        }
    }
}
