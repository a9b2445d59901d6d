/*
 * Maps one row of the departments table to an id and a name, and the name passes through
 * checkStringForUnicodeCompliance on the way in.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A department, row of the table departments.
 */
@Entity
@Table(name = "departments")
public class DepartmentEntity extends AbstractEntity
{
    private static final long serialVersionUID = 8114383718946286133L;

    /**
     * Assigned by the database's identity column on insert, so it stays null on a department not
     * yet saved; there is only the default constructor, so callers fill the name through setName.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "department_id")
    private Integer id;

    @Column(name = "department_name")
    private String name;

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

    @Override
    public String toString()
    {
        return "DepartmentEntity[" + "id=" + id + ", " + "name=" + name + "]";
    }
}
