/*
 * Answers GET requests with one of three responses, chosen by the last segment of the request URI.
 * The default is a JSON document listing the enrollment, anchor certificate and trust profile
 * URLs. The other two are the anchor certificates serialized by Gson and the root CA configuration
 * profile as XML. The two follow-up URLs in the default document are built from the server's HTTPS
 * address, this servlet's path and each endpoint's segment, so the endpoint enum drives both the
 * routing and the advertised links. A failure to build the trust profile is logged and answered
 * with status 500.
 */
package com.pelreren.jss.frontend.dep;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.exceptions.security.PKIException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileHelper;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MDMServiceConfigServlet extends HttpServlet
{
    private static Logger jamfLog = Logger.getLogger( MDMServiceConfigServlet.class );
    /**
     * Placed between the server address and the endpoint segment in the advertised URLs, giving
     * the HTTPS address followed by "/MDMServiceConfig/trust_profile".
     */
    private static final String PATH = "/MDMServiceConfig";

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        handleEndpoint( req, resp );
    }

    private void handleEndpoint( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // Any segment not named by an endpoint falls back to DEFAULT, so this switch always
        // receives one of the three values.
        MDMServiceConfigEndpoint endpoint = MDMServiceConfigEndpoint.getEndpointFromRequest( req );

        Configuration trustConfig;

        switch (endpoint)
        {
            case DEFAULT:
                // Each DEFAULT request builds a new MDMServiceConfig, which looks up the server
                // URL again. Gson writes its private fields under their SerializedName keys.
                String json = new Gson().toJson( new MDMServiceConfig() );

                resp.setContentType( "application/json" );
                resp.setCharacterEncoding( "UTF-8" );
                resp.getWriter().write( json );
                break;
            case ANCHOR_CERTS:
                resp.setContentType( "application/json" );
                resp.setCharacterEncoding( "UTF-8" );
                resp.getWriter().write( new Gson().toJson( MobileDevicePrestageHelper.getAnchorCertificates() ) );
                break;
            case TRUST_PROFILE:
                try {
                    resp.setCharacterEncoding( "UTF-8" );
                    trustConfig = ConfigurationProfileHelper.buildRootCAProfile( null );
                    resp.getWriter().write( trustConfig.toXML() );
                }
                catch( PKIException e ) {
                    // Each of the three checked failures is logged and answered with status 500,
                    // and no body is written.
                    jamfLog.error( "Failed to respond to MDMServiceConfig trust_profile request", e );
                    resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                }
                catch( CertificateEncodingException e ) {
                    jamfLog.error( "Failed to respond to MDMServiceConfig trust_profile request", e );
                    resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                }
                catch( ConfigurationProfileException e ) {
                    jamfLog.error( "Failed to respond to MDMServiceConfig trust_profile request", e );
                    resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                }

                break;
        }
    }

    /**
     * The JSON keys come from the SerializedName annotations, not from the Java field names.
     */
    private static class MDMServiceConfig
    {
        @SerializedName( "dep_enrollment_url" )
        private String depEnrollmentUrl;

        @SerializedName( "dep_anchor_certs_url" )
        private String depAnchorCertUrl;

        @SerializedName( "trust_profile_url" )
        private String trustProfileUrl;

        public MDMServiceConfig()
        {
            JSSServerURLHelper jssServerURLHelper = SpringBridge.beans().getJSSServerURLHelper();
            // A new prestage instance is created only to read the MDM server URL used as the
            // enrollment link.
            DeviceEnrollmentPrestage prestage = new MobileDevicePrestage();

            this.depEnrollmentUrl = prestage.getUrlForMDMServer();

            // Uses the same segment that getEndpointFromRequest matches, so a request to this URL
            // is routed to ANCHOR_CERTS.
            this.depAnchorCertUrl = new StringBuilder()
                .append( jssServerURLHelper.getJSSServerURL().getHttps() )
                .append( PATH )
                .append( "/" )
                .append( MDMServiceConfigEndpoint.ANCHOR_CERTS.path )
                .toString();

            this.trustProfileUrl = new StringBuilder()
                .append( jssServerURLHelper.getJSSServerURL().getHttps() )
                .append( PATH )
                .append( "/" )
                .append( MDMServiceConfigEndpoint.TRUST_PROFILE.path )
                .toString();
        }
    }

    protected enum MDMServiceConfigEndpoint
    {
        DEFAULT( "" ),
        ANCHOR_CERTS( "anchor_certs" ),
        TRUST_PROFILE( "trust_profile" );

        /**
         * The final URI segment that selects this endpoint; DEFAULT's empty path matches a URI
         * ending in "/".
         */
        String path;

        MDMServiceConfigEndpoint( String path )
        {
            this.path = path;
        }

        /**
         * Takes the text after the last slash of the request URI, which excludes any query string.
         * For example, ".../MDMServiceConfig/anchor_certs" gives "anchor_certs". A URI ending in
         * "/MDMServiceConfig" gives "MDMServiceConfig", which matches no endpoint and so returns
         * DEFAULT.
         */
        public static MDMServiceConfigEndpoint getEndpointFromRequest( HttpServletRequest request )
        {
            String endpointPath = request.getRequestURI().substring( request.getRequestURI().lastIndexOf( "/" ) + 1 );

            for( MDMServiceConfigEndpoint endpoint : MDMServiceConfigEndpoint.values() )
            {
                if( endpoint.path.equals( endpointPath ) )
                {
                    return endpoint;
                }
            }

            return MDMServiceConfigEndpoint.DEFAULT;
        }
    }
}
