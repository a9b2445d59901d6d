/*
 * Logout reply that, besides the operation ID parsed by the base class, extracts the trimmed
 * logoutMessage text.
 */
package com.pelreren.jss.gsxws;

public class LogoutResponse extends GSXWSResponse
{
    private String logoutMessage;
    
    public LogoutResponse()
    {        
    }
    
    public LogoutResponse( String responseXML )
    {
        super( responseXML );
        // 15 is the length of "<logoutMessage>"; both tags must be present.
        logoutMessage = responseXML.substring( responseXML.indexOf( "<logoutMessage>" ) + 15, responseXML.indexOf( "</logoutMessage>" ) ).trim();
    }

    public String getLogoutMessage()
    {
        return logoutMessage;
    }

    public void setLogoutMessage( String logoutMessage )
    {
        this.logoutMessage = logoutMessage;
    }
}
