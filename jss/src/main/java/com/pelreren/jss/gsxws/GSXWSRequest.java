/*
 * Base for every GSX SOAP request. It holds the connection and session ID, and declares
 * toXMLString for the outgoing body and processResponse to turn a 200 reply into the matching
 * response type T. GSXService.process calls these two in that order.
 */
package com.pelreren.jss.gsxws;

import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;

public abstract class GSXWSRequest<T extends GSXWSResponse>
{
    
    protected GSXConnection conn = null;
    protected String sessionId = null;
    
    public GSXWSRequest( GSXConnection conn, String sessionId )
    {
        this.conn = conn;
        this.sessionId = sessionId;
    }
    
    public GSXWSRequest( GSXSession session )
    {
        this( session.getConnection(), session.getSessionId() );
    }
    
    public GSXConnection getConnection()
    {
        return this.conn;
    }
    
    public String getSessionId()
    {
        return this.sessionId;
    }
    
    public abstract String toXMLString();
    public abstract T processResponse( String rspXML );
    
}
