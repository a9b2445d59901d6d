/*
 * Lists policy run frequencies, each paired with a display string; forValue maps a string back to
 * its constant by exact, case-sensitive match.
 */
package com.pelreren.jss.core.objects;

/**
 * This enum describes the policy execution frequency types available.
 */
public enum PolicyExecutionFrequency
{
    ONCE_PER_COMPUTER( "Once per computer" ),
    ONCE_PER_USER_PER_COMPUTER( "Once per user per computer" ),
    ONCE_PER_USER( "Once per user" ),
    ONCE_PER_DAY( "Once every day" ),
    ONCE_PER_WEEK( "Once every week" ),
    ONCE_PER_MONTH( "Once every month" ),
    ONGOING( "Ongoing" );

    private final String value;

    private PolicyExecutionFrequency( String value )
    {
        this.value = value;
    }
    
    public String getValue()
    {
        return this.value;
    }

    public static PolicyExecutionFrequency forValue( String value )
    {
        for ( PolicyExecutionFrequency frequency : values() )
        {
            if ( frequency.value.equals( value ) )
            {
                return frequency;
            }
        }
        // Fallback for unmatched input such as null or "once every week", so forValue never
        // returns null.
        return ONCE_PER_COMPUTER;
    }
}
