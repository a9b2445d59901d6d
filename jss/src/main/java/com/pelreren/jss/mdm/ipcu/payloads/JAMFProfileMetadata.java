/*
 * Keeps a list of payload type strings, saved with the profile through appendXML and fromXML but
 * reported as not included in XML for distribution. addUserConfiguredPayload skips duplicates,
 * removeUserConfiguredPayload drops an entry and userConfiguredPayloadsContains tests membership,
 * all on the same list. canCoexist refuses a second payload of this type, and
 * isAllowMultiplePayloads returns false.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The server's own notes on a profile, kept in the stored profile only and never sent to a
 * device: which payload types the administrator configured (as opposed to ones added alongside).
 */
public class JAMFProfileMetadata extends Payload
{
    public static final String PayloadType = "com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata";

    /**
     * Live list: getUserConfiguredPayloads hands out this same object, so changes made through it
     * change this payload.
     */
    private List<String> userConfiguredPayloads;

    public JAMFProfileMetadata()
    {
        super(PayloadType, "Profile Metadata", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        userConfiguredPayloads = new ArrayList<String>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(userConfiguredPayloads, "userConfiguredPayloads", doc, parent);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /**
     * Fills the list from the stored array node.
     */
    public void setUserConfiguredPayloads(Node array)
    {
        // A fresh list replaces the old one, and each array element is stored as String.valueOf of
        // it. Duplicates in the array are kept, unlike with addUserConfiguredPayload.
        userConfiguredPayloads = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            userConfiguredPayloads.add(String.valueOf(o));
        }
    }

    @Override
    public boolean isIncludeInXmlForDistribution()
    {
        return false;
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    @Override
    public boolean canCoexist(Payload p)
    {
        // Both conditions must hold, so another payload of this same type is refused even where
        // the parent would allow it.
        return super.canCoexist(p) && !PayloadType.equals(p.getPayloadType());
    }

    public List<String> getUserConfiguredPayloads()
    {
        return userConfiguredPayloads;
    }

    public void addUserConfiguredPayload(String payloadType)
    {
        // Adding a type that is already present changes nothing, so a type added this way appears
        // once.
        if (!userConfiguredPayloads.contains(payloadType))
        {
            userConfiguredPayloads.add(payloadType);
        }
    }

    public void removeUserConfiguredPayload(String payloadType)
    {
        // Removes the first equal entry only; a list loaded with duplicates keeps the others.
        userConfiguredPayloads.remove(payloadType);
    }

    public boolean userConfiguredPayloadsContains(String payloadType)
    {
        return userConfiguredPayloads.contains(payloadType);
    }
}
