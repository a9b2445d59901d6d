/*
 * Push-proxy target that also reports its application type, its application push token and extra
 * key-value attributes for the payload.
 */
package com.pelreren.jss.pushnotification.endpoints;

import com.pelreren.jss.pushnotification.PushCapableApplication;

import java.util.Map;

public interface PushProxyApplicationCapableEndpoint extends
		PushProxyCapableEndpoint {

    public PushCapableApplication getApplicationType();
    public String getApplicationPushToken();
    public Map<String,String> getCustomPayloadAttributes();
}
