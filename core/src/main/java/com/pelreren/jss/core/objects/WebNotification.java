package com.pelreren.jss.core.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * Class representing a notification intended to be displayed on the server web UI.
 */
public final class WebNotification
{
    public enum Type
    {
        SSO_CERT_EXPIRED,
        SSO_CERT_WILL_EXPIRE,
        TOMCAT_SSL_CERT_EXPIRED,
        TOMCAT_SSL_CERT_WILL_EXPIRE,
        GSX_CERT_EXPIRED,
        GSX_CERT_WILL_EXPIRE,
        INVALID_REFERENCES_SCRIPTS,
        INVALID_REFERENCES_EXT_ATTR,
        INVALID_REFERENCES_POLICIES,
        VPP_ACCOUNT_EXPIRED,
        VPP_ACCOUNT_WILL_EXPIRE,
        VPP_TOKEN_REVOKED,
        DEP_INSTANCE_EXPIRED,
        DEP_INSTANCE_WILL_EXPIRE,
        PUSH_PROXY_CERT_EXPIRED,
        PUSH_PROXY_CERT_WILL_EXPIRE,
        PUSH_CERT_EXPIRED,
        PUSH_CERT_WILL_EXPIRE,
        FREQUENT_INVENTORY_COLLECTION_POLICY,
        PATCH_UPDATE,
        PATCH_EXTENTION_ATTRIBUTE,
        HCL_ERROR,
        HCL_BIND_ERROR
    }

    private WebNotification.Type type;
    private Map<String, Object> params = new HashMap<String, Object>();
    /**
     * Stays -1 unless the three-argument constructor supplies an id.
     */
    private int id = -1;

    /**
     * Constructor
     * @param type the notification type
     */
    public WebNotification( WebNotification.Type type )
    {
        this.type = type;
    }

    /**
     * Constructor
     * @param type the notification type
     * @param params map of parameters to substitute into the templated web notification message
     */
    public WebNotification( WebNotification.Type type, Map<String, Object> params  )
    {
        this.type = type;
        // Keeps the caller's map, not a copy, so later changes to it show through getParams(). A
        // null map replaces the empty default.
        this.params = params;
    }

    /**
     * Constructor
     * @param type notification type
     * @param id id associated with the notification
     * @param params mapped parameters for substitution into templated message
     */
    public WebNotification( WebNotification.Type type, int id, Map<String, Object> params )
    {
        // Delegates first so type and params are set exactly as in the two-argument form, then
        // overrides the -1 default id.
        this( type, params );
        this.id = id;
    }

    public WebNotification.Type getType()
    {
        return this.type;
    }

    public int getId()
    {
        return this.id;
    }

    /**
     * Returns the live map, so edits by the caller change this notification's parameters.
     */
    public Map<String, Object> getParams()
    {
        return this.params;
    }
}
