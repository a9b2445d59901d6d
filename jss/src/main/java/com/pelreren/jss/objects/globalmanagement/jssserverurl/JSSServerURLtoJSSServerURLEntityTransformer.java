/*
 * Builds a JSSServerURLEntity for saving from a JSSServerURL's http and https strings, and returns
 * null for null input. Only these two strings are passed to the entity constructor.
 */
package com.pelreren.jss.objects.globalmanagement.jssserverurl;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.JSSServerURLEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class JSSServerURLtoJSSServerURLEntityTransformer implements Function<JSSServerURL, JSSServerURLEntity>
{

    @Override
    @Nullable
    public JSSServerURLEntity apply( JSSServerURL jssServerURL )
    {
        if ( jssServerURL == null )
        {
            return null;
        }
        String http = jssServerURL.getHttp();
        String https = jssServerURL.getHttps();
        return new JSSServerURLEntity(http, https);
    }
}
