/*
 * Keeps one Kerberos account: its name, principal and realm as strings, plus two lists of URL
 * prefixes and app identifiers it applies to. appendXML writes all five as keys of the payload
 * dict after the common keys from appendXMLParent, and reading a profile goes through the base
 * class's fromXML. The list setters take a plist array node rather than a list, and the getters
 * hand out the live lists.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A Kerberos single sign-on account, for the listed apps and URL prefixes.
 */
public class SingleSignOn extends Payload
{
    public static final String PayloadType = "com.apple.sso";

    private String Name;
    private String PrincipalName;
    private String Realm;
    private List<String> URLPrefixMatches;
    private List<String> AppIdentifierMatches;

    public SingleSignOn()
    {
        super(PayloadType, "Single Sign-On", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        // Both lists start empty rather than null, and the Node setters replace them with new
        // lists, so appendXML and the getters always see a list object.
        URLPrefixMatches = new ArrayList<String>();
        AppIdentifierMatches = new ArrayList<String>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(Name, "Name", doc, parent, true);
        XMLFormatUtility.appendValue(PrincipalName, "PrincipalName", doc, parent, true);
        XMLFormatUtility.appendValue(Realm, "Realm", doc, parent, true);
        XMLFormatUtility.appendValue(URLPrefixMatches, "URLPrefixMatches", doc, parent, true);
        XMLFormatUtility.appendValue(AppIdentifierMatches, "AppIdentifierMatches", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public String getPrincipalName()
    {
        return PrincipalName;
    }

    public void setPrincipalName(String principalName)
    {
        PrincipalName = principalName;
    }

    public String getRealm()
    {
        return Realm;
    }

    public void setRealm(String realm)
    {
        Realm = realm;
    }

    public List<String> getURLPrefixMatches()
    {
        // The list itself is returned, not a copy: a caller adding to it changes what the next
        // appendXML writes.
        return URLPrefixMatches;
    }

    public void setURLPrefixMatches(Node array)
    {
        // A new list replaces the old one, so reading a second array does not add to the first;
        // each element becomes text through String.valueOf, so a null element is stored as "null".
        URLPrefixMatches = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            URLPrefixMatches.add(String.valueOf(o));
        }
    }

    public List<String> getAppIdentifierMatches()
    {
        return AppIdentifierMatches;
    }

    public void setAppIdentifierMatches(Node array)
    {
        AppIdentifierMatches = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            AppIdentifierMatches.add(String.valueOf(o));
        }
    }
}
