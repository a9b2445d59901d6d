/*
 * Unchecked wrapper that lets a command's execute pass on any caught exception as its cause.
 */
package com.pelreren.jss.objects.system.sso.command;

public class CommandExcecutionException extends RuntimeException
{
    public CommandExcecutionException(Exception e)
    {
        super(e);
    }
}
