/*
 * Base for authenticate requests: it passes "authenticate" as the session ID and wraps each reply
 * in an AuthenticateResponse, leaving subclasses to build the XML.
 */
package com.pelreren.jss.gsxws;

import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;

public abstract class AuthenticateRequest extends GSXWSRequest<AuthenticateResponse>
{
    public AuthenticateRequest( GSXConnection conn )
    {
        super( conn, "authenticate"  );
    }
    
    public AuthenticateResponse processResponse( String rspXML )
    {
        return new AuthenticateResponse( rspXML );
    }
}
