package com.pelreren.jss.gsxws;

/**
 * One part of a unit as a warranty lookup lists it: its number, its description and whether the
 * warranty covers it.
 */
public class PartDetail
{
    private String partNumber;
    private String partDescription;
    private String partCovered;

    /**
     * Fields are set only here and there are no setters, so an instance does not change after
     * creation.
     */
    public PartDetail( String partNumber, String partDescription, String partCovered )
    {
        this.partNumber = partNumber;
        this.partDescription = partDescription;
        this.partCovered = partCovered;
    }

    public String getPartNumber()
    {
        return partNumber;
    }

    public String getPartDescription()
    {
        return partDescription;
    }

    public String getPartCovered()
    {
        return partCovered;
    }
}
