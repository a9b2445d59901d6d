/*
 * Maps one row of hard_drives to a JPA entity describing one disk in a report: disk name, model,
 * version, serial, type, size in megabytes and a SMART status string. reportId starts at -1 until
 * it is set. String fields start as empty strings, and their setters pass input through the
 * inherited compliance check. The database generates the id, which equals and hashCode leave out
 * but toString prints.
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
@Table(name = "hard_drives")
public class HardDriveEntity extends AbstractEntity
{
    
    private static final long serialVersionUID = -5598193555709783003L;
    
    /**
     * With IDENTITY the database assigns the key on insert, so id is null on a new, unsaved
     * instance.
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
    
    @Column(name = "model")
    private String model = "";
    
    @Column(name = "version")
    private String version = "";

    @Column(name = "serial")
    private String serial = "";
    
    @Column(name = "type")
    private String type = "";
    
    /**
     * Because this is a long, sizes above the int limit of 2,147,483,647 MB still fit.
     */
    @Column(name = "size_mb")
    private long sizeMb = 0;
    
    @Column(name = "smart_status")
    private String smartStatus = "";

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
        this.disk = checkStringForUnicodeCompliance(disk);
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = checkStringForUnicodeCompliance(model);
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = checkStringForUnicodeCompliance(version);
    }

    public String getSerial()
    {
        return serial;
    }

    public void setSerial(String serial)
    {
        this.serial = checkStringForUnicodeCompliance(serial);
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = checkStringForUnicodeCompliance(type);
    }

    public long getSizeMb()
    {
        return sizeMb;
    }

    public void setSizeMb(long sizeMb)
    {
        this.sizeMb = sizeMb;
    }

    public String getSmartStatus()
    {
        return smartStatus;
    }

    public void setSmartStatus(String smartStatus)
    {
        this.smartStatus = checkStringForUnicodeCompliance(smartStatus);
    }

    @Override
    public String toString()
    {
        // Values are appended without field names, so the output lists them in declaration order
        // only; id comes first and prints as null before insert.
        return new ToStringBuilder(this).append(id).append(reportId).append(disk)
                .append(model).append(version).append(serial).append(type).append(sizeMb)
                .append(smartStatus).toString();
    }

    @Override
    public int hashCode()
    {
        // Leaving out id keeps a hash taken before insert the same after the database assigns the
        // key. The hash still changes whenever a descriptive field changes.
        return new HashCodeBuilder().append(reportId).append(disk).append(model)
                .append(version).append(serial).append(type).append(sizeMb)
                .append(smartStatus).toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        // The getClass comparison rejects subclasses as well as unrelated types.
        if (o == null || getClass() != o.getClass()) { return false; }

        HardDriveEntity rhs = (HardDriveEntity) o;
        // The same eight fields as hashCode are compared, so the equals and hashCode contract
        // holds without id.
        return new EqualsBuilder().append(this.reportId, rhs.reportId).append(this.disk, rhs.disk)
                .append(this.model, rhs.model).append(this.version, rhs.version)
                .append(this.serial, rhs.serial).append(this.type, rhs.type).append(this.sizeMb, rhs.sizeMb)
                .append(this.smartStatus, rhs.smartStatus).isEquals();
    }
}
