/*
 * Holds one partition of a disk within a report: size, usage percentage, parent device entry,
 * partition type, FileVault 2 state and progress, and logical volume identifiers. Unset values
 * default to -1 for numbers, the empty string for text and UNKNOWN for the FileVault 2 state. Two
 * transformers copy it to and from the persistence entity, and a few derived getters format it for
 * display.
 */
package com.pelreren.jss.objects.computer.harddrive;

import com.pelreren.communication.beans.PartitionType;
import com.pelreren.jss.objects.computer.Computer;

public class HardDrivePartition {

    private int id;
    private int reportId;

    private String name = "";

    /**
     * -1 means the size is unknown.
     */
    private long sizeMB = -1;

    /**
     * -1 means unknown. Both getPercentFull and getPercentUsed read this field.
     */
    private int percentFull = -1;

    /**
     * Matches the disk field of the entity and links the partition to its drive.
     */
    private String parentDevEntry = "";

    private String fileVault2Status = "";

    /**
     * -1 until set, and printed as-is in the status display.
     */
    private int fileVault2Percent = -1;

    private String partitionType = "";

    /**
     * Persisted as an integer, written through getValue and read back through fromInteger.
     */
    private Computer.FileVault2State fileVault2State = Computer.FileVault2State.UNKNOWN;

    private String lvgUUID = "";

    private String lvUUID = "";

    private String pvUUID = "";

    private String lvfUUID = "";

    private boolean lvmManaged = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReportId() {
        return reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public int getPercentFull() {
        return percentFull;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSizeMB() {
        return sizeMB;
    }

    public void setSizeMB(long sizeMB) {
        this.sizeMB = sizeMB;
    }

    /**
     * Returns the same field as getPercentFull. The entity transformer writes this value to the
     * used column.
     */
    public int getPercentUsed() {
        return percentFull;
    }

    /**
     * Appends a percent sign, so 42 gives "42%" and the unset default gives "-1%".
     */
    public String getPercentUsedWithSymbol() {
        return percentFull + "%";
    }

    public void setPercentFull(int percentFull) {
        this.percentFull = percentFull;
    }

    public String getParentDevEntry() {
        return parentDevEntry;
    }

    public void setParentDevEntry(String parentDevEntry) {
        this.parentDevEntry = parentDevEntry;
    }

    public String getFileVault2Status() {
        return fileVault2Status;
    }

    public void setFileVault2Status(String fileVault2Status) {
        this.fileVault2Status = fileVault2Status;
    }

    /**
     * In-progress states add the percentage: ENCRYPTING at 37 gives the state's display name
     * followed by " - 37%". Every other state shows the display name alone.
     */
    public String getFileVault2StatusDisplay() {
        switch (getFileVault2State()) {
            case DECRYPTING:
            case ENCRYPTING:
            case OPTIMIZING:
                return getFileVault2State().getDisplayName() + " - " + getFileVault2Percent() + "%";
            case INELIGIBLE:
                return getFileVault2State().getDisplayName();
            default:
                return getFileVault2State().getDisplayName();
        }
    }

    public int getFileVault2Percent() {
        return fileVault2Percent;
    }

    public void setFileVault2Percent(int fileVault2Percent) {
        this.fileVault2Percent = fileVault2Percent;
    }

    public String getPartitionType() {
        return partitionType;
    }

    /**
     * The constant's value is the receiver of equals, so a null partition type yields false
     * instead of throwing.
     */
    public boolean isBootPartition() {
        return PartitionType.BOOT.value().equals(getPartitionType());
    }

    public void setPartitionType(String partitionType) {
        this.partitionType = partitionType;
    }

    public Computer.FileVault2State getFileVault2State() {
        return fileVault2State;
    }

    public void setFileVault2State(Computer.FileVault2State fileVault2State) {
        this.fileVault2State = fileVault2State;
    }

    public String getLvgUUID() {
        return lvgUUID;
    }

    public void setLvgUUID(String lvgUUID) {
        this.lvgUUID = lvgUUID;
    }

    public String getLvUUID() {
        return lvUUID;
    }

    public void setLvUUID(String lvUUID) {
        this.lvUUID = lvUUID;
    }

    public String getPvUUID() {
        return pvUUID;
    }

    public void setPvUUID(String pvUUID) {
        this.pvUUID = pvUUID;
    }

    public String getLvfUUID() {
        return lvfUUID;
    }

    public void setLvfUUID(String lvfUUID) {
        this.lvfUUID = lvfUUID;
    }

    public boolean isLvmManaged() {
        return lvmManaged;
    }

    public void setLvmManaged(boolean lvmManaged) {
        this.lvmManaged = lvmManaged;
    }
}
