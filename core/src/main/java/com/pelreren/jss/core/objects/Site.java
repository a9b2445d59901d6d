package com.pelreren.jss.core.objects;

/**
 * A site, by ID and name.
 */
public class Site
{
    /**
     * -1 until set, the ID that stands for no site.
     */
    private int ID = -1;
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
