/*
 * Maps one row of the buildings table to an object whose identity comes from the database and
 * whose text fields are a name and the parts of a postal address. Every string setter passes its
 * value through checkStringForUnicodeCompliance before storing it, and both constructors that take
 * a name go through setName, so the check applies there too. The id is the only field set without
 * the check.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A building, row of the table buildings.
 */
@Entity
@Table(name = "buildings")
public class BuildingEntity extends AbstractEntity
{
    private static final long serialVersionUID = -2968240932839458781L;

    /**
     * Null on a new building; with IDENTITY generation the database assigns it when the row is
     * inserted, so the row must be written before the id can be read.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "building_id")
    private Integer id;

    @Column(name = "building_name")
    private String name;

    /**
     * The two street lines are separate columns, and no column here is marked as required, so
     * either line may stay null.
     */
    @Column(name = "street_address_1")
    private String streetAddress1;

    @Column(name = "street_address_2")
    private String streetAddress2;

    @Column(name = "city")
    private String city;

    @Column(name = "state_province")
    private String stateProvince;

    @Column(name = "zip_postal_code")
    private String zipPostalCode;

    @Column(name = "country")
    private String country;

    /**
     * No-argument constructor that JPA needs to build instances when reading rows; every field
     * starts null.
     */
    public BuildingEntity()
    {
    }

    /**
     * A building not yet stored; the id is assigned when it is saved.
     */
    public BuildingEntity(String name)
    {
        setName(name);
    }

    /**
     * Takes the id of a building that already has a row, so the object names that row; the id is
     * assigned directly, while the name still goes through the compliance check in setName.
     */
    public BuildingEntity(String name, Integer id)
    {
        setName(name);
        this.id = id;
    }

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

    public String getStreetAddress1()
    {
        return streetAddress1;
    }

    public void setStreetAddress1(String streetAddress1)
    {
        this.streetAddress1 = checkStringForUnicodeCompliance(streetAddress1);
    }

    public String getStreetAddress2()
    {
        return streetAddress2;
    }

    public void setStreetAddress2(String streetAddress2)
    {
        this.streetAddress2 = checkStringForUnicodeCompliance(streetAddress2);
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = checkStringForUnicodeCompliance(city);
    }

    public String getStateProvince()
    {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince)
    {
        this.stateProvince = checkStringForUnicodeCompliance(stateProvince);
    }

    public String getZipPostalCode()
    {
        return zipPostalCode;
    }

    public void setZipPostalCode(String zipPostalCode)
    {
        this.zipPostalCode = checkStringForUnicodeCompliance(zipPostalCode);
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = checkStringForUnicodeCompliance(country);
    }

    @Override
    public String toString()
    {
        // Prints every column, and a field never set prints as null.
        return "BuildingEntity[" + "id=" + id + ", " + "name=" + name + ", " + "streetAddress1=" + streetAddress1 + ", " + "streetAddress2=" + streetAddress2 + ", " + "city=" + city + ", " + "stateProvince=" + stateProvince + ", " + "zipPostalCode=" + zipPostalCode + ", " + "country=" + country + "]";
    }
}
