/*
 * Builds a SOAP WarrantyStatus request for one serial number within a session and parses the reply
 * into a WarrantyResponse. The constructor fixes the ship-to value when the request is created. It
 * reads that value from the application's configured connection through the Spring bean helper,
 * not from the session's connection. toXMLString then places the session ID, the escaped serial
 * number and the ship-to value in the unit detail.
 */
package com.pelreren.jss.gsxws;

import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnectionHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.Pair;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class WarrantyRequest extends GSXWSRequest<WarrantyResponse>
{
    private String serialNumber = "";
    private String unitReceivedDate = "";
    private String shipTo = "";
    private Pair<String, String>[] partNumbers = null;

    public WarrantyRequest( GSXSession session, String serialNumber )
    {
        // super(session) fills the connection and session ID before the serial number and ship-to
        // value are set.
        super( session );
        this.serialNumber = serialNumber;

        GSXConnectionHelper gsxConnectionHelper = SpringBridge.beans().getGSXConnectionHelper();
        GSXConnection gsxConnection = gsxConnectionHelper.getGSXConnection();

        // ShipTo set to service account number if no ship-to number
        // provided
        shipTo = StringUtils.isNotEmpty( gsxConnection.getShipToNo() ) ? gsxConnection.getShipToNo() : gsxConnection.getServiceAccountNo();
    }

    public String getSerialNumber()
    {
        return this.serialNumber;
    }

    public void setSerialNumber( String serialNumber )
    {
        this.serialNumber = serialNumber;
    }

    public String getUnitReceivedDate()
    {
        return this.unitReceivedDate;
    }

    public void setUnitReceivedDate( String unitReceivedDate )
    {
        this.unitReceivedDate = unitReceivedDate;
    }

    public Pair<String, String>[] getPartNumbers()
    {
        return this.partNumbers;
    }

    public void setPartNumbers( Pair<String, String>[] partNumbers )
    {
        this.partNumbers = partNumbers;
    }

    public String toXMLString()
    {
        StringBuilder wrreq = new StringBuilder();
        wrreq.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>" );
        wrreq.append( "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:glob=\"http://gsxws.apple.com/elements/global\">" );
        wrreq.append( "<soapenv:Header/>" );
        wrreq.append( "<soapenv:Body>" );
        wrreq.append( "<glob:WarrantyStatus>" );
        wrreq.append( "<WarrantyStatusRequest>" );
        // The session ID comes from the GSXSession given at construction.
        wrreq.append( "<userSession><userSessionId>" ).append( this.sessionId ).append( "</userSessionId></userSession>" );
        wrreq.append( "<unitDetail>" );
        // Escaping keeps characters such as & or < in the serial number from breaking the XML.
        wrreq.append( "<serialNumber>" ).append( StringEscapeUtils.escapeXml10( this.serialNumber ) ).append( "</serialNumber>" );
        wrreq.append( "<shipTo>" ).append( shipTo ).append( "</shipTo>" );
        wrreq.append( "<unitReceivedDate/>" );
        wrreq.append( "<partNumbers/>" );
        wrreq.append( "</unitDetail>" );
        wrreq.append( "</WarrantyStatusRequest>" );
        wrreq.append( "</glob:WarrantyStatus>" );
        wrreq.append( "</soapenv:Body>" );
        wrreq.append( "</soapenv:Envelope>" );
        return wrreq.toString();
    }

    /**
     * GSXService.process calls this only for a 200 reply.
     */
    public WarrantyResponse processResponse( String rspXML )
    {
        return new WarrantyResponse( rspXML );
    }
}
