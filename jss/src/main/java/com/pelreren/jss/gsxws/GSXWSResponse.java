/*
 * Base response that keeps the raw reply XML and the trimmed text of its operationId element.
 */
package com.pelreren.jss.gsxws;

public class GSXWSResponse
{
    protected String responseXML = "";
    protected String operationId = null;
    
    public GSXWSResponse()
    {}
    
    public GSXWSResponse( String responseXML )
    {
        this.responseXML = responseXML;
        // 13 is the length of "<operationId>"; the reply must contain both tags or substring
        // throws.
        this.operationId = responseXML.substring( responseXML.indexOf( "<operationId>" ) + 13, responseXML.indexOf( "</operationId>" ) ).trim();
    }
    
    public String getResponseXML()
    {
        return this.responseXML;
    }

    public String getOperationId()
    {
        return this.operationId;
    }
    
}
