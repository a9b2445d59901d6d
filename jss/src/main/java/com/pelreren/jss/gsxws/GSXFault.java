/*
 * Error raised when a GSX call returns a non-200 status, built from the raw response body. The
 * constructor pulls the fault code and fault string out of that body by plain text search, and
 * getMessage joins them as "code: string".
 */
package com.pelreren.jss.gsxws;

public class GSXFault extends GSXException
{
    
    protected final String responseXML;
    protected String faultCode;
    protected String faultString;

    /**
     * Returns the trimmed text between the first open tag and the first close tag, so "<faultcode>
     * x </faultcode>" gives "x". If the open tag is absent it returns defaultValue; the close tag
     * must be present.
     */
    public static String getTagValue( String s, String tag, String defaultValue )
    {
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        int i = s.indexOf( open );
        if ( i >= 0 )
            return s.substring( i + open.length(), s.indexOf( close ) ).trim();
        else
            return defaultValue;
    }
    
    public GSXFault( String responseXML )
    {
        this.responseXML = responseXML;
        // A body with no faultcode becomes the code itself when it starts with "Error:"; otherwise
        // the code is "Unknown fault".
        this.faultCode = getTagValue( responseXML, "faultcode", responseXML.startsWith("Error:") ? responseXML : "Unknown fault" );
        this.faultString = getTagValue( responseXML, "faultstring", null );
    }
    
    public String getResponseXML()
    {
        return this.responseXML;
    }
    
    public String getFaultString()
    {
        return this.faultString;
    }
    
    public String getFaultCode()
    {
        return this.faultCode;
    }
    
    public String getMessage()
    {
        String msg = this.faultCode;
        if ( this.faultString != null )
        {
            msg += ": " + this.faultString;
        }
        return msg;
    }
    
    public boolean isInvalidSerial()
    {
          return this.faultString != null && this.faultString.toLowerCase().contains("serial");
    }
    
    
}
