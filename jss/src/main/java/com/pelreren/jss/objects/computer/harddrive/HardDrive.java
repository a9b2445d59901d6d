package com.pelreren.jss.objects.computer.harddrive;

import java.util.ArrayList;
import java.util.List;

/**
 * A disk from a computer report, with its partitions. Numeric fields default to -1 and strings to
 * "" to mean not reported.
 */
public class HardDrive {

    private int id = -1;
    /**
     * Defaults to 0, not -1 like the other numeric fields, so an unset report id has no -1 marker.
     */
    private int reportId;

    /**
     * Each string setter stores its argument as given, so a null replaces the "" not-reported
     * default.
     */
    private String devEntry = "";

    private String model = "";

    private String revision = "";

    private String serialNumber = "";

    private long sizeMB = -1;

    private String smartStatus = "";

    private String type = "";

    /**
     * Final and created here, so it is never null and there is no setter to swap it; one list
     * serves the object's whole life.
     */
    private final List<HardDrivePartition> partitions = new ArrayList<HardDrivePartition>();

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getReportId() {
        return reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public String getDevEntry() {
        return devEntry;
    }

    public void setDevEntry(String devEntry) {
        this.devEntry = devEntry;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getSizeMB() {
        return sizeMB;
    }

    public void setSizeMB(long sizeMB) {
        this.sizeMB = sizeMB;
    }

    public String getSmartStatus() {
        return smartStatus;
    }

    public void setSmartStatus(String smartStatus) {
        this.smartStatus = smartStatus;
    }

    /**
     * @return What the agent reports as the disk's type, e.g. "NO" for an internal, non-removable
     * disk.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The live list, so callers add partitions to it directly.
     */
    public List<HardDrivePartition> getPartitions() {
        return partitions;
    }
}
