/*
 * Builds the SOAP Authenticate envelope that sends the user ID together with the password;
 * GSXService uses it only for the legacy auth type.
 */
package com.pelreren.jss.gsxws;

import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;

import org.apache.commons.lang3.StringEscapeUtils;

public class LegacyAuthenticateRequest extends AuthenticateRequest
{
    public LegacyAuthenticateRequest( GSXConnection conn )
    {
        super( conn );
    }
    
    public String toXMLString()
    {
        GSXConnection conn = this.getConnection();
        // User name and password are XML-escaped, so "a&b" is sent as "a&amp;b", while language
        // code, time zone and service account number are inserted unchanged. GSXService masks the
        // password element before logging the request.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:glob=\"http://gsxws.apple.com/elements/global\"><soapenv:Header/><soapenv:Body><glob:Authenticate><AuthenticateRequest><userId>" + StringEscapeUtils.escapeXml10( conn.getUserName() ) + "</userId>"
            + "<password>" + StringEscapeUtils.escapeXml10( conn.getPassword() ) + "</password>"
            + "<languageCode>" + conn.getLanguageCode() + "</languageCode>"
            + "<userTimeZone>" + conn.getTimeZone() + "</userTimeZone>"
            + "<serviceAccountNo>" + conn.getServiceAccountNo() + "</serviceAccountNo>"
            + "</AuthenticateRequest>"
            + "</glob:Authenticate></soapenv:Body></soapenv:Envelope>";
    }
}
