/*
 * Signals client-certificate setup failures in GSXService, carrying either a message or the
 * underlying cause.
 */
package com.pelreren.jss.gsxws;

public class GSXCertificateException extends GSXException
{
    public GSXCertificateException( Throwable cause )
    {
        super( cause );
    }
    
    public GSXCertificateException( String fault )
    {
        super( fault );
    }
}
