/*
 * Builds the SOAP Authenticate envelope for any non-legacy auth type; unlike the legacy request,
 * it carries no password element.
 */
package com.pelreren.jss.gsxws;

import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;

import org.apache.commons.lang3.StringEscapeUtils;

public class StandardAuthenticateRequest extends AuthenticateRequest
{
    public StandardAuthenticateRequest( GSXConnection conn )
    {
        super( conn );
    }
    
    public String toXMLString()
    {
        // Only the user ID is XML-escaped; language code, time zone and service account number
        // come from the connection unchanged. Under certificate auth, GSXService.process presents
        // the keystore's client key on the TLS connection.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:glob=\"http://gsxws.apple.com/elements/global\">"
            + "<soapenv:Header/><soapenv:Body>"
            + "<glob:Authenticate>"
            + "<AuthenticateRequest>"
            + "<userId>" + StringEscapeUtils.escapeXml10( this.conn.getUserName() ) + "</userId>"
            + "<languageCode>" + this.conn.getLanguageCode() + "</languageCode>"
            + "<userTimeZone>" + this.conn.getTimeZone() + "</userTimeZone>"
            + "<serviceAccountNo>" + this.conn.getServiceAccountNo() + "</serviceAccountNo>"
            + "</AuthenticateRequest>"
            + "</glob:Authenticate>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>";
    }
}
