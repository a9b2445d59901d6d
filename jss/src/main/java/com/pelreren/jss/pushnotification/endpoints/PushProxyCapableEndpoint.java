package com.pelreren.jss.pushnotification.endpoints;

import com.pelreren.jss.pushnotification.PushCapableEndpoint;

/**
 * Interface describing those things, that can be push targets for the JAMF Push Proxy
 *
 */
public interface PushProxyCapableEndpoint extends PushCapableEndpoint {


}
