/*
 * Holds an LDAP account payload: five account fields plus a list of search settings, each an
 * LDAPSearchNode that writes its own dict. appendXML writes the parent's keys, then the account
 * keys, then the search settings as one key followed by an array of dicts. Loading goes through
 * the parent's fromXML, with setLDAPSearchSettings taking the raw array node. setDefaults, run by
 * the constructor, turns SSL on and starts an empty search list.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.ldap.LDAPSearchNode;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * An LDAP directory account with its search settings.
 */
public class LDAP extends Payload
{
    public static final String PayloadType = "com.apple.ldap.account";

    private String LDAPAccountDescription;
    private String LDAPAccountHostName;
    private boolean LDAPAccountUseSSL;
    private String LDAPAccountUserName;
    private String LDAPAccountPassword;
    /**
     * Never null after setDefaults or setLDAPSearchSettings; appendXML relies on that when it
     * calls isEmpty.
     */
    private List<LDAPSearchNode> LDAPSearchSettings;

    public LDAP()
    {
        super(PayloadType, "LDAP", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        LDAPAccountUseSSL = true;
        LDAPSearchSettings = new ArrayList<LDAPSearchNode>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(LDAPAccountDescription, "LDAPAccountDescription", doc, parent, true);
        XMLFormatUtility.appendValue(LDAPAccountHostName, "LDAPAccountHostName", doc, parent);
        XMLFormatUtility.appendValue(LDAPAccountUseSSL, "LDAPAccountUseSSL", doc, parent);
        XMLFormatUtility.appendValue(LDAPAccountUserName, "LDAPAccountUserName", doc, parent, true);
        XMLFormatUtility.appendValue(LDAPAccountPassword, "LDAPAccountPassword", doc, parent, true);
        // With no search settings, neither the key nor an empty array is written.
        if (!LDAPSearchSettings.isEmpty())
        {
            // A plist dictionary pairs each key element with the value element that follows it, so
            // the key must be appended before the array.
            Element key = doc.createElement("key");
            Text text = doc.createTextNode("LDAPSearchSettings");
            key.appendChild(text);
            parent.appendChild(key);
            Element array = doc.createElement("array");
            parent.appendChild(array);
            for (LDAPSearchNode node : LDAPSearchSettings)
            {
                Element dict = doc.createElement("dict");
                array.appendChild(dict);
                // Each search node fills its own new dict and is given this payload's device type.
                node.appendXML(doc, dict, getDeviceType());
            }
        }
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    public void setLDAPSearchSettings(Node array)
    {
        LDAPSearchSettings = new ArrayList<LDAPSearchNode>();
        // Replaces the list rather than extending it. Only child elements named dict become search
        // nodes; whitespace text and any other children are skipped.
        for (Node n = array.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if ("dict".equals(n.getNodeName()))
            {
                LDAPSearchSettings.add(new LDAPSearchNode(n));
            }
        }
    }

    public void setLDAPAccountDescription(String description)
    {
        LDAPAccountDescription = description;
    }

    public void setLDAPAccountHostName(String hostName)
    {
        LDAPAccountHostName = hostName;
    }

    public void setLDAPAccountUseSSL(boolean useSSL)
    {
        LDAPAccountUseSSL = useSSL;
    }

    public void setLDAPAccountUserName(String userName)
    {
        LDAPAccountUserName = userName;
    }

    public void setLDAPAccountPassword(String password)
    {
        LDAPAccountPassword = password;
    }
}
