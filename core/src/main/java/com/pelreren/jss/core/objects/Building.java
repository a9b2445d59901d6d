/*
 * Plain mutable record of a building's ID, name and postal address, with a getter and setter for
 * each field and no checks or formatting of its own.
 */
package com.pelreren.jss.core.objects;

/**
 * A building with its postal address.
 */
public class Building
{
    /**
     * Stays 0 until setID is called.
     */
    private int ID;
    private String name;
    private String streetAddress1;
    /**
     * Second address line; null when never set, as every String field here is.
     */
    private String streetAddress2;
    private String city;
    private String stateProvince;
    /**
     * Held as text, so postal codes with leading zeros or letters keep their exact form.
     */
    private String zipPostalCode;
    /**
     * Free text; nothing here checks it against a list of countries.
     */
    private String country;

    public int getID()
    {
        return ID;
    }

    public void setID( int ID )
    {
        this.ID = ID;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getStreetAddress1()
    {
        return streetAddress1;
    }

    public void setStreetAddress1( String streetAddress1 )
    {
        this.streetAddress1 = streetAddress1;
    }

    public String getStreetAddress2()
    {
        return streetAddress2;
    }

    public void setStreetAddress2( String streetAddress2 )
    {
        this.streetAddress2 = streetAddress2;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity( String city )
    {
        this.city = city;
    }

    public String getStateProvince()
    {
        return stateProvince;
    }

    public void setStateProvince( String stateProvince )
    {
        this.stateProvince = stateProvince;
    }

    public String getZipPostalCode()
    {
        return zipPostalCode;
    }

    public void setZipPostalCode( String zipPostalCode )
    {
        this.zipPostalCode = zipPostalCode;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry( String country )
    {
        this.country = country;
    }
}
