/*
 * Holds the two lock screen texts of a lock screen message payload and writes them after the
 * parent's keys in appendXML. Loading goes through the parent's fromXML, with this object passed
 * along, and isAllowMultiplePayloads reports false for this type.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Text shown on the lock screen: the asset tag and the "if lost, return to" message.
 */
public class LockScreenMessage extends Payload
{
    /**
     * Type identifier handed to the parent constructor along with the display name Lock Screen
     * Message.
     */
    public static final String PayloadType = "com.apple.shareddeviceconfiguration";

    private String AssetTagInformation;
    private String LockScreenFootnote;

    public LockScreenMessage()
    {
        super(PayloadType, "Lock Screen Message", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        // Only the shared string initialisation runs; neither text gets any other default.
        PayloadTypes.initializeStrings(this);
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        // The asset tag text comes first, then the footnote, each under a key named like its
        // field.
        XMLFormatUtility.appendValue(AssetTagInformation, "AssetTagInformation", doc, parent, true);
        XMLFormatUtility.appendValue(LockScreenFootnote, "LockScreenFootnote", doc, parent, true);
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

    public String getAssetTagInformation()
    {
        return AssetTagInformation;
    }

    public void setAssetTagInformation(String assetTagInformation)
    {
        AssetTagInformation = assetTagInformation;
    }

    public String getLockScreenFootnote()
    {
        return LockScreenFootnote;
    }

    public void setLockScreenFootnote(String lockScreenFootnote)
    {
        LockScreenFootnote = lockScreenFootnote;
    }
}
