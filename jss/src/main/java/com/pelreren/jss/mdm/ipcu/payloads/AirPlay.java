/*
 * Holds one list of AirPlay destination ids and writes it under the Whitelist key after the base
 * payload's common keys. setDefaults starts the list empty, and setWhitelist rebuilds it from a
 * plist array node.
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
 * AirPlay destinations the device may use (Whitelist of device ids) and their passwords.
 */
public class AirPlay extends Payload
{
    public static final String PayloadType = "com.apple.airplay";

    private List<String> Whitelist;

    public AirPlay()
    {
        super(PayloadType, "AirPlay", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        Whitelist = new ArrayList<String>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(Whitelist, "Whitelist", doc, parent, true);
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

    public List<String> getWhitelist()
    {
        // Returns the field itself, so a caller's changes to the list reach the next appendXML.
        return Whitelist;
    }

    public void setWhitelist(Node array)
    {
        // A new list is made on each call, so earlier entries are dropped rather than merged.
        Whitelist = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            // String.valueOf turns each element into text, and a null element becomes the string
            // "null".
            Whitelist.add(String.valueOf(o));
        }
    }
}
