package com.pelreren.jss.core.objects;

public enum PushNotificationKeystoreType {
    /**
     * Declaration order fixes ordinal(). NONE is 0, so inserting a constant shifts every later
     * value.
     */
    NONE,
    
    /**
     * This value indicates the JSS must sent push notifications for this client using the MDM keystore
     */
    MDM,
    
    /**
     * This value indicates the JSS must sent push notifications for this client using the APP keystore
     */
    APP,
    
    /**
     * This value indicates push notifications for this client must be forwarded to a PROXY JSS for brokering
     */
    PROXY,
}
