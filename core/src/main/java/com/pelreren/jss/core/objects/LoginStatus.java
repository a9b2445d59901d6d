/*
 * Enumerates login outcomes, each holding a display label that getStatus returns, for example
 * "Locked Account" for LOCKED_OUT.
 */
package com.pelreren.jss.core.objects;

public enum LoginStatus
{
    SUCCESSFUL( "Successful Login" ),
    FAILED( "Failed Login" ),
    LOCKED_OUT( "Locked Account" ),
    NOT_AUTHORIZED( "Unauthorized" );

    String status;

    private LoginStatus( String status )
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }
}
