/*
 * Converts a stored JSSServerURLEntity into a JSSServerURL by copying its http and https strings,
 * and returns null for a null entity. The helper calls it only with non-null entities.
 */
package com.pelreren.jss.objects.globalmanagement.jssserverurl;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.JSSServerURLEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class JSSServerURLEntityToJSSServerURLTransformer implements Function<JSSServerURLEntity, JSSServerURL>
{

    @Nullable
    @Override
    public JSSServerURL apply( JSSServerURLEntity jssServerURLEntity )
    {
        if ( jssServerURLEntity == null )
        {
            return null;
        }
        JSSServerURL jssServerURL = new JSSServerURL();
        jssServerURL.setHttp( jssServerURLEntity.getHttp() );
        jssServerURL.setHttps( jssServerURLEntity.getHttps() );
        return jssServerURL;
    }

}
