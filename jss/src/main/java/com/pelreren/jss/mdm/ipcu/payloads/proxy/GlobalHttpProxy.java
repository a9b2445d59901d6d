/*
 * Builds the com.apple.proxy.http.global payload. The constructor applies the defaults, and
 * appendXML writes the common payload keys followed by eight proxy keys. fromXML hands reading
 * back to Payload with this object as the target. Each setting has a plain getter and setter.
 */
package com.pelreren.jss.mdm.ipcu.payloads.proxy;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A proxy for all HTTP traffic of a supervised device: manual (server, port, credentials) or automatic
 * (PAC URL).
 */
public class GlobalHttpProxy extends Payload
{
    public static final String PayloadType = "com.apple.proxy.http.global";

    private String ProxyType;
    private String ProxyServer;
    /**
     * A plain int, so an unset port is 0 and is written as 0.
     */
    private int ProxyServerPort;
    private String ProxyUsername;
    private String ProxyPassword;
    private String ProxyPACURL;
    private boolean ProxyPACFallbackAllowed;
    private boolean ProxyCaptiveLoginAllowed;

    public GlobalHttpProxy()
    {
        super(PayloadType, "Global HTTP Proxy", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        // initializeStrings runs first and ProxyType is assigned after it, so "Manual" is the
        // default whatever that call assigns.
        PayloadTypes.initializeStrings(this);
        ProxyType = "Manual";
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        // Every key is written whatever the ProxyType, so manual server settings and the PAC URL
        // can appear side by side. The two booleans are written without the extra flag that the
        // strings and the port pass.
        XMLFormatUtility.appendValue(ProxyType, "ProxyType", doc, parent, true);
        XMLFormatUtility.appendValue(ProxyServer, "ProxyServer", doc, parent, true);
        XMLFormatUtility.appendValue(ProxyServerPort, "ProxyServerPort", doc, parent, true);
        XMLFormatUtility.appendValue(ProxyUsername, "ProxyUsername", doc, parent, true);
        XMLFormatUtility.appendValue(ProxyPassword, "ProxyPassword", doc, parent, true);
        XMLFormatUtility.appendValue(ProxyPACURL, "ProxyPACURL", doc, parent, true);
        XMLFormatUtility.appendValue(ProxyPACFallbackAllowed, "ProxyPACFallbackAllowed", doc, parent);
        XMLFormatUtility.appendValue(ProxyCaptiveLoginAllowed, "ProxyCaptiveLoginAllowed", doc, parent);
    }

    @Override
    public void fromXML(Node parent)
    {
        // Reading is left to Payload.fromXML, which is given this instance to fill.
        super.fromXML(parent, this);
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        // Returns false, so this payload type reports that it does not allow several instances.
        return false;
    }

    public String getProxyType()
    {
        return ProxyType;
    }

    public void setProxyType(String proxyType)
    {
        ProxyType = proxyType;
    }

    public String getProxyServer()
    {
        return ProxyServer;
    }

    public void setProxyServer(String proxyServer)
    {
        ProxyServer = proxyServer;
    }

    public int getProxyServerPort()
    {
        return ProxyServerPort;
    }

    public void setProxyServerPort(int proxyServerPort)
    {
        ProxyServerPort = proxyServerPort;
    }

    public String getProxyUsername()
    {
        return ProxyUsername;
    }

    public void setProxyUsername(String proxyUsername)
    {
        ProxyUsername = proxyUsername;
    }

    public String getProxyPassword()
    {
        return ProxyPassword;
    }

    public void setProxyPassword(String proxyPassword)
    {
        ProxyPassword = proxyPassword;
    }

    public String getProxyPACURL()
    {
        return ProxyPACURL;
    }

    public void setProxyPACURL(String proxyPACURL)
    {
        ProxyPACURL = proxyPACURL;
    }

    public boolean isProxyPACFallbackAllowed()
    {
        return ProxyPACFallbackAllowed;
    }

    public void setProxyPACFallbackAllowed(boolean proxyPACFallbackAllowed)
    {
        ProxyPACFallbackAllowed = proxyPACFallbackAllowed;
    }

    public boolean isProxyCaptiveLoginAllowed()
    {
        return ProxyCaptiveLoginAllowed;
    }

    public void setProxyCaptiveLoginAllowed(boolean proxyCaptiveLoginAllowed)
    {
        ProxyCaptiveLoginAllowed = proxyCaptiveLoginAllowed;
    }
}
