/*
 * Plain mutable pair of a department's ID and name; the ID stays 0 until setID is called.
 */
package com.pelreren.jss.core.objects;

/**
 * A department, by ID and name.
 */
public class Department
{
    private int ID;
    private String name;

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
}
