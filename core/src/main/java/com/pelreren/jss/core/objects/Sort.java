package com.pelreren.jss.core.objects;

/**
 * One sort key of a paged read: the field, ascending unless desc.
 */
public class Sort
{
    private String field;
    /**
     * No setters exist, so a Sort stays as constructed; false means ascending.
     */
    private boolean desc;

    public Sort( String field, boolean desc )
    {
        this.field = field;
        this.desc = desc;
    }

    public String getField()
    {
        return field;
    }

    public boolean isDesc()
    {
        return desc;
    }
}
