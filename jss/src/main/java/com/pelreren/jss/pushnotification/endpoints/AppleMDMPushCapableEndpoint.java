/*
 * Push target exposing the APN token, UDID and push magic needed to build an MDM check-in.
 */
package com.pelreren.jss.pushnotification.endpoints;

import com.pelreren.jss.pushnotification.PushCapableEndpoint;

public interface AppleMDMPushCapableEndpoint extends PushCapableEndpoint{

    public abstract String getAPNToken();

    public abstract String getUDID();

    public abstract String getPushMagic();

}
