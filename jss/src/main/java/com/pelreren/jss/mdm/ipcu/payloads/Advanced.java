/*
 * Holds a managed carrier APN setting (access point, credentials, proxy host and port) and writes
 * it as plist key/value pairs after the base payload's common keys. The constructor applies
 * defaults, appendXML emits the fields in a fixed order, and fromXML hands parsing to the base
 * class along with this instance. The fields are plain values set through the accessors, and
 * nothing here checks them.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Cellular access point (APN) settings, with an optional proxy.
 */
public class Advanced extends Payload
{
    public static final String PayloadType = "com.apple.apn.managed";

    private String DefaultsDomainName;
    private String apn;
    private String username;
    private String password;
    private String proxy;
    private int proxyPort;

    public Advanced()
    {
        super(PayloadType, "Advanced", "");
        // Defaults are applied on every construction, after the base constructor has received the
        // type string and "Advanced".
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        // Assigned after the initializeStrings call, so this domain replaces whatever that call
        // leaves in the field.
        DefaultsDomainName = "com.apple.managedCarrier";
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // The shared payload keys are written first, and the field keys below follow them under
        // the same parent.
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(DefaultsDomainName, "DefaultsDomainName", doc, parent, true);
        XMLFormatUtility.appendValue(apn, "apn", doc, parent, true);
        XMLFormatUtility.appendValue(username, "username", doc, parent, true);
        XMLFormatUtility.appendValue(password, "password", doc, parent, true);
        XMLFormatUtility.appendValue(proxy, "proxy", doc, parent, true);
        // proxyPort is a primitive, so a port that was never set is 0 when it is passed here.
        XMLFormatUtility.appendValue(proxyPort, "proxyPort", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    public String getDefaultsDomainName()
    {
        return DefaultsDomainName;
    }

    public void setDefaultsDomainName(String defaultsDomainName)
    {
        DefaultsDomainName = defaultsDomainName;
    }

    public String getApn()
    {
        return apn;
    }

    public void setApn(String apnValue)
    {
        apn = apnValue;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String usernameValue)
    {
        username = usernameValue;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String passwordValue)
    {
        password = passwordValue;
    }

    public String getProxy()
    {
        return proxy;
    }

    public void setProxy(String proxyValue)
    {
        proxy = proxyValue;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public void setProxyPort(int proxyPortValue)
    {
        proxyPort = proxyPortValue;
    }
}
