/*
 * Maps one row of ibeacons to the values that identify a beacon region: a name, a UUID string and
 * two integers. The string setters pass through checkStringForUnicodeCompliance, and the two
 * numbers are stored as given.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An iBeacon region, row of the table ibeacons.
 */
@Entity
@Table(name = "ibeacons")
public class IBeaconEntity extends AbstractEntity
{
    private static final long serialVersionUID = -4140757102860545338L;

    /**
     * Assigned by the database's identity column when the row is first inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ibeacon_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    /**
     * Kept as text; beyond the compliance check in the setter, its format is not checked here.
     */
    @Column(name = "uuid")
    private String uuid;

    /**
     * A primitive int, so an entity whose value was never set holds 0 rather than null and saves
     * 0; no range is checked here.
     */
    @Column(name = "major_value")
    private int majorValue;

    @Column(name = "minor_value")
    private int minorValue;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = checkStringForUnicodeCompliance(name);
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = checkStringForUnicodeCompliance(uuid);
    }

    public int getMajorValue()
    {
        return majorValue;
    }

    public void setMajorValue(int majorValue)
    {
        this.majorValue = majorValue;
    }

    public int getMinorValue()
    {
        return minorValue;
    }

    public void setMinorValue(int minorValue)
    {
        this.minorValue = minorValue;
    }

    @Override
    public String toString()
    {
        return "IBeaconEntity[" + "id=" + id + ", " + "name=" + name + ", " + "uuid=" + uuid + ", " + "majorValue=" + majorValue + ", " + "minorValue=" + minorValue + "]";
    }
}
