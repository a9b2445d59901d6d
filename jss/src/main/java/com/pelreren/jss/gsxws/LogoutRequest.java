/*
 * Builds the SOAP Logout envelope for an existing session and parses the reply into a
 * LogoutResponse.
 */
package com.pelreren.jss.gsxws;

public class LogoutRequest extends GSXWSRequest<LogoutResponse>
{
    public LogoutRequest( GSXSession session )
    {
        super( session );
    }
    
    public String toXMLString()
    {
        // The session ID taken from the GSXSession is the only value placed in the body.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:glob=\"http://gsxws.apple.com/elements/global\">"
            + "<soapenv:Header/>"
            + "<soapenv:Body>"
            + "<glob:Logout>"
            + "<LogoutRequest>"
            + "<userSession><userSessionId>" + this.getSessionId() + "</userSessionId></userSession>"
            + "</LogoutRequest>"
            + "</glob:Logout>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>";
    }
    
    /**
     * GSXService.process calls this only after a 200 status.
     */
    public LogoutResponse processResponse( String rspXML )
    {
        return new LogoutResponse( rspXML );
    }
}
