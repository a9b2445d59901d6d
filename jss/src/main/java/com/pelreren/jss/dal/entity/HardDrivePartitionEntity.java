/*
 * Maps one row of hard_drive_partitions to a JPA entity describing one partition in a report:
 * disk, name, type, size, usage, three filevault fields, four UUID strings and an lvm-managed
 * flag. It shares the report_id and disk columns with hard_drives, but no JPA relationship between
 * the two entities is mapped here. String fields default to empty and go through the inherited
 * compliance check when set, while numeric and boolean fields are stored as given. Equality and
 * hash code use every field except the generated id.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@Entity
@Table(name = "hard_drive_partitions")
public class HardDrivePartitionEntity extends AbstractEntity
{
    private static final long serialVersionUID = -3173645174560608156L;
    
    /**
     * With IDENTITY the database assigns the key on insert, so id is null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;
    
    /**
     * The value stays -1 until setReportId is called.
     */
    @Column(name = "report_id")
    private int reportId = -1;
    
    @Column(name = "disk")
    private String disk = "";
    
    @Column(name = "partition_name")
    private String partitionName = "";
    
    @Column(name = "partition_type")
    private String partitionType = "";
    
    /**
     * Unlike the string fields, the numeric fields have no initializer, so they start at 0, and
     * lvmManaged starts at false.
     */
    @Column(name = "size_mb")
    private long sizeMb;
    
    @Column(name = "used")
    private int used;
    
    @Column(name = "filevault_status")
    private String filevaultStatus = "";
    
    @Column(name = "filevault_percent")
    private int filevaultPercent;
    
    @Column(name = "filevault_2_state")
    private int filevault2State;

    @Column(name = "lvg_UUID")
    private String lvgUUID = "";
    
    @Column(name = "lv_UUID")
    private String lvUUID = "";
    
    @Column(name = "pv_UUID")
    private String pvUUID = "";
    
    @Column(name = "lvf_UUID")
    private String lvfUUID = "";
    
    @Column(name = "lvm_managed")
    private boolean lvmManaged;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public int getReportId()
    {
        return reportId;
    }

    public void setReportId(int reportId)
    {
        this.reportId = reportId;
    }

    public String getDisk()
    {
        return disk;
    }

    public void setDisk(String disk)
    {
        // The value comes from the inherited check, so it may differ from the argument; the disk
        // string is what ties a partition to a hard_drives row with the same report id.
        this.disk = checkStringForUnicodeCompliance(disk);
    }

    public String getPartitionName()
    {
        return partitionName;
    }

    public void setPartitionName(String partitionName)
    {
        this.partitionName = checkStringForUnicodeCompliance(partitionName);
    }

    public String getPartitionType()
    {
        return partitionType;
    }

    public void setPartitionType(String partitionType)
    {
        this.partitionType = checkStringForUnicodeCompliance(partitionType);
    }

    public long getSizeMb()
    {
        return sizeMb;
    }

    public void setSizeMb(long sizeMb)
    {
        this.sizeMb = sizeMb;
    }

    public int getUsed()
    {
        return used;
    }

    public void setUsed(int used)
    {
        this.used = used;
    }

    public String getFileVaultStatus()
    {
        return filevaultStatus;
    }

    public void setFileVaultStatus(String filevaultStatus)
    {
        this.filevaultStatus = checkStringForUnicodeCompliance(filevaultStatus);
    }

    public int getFileVaultPercent()
    {
        return filevaultPercent;
    }

    /**
     * There is no range check, so any int, including negatives or values above 100, is stored as
     * given.
     */
    public void setFileVaultPercent(int filevaultPercent)
    {
        this.filevaultPercent = filevaultPercent;
    }

    public int getFileVault2State()
    {
        return filevault2State;
    }

    public void setFileVault2State(int filevault2State)
    {
        // This is stored as a raw int; nothing in this class gives meaning to particular values.
        this.filevault2State = filevault2State;
    }

    public String getLvgUUID()
    {
        return lvgUUID;
    }

    public void setLvgUUID(String lvgUUID)
    {
        this.lvgUUID = checkStringForUnicodeCompliance(lvgUUID);
    }

    public String getLvUUID()
    {
        return lvUUID;
    }

    public void setLvUUID(String lvUUID)
    {
        this.lvUUID = checkStringForUnicodeCompliance(lvUUID);
    }

    public String getPvUUID()
    {
        return pvUUID;
    }

    public void setPvUUID(String pvUUID)
    {
        this.pvUUID = checkStringForUnicodeCompliance(pvUUID);
    }

    public String getLvfUUID()
    {
        return lvfUUID;
    }

    public void setLvfUUID(String lvfUUID)
    {
        this.lvfUUID = checkStringForUnicodeCompliance(lvfUUID);
    }

    public boolean getLvmManaged()
    {
        return lvmManaged;
    }

    public void setLvmManaged(boolean lvmManaged)
    {
        this.lvmManaged = lvmManaged;
    }

    @Override
    public String toString()
    {
        // All fifteen fields, id included, are printed without names, in declaration order.
        return new ToStringBuilder(this).append(id).append(reportId).append(disk)
                .append(partitionName).append(partitionType).append(sizeMb).append(used)
                .append(filevaultStatus).append(filevaultPercent).append(filevault2State)
                .append(lvgUUID).append(lvUUID).append(pvUUID).append(lvfUUID)
                .append(lvmManaged).toString();
    }

    @Override
    public int hashCode()
    {
        // Fourteen fields are hashed, leaving out id, so the hash does not change when the
        // database assigns the key on insert.
        return new HashCodeBuilder().append(reportId).append(disk).append(partitionName)
                .append(partitionType).append(sizeMb).append(used).append(filevaultStatus)
                .append(filevaultPercent).append(filevault2State).append(lvgUUID).append(lvUUID)
                .append(pvUUID).append(lvfUUID).append(lvmManaged).toHashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        // The getClass comparison rejects subclasses as well as unrelated types.
        if (obj == null || getClass() != obj.getClass()) { return false; }

        HardDrivePartitionEntity rhs = (HardDrivePartitionEntity) obj;
        // The same fourteen fields as hashCode are compared. Numbers and the flag compare by
        // value, strings with equals, and two nulls count as equal.
        return new EqualsBuilder().append(this.reportId, rhs.reportId).append(this.disk, rhs.disk)
                .append(this.partitionName, rhs.partitionName)
                .append(this.partitionType, rhs.partitionType).append(this.sizeMb, rhs.sizeMb)
                .append(this.used, rhs.used).append(this.filevaultStatus, rhs.filevaultStatus)
                .append(this.filevaultPercent, rhs.filevaultPercent)
                .append(this.filevault2State, rhs.filevault2State).append(this.lvgUUID, rhs.lvgUUID)
                .append(this.lvUUID, rhs.lvUUID).append(this.pvUUID, rhs.pvUUID)
                .append(this.lvfUUID, rhs.lvfUUID).append(this.lvmManaged, rhs.lvmManaged)
                .isEquals();
    }
}
