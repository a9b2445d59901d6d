package com.pelreren.jss.pushnotification.endpoints;

/**
 * Interface describing those things, that can be push targets for the JAMF Push Proxy
 *
 */
public interface PushProxyCheckInCapableEndpoint extends PushProxyCapableEndpoint {

    /**
     * Token used to address this endpoint through the JAMF Push Proxy.
     */
    public String getJAMFPushToken();

}
