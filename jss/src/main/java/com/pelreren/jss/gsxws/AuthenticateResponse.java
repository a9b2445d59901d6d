package com.pelreren.jss.gsxws;

/**
 * Reply of the authenticate operation: the session id that later requests carry.
 */
public class AuthenticateResponse extends GSXWSResponse
{
    private String sessionID;

    /**
     * Requires both operationId and userSessionId elements, or substring throws. The value 15 is
     * the length of "<userSessionId>".
     */
    public AuthenticateResponse( String responseXML )
    {
        super( responseXML );
        // Only the first userSessionId element is read, and whitespace around the id is trimmed.
        sessionID = responseXML.substring( responseXML.indexOf( "<userSessionId>" ) + 15, responseXML.indexOf( "</userSessionId>" ) ).trim();
    }

    public String getSessionID()
    {
        return sessionID;
    }
}
