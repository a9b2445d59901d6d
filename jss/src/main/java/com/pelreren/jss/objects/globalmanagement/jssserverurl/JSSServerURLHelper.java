/*
 * Spring component that loads and stores the single server-URL record through
 * JSSServerURLRepository, converting between entity and JSSServerURL with the two transformers.
 * Every read uses key 0, and a missing row yields a new JSSServerURL with empty URLs instead of
 * null. Only update persists anything, while create and delete throw
 * UnsupportedOperationException. getJSSServerURLAsString returns the HTTPS value, falling back to
 * the HTTP value.
 */
package com.pelreren.jss.objects.globalmanagement.jssserverurl;

import com.pelreren.jss.dal.entity.JSSServerURLEntity;
import com.pelreren.jss.dal.repository.JSSServerURLRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.StringUtils;

import java.net.URLEncoder;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JSSServerURLHelper extends CRUDHelper<JSSServerURL>
{
    @Autowired
    private JSSServerURLRepository jssServerURLRepository;

    @Autowired
    private JSSServerURLEntityToJSSServerURLTransformer jssServerURLEntityToJSSServerURLTransformer;

    @Autowired
    private JSSServerURLtoJSSServerURLEntityTransformer jssServerURLtoJSSServerURLEntityTransformer;

    private Logger jamfLog = Logger.getLogger( JSSServerURLHelper.class );

    private JSSServerURLHelper()
    {
        super( new JSSServerURL() );
    }

    @Override
    protected boolean create( JSSServerURL object )
    {
        // The single record is written only through update().
        throw new UnsupportedOperationException( "The create() method is not supported. Use update() instead." );

    }

    @Override
    protected JSSServerURL read( int id )
    {
        // The id argument is ignored and key 0 is always read, which matches JSSServerURL.getID().
        JSSServerURLEntity jssServerURLEntity = jssServerURLRepository.findOne( 0 );
        return jssServerURLEntity != null ? convertToJSSServerURL( jssServerURLEntity ) : new JSSServerURL();

    }

    @Override
    protected boolean update( JSSServerURL url )
    {
        // The entity built by the transformer carries only the http and https strings. The method
        // returns true unless save throws.
        JSSServerURLEntity jssServerURLEntity = convertToJSSServerURLEntity( url );
        jssServerURLRepository.save( jssServerURLEntity );
        jamfLog.info( "JSS URL created " + jssServerURLEntity );
        return true;
    }

    @Override
    protected boolean delete( JSSServerURL object )
    {
        throw new UnsupportedOperationException( "The delete() method is not supported." );
    }

    public JSSServerURL getJSSServerURLBypassCache()
    {
        // Reads key 0 through findTop1ById instead of findOne, with the same empty-object fallback
        // that read uses.
        JSSServerURLEntity entity = jssServerURLRepository.findTop1ById( 0 );
        return entity != null ? convertToJSSServerURL( entity ) : new JSSServerURL();
    }

    public JSSServerURL getJSSServerURL()
    {
        return read( 0 );
    }

    public String getJSSServerURLAsString()
    {
        JSSServerURL serverURL = getJSSServerURL();
        String jssUrlStr = serverURL.getHttps();
        // When the HTTPS value is empty by StringUtils.isEmpty, the HTTP value is used instead,
        // even if that is empty too.
        if ( StringUtils.isEmpty( jssUrlStr ) )
        {
            jssUrlStr = serverURL.getHttp();
        }

        try
        {
            // The encoded result is not kept and the original string is returned. If encoding
            // throws any exception, the failure is logged and the result becomes an empty string.
            URLEncoder.encode( jssUrlStr, "UTF-8" );
        }
        catch ( Exception e )
        {
            jamfLog.error( "Exception while trying to encode the JSS URL " + jssUrlStr );
            jssUrlStr = "";
        }
        return jssUrlStr;
    }


    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return null;
    }

    private JSSServerURL convertToJSSServerURL( JSSServerURLEntity jssServerURLEntity )
    {
        return jssServerURLEntityToJSSServerURLTransformer.apply( jssServerURLEntity );
    }

    private JSSServerURLEntity convertToJSSServerURLEntity( JSSServerURL jssServerURL )
    {
        return jssServerURLtoJSSServerURLEntityTransformer.apply( jssServerURL );
    }
}
