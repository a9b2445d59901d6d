/*
 * Maps one row of locations to the ids of a building and a department. They are stored as plain
 * integer columns rather than as links to the building and department entities, so nothing here
 * loads or checks the rows they name.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The location (building and department among others) recorded for a device, row of the table locations.
 */
@Entity
@Table(name = "locations")
public class LocationEntity extends AbstractEntity
{
    private static final long serialVersionUID = -5519606735484662221L;

    /**
     * A Long here, unlike the Integer ids of the other entities; assigned by the database's
     * identity column on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "location_id")
    private Long id;

    /**
     * A primitive int, so a building id that was never set is saved as 0, and the same holds for
     * the department id.
     */
    @Column(name = "building_id")
    private int buildingId;

    @Column(name = "department_id")
    private int departmentId;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public int getBuildingId()
    {
        return buildingId;
    }

    public void setBuildingId(int buildingId)
    {
        this.buildingId = buildingId;
    }

    public int getDepartmentId()
    {
        return departmentId;
    }

    public void setDepartmentId(int departmentId)
    {
        this.departmentId = departmentId;
    }

    @Override
    public String toString()
    {
        return "LocationEntity[" + "id=" + id + ", " + "buildingId=" + buildingId + ", " + "departmentId=" + departmentId + "]";
    }
}
