/*
 * Maps command strings to enum constants; getCommandForValue returns the constant whose value
 * matches exactly, and A02 for any other string, including null.
 */
package com.pelreren.jss.core.objects;

/**
 * Healthchecker commands
 */
public enum HclCommand
{
    A02("A02"),
    A03("A03");

    private String value;

    private HclCommand( String commandValue )
    {
        this.value = commandValue;
    }

    public static HclCommand getCommandForValue( String commandValue )
    {
        for ( HclCommand command : HclCommand.values() )
        {
            if ( command.getValue().equals( commandValue ) )
            {
                return command;
            }
        }
        // Fallback when nothing matches, so "a03", which differs only in case, yields A02.
        return HclCommand.A02;
    }

    public String getValue()
    {
        return value;
    }
}
