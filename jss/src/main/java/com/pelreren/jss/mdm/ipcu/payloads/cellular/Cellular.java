/*
 * Holds the settings of one cellular access point and writes them as plist keys after the common
 * payload keys from appendXMLParent. Defaults come from PayloadTypes.initializeStrings, followed
 * by an AuthenticationType of PAP. fromXML passes parsing to the Payload base class together with
 * this object. The getters and setters read and replace the fields without any checks.
 */
package com.pelreren.jss.mdm.ipcu.payloads.cellular;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Cellular data access point (AttachAPN) settings.
 */
public class Cellular extends Payload
{
    public static final String PayloadType = "com.apple.cellular";

    private String Name;
    private String AuthenticationType;
    private String Username;
    private String Password;
    private String ProxyServer;
    /**
     * setDefaults does not set this field, so it stays 0 until setProxyPort is called, and
     * appendXML then writes 0.
     */
    private int ProxyPort;

    public Cellular()
    {
        super(PayloadType, "Cellular", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        // This is assigned after initializeStrings, so PAP is the value that remains, whatever
        // that call set.
        AuthenticationType = "PAP";
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // The common payload keys go first, followed by the six access point keys in this fixed
        // order.
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(Name, "Name", doc, parent, true);
        XMLFormatUtility.appendValue(AuthenticationType, "AuthenticationType", doc, parent, true);
        XMLFormatUtility.appendValue(Username, "Username", doc, parent, true);
        XMLFormatUtility.appendValue(Password, "Password", doc, parent, true);
        XMLFormatUtility.appendValue(ProxyServer, "ProxyServer", doc, parent, true);
        // ProxyPort goes through the int overload, with the same trailing flag that the string
        // keys pass.
        XMLFormatUtility.appendValue(ProxyPort, "ProxyPort", doc, parent, true);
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

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public String getAuthenticationType()
    {
        return AuthenticationType;
    }

    public void setAuthenticationType(String authenticationType)
    {
        AuthenticationType = authenticationType;
    }

    public String getUsername()
    {
        return Username;
    }

    public void setUsername(String username)
    {
        Username = username;
    }

    public String getPassword()
    {
        return Password;
    }

    public void setPassword(String password)
    {
        Password = password;
    }

    public String getProxyServer()
    {
        return ProxyServer;
    }

    public void setProxyServer(String proxyServer)
    {
        ProxyServer = proxyServer;
    }

    public int getProxyPort()
    {
        return ProxyPort;
    }

    public void setProxyPort(int proxyPort)
    {
        ProxyPort = proxyPort;
    }
}
