/*
 * Checked root exception for GSX calls, built with no detail, from a message, or wrapping a cause.
 */
package com.pelreren.jss.gsxws;

public class GSXException extends Exception
{
    public GSXException()
    {
    }
    
    public GSXException( String msg )
    {
        super( msg );
    }
    
    public GSXException( Throwable cause )
    {
        super( cause );
    }
}
