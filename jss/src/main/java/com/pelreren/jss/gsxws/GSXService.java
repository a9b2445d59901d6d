/*
 * Sends GSX SOAP requests over HTTPS and manages login sessions. process posts any GSXWSRequest's
 * XML to the connection URI and hands a 200 reply to that request's own processResponse, so each
 * request type picks its response class. openSession authenticates and keeps the returned session
 * ID with its connection in a GSXSession. Warranty and logout requests are then built from that
 * session. The build methods create requests without sending them.
 */
package com.pelreren.jss.gsxws;

import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXAuthType;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;
import com.pelreren.jss.objects.keystores.JSSKeystore;
import com.pelreren.jss.spring.SpringBridge;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.log4j.Logger;

public class GSXService
{
    private static Logger jamfLog = Logger.getLogger( GSXService.class );
    
    private static GSXService _instance = null;

    public static GSXService getInstance()
    {
        if ( _instance == null )
        {
            _instance = new GSXService();
        }
        return _instance;
    }

    public <R extends GSXWSResponse, T extends GSXWSRequest<R>> R process( T gsxRequest ) throws GSXException
    {
        GSXConnection conn = gsxRequest.getConnection();
        String requestXML = gsxRequest.toXMLString();
        
        
        // Mask the password before the request is logged
        String debugXML = requestXML;
        int pos1 = debugXML.indexOf("<password>");
        int pos2 = debugXML.indexOf("</password>", pos1);
        
        if ( pos1 > -1 )
        {
            // "<password>" is 10 characters, so pos1+10 keeps the open tag:
            // "<password>abc</password>" is logged as "<password>*****</password>".
            debugXML = debugXML.substring(0, pos1+10) + "*****" + debugXML.substring(pos2);
        }
        
        jamfLog.debug("GSX uri: " + conn.getUri());
        jamfLog.debug( "GSX request: " + debugXML );
        
        // Every auth type except certificate uses the default context; certificate auth replaces
        // it with one that presents the keystore's key material.
        SSLContext sslContext = SSLContexts.createDefault();
        if ( conn.getAuthType() == GSXAuthType.certificate )
        {
            JSSKeystore ks = conn.getKeystore();
            if ( ks != null )
            {
                try
                {
                    sslContext = SSLContexts.custom()
                            .loadKeyMaterial( ks.loadKeyStore(), ks.getPassword().toCharArray() ).build();
                }
                catch ( UnrecoverableKeyException e )
                {
                    // A wrong keystore password surfaces as UnrecoverableKeyException and gets its
                    // own message; any other load failure is wrapped with its cause.
                    throw new GSXCertificateException( "Incorrect keystore password" );
                }
                catch ( Exception e )
                {
                    throw new GSXCertificateException( e );
                }
            }
            else
            {
                throw new GSXCertificateException( "Certificate not found" );
            }
        }
        
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory( sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier() );
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory( sslsf ).build();
        HttpPost post = new HttpPost( conn.getUri() );
        StringEntity entity = new StringEntity( requestXML, ContentType.TEXT_XML );
        post.setEntity( entity );
        
        
        HttpResponse response;
        int responseStatus;
        String responseXML;
        try
        {
            // The body is read inside the try so that it is consumed before the finally block
            // closes the client.
            response = client.execute( post );
            responseStatus = response.getStatusLine().getStatusCode();
            responseXML = IOUtils.toString( response.getEntity().getContent(), "UTF-8" );
        }
        catch ( IOException ioe )
        {
            jamfLog.debug( ioe );
            throw new GSXException( ioe );
        }
        finally
        {
            IOUtils.closeQuietly( client );
        }
        
        jamfLog.debug( "GSX response:" + responseXML );
        
        // Any status other than 200, including other 2xx codes, becomes a GSXFault parsed from the
        // body, and the request's parser is not run.
        if ( responseStatus != 200 )
        {
            jamfLog.error( "gsx request failed: " + response.getStatusLine() );
            throw new GSXFault( responseXML );
        }
        else
        {
            return gsxRequest.processResponse( responseXML );
        }
    }
    
    public GSXSession openSession() throws GSXException
    {
        // Uses the connection configured in the application, read through the Spring bean helper,
        // rather than one supplied by the caller.
        return openSession( SpringBridge.beans().getGSXConnectionHelper().getGSXConnection() );
    }
    
    public GSXSession openSession( GSXConnection conn ) throws GSXException
    {
        AuthenticateResponse response = authenticate( conn );
        return new GSXSession( conn, response.getSessionID() );
    }
    
    public void closeSession( GSXSession session )
    {
        // Accepts null and does not throw: logout failures are logged and swallowed, so cleanup
        // code can call this without its own try block.
        if( session != null )
        {
            try
            {
                logout( session );
            }
            catch( Exception e )
            {
                jamfLog.error( "failed to close gsx session", e );
            }
        }
    }
    
    public AuthenticateResponse login( GSXConnection conn ) throws GSXException
    {
        // Same call as authenticate; it returns the raw response rather than a session.
        return authenticate( conn );
    }
    
    public AuthenticateResponse authenticate( GSXConnection conn ) throws GSXException
    {
        return process( buildAuthenticateRequest( conn ) );
    }

    public LogoutResponse logout( GSXSession session ) throws GSXException
    {
        return process( buildLogoutRequest( session ) );
    }

    public WarrantyResponse getWarranty( GSXSession session, String serialNumber ) throws GSXException
    {
        return process( buildWarrantyRequest( session, serialNumber ) );
    }

    public AuthenticateRequest buildAuthenticateRequest( GSXConnection conn )
    {
        // Only the legacy auth type gets the password-bearing request; every other type,
        // certificate included, gets StandardAuthenticateRequest.
        if ( conn.getAuthType() == GSXAuthType.legacy )
        {
            return new LegacyAuthenticateRequest( conn );
        }
        else
        {
            return new StandardAuthenticateRequest( conn );
        }
    }
    
    public WarrantyRequest buildWarrantyRequest( GSXSession session, String serialNumber )
    {
        return new WarrantyRequest( session, serialNumber );
    }
    
    public LogoutRequest buildLogoutRequest( GSXSession session )
    {
        return new LogoutRequest( session );
    }
    
}
