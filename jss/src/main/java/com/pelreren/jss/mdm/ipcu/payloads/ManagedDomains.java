/*
 * Holds three lists of domain strings and writes each after the parent's keys in appendXML.
 * setDefaults, run by the constructor, starts all three lists empty. Loading goes through the
 * parent's fromXML with this object passed along, and each list has a setter that takes the raw
 * array node and rebuilds the list from it. The getters hand out the live lists.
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
 * Email and web domains treated as managed (mail from other domains is marked, documents from these
 * sites open only in managed apps).
 */
public class ManagedDomains extends Payload
{
    public static final String PayloadType = "com.apple.domains";

    private List<String> EmailDomains;
    private List<String> WebDomains;
    private List<String> SafariPasswordAutoFillDomains;

    public ManagedDomains()
    {
        super(PayloadType, "Domains", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        // Empty lists, never null, until a setter replaces them.
        EmailDomains = new ArrayList<String>();
        WebDomains = new ArrayList<String>();
        SafariPasswordAutoFillDomains = new ArrayList<String>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(EmailDomains, "EmailDomains", doc, parent, true);
        XMLFormatUtility.appendValue(WebDomains, "WebDomains", doc, parent, true);
        XMLFormatUtility.appendValue(SafariPasswordAutoFillDomains, "SafariPasswordAutoFillDomains", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /**
     * Overrides the inherited answer with false for this payload type.
     */
    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    /**
     * Returns the live list, so edits made through it change what appendXML writes.
     */
    public List<String> getEmailDomains()
    {
        return EmailDomains;
    }

    public void setEmailDomains(Node array)
    {
        // A fresh list replaces the old one. Each array element is stored as String.valueOf of it,
        // and duplicates are kept.
        EmailDomains = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            EmailDomains.add(String.valueOf(o));
        }
    }

    public List<String> getWebDomains()
    {
        return WebDomains;
    }

    public void setWebDomains(Node array)
    {
        // Same conversion as setEmailDomains, applied to the web domains.
        WebDomains = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            WebDomains.add(String.valueOf(o));
        }
    }

    public List<String> getSafariPasswordAutoFillDomains()
    {
        return SafariPasswordAutoFillDomains;
    }

    public void setSafariPasswordAutoFillDomains(Node array)
    {
        // Same conversion again, applied to the password autofill domains.
        SafariPasswordAutoFillDomains = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            SafariPasswordAutoFillDomains.add(String.valueOf(o));
        }
    }
}
