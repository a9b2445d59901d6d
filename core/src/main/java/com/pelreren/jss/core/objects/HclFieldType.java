package com.pelreren.jss.core.objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the at time CMDB field sent back from the remote HCL service and how to reconcile that field on a device pull
 */
public enum HclFieldType
{
    Location( "Location", 1 ),
    ExtensionAttribute( "ExtAttr", 2 );

    private String label;
    private int number;

    /**
     * number is the key for getForValue. If two constants shared a number, the first declared
     * would always win.
     */
    HclFieldType( String label, int number )
    {
        this.label = label;
        this.number = number;
    }

    public String getString()
    {
        return label;
    }

    public int getValue()
    {
        return number;
    }

    /**
     * Retrieves the HCLFieldType based on the integer value.
     * @param number Integer representing the type of field (Location or Extension Attribute)
     * @return HCLFieldType found or null if nothing found
     */
    public static HclFieldType getForValue( int number )
    {
        for ( HclFieldType value : HclFieldType.values() )
        {
            if ( value.getValue() == number )
            {
                return value;
            }
        }
        return null;
    }

    /**
     * Retrieves the HCLFieldType based on the String value.
     * @param label String representing the type of field (Location or Extension Attribute)
     * @return HCLFieldType found or null if nothing found
     */
    public static HclFieldType getForString(String label)
    {
        for ( HclFieldType value : HclFieldType.values() )
        {
            // StringUtils.equals is null-safe, so a null label matches nothing and yields null.
            // Matching is case-sensitive, so "extattr" is not found.
            if ( StringUtils.equals( value.getString(), label ) )
            {
                return value;
            }
        }
        return null;
    }
}
