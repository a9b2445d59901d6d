/*
 * Pairs a connection with the session ID returned by authentication; GSXWSRequest's session
 * constructor reads both for follow-up calls.
 */
package com.pelreren.jss.gsxws;

import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;

public class GSXSession
{
    private GSXConnection connection;
    private String sessionId;
    
    public GSXSession( GSXConnection connection, String sessionId )
    {
        this.connection = connection;
        this.sessionId = sessionId;
    }
    
    public GSXConnection getConnection()
    {
        return this.connection;
    }
    
    public String getSessionId()
    {
        return this.sessionId;
    }
    
}
